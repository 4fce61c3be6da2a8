package com.daltaren.minecoloniesai.mcai.client;

import com.daltaren.minecoloniesai.mcai.McaiNavigation;
import com.daltaren.minecoloniesai.mcai.McaiSettingsStatusResultPayload;
import com.daltaren.minecoloniesai.mcai.RequestMcaiSettingsStatusPayload;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Read-only, grouped view of the server-reported settings (see
 * {@link McaiSettingsStatusResultPayload}). There is no edit affordance;
 * {@code Refresh} re-fetches on demand.
 */
final class McaiSettingsScreen extends McaiScreen {

    private static final int ERROR_COLOR = 0xFF5555;

    private static final int INFO_COLOR = 0xA0A0A0;

    private static final int HEADING_COLOR = 0xFFFFFF;

    private static final int VALUE_COLOR = 0xE0E0E0;

    /** Height of one content row, heading rows being taller. */
    private static final int LINE_HEIGHT = 11;

    /** Top edge of the scrollable content viewport, below the title. */
    private static final int VIEWPORT_TOP = 30;

    /** False until the first status result lands. */
    private boolean loaded;

    /** The last settings snapshot, or null before it arrives. */
    private McaiSettingsStatusResultPayload settings;

    /** The flattened display lines (headings plus key-value rows). */
    private final List<Line> lines = new ArrayList<>();

    /** Current vertical scroll offset into {@link #lines}, in pixels. */
    private int scroll;

    /** Transient feedback (refreshing / failure); the view shows it at the bottom. */
    private Component feedback = Component.empty();

    private int feedbackColor = INFO_COLOR;

    McaiSettingsScreen(Screen parent) {
        super(Component.literal(McaiNavigation.Section.SETTINGS.label()), parent);
    }

    @Override
    protected void init() {
        addBackButton();
        addRenderableWidget(Button.builder(Component.literal("Refresh"),
                b -> requestStatus()).bounds(columnLeft(), this.height - 52, 200, 20).build());
        // init() runs again on every resize or rebuild, so only the first open fetches
        // automatically.
        if (!loaded) {
            requestStatus();
        }
    }

    private void requestStatus() {
        PacketDistributor.sendToServer(new RequestMcaiSettingsStatusPayload());
        // Before the first result the centred "Loading settings..." text is shown instead of this
        // feedback.
        if (loaded) {
            setFeedback("Refreshing...", INFO_COLOR);
        }
    }

    /** Applies a settings snapshot delivered by the client packet handler. */
    void onSettingsStatusResult(McaiSettingsStatusResultPayload payload) {
        this.settings = payload;
        this.loaded = true;
        // A new snapshot may be shorter than the last one, so the old offset could point past the
        // end; start again at the top.
        this.scroll = 0;
        rebuildLines();
        // On success this clears any feedback, including "Refreshing...". On failure the server's
        // message is shown in red.
        setFeedback(payload.success() ? "" : payload.message(),
                payload.success() ? INFO_COLOR : ERROR_COLOR);
    }

    private void setFeedback(String text, int color) {
        // An empty text becomes an empty component, which renderFeedback skips drawing.
        this.feedback = text.isEmpty() ? Component.empty() : Component.literal(text);
        this.feedbackColor = color;
    }

    /** A display row - a {@code heading} rules off its group, else it is a key-value row. */
    private record Line(String text, boolean heading) {
    }

    /** Flattens {@link #settings} into display rows, grouped by subsystem. */
    private void rebuildLines() {
        lines.clear();
        McaiSettingsStatusResultPayload s = this.settings;
        // A failed or missing snapshot leaves no rows. The render shows the message instead, and
        // scrolling falls through to super.
        if (s == null || !s.success()) {
            return;
        }
        lines.add(new Line("AI", true));
        row("Enabled", yesNo(s.aiEnabled()));
        row("Model", orUnset(s.aiModel()));
        row("Timeout", s.aiTimeoutSeconds() + "s");
        row("Endpoint", endpoint(s.aiEndpointShown(), s.aiEndpointHost()));

        lines.add(new Line("Voice - TTS", true));
        row("Provider", orUnset(s.ttsProvider()));
        row("HTTP model", orUnset(s.ttsHttpModel()));
        row("HTTP endpoint", endpoint(s.ttsEndpointShown(), s.ttsEndpointHost()));

        lines.add(new Line("Voice - STT", true));
        row("Enabled", yesNo(s.sttEnabled()));
        row("Model", orUnset(s.sttModel()));
        // Expects a non-null language; an empty one means the language is detected automatically.
        row("Language", s.sttLanguage().isEmpty() ? "(auto)" : s.sttLanguage());
        row("Endpoint", endpoint(s.sttEndpointShown(), s.sttEndpointHost()));

        lines.add(new Line("Voice - RVC", true));
        row("Enabled", yesNo(s.rvcEnabled()));
        row("Default voice", orUnset(s.rvcDefaultVoice()));
        row("Default pitch", Integer.toString(s.rvcPitch()));
        row("Endpoint", endpoint(s.rvcEndpointShown(), s.rvcEndpointHost()));

        lines.add(new Line("Voice - ranges", true));
        row("Listening range", num(s.voiceListeningRange()) + " blocks");
        row("Hearing range", num(s.voiceHearingRange()) + " blocks");
        row("Full-volume distance", num(s.voiceFullVolumeDistance()) + " blocks");

        lines.add(new Line("Social conversations", true));
        row("Enabled (default)", yesNo(s.socialEnabled()));
        row("Scan interval", s.socialScanIntervalTicks() + " ticks");
        row("Initiators / scan", Integer.toString(s.socialInitiatorsPerScan()));
        row("Initiation radius", num(s.socialInitiationRadius()) + " blocks");
        row("Base initiation chance", num(s.socialBaseInitiationChance()));
        row("Max concurrent", Integer.toString(s.socialMaxConcurrent()));
        row("Max turns", Integer.toString(s.socialMaxTurns()));
        row("Max duration", s.socialMaxDurationSeconds() + "s");
        row("Min turn gap", s.socialMinTurnGapTicks() + " ticks");
        row("Max pair distance", num(s.socialMaxPairDistance()) + " blocks");
        row("Pair cooldown", s.socialPairCooldownTicks() + " ticks");
        row("Walking enabled", yesNo(s.socialWalkingEnabled()));
        row("Walking probability", num(s.socialWalkingProbability()));
        row("Transcript memory extraction", yesNo(s.socialTranscriptMemoryExtraction()));
        row("Allow children", yesNo(s.socialAllowChildren()));
        row("Debug logging", yesNo(s.socialDebugLogging()));
    }

