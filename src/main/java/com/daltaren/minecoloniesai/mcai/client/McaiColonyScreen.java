/*
 * Lets a player view and change per-colony settings held by the server: the Animalese and Critter
 * Colonies toggles, and a three-way override for automatic citizen conversations. Every change is
 * a round trip. A click sets `submitting`, shows "Saving...", rebuilds the widgets so the controls
 * go inactive, and sends a payload. The network handler must then call `onColonySettingsResult`,
 * which clears `submitting`, stores the new snapshot and rebuilds again. Until the first result
 * arrives, `init` only sends a request and adds the back button. The screen also opens read-only
 * intelligence and social screens that use it as their parent.
 */
package com.daltaren.minecoloniesai.mcai.client;

import com.daltaren.minecoloniesai.mcai.McaiColonySettingsResultPayload;
import com.daltaren.minecoloniesai.mcai.McaiNavigation;
import com.daltaren.minecoloniesai.mcai.RequestMcaiColonySettingsPayload;
import com.daltaren.minecoloniesai.mcai.SetMcaiColonyAnimalesePayload;
import com.daltaren.minecoloniesai.mcai.SetMcaiColonyCritterPayload;
import com.daltaren.minecoloniesai.mcai.SetMcaiColonySocialPayload;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

final class McaiColonyScreen extends McaiScreen {

    private static final int OK_COLOR = 0x55FF55;
    private static final int ERROR_COLOR = 0xFF5555;
    private static final int INFO_COLOR = 0xA0A0A0;
    private static final int HEADING_COLOR = 0xFFFFFF;
    private static final int VALUE_COLOR = 0xE0E0E0;
    private static final int ACCENT_COLOR = 0xFFD070;

    /**
     * False until the first result arrives; until then every `init` sends a settings request and
     * builds no other buttons.
     */
    private boolean loaded;
    /**
     * True from a settings click until the next result arrives. While set, every settings button
     * is inactive and the three handlers refuse to send another change.
     */
    private boolean submitting;
    private McaiColonySettingsResultPayload result;
    private Component feedback = Component.empty();
    private int feedbackColor = INFO_COLOR;

    McaiColonyScreen(final Screen parent) {
        super(Component.literal(McaiNavigation.Section.COLONY.label()), parent);
    }

    @Override
    protected void init() {
        // Returning early means no button reads `result` before a snapshot exists; only the back
        // button is shown.
        if (!this.loaded) {
            PacketDistributor.sendToServer(new RequestMcaiColonySettingsPayload());
            addBackButton();
            return;
        }
        final int left = columnLeft();
        // With a failed or missing result, the settings buttons are left out and only the
        // navigation and Refresh buttons are built.
        if (this.result != null && this.result.success()) {
            final Button animalese = this.addRenderableWidget(Button.builder(
                            Component.literal("Animalese: " + (this.result.animaleseEnabled() ? "ON" : "OFF")),
                            button -> toggleAnimalese())
                    .bounds(left, 42, 200, 20)
                    .build());
            animalese.active = !this.submitting;

            final Button critter = this.addRenderableWidget(Button.builder(Component.literal(
                            "Critter Colonies: " + (this.result.critterColoniesEnabled() ? "ON" : "OFF")),
                            button -> toggleCritter())
                    .bounds(left, 66, 200, 20)
                    .build());
            critter.active = !this.submitting;

            // Each of the three social buttons compares `socialOverride` with one constant. The
            // matching button is labelled "(current)" and disabled. A value that matches none
            // leaves all three enabled.
            addSocialButton(left, 102, "Force ON", SetMcaiColonySocialPayload.MODE_ON,
                    this.result.socialOverride() == McaiColonySettingsResultPayload.SOCIAL_OVERRIDE_ON);
            addSocialButton(left, 126, "Force OFF", SetMcaiColonySocialPayload.MODE_OFF,
                    this.result.socialOverride() == McaiColonySettingsResultPayload.SOCIAL_OVERRIDE_OFF);
            addSocialButton(left, 150, "Follow server default", SetMcaiColonySocialPayload.MODE_FOLLOW_DEFAULT,
                    this.result.socialOverride() == McaiColonySettingsResultPayload.SOCIAL_NO_OVERRIDE);
        }
        this.addRenderableWidget(Button.builder(Component.literal("Colony Intelligence (read-only) >"), button -> openIntelligence())
                .bounds(left, this.height - 100, 200, 20)
                .build());
        this.addRenderableWidget(Button.builder(Component.literal("Colony Social (read-only) >"), button -> openSocial())
                .bounds(left, this.height - 76, 200, 20)
                .build());
        this.addRenderableWidget(Button.builder(Component.literal("Refresh"), button -> reload())
                .bounds(left, this.height - 52, 200, 20)
                .build());
        addBackButton();
    }

