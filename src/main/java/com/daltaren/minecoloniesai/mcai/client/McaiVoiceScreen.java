/*
 * Shows the server-reported voice status and lets the player run two speak tests, one against a
 * chosen colony citizen's voice and one against the voice transport. On first open only the back
 * button is built while a status request and a citizen-list request go out; when
 * onVoiceStatusResult sets loaded and calls rebuildWidgets, init runs again and adds the picker,
 * test and Refresh buttons. A test sets submitting and rebuilds so the test buttons grey out, and
 * onVoiceTestResult clears it, shows the outcome and asks for fresh status. One feedback text and
 * colour pair is shared by every path and drawn near the bottom.
 */
package com.daltaren.minecoloniesai.mcai.client;

import com.daltaren.minecoloniesai.mcai.McaiCitizenEntry;
import com.daltaren.minecoloniesai.mcai.McaiNavigation;
import com.daltaren.minecoloniesai.mcai.McaiVoiceStatusResultPayload;
import com.daltaren.minecoloniesai.mcai.McaiVoiceTestPayload;
import com.daltaren.minecoloniesai.mcai.McaiVoiceTestResultPayload;
import com.daltaren.minecoloniesai.mcai.RequestMcaiVoiceStatusPayload;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Read-only voice status plus a speak-test surface (see
 * {@link McaiVoiceStatusResultPayload} / {@link McaiVoiceTestResultPayload}).
 * The status auto-fetches on open; "Refresh" re-fetches; the test buttons send a
 * packet and disable until {@link #onVoiceTestResult} re-enables them.
 */
final class McaiVoiceScreen extends McaiScreen {

    /**
     * Used only for the message of a successful speak test.
     */
    private static final int OK_COLOR = 0x55FF55;

    private static final int ERROR_COLOR = 0xFF5555;

    private static final int INFO_COLOR = 0xA0A0A0;

    private static final int HEADING_COLOR = 0xFFFFFF;

    private static final int VALUE_COLOR = 0xE0E0E0;

    /** False until the first status result lands. */
    private boolean loaded;

    /** True while a test packet is in flight; disables the test buttons. */
    private boolean submitting;

    /** The last voice status snapshot, or null before it arrives. */
    private McaiVoiceStatusResultPayload status;

    /** Transient feedback (refreshing / running / results); shown at the bottom. */
    private Component feedback = Component.empty();

    /**
     * Always set together with feedback in setFeedback.
     */
    private int feedbackColor = INFO_COLOR;

    /** Index into the citizen picker. */
    private int citizenIndex;

    McaiVoiceScreen(Screen parent) {
        super(Component.literal(McaiNavigation.Section.VOICE.label()), parent);
    }

    @Override
    protected void init() {
        addBackButton();
        // Before the first status result only the back button exists; the rebuild triggered by
        // onVoiceStatusResult adds the rest.
        if (!loaded) {
            requestStatus();
            // Prefetch the citizen list so the picker is ready without opening Citizens first.
            McaiClientNetworking.requestCitizenList();
            return;
        }
        int left = columnLeft();
        List<McaiCitizenEntry> citizens = McaiClientNetworking.citizens();
        // Keep the index valid as the roster (re)arrives.
        citizenIndex = citizens.isEmpty() ? 0 : Math.min(citizenIndex, citizens.size() - 1);

        // Citizen picker - targets a colony citizen's own voice for the speak test.
        Button pick = addRenderableWidget(Button.builder(
                Component.literal("Citizen: " + pickerLabel(citizens, citizenIndex)),
                b -> {
                    // Cycles and wraps, so with three citizens index 2 goes back to 0;
                    // rebuildWidgets recreates the button so its label shows the new name, using
                    // the list captured when init last ran.
                    citizenIndex = citizens.isEmpty() ? 0 : (citizenIndex + 1) % citizens.size();
                    rebuildWidgets();
                }).bounds(left, 178, 200, 20).build());
        // With an empty roster the picker and the citizen test stay disabled, since pickedId would
        // give -1.
        pick.active = !submitting && !citizens.isEmpty();

        // The citizen test carries the picked citizen's id, while the transport test below always
        // sends 0 as the id.
        Button testVoice = addRenderableWidget(Button.builder(Component.literal("Test Citizen Voice"),
                b -> runTest(new McaiVoiceTestPayload(McaiVoiceTestPayload.TEST_CITIZEN_VOICE, pickedId(citizens, citizenIndex))))
                .bounds(left, 202, 200, 20).build());
        testVoice.active = !submitting && !citizens.isEmpty();

        Button testTransport = addRenderableWidget(Button.builder(Component.literal("Test Voice Transport"),
                b -> runTest(new McaiVoiceTestPayload(McaiVoiceTestPayload.TEST_TRANSPORT, 0)))
                .bounds(left, 226, 200, 20).build());
        // The transport test needs no citizen, so only an in-flight test disables it.
        testTransport.active = !submitting;

        // Refresh is not gated by submitting and re-requests both the status and the roster.
        addRenderableWidget(Button.builder(Component.literal("Refresh"),
                b -> { requestStatus(); McaiClientNetworking.requestCitizenList(); }).bounds(left, 250, 200, 20).build());
    }

    private void requestStatus() {
        PacketDistributor.sendToServer(new RequestMcaiVoiceStatusPayload());
        // The first fetch shows no feedback, because render draws the loading text until loaded is
        // true.
        if (loaded) {
            setFeedback("Refreshing...", INFO_COLOR);
        }
    }

    /** Sends a speak test and disables the test buttons until its result lands. */
    private void runTest(McaiVoiceTestPayload payload) {
        // Drops a second test while one is in flight, covering clicks on a button built before
        // submitting was set.
        if (submitting) {
            return;
        }
        submitting = true;
        setFeedback("Running...", INFO_COLOR);
        // Rebuilds before sending so the buttons are disabled at once rather than after the packet
        // goes out.
        rebuildWidgets();
        PacketDistributor.sendToServer(payload);
    }

    /** Applies a voice status snapshot delivered by the client packet handler. */
    void onVoiceStatusResult(McaiVoiceStatusResultPayload payload) {
        this.status = payload;
        this.loaded = true;
        // A failure always replaces the feedback, but on success only the "Refreshing..." text is
        // cleared, so a test result message survives the status re-fetch that onVoiceTestResult
        // sends.
        if (!payload.success()) {
            setFeedback(payload.message(), ERROR_COLOR);
        } else if (feedback.getString().equals("Refreshing...")) {
            setFeedback("", INFO_COLOR);
        }
        rebuildWidgets();
    }

    /** Applies a speak-test result and re-enables the test buttons. */
    void onVoiceTestResult(McaiVoiceTestResultPayload payload) {
        // Clearing this before rebuildWidgets is what re-enables the test buttons and picker.
        this.submitting = false;
        setFeedback(payload.message(), payload.success() ? OK_COLOR : ERROR_COLOR);
        rebuildWidgets();
        // Re-fetch status so the displayed flags are current after the test.
        PacketDistributor.sendToServer(new RequestMcaiVoiceStatusPayload());
    }

    private void setFeedback(String text, int color) {
        this.feedback = text.isEmpty() ? Component.empty() : Component.literal(text);
        this.feedbackColor = color;
    }

    private static String pickerLabel(List<McaiCitizenEntry> citizens, int index) {
        if (citizens.isEmpty()) {
            return "(loading...)";
        }
        // Clamps a stale index into range, so index 5 with three citizens reads entry 2.
        int safe = Math.max(0, Math.min(index, citizens.size() - 1));
        return citizens.get(safe).displayName();
    }

    private static int pickedId(List<McaiCitizenEntry> citizens, int index) {
        if (citizens.isEmpty()) {
            return -1;
        }
        // Same clamping as pickerLabel; -1 is returned for an empty roster, though the buttons
        // that use it are disabled in that case.
        int safe = Math.max(0, Math.min(index, citizens.size() - 1));
        return citizens.get(safe).citizenId();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        if (!loaded) {
            graphics.drawCenteredString(this.font, Component.literal("Loading voice status..."),
                    this.width / 2, this.height / 2, INFO_COLOR);
            return;
        }
        // A failed snapshot shows only its message and any feedback, with no status lines.
        if (status == null || !status.success()) {
            graphics.drawCenteredString(this.font, Component.literal(
                            status == null ? "No voice data." : status.message()),
                    this.width / 2, this.height / 2 - 10, ERROR_COLOR);
            renderFeedback(graphics);
            return;
        }

        int left = columnLeft();
        // Layout trace: heading at y 30, five status lines at 46, 59, 72, 85 and 98, a 6-pixel
        // gap, then the endpoints at 117, 130 and 143, all above the picker button at 178.
        int y = 30;
        graphics.drawString(this.font, Component.literal("Voice Status"), left, y, HEADING_COLOR);
        y += 16;
        y = line(graphics, left, y, "TTS: " + status.ttsType() + " - "
                + (status.ttsReady() ? "Ready" : "Not configured")
                + (status.ttsModel().isEmpty() ? "" : "  (model " + status.ttsModel() + ")"));
        y = line(graphics, left, y, "STT: " + (status.sttEnabled() ? "Enabled" : "Disabled") + " - "
                + (status.sttConfigured() ? "Configured" : "Not configured")
                + (status.sttModel().isEmpty() ? "" : "  (" + status.sttModel()
                + (status.sttLanguage().isEmpty() ? "" : "/" + status.sttLanguage()) + ")"));
        y = line(graphics, left, y, "RVC: " + (status.rvcEnabled() ? "Enabled" : "Disabled") + " - "
                + (status.rvcConfigured() ? "Configured" : "Not configured")
                + (status.rvcVoice().isEmpty() ? "" : "  (voice " + status.rvcVoice() + ")"));
        y = line(graphics, left, y, "Simple Voice Chat: " + (status.svcActive() ? "Active" : "Inactive"));
        y = line(graphics, left, y, "Citizen Voices: "
                + (status.citizenVoicesAvailable() ? "Available" : "Unavailable"));
        y += 6;
        y = line(graphics, left, y, "TTS endpoint: " + endpoint(status.ttsEndpointShown(), status.ttsEndpointHost()));
        y = line(graphics, left, y, "STT endpoint: " + endpoint(status.sttEndpointShown(), status.sttEndpointHost()));
        line(graphics, left, y, "RVC endpoint: " + endpoint(status.rvcEndpointShown(), status.rvcEndpointHost()));
        renderFeedback(graphics);
    }

    /**
     * Shows the host only when the server marks it shown and it is non-empty; otherwise
     * "(hidden)".
     */
    private static String endpoint(boolean shown, String host) {
        return (!shown || host.isEmpty()) ? "(hidden)" : host;
    }

    /** Draws one status line and returns the next y. */
    private int line(GuiGraphics graphics, int left, int y, String text) {
        graphics.drawString(this.font, Component.literal(text), left, y, VALUE_COLOR);
        // Each status line advances by a fixed 13-pixel pitch.
        return y + 13;
    }

    private void renderFeedback(GuiGraphics graphics) {
        if (!feedback.getString().isEmpty()) {
            // Empty feedback draws nothing; otherwise it is centred 44 pixels above the bottom
            // edge in its stored colour.
            graphics.drawCenteredString(this.font, feedback, this.width / 2, this.height - 44, feedbackColor);
        }
    }
}
