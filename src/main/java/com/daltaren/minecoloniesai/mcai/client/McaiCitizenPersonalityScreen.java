/*
 * Edits a citizen's personality traits. `init` builds one text field per trait in two columns and,
 * while nothing is loaded, sends a `RequestMcaiCitizenPersonalityPayload`; fields stay read-only
 * and Save inactive until a reply comes. `onPersonalityResult` handles both the load reply and the
 * reply to a save, telling them apart by the submitting flag, then fills the fields from the
 * server values and unlocks editing. `onSave` parses every field as an integer, runs
 * `McaiCitizenPersonality.validate` and sends the whole list. `render` shows a loading notice
 * until loaded, then trait labels and feedback.
 */
package com.daltaren.minecoloniesai.mcai.client;

import com.daltaren.minecoloniesai.mcai.McaiCitizenEntry;
import com.daltaren.minecoloniesai.mcai.McaiCitizenPersonality;
import com.daltaren.minecoloniesai.mcai.McaiCitizenPersonalityResultPayload;
import com.daltaren.minecoloniesai.mcai.RequestMcaiCitizenPersonalityPayload;
import com.daltaren.minecoloniesai.mcai.SetMcaiCitizenPersonalityPayload;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Edits a citizen's personality as numeric traits, each in [-100, 100], laid out in two columns.
 * Values are requested from the server when the screen opens and validated here before saving.
 */
final class McaiCitizenPersonalityScreen extends McaiScreen {
    private static final int OK_COLOR = 0x55FF55;
    private static final int ERROR_COLOR = 0xFF5555;
    private static final int INFO_COLOR = 0xA0A0A0;

    /**
     * Layout: fields 56 wide, rows 24 apart starting at y 44, with the first five traits in the
     * left column and the rest in the right.
     */
    private static final int FIELD_WIDTH = 56;
    private static final int ROW_HEIGHT = 24;
    private static final int FIRST_ROW_Y = 44;
    /**
     * Example: trait index 7 is in the right column at row 7 - 5 = 2, so y = 44 + 2 * 24 = 92.
     */
    private static final int LEFT_COLUMN_ROWS = 5;

    private final McaiCitizenDetailScreen detail;
    private final McaiCitizenEntry citizen;
    /**
     * Field at position i edits `TRAITS.get(i)`; `onSave`, `onPersonalityResult` and `render` all
     * rely on this index order.
     */
    private final List<EditBox> fields = new ArrayList<>(McaiCitizenPersonality.TRAIT_COUNT);

    private Button saveButton;
    /**
     * Set by the first successful reply and never cleared; it gates editing and saving and stops
     * `init` from requesting values again.
     */
    private boolean loaded;
    private boolean submitting;
    private Component feedback = Component.empty();
    private int feedbackColor = INFO_COLOR;

    McaiCitizenPersonalityScreen(McaiCitizenDetailScreen detail, McaiCitizenEntry citizen) {
        super(Component.literal("Personality"), detail);
        this.detail = detail;
        this.citizen = citizen;
    }

    @Override
    protected void init() {
        // Captures typed text before the fields are rebuilt; on the first call the list is empty,
        // so fields start blank.
        List<String> previous = new ArrayList<>(this.fields.size());
        for (EditBox old : this.fields) {
            previous.add(old.getValue());
        }
        this.fields.clear();
        for (int index = 0; index < McaiCitizenPersonality.TRAIT_COUNT; index++) {
            boolean leftColumn = index < LEFT_COLUMN_ROWS;
            int row = leftColumn ? index : index - LEFT_COLUMN_ROWS;
            // Left fields end 10 px left of centre; right fields start 94 px right of centre,
            // leaving room for labels that `render` draws from centre + 10.
            int fieldX = leftColumn
                    ? this.width / 2 - FIELD_WIDTH - 10
                    : this.width / 2 + 10 + 84;
            int y = FIRST_ROW_Y + row * ROW_HEIGHT;
            EditBox field = new EditBox(this.font, fieldX, y, FIELD_WIDTH, 20,
                    Component.literal(McaiCitizenPersonality.displayName(McaiCitizenPersonality.TRAITS.get(index))));
            // Five characters hold any in-range value, such as -100.
            field.setMaxLength(5);
            if (index < previous.size()) {
                field.setValue(previous.get(index));
            }
            field.setEditable(this.loaded);
            this.fields.add(this.addRenderableWidget(field));
        }

        // Buttons sit below the five left rows: 44 + 5 * 24 + 10 = 174.
        int buttonsY = FIRST_ROW_Y + LEFT_COLUMN_ROWS * ROW_HEIGHT + 10;
        this.saveButton = this.addRenderableWidget(Button.builder(Component.literal("Save"), button -> this.onSave())
                .bounds(this.width / 2 - 104, buttonsY, 100, 20)
                .build());
        this.addRenderableWidget(Button.builder(Component.literal("Cancel"), button -> this.onClose())
                .bounds(this.width / 2 + 4, buttonsY, 100, 20)
                .build());
        this.addBackButton();

        // Re-applied on each rebuild so a resize during a pending save does not re-enable Save.
        this.saveButton.active = this.loaded && !this.submitting;
        // Only an unloaded screen requests values, so rebuilding after load keeps the player's
        // edits instead of overwriting them.
        if (!this.loaded) {
            PacketDistributor.sendToServer(new RequestMcaiCitizenPersonalityPayload(
                    this.citizen.colonyId(), this.citizen.citizenId()));
        }
    }