    /** Adds one indented key-value row. */
    private void row(String label, String value) {
        // The two-space indent is the only visual cue, besides colour, that separates a row from a
        // heading.
        lines.add(new Line("  " + label + ": " + value, false));
    }

    private static String endpoint(boolean shown, String host) {
        // The host is shown only when the server flags it as shown and sends a non-empty host;
        // either condition alone gives "(hidden)".
        return (!shown || host.isEmpty()) ? "(hidden)" : host;
    }

    private static String yesNo(boolean value) {
        return value ? "Yes" : "No";
    }

    private static String orUnset(String value) {
        // Null and empty are treated alike.
        return value == null || value.isEmpty() ? "(unset)" : value;
    }

    /** Renders a config double compactly: whole numbers without a trailing ".0". */
    private static String num(double value) {
        // Examples: 16.0 gives "16", 0.333 gives "0.33". Infinities are excluded here because
        // rint(Infinity) equals Infinity; they and NaN fall through to the format.
        if (value == Math.rint(value) && !Double.isInfinite(value)) {
            return Long.toString((long) value);
        }
        // Locale.ROOT keeps "." as the decimal separator whatever the player's locale is.
        return String.format(Locale.ROOT, "%.2f", value);
    }

    /** The lowest pixel the scrollable viewport may extend to (above the feedback line). */
    private int viewportBottom() {
        // Leaves room below for the "(scroll for more)" hint at bottom + 2 and the feedback line
        // at height - 44.
        return this.height - 60;
    }

    /** The scroll offset ceiling: how far content can move before the last row is at the viewport bottom. */
    private int maxScroll() {
        // Each line is counted at its drawn pitch: 14 pixels for a heading (LINE_HEIGHT + 3), 11
        // for a key-value row.
        int content = 0;
        for (Line line : lines) {
            content += line.heading() ? LINE_HEIGHT + 3 : LINE_HEIGHT;
        }
        int viewport = viewportBottom() - VIEWPORT_TOP;
        // Never negative, so content that fits keeps the offset pinned at 0.
        return Math.max(0, content - viewport);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        // Scrolling is only taken while rows exist. Before the load, or after a failure, the event
        // goes to the parent screen.
        if (loaded && !lines.isEmpty()) {
            // A positive deltaY scrolls up. One wheel notch moves 22 pixels (2 × 11), clamped to
            // 0..maxScroll().
            scroll = Math.max(0, Math.min(scroll - (int) (deltaY * LINE_HEIGHT * 2), maxScroll()));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, deltaX, deltaY);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        if (!loaded) {
            graphics.drawCenteredString(this.font, Component.literal("Loading settings..."),
                    this.width / 2, this.height / 2, INFO_COLOR);
            return;
        }
        if (settings == null || !settings.success()) {
            graphics.drawCenteredString(this.font, Component.literal(
                            settings == null ? "No settings data." : settings.message()),
                    this.width / 2, this.height / 2 - 10, ERROR_COLOR);
            renderFeedback(graphics);
            return;
        }

        int left = columnLeft();
        int top = VIEWPORT_TOP;
        int bottom = viewportBottom();

        // Clips drawing to the viewport, 4 pixels left of the column through 260 pixels right of
        // it, so partly visible rows are cut at the edges.
        graphics.enableScissor(left - 4, top, left + 200 + 60, bottom);
        int y = top - scroll;
        for (Line line : lines) {
            // Rows wholly outside the viewport are skipped; rows partly inside are drawn and
            // clipped by the scissor.
            if (y + LINE_HEIGHT >= top && y <= bottom) {
                graphics.drawString(this.font, Component.literal(line.text()), left, y,
                        line.heading() ? HEADING_COLOR : VALUE_COLOR);
            }
            // A heading advances 14 pixels and a key-value row 11.
            y += line.heading() ? LINE_HEIGHT + 3 : LINE_HEIGHT;
        }
        graphics.disableScissor();

        if (maxScroll() > 0) {
            graphics.drawString(this.font, Component.literal("(scroll for more)"), left, bottom + 2,
                    INFO_COLOR);
        }
        renderFeedback(graphics);
    }

    private void renderFeedback(GuiGraphics graphics) {
        if (!feedback.getString().isEmpty()) {
            graphics.drawCenteredString(this.font, feedback, this.width / 2, this.height - 44, feedbackColor);
        }
    }
}
