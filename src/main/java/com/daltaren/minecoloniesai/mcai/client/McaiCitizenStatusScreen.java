/*
 * Shows a read-only status sheet for one colony citizen. Opening the screen sends a status request
 * to the server, and the matching reply is stored and triggers a widget rebuild. Until a reply
 * arrives the screen draws a loading line, and a failed reply draws its error text. A successful
 * reply is drawn as a column of labelled lines under the citizen's display name. The Refresh
 * button appears only after the first reply, and closing the screen returns to the detail screen
 * that opened it.
 */
package com.daltaren.minecoloniesai.mcai.client;

import com.daltaren.minecoloniesai.mcai.McaiCitizenEntry;
import com.daltaren.minecoloniesai.mcai.McaiCitizenStatusResultPayload;
import com.daltaren.minecoloniesai.mcai.RequestMcaiCitizenStatusPayload;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

final class McaiCitizenStatusScreen extends McaiScreen {
    private static final int ERROR_COLOR = 0xFF5555;
    private static final int INFO_COLOR = 0xA0A0A0;
    private static final int HEADING_COLOR = 0xFFFFFF;
    private static final int VALUE_COLOR = 0xE0E0E0;
    private static final int PANEL_HALF_WIDTH = 130;

    /**
     * Screen that onClose switches back to.
     */
    private final McaiCitizenDetailScreen detail;
    private final McaiCitizenEntry citizen;

    /**
     * Set by the first matching reply, success or failure, and never cleared. It decides whether
     * init requests data or adds the Refresh button, and whether render shows the loading line.
     */
    private boolean loaded;
    private McaiCitizenStatusResultPayload result;
    private Component feedback = Component.empty();
    private int feedbackColor = INFO_COLOR;

    McaiCitizenStatusScreen(McaiCitizenDetailScreen detail, McaiCitizenEntry citizen) {
        super(Component.literal("Status"), detail);
        this.detail = detail;
        this.citizen = citizen;
    }

    @Override
    protected void init() {
        this.addBackButton();
        // The first init only sends the request. The Refresh button is added when
        // onCitizenStatusResult calls rebuildWidgets, which runs init again with loaded set.
        if (!this.loaded) {
            this.requestStatus();
            return;
        }
        this.addRenderableWidget(Button.builder(Component.literal("Refresh"), button -> this.requestStatus())
                .bounds(this.columnLeft(), this.height - 52, 200, 20).build());
    }

    private void requestStatus() {
        PacketDistributor.sendToServer(
                new RequestMcaiCitizenStatusPayload(this.citizen.colonyId(), this.citizen.citizenId()));
        // On the first request the loading line drawn by render already informs the user, so
        // feedback stays empty. Later requests show Refreshing... until the reply replaces it.
        this.setFeedback(this.loaded ? "Refreshing..." : "", INFO_COLOR);
    }

    void onCitizenStatusResult(McaiCitizenStatusResultPayload payload) {
        // Replies are matched on both colony and citizen id, so a reply for another citizen leaves
        // this screen unchanged.
        if (payload.colonyId() != this.citizen.colonyId() || payload.citizenId() != this.citizen.citizenId()) {
            return;
        }
        this.result = payload;
        this.loaded = true;
        // A failed reply still counts as loaded, so its message is shown and Refresh becomes
        // available to retry.
        this.setFeedback(payload.success() ? "" : payload.message(), payload.success() ? INFO_COLOR : ERROR_COLOR);
        this.rebuildWidgets();
    }

    private void setFeedback(String message, int color) {
        this.feedback = message.isEmpty() ? Component.empty() : Component.literal(message);
        this.feedbackColor = color;
    }

