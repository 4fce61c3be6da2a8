/*
 * Lets the player rename one citizen: `init` builds a text field filled with the current name and
 * adds Save and Cancel buttons. `onSave` checks the text locally and sends a
 * `SetMcaiCitizenNamePayload`, and `onResult` takes the server's `McaiCitizenNameResultPayload` to
 * update the field and the feedback line. The submitting flag blocks a second send until a reply
 * for this citizen arrives. The renamed flag decides in `onClose` whether to return to the
 * existing detail screen or open a new one built from the updated entry.
 */
package com.daltaren.minecoloniesai.mcai.client;

import com.daltaren.minecoloniesai.mcai.McaiCitizenEntry;
import com.daltaren.minecoloniesai.mcai.McaiCitizenName;
import com.daltaren.minecoloniesai.mcai.McaiCitizenNameResultPayload;
import com.daltaren.minecoloniesai.mcai.SetMcaiCitizenNamePayload;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Rename one citizen. The name is validated locally, sent to the server, and the server's reply
 * is shown as feedback below the text field.
 */
final class McaiCitizenNameScreen extends McaiScreen {
    /**
     * Feedback text colours: `OK` after a successful server reply, `ERROR` for local validation or
     * server failures, `INFO` for neutral notices such as "Saving...".
     */
    private static final int OK_COLOR = 0x55FF55;
    private static final int ERROR_COLOR = 0xFF5555;
    private static final int INFO_COLOR = 0xA0A0A0;

    private final McaiCitizenDetailScreen detail;
    /**
     * Not final because `onResult` replaces it after a successful rename, so the unchanged-name
     * check and `onClose` see the applied name.
     */
    private McaiCitizenEntry citizen;

    private EditBox nameField;
    private Button saveButton;
    /**
     * True from the moment a rename packet is sent until a reply for this citizen arrives; while
     * set, `onSave` does nothing.
     */
    private boolean submitting;
    /**
     * Set only by a successful reply; tells `onClose` that the old detail screen shows a stale
     * name.
     */
    private boolean renamed;
    private Component feedback = Component.empty();
    private int feedbackColor = INFO_COLOR;

    McaiCitizenNameScreen(McaiCitizenDetailScreen detail, McaiCitizenEntry citizen) {
        super(Component.literal("Name"), detail);
        this.detail = detail;
        this.citizen = citizen;
    }

    @Override
    protected void init() {
        int fieldWidth = 220;
        int fieldX = this.width / 2 - fieldWidth / 2;
        int fieldY = 56;
        // `init` runs again when the screen is rebuilt, for example on resize, so text already
        // typed is carried over; only the first call, with no field yet, uses the citizen's
        // current name.
        String value = this.nameField == null ? this.citizen.displayName() : this.nameField.getValue();
        this.nameField = new EditBox(this.font, fieldX, fieldY, fieldWidth, 20, Component.literal("Citizen name"));
        this.nameField.setMaxLength(McaiCitizenName.MAX_LENGTH);
        this.nameField.setValue(value);
        this.addRenderableWidget(this.nameField);
        this.setInitialFocus(this.nameField);

        int buttonsY = fieldY + 32;
        // Kept so `onSave` and `onResult` can switch it inactive and active around the server
        // round trip.
        this.saveButton = this.addRenderableWidget(Button.builder(Component.literal("Save"), button -> this.onSave())
                .bounds(this.width / 2 - 104, buttonsY, 100, 20)
                .build());
        this.addRenderableWidget(Button.builder(Component.literal("Cancel"), button -> this.onClose())
                .bounds(this.width / 2 + 4, buttonsY, 100, 20)
                .build());
        this.addBackButton();
    }

    private void onSave() {
        if (this.submitting) {
            return;
        }
        // The raw text is validated first; an invalid name shows the validator's own error and
        // sends nothing.
        McaiCitizenName.Result result = McaiCitizenName.validate(this.nameField.getValue());
        if (!result.valid()) {
            this.setFeedback(result.error(), ERROR_COLOR);
            return;
        }
        // Compares the validated name with the current one so that a rename to the same name never
        // reaches the server.
        if (result.name().equals(this.citizen.displayName())) {
            this.setFeedback("That is already this citizen's name.", INFO_COLOR);
            return;
        }
        this.submitting = true;
        // Disabled before sending so a second click cannot queue a duplicate packet; `onResult`
        // turns it back on.
        this.saveButton.active = false;
        this.setFeedback("Saving...", INFO_COLOR);
        PacketDistributor.sendToServer(new SetMcaiCitizenNamePayload(this.citizen.colonyId(), this.citizen.citizenId(), this.nameField.getValue()));
    }

    void onResult(McaiCitizenNameResultPayload result) {
        // Replies for any other colony or citizen are ignored and leave the pending state
        // untouched.
        if (result.colonyId() != this.citizen.colonyId() || result.citizenId() != this.citizen.citizenId()) {
            return;
        }
        this.submitting = false;
        // Guarded because a reply can arrive before `init` has created the button.
        if (this.saveButton != null) {
            this.saveButton.active = true;
        }
        if (result.success()) {
            this.renamed = true;
            // Rebuilds the entry with the server's name, keeping colony and citizen ids.
            this.citizen = new McaiCitizenEntry(this.citizen.colonyId(), this.citizen.citizenId(), result.newName());
            // Show the name the server actually applied.
            this.nameField.setValue(result.newName());
            this.setFeedback(result.message(), OK_COLOR);
        } else {
            this.setFeedback(result.message(), ERROR_COLOR);
        }
    }

    private void setFeedback(String message, int color) {
        this.feedback = Component.literal(message);
        this.feedbackColor = color;
    }

    @Override
    public void onClose() {
        // With no client instance there is no screen to switch to.
        if (this.minecraft == null) {
            return;
        }
        // After a rename, open a fresh detail screen so it shows the new name.
        if (this.renamed) {
            this.minecraft.setScreen(new McaiCitizenDetailScreen(this.detail.parentScreen(), this.citizen));
        } else {
            this.minecraft.setScreen(this.detail);
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.drawString(this.font, Component.literal("Name:"), this.width / 2 - 110, 44, 0xFFFFFF);
        // An empty feedback component draws nothing; otherwise it is centred at y 116, below the
        // buttons at y 88.
        if (!this.feedback.getString().isEmpty()) {
            graphics.drawCenteredString(this.font, this.feedback, this.width / 2, 116, this.feedbackColor);
        }
    }
}