    private void onSave() {
        if (this.submitting || !this.loaded) {
            return;
        }
        List<Integer> values = new ArrayList<>(McaiCitizenPersonality.TRAIT_COUNT);
        // Stops at the first field that does not parse, such as "12a" or an empty box, and names
        // that trait in the error.
        for (int index = 0; index < this.fields.size(); index++) {
            try {
                values.add(Integer.parseInt(this.fields.get(index).getValue().trim()));
            } catch (NumberFormatException notANumber) {
                this.setFeedback(McaiCitizenPersonality.displayName(McaiCitizenPersonality.TRAITS.get(index))
                        + " must be a whole number.", ERROR_COLOR);
                return;
            }
        }
        // Parsing only ensures whole numbers; range and other checks are left to `validate`.
        McaiCitizenPersonality.Result result = McaiCitizenPersonality.validate(values);
        if (!result.valid()) {
            this.setFeedback(result.error(), ERROR_COLOR);
            return;
        }
        this.submitting = true;
        this.saveButton.active = false;
        this.setFeedback("Saving...", INFO_COLOR);
        PacketDistributor.sendToServer(new SetMcaiCitizenPersonalityPayload(
                this.citizen.colonyId(), this.citizen.citizenId(), values));
    }

    void onPersonalityResult(McaiCitizenPersonalityResultPayload result) {
        if (result.colonyId() != this.citizen.colonyId() || result.citizenId() != this.citizen.citizenId()) {
            return;
        }
        // Only `onSave` sets submitting, so true here means this reply answers a save and false
        // means it answers the load request.
        boolean wasSave = this.submitting;
        this.submitting = false;
        if (!result.success()) {
            this.setFeedback(result.message(), ERROR_COLOR);
            if (this.saveButton != null) {
                // After a failed save Save stays usable; after a failed load it stays inactive and
                // `render` shows the message under the loading notice.
                this.saveButton.active = this.loaded;
            }
            return;
        }
        // Apply the traits we received into the fields (load or post-save confirmation).
        if (result.values().size() == this.fields.size()) {
            for (int index = 0; index < this.fields.size(); index++) {
                this.fields.get(index).setValue(Integer.toString(result.values().get(index)));
            }
        }
        this.loaded = true;
        for (EditBox field : this.fields) {
            field.setEditable(true);
        }
        if (this.saveButton != null) {
            this.saveButton.active = true;
        }
        // A load reply clears the feedback line; a save reply shows the server's message in the
        // success colour.
        this.setFeedback(wasSave ? result.message() : "", wasSave ? OK_COLOR : INFO_COLOR);
    }

    private void setFeedback(String message, int color) {
        // Empty messages become an empty component so `render`'s emptiness check skips drawing
        // them.
        this.feedback = message.isEmpty() ? Component.empty() : Component.literal(message);
        this.feedbackColor = color;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        // Until loaded, only the loading notice and the feedback of a failed load are drawn, not the
        // labels.
        if (!this.loaded) {
            graphics.drawCenteredString(this.font, Component.literal("Loading personality..."),
                    this.width / 2, this.height / 2, INFO_COLOR);
            if (!this.feedback.getString().isEmpty()) {
                graphics.drawCenteredString(this.font, this.feedback, this.width / 2, this.height / 2 + 14, this.feedbackColor);
            }
            return;
        }
        graphics.drawCenteredString(this.font, Component.literal("Each trait: -100 to 100"),
                this.width / 2, FIRST_ROW_Y - 14, INFO_COLOR);
        for (int index = 0; index < McaiCitizenPersonality.TRAIT_COUNT; index++) {
            boolean leftColumn = index < LEFT_COLUMN_ROWS;
            int row = leftColumn ? index : index - LEFT_COLUMN_ROWS;
            // Labels are offset 6 px down so the text lines up inside the 20 px field row.
            int labelX = leftColumn ? this.width / 2 - 150 : this.width / 2 + 10;
            int y = FIRST_ROW_Y + row * ROW_HEIGHT + 6;
            graphics.drawString(this.font,
                    Component.literal(McaiCitizenPersonality.displayName(McaiCitizenPersonality.TRAITS.get(index))),
                    labelX, y, 0xFFFFFF);
        }
        if (!this.feedback.getString().isEmpty()) {
            // Feedback goes at y 44 + 120 + 36 = 200, clear of the buttons at y 174.
            graphics.drawCenteredString(this.font, this.feedback, this.width / 2, FIRST_ROW_Y + LEFT_COLUMN_ROWS * ROW_HEIGHT + 36, this.feedbackColor);
        }
    }
}