    private void openSocial() {
        if (this.minecraft != null) {
            this.minecraft.setScreen(new McaiColonySocialScreen(this));
        }
    }

    private void openIntelligence() {
        if (this.minecraft != null) {
            this.minecraft.setScreen(new McaiColonyIntelligenceScreen(this));
        }
    }

    private void addSocialButton(final int left, final int y, final String label, final int mode, final boolean selected) {
        final Button button = this.addRenderableWidget(Button.builder(
                        Component.literal(selected ? label + "  (current)" : label),
                        b -> setSocial(mode))
                .bounds(left, y, 200, 20)
                .build());
        // A button is clickable only when no change is pending and it is not the mode already in
        // force.
        button.active = !this.submitting && !selected;
    }

    private void toggleAnimalese() {
        // Repeats the button's inactive state as a guard, so a click that slips through cannot
        // send a second change or act without a successful snapshot.
        if (this.submitting || this.result == null || !this.result.success()) {
            return;
        }
        this.submitting = true;
        setFeedback("Saving...", INFO_COLOR);
        // `rebuildWidgets` runs `init` again, so the buttons pick up the new `submitting` flag and
        // go inactive at once.
        rebuildWidgets();
        // The new value is the negation of the last server snapshot. For example, a snapshot with
        // Animalese on sends false, and the label changes only when the result payload comes back.
        PacketDistributor.sendToServer(new SetMcaiColonyAnimalesePayload(!this.result.animaleseEnabled()));
    }

    private void toggleCritter() {
        if (this.submitting || this.result == null || !this.result.success()) {
            return;
        }
        this.submitting = true;
        setFeedback("Saving...", INFO_COLOR);
        rebuildWidgets();
        PacketDistributor.sendToServer(new SetMcaiColonyCritterPayload(!this.result.critterColoniesEnabled()));
    }

    private void setSocial(final int mode) {
        if (this.submitting || this.result == null || !this.result.success()) {
            return;
        }
        this.submitting = true;
        setFeedback("Saving...", INFO_COLOR);
        rebuildWidgets();
        PacketDistributor.sendToServer(new SetMcaiColonySocialPayload(mode));
    }

    /**
     * Refresh does not set `submitting` or rebuild the widgets, so the settings buttons stay
     * usable while the request is in flight. "Refreshing..." stays until the result handler
     * replaces it.
     */
    private void reload() {
        PacketDistributor.sendToServer(new RequestMcaiColonySettingsPayload());
        setFeedback("Refreshing...", INFO_COLOR);
    }

    void onColonySettingsResult(final McaiColonySettingsResultPayload payload) {
        // Cleared on every result, successful or not, which re-enables the buttons after the
        // rebuild below.
        this.submitting = false;
        this.loaded = true;
        this.result = payload;
        // A failure shows the message in red, a success with a message shows it in green, and a
        // success with an empty message clears the feedback line.
        if (!payload.success()) {
            setFeedback(payload.message(), ERROR_COLOR);
        } else if (!payload.message().isEmpty()) {
            setFeedback(payload.message(), OK_COLOR);
        } else {
            setFeedback("", INFO_COLOR);
        }
        rebuildWidgets();
    }

