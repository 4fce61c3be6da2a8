/*
 * Asks the player, on a screen with no parent, what name to use. Confirm validates the typed text
 * locally and sends a SetMcaiPlayerNamePayload. "Use My Username" sends a
 * ResetMcaiPlayerNamePayload without checking any text. Both requests go through submit, which
 * disables both buttons and sets submitting until onResult handles the reply. Success closes the
 * screen to no screen; failure re-enables the buttons and shows the message in red.
 */
package com.daltaren.minecoloniesai.mcai.client;

import com.daltaren.minecoloniesai.mcai.McaiCitizenName;
import com.daltaren.minecoloniesai.mcai.McaiPlayerNameResultPayload;
import com.daltaren.minecoloniesai.mcai.ResetMcaiPlayerNamePayload;
import com.daltaren.minecoloniesai.mcai.SetMcaiPlayerNamePayload;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.PacketDistributor;

final class McaiPlayerNameSetupScreen extends McaiScreen {
    private static final int OK_COLOR = 0x55FF55;
    private static final int ERROR_COLOR = 0xFF5555;
    private static final int INFO_COLOR = 0xA0A0A0;

    private EditBox nameField;
    private Button confirmButton;
    private Button useUsernameButton;
    private boolean submitting;
    private Component feedback = Component.empty();
    private int feedbackColor = INFO_COLOR;

    McaiPlayerNameSetupScreen() {
        // With a null parent, the inherited onClose calls setScreen(null), so closing leaves the
        // GUI entirely.
        super(Component.literal("Welcome!"), null);
    }

    @Override
    protected void init() {
        int fieldWidth = 220;
        int fieldX = this.width / 2 - fieldWidth / 2;
        int fieldY = 64;
        // Keeps text already typed; otherwise suggests the player's profile name, or an empty field
        // if there is no player yet.
        String suggested = this.nameField != null
                ? this.nameField.getValue()
                : this.minecraft != null && this.minecraft.player != null
                        ? this.minecraft.player.getGameProfile().getName()
                        : "";
        this.nameField = new EditBox(this.font, fieldX, fieldY, fieldWidth, 20, Component.literal("Preferred name"));
        // The cap is set before setValue, so a profile name longer than MAX_LENGTH is cut to fit.
        this.nameField.setMaxLength(McaiCitizenName.MAX_LENGTH);
        this.nameField.setValue(suggested);
        this.addRenderableWidget(this.nameField);
        this.setInitialFocus(this.nameField);

        int buttonsY = 96;
        // Two 150-wide buttons at width/2-154 and width/2+4 leave an 8 px gap; for width 320 they
        // span 6..156 and 164..314.
        this.confirmButton = this.addRenderableWidget(Button.builder(Component.literal("Confirm"), button -> this.onConfirm())
                .bounds(this.width / 2 - 154, buttonsY, 150, 20)
                .build());
        this.useUsernameButton = this.addRenderableWidget(Button.builder(Component.literal("Use My Username"), button -> this.onUseUsername())
                .bounds(this.width / 2 + 4, buttonsY, 150, 20)
                .build());
    }

    private void onConfirm() {
        // Ignores clicks while a request sent by either button is pending.
        if (this.submitting) {
            return;
        }

        McaiCitizenName.Result validation = McaiCitizenName.validate(this.nameField.getValue());
        // Invalid text is reported locally and no request is sent.
        if (!validation.valid()) {
            this.setFeedback(validation.error(), ERROR_COLOR);
            return;
        }

        this.submit(new SetMcaiPlayerNamePayload(this.nameField.getValue()));
    }

    private void onUseUsername() {
        // No local validation here, because no typed text is sent; the name the server picks comes
        // back in the result.
        if (this.submitting) {
            return;
        }
        this.submit(new ResetMcaiPlayerNamePayload());
    }

    private void submit(CustomPacketPayload payload) {
        this.submitting = true;
        // Both buttons are disabled so neither action can send a second request while one is
        // pending.
        this.confirmButton.active = false;
        this.useUsernameButton.active = false;
        this.setFeedback("Saving...", INFO_COLOR);
        PacketDistributor.sendToServer(payload);
    }

    void onResult(McaiPlayerNameResultPayload result) {
        // submitting is cleared on both outcomes, but the buttons are re-enabled only on failure,
        // because success closes the screen.
        this.submitting = false;

        if (result.success()) {
            this.setFeedback("Thanks, I'll call you " + result.displayName() + ".", OK_COLOR);
            if (this.minecraft != null) {
                // Passing null closes the screen without going back to any parent.
                this.minecraft.setScreen(null);
            }
            return;
        }

        this.confirmButton.active = true;
        this.useUsernameButton.active = true;
        this.setFeedback(result.message(), ERROR_COLOR);
    }

    private void setFeedback(String message, int color) {
        this.feedback = Component.literal(message);
        this.feedbackColor = color;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);

        graphics.drawCenteredString(this.font, Component.literal("What would you like me to call you?"), this.width / 2, 40, 0xFFFFFF);

        if (!this.feedback.getString().isEmpty()) {
            graphics.drawCenteredString(this.font, this.feedback, this.width / 2, 124, this.feedbackColor);
        }
    }
}
