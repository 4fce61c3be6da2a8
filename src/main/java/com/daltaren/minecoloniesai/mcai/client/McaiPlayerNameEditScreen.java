/*
 * Lets the player type a new preferred name, check it locally with McaiCitizenName.validate, and
 * send it to the server as a SetMcaiPlayerNamePayload. The reply comes back through onResult.
 * While a reply is pending, the submitting flag and the disabled Save button stop further sends.
 * On success the screen is replaced by a fresh McaiPlayerNameScreen under the name screen's own
 * parent. On failure the message is shown in red below the buttons and the typed text is kept.
 */
package com.daltaren.minecoloniesai.mcai.client;

import com.daltaren.minecoloniesai.mcai.McaiCitizenName;
import com.daltaren.minecoloniesai.mcai.McaiPlayerNameResultPayload;
import com.daltaren.minecoloniesai.mcai.SetMcaiPlayerNamePayload;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

final class McaiPlayerNameEditScreen extends McaiScreen {
    private static final int OK_COLOR = 0x55FF55;
    private static final int ERROR_COLOR = 0xFF5555;
    private static final int INFO_COLOR = 0xA0A0A0;

    private final McaiPlayerNameScreen nameScreen;
    private final String currentName;
    private EditBox nameField;
    private Button saveButton;
    private boolean submitting;
    private Component feedback = Component.empty();
    private int feedbackColor = INFO_COLOR;

    McaiPlayerNameEditScreen(McaiPlayerNameScreen nameScreen, String currentName) {
        super(Component.literal("Change Name"), nameScreen);
        this.nameScreen = nameScreen;
        // A null name becomes "" so the field is never given null.
        this.currentName = currentName == null ? "" : currentName;
    }

    @Override
    protected void init() {
        int fieldWidth = 220;
        int fieldX = this.width / 2 - fieldWidth / 2;
        int fieldY = 56;
        // init runs again after a resize clears the widgets, so reusing the old field's text keeps
        // what was typed instead of resetting to currentName.
        String value = this.nameField == null ? this.currentName : this.nameField.getValue();
        this.nameField = new EditBox(this.font, fieldX, fieldY, fieldWidth, 20, Component.literal("Preferred name"));
        // The cap is set before setValue, so an over-long currentName is cut to MAX_LENGTH by the
        // EditBox.
        this.nameField.setMaxLength(McaiCitizenName.MAX_LENGTH);
        this.nameField.setValue(value);
        this.addRenderableWidget(this.nameField);
        this.setInitialFocus(this.nameField);

        int buttonsY = 88;
        // Save spans width/2-104 to width/2-4 and Cancel starts at width/2+4, leaving an 8 px gap;
        // for width 400 that is 96..196 and 204..304.
        this.saveButton = this.addRenderableWidget(Button.builder(Component.literal("Save"), button -> this.onSave())
                .bounds(this.width / 2 - 104, buttonsY, 100, 20)
                .build());
        // Cancel and the Back button both call onClose, which returns to nameScreen, the parent
        // given to super.
        this.addRenderableWidget(Button.builder(Component.literal("Cancel"), button -> this.onClose())
                .bounds(this.width / 2 + 4, buttonsY, 100, 20)
                .build());

        this.addBackButton();
    }

    private void onSave() {
        // Clicks are ignored while a request is still waiting for its result.
        if (this.submitting) {
            return;
        }

        McaiCitizenName.Result validation = McaiCitizenName.validate(this.nameField.getValue());
        // Invalid input is reported locally and nothing is sent.
        if (!validation.valid()) {
            this.setFeedback(validation.error(), ERROR_COLOR);
            return;
        }

        this.submitting = true;
        this.saveButton.active = false;
        this.setFeedback("Saving...", INFO_COLOR);
        PacketDistributor.sendToServer(new SetMcaiPlayerNamePayload(this.nameField.getValue()));
    }

    void onResult(McaiPlayerNameResultPayload result) {
        // Cleared before the branch so that after a failure the player can press Save again.
        this.submitting = false;
        if (this.saveButton != null) {
            this.saveButton.active = true;
        }

        if (result.success()) {
            if (this.minecraft != null) {
                // The new name screen keeps the same parent, and its init asks the server for the
                // current name, so the saved name is shown.
                this.minecraft.setScreen(new McaiPlayerNameScreen(this.nameScreen.parentScreen()));
            }
            return;
        }

        this.setFeedback(result.message(), ERROR_COLOR);
    }

    private void setFeedback(String message, int color) {
        this.feedback = Component.literal(message);
        this.feedbackColor = color;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);

        graphics.drawString(this.font, Component.literal("Name:"), this.width / 2 - 110, 44, 0xFFFFFF);

        // Feedback stays empty until a save is attempted, so no line is drawn at first.
        if (!this.feedback.getString().isEmpty()) {
            graphics.drawCenteredString(this.font, this.feedback, this.width / 2, 116, this.feedbackColor);
        }
    }
}