    @Override
    public void onClose() {
        // Returns to the detail screen instead of closing every menu. The minecraft field is null
        // until the screen has been initialised, hence the check.
        if (this.minecraft != null) {
            this.minecraft.setScreen(this.detail);
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);

        if (!this.loaded) {
            graphics.drawCenteredString(this.font, Component.literal("Loading citizen status..."), this.width / 2,
                    this.height / 2, INFO_COLOR);
            return;
        }

        // In the failure state the server's message is the main line, and the feedback line is
        // drawn lower only if it is set.
        if (this.result == null || !this.result.success()) {
            graphics.drawCenteredString(this.font,
                    Component.literal(this.result == null ? "No status data." : this.result.message()), this.width / 2,
                    this.height / 2 - 10, ERROR_COLOR);
            this.renderFeedback(graphics);
            return;
        }

        McaiCitizenStatusResultPayload r = this.result;
        int left = this.width / 2 - PANEL_HALF_WIDTH;
        int y = 34;
        y = this.heading(graphics, left, y, this.citizen.displayName());
        y = this.line(graphics, left, y, "Name: " + r.name());
        y = this.line(graphics, left, y, "Job: " + (r.job().isEmpty() ? "(none)" : r.job()));
        y = this.line(graphics, left, y, "Age: " + (r.child() ? "Child" : "Adult"));
        y = this.line(graphics, left, y, "Paused: " + yesNo(r.paused()) + "     Asleep: " + yesNo(r.asleep()));
        y = this.line(graphics, left, y, "Saturation: " + oneDp(r.saturation()));
        y = this.line(graphics, left, y, "Happiness: " + oneDp(r.happiness()));
        // Locale.ROOT keeps a full stop as the decimal sign in every client language. %.0f rounds,
        // so 1234.6 shows as 1235.
        y = this.line(graphics, left, y, "Total skill XP: " + String.format(Locale.ROOT, "%.0f", r.totalSkillXp()));
        y = this.line(graphics, left, y,
                "Last known position: " + (r.hasPosition() ? r.posX() + ", " + r.posY() + ", " + r.posZ() : "unknown"));
        // A negative ratio marks health that has never been observed. Otherwise the ratio is
        // scaled and rounded, so 0.756 shows as 76%.
        y = this.line(graphics, left, y,
                "Last observed health: " + (r.lastHealthRatio() < 0.0f ? "not observed yet"
                        : Math.round(r.lastHealthRatio() * 100.0f) + "%"));

        // Long.MIN_VALUE marks that no injury has been recorded. Any other value is printed as a
        // raw game time.
        y = this.line(graphics, left, y, "Last injury: " + (r.lastInjuryGameTime() == Long.MIN_VALUE ? "none recorded"
                : "game time " + r.lastInjuryGameTime()));
        y = this.line(graphics, left, y, "Recent player interaction: " + yesNo(r.recentPlayerInteraction()));
        this.line(graphics, left, y, "Memories: " + r.memoryCount() + "     Force Values: " + r.forceValueCount()
                + "     Relationships: " + r.relationshipCount());

        this.renderFeedback(graphics);
    }

    private int heading(GuiGraphics graphics, int left, int y, String text) {
        graphics.drawString(this.font, Component.literal(text), left, y, HEADING_COLOR);
        return y + 16;
    }

    private int line(GuiGraphics graphics, int left, int y, String text) {
        graphics.drawString(this.font, Component.literal(text), left, y, VALUE_COLOR);
        return y + 13;
    }

    private void renderFeedback(GuiGraphics graphics) {
        if (!this.feedback.getString().isEmpty()) {
            // Feedback is drawn at height - 70, above the Refresh button at height - 52, and is
            // skipped when empty.
            graphics.drawCenteredString(this.font, this.feedback, this.width / 2, this.height - 70, this.feedbackColor);
        }
    }

    private static String yesNo(boolean value) {
        return value ? "Yes" : "No";
    }

    /**
     * One decimal place with Locale.ROOT, so 19.96 becomes 20.0 in any client language.
     */
    private static String oneDp(double value) {
        return String.format(Locale.ROOT, "%.1f", value);
    }
}