    private void setFeedback(final String message, final int color) {
        // An empty message becomes an empty component, which `renderFeedback` skips, so no blank
        // line is drawn.
        this.feedback = message.isEmpty() ? Component.empty() : Component.literal(message);
        this.feedbackColor = color;
    }

    @Override
    public void render(final GuiGraphics graphics, final int mouseX, final int mouseY, final float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        if (!this.loaded) {
            graphics.drawCenteredString(this.font, Component.literal("Loading colony settings..."),
                    this.width / 2, this.height / 2, INFO_COLOR);
            return;
        }
        if (this.result != null && this.result.success()) {
            final int left = columnLeft();
            // These fixed y positions match the buttons built in `init`. The section heading sits
            // at 92 above the buttons at 102 to 170, and the "Current" line at 176 falls just
            // below the last button, which ends at 150 + 20.
            graphics.drawString(this.font, Component.literal("Colony settings"), left, 30, HEADING_COLOR);
            graphics.drawString(this.font, Component.literal("Automatic citizen conversations"), left, 92, HEADING_COLOR);
            graphics.drawString(this.font, Component.literal("Current: " + socialStateText()), left, 176, ACCENT_COLOR);
            graphics.drawString(this.font, Component.literal("Effective now: "
                            + (this.result.socialEffective() ? "ON" : "OFF")
                            + "   (server default: " + (this.result.socialServerDefault() ? "ON" : "OFF") + ")"),
                    left, 188, INFO_COLOR);

            // The info block starts at 206, moves down 14 after its heading and 12 per row, so the
            // sixth row lands at 206 + 14 + 5 * 12 = 280.
            int y = 206;
            graphics.drawString(this.font, Component.literal("Colony information (read-only)"), left, y, HEADING_COLOR);
            y += 14;
            y = infoLine(graphics, left, y, "Name: " + this.result.colonyName());
            y = infoLine(graphics, left, y, "ID: " + this.result.colonyId());
            y = infoLine(graphics, left, y, "Overall happiness: "
                    + String.format(Locale.ROOT, "%.1f", this.result.overallHappiness()));
            y = infoLine(graphics, left, y, "Colony day: " + this.result.colonyDay());
            y = infoLine(graphics, left, y, "Under attack: " + (this.result.underAttack() ? "Yes" : "No"));
            infoLine(graphics, left, y, "Citizens: " + this.result.citizenCount() + " / " + this.result.maxCitizens());
            renderFeedback(graphics);
            return;
        }
        // Reached when the result is null or unsuccessful; the server's message is shown in place
        // of the settings.
        graphics.drawCenteredString(this.font,
                Component.literal(this.result == null ? "No colony data." : this.result.message()),
                this.width / 2, this.height / 2 - 10, ERROR_COLOR);
        renderFeedback(graphics);
    }

    private int infoLine(final GuiGraphics graphics, final int left, final int y, final String text) {
        graphics.drawString(this.font, Component.literal(text), left, y, VALUE_COLOR);
        return y + 12;
    }

    private void renderFeedback(final GuiGraphics graphics) {
        if (!this.feedback.getString().isEmpty()) {
            // Drawn at `height - 114`, just above the Intelligence button at `height - 100`, so it
            // does not overlap the bottom buttons.
            graphics.drawCenteredString(this.font, this.feedback, this.width / 2, this.height - 114, this.feedbackColor);
        }
    }

    /**
     * Called only from the successful branch of `render`, so `result` is non-null here.
     */
    private String socialStateText() {
        // No override, and any other value, falls through to the follow-server-default text.
        return switch (this.result.socialOverride()) {
            case McaiColonySettingsResultPayload.SOCIAL_OVERRIDE_ON -> "ON (colony override)";
            case McaiColonySettingsResultPayload.SOCIAL_OVERRIDE_OFF -> "OFF (colony override)";
            default -> "FOLLOW SERVER DEFAULT ("
                    + (this.result.socialServerDefault() ? "ON" : "OFF") + ")";
        };
    }
}
