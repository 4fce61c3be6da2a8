/*
 * Edits a citizen's Force Values list one entry at a time. Opening the screen sends a load request
 * and shows only Save, Cancel and Back. The first matching server result fills the draft rows and
 * rebuilds the screen so init can add the ID, value and strength fields and the Prev, Add, Delete
 * and Next buttons. The rows list and cursor form the draft: captureCursor copies the fields into
 * the current row before any move, and showCursor copies the row back and sets which controls are
 * active. Save filters and validates the rows and sends the whole list, and the server's reply
 * replaces the draft.
 */
package com.daltaren.minecoloniesai.mcai.client;

import com.daltaren.minecoloniesai.mcai.McaiCitizenEntry;
import com.daltaren.minecoloniesai.mcai.McaiCitizenForceValues;
import com.daltaren.minecoloniesai.mcai.McaiCitizenForceValuesResultPayload;
import com.daltaren.minecoloniesai.mcai.McaiForceValueEntry;
import com.daltaren.minecoloniesai.mcai.RequestMcaiCitizenForceValuesPayload;
import com.daltaren.minecoloniesai.mcai.SetMcaiCitizenForceValuesPayload;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * McAI citizen Force Values: a one-at-a-time editor for up to 32 owner-supplied facts. Edits an
 * in-memory draft; Save sends the full list to the server.
 */
final class McaiCitizenForceValuesScreen extends McaiScreen {

    private static final int OK_COLOR = 0x55FF55;
    private static final int ERROR_COLOR = 0xFF5555;
    private static final int INFO_COLOR = 0xA0A0A0;
    private static final int PANEL_WIDTH = 240;

    // Vertical positions of the header, fields and action rows.
    private static final int HEADER_Y = 28;
    private static final int ID_FIELD_Y = 50;
    private static final int VALUE_FIELD_Y = 84;
    private static final int VALUE_FIELD_H = 46;
    private static final int STRENGTH_FIELD_Y = 144;
    private static final int NAV_Y = 168;
    private static final int SAVE_Y = 190;

    /** A mutable draft entry - kept as plain fields until written back to immutable payload entries. */
    private static final class Row {
        /**
         * Rows hold whatever was typed, valid or not; checking happens only when Save runs.
         */
        String id = "";
        String value = "";
        /**
         * New rows start at the default strength, 50.
         */
        int strength = McaiCitizenForceValues.STRENGTH_DEFAULT;
    }

    private final McaiCitizenDetailScreen detail;
    private final McaiCitizenEntry citizen;
    /**
     * The draft owned by this screen; it is replaced wholesale by each successful server result
     * and reaches the server only through Save.
     */
    private final List<Row> rows = new ArrayList<>();
    /** -1 = empty list. */
    private int cursor = -1;

    /** One-at-a-time editor fields. */
    private EditBox idField;
    private MultiLineEditBox valueField;
    private EditBox strengthField;
    private Button prevButton;
    private Button nextButton;
    private Button addButton;
    private Button deleteButton;
    private Button saveButton;

    /**
     * False until the first successful result; it decides whether init builds the editor and
     * whether Save may run.
     */
    private boolean loaded;
    /**
     * True from a Save until the next result for this citizen, so a second Save is ignored in the
     * meantime.
     */
    private boolean submitting;

    private Component feedback = Component.empty();
    private int feedbackColor = INFO_COLOR;

    McaiCitizenForceValuesScreen(McaiCitizenDetailScreen detail, McaiCitizenEntry citizen) {
        super(Component.literal("Force Values"), detail);
        this.detail = detail;
        this.citizen = citizen;
    }

    @Override
    protected void init() {
        // The 240-pixel panel is centred, so left is 120 at width 480.
        int left = this.width / 2 - PANEL_WIDTH / 2;
        // Save and Cancel sit on a fixed row below the editor.
        saveButton = addRenderableWidget(Button.builder(Component.literal("Save"), b -> onSave())
                .bounds(this.width / 2 - 104, SAVE_Y, 100, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Cancel"), b -> onClose())
                .bounds(this.width / 2 + 4, SAVE_Y, 100, 20).build());
        addBackButton();
        if (!loaded) {
            // The loading screen carries no editor widgets - keep Save inert until the data arrives.
            saveButton.active = false;
            PacketDistributor.sendToServer(new RequestMcaiCitizenForceValuesPayload(
                    citizen.colonyId(), citizen.citizenId()));
            return;
        }
        // Keeps edits typed into the previous widgets when the screen is rebuilt.
        captureCursor();
        idField = new EditBox(this.font, left, ID_FIELD_Y, PANEL_WIDTH, 18,
                Component.literal("Force Value ID"));
        idField.setMaxLength(McaiCitizenForceValues.MAX_ID_LENGTH);
        addRenderableWidget(idField);
        // The contents are owner-supplied character information.
        valueField = new MultiLineEditBox(this.font, left, VALUE_FIELD_Y, PANEL_WIDTH, VALUE_FIELD_H,
                Component.literal("owner-supplied character information"), Component.literal("Force Value text"));
        valueField.setCharacterLimit(McaiCitizenForceValues.MAX_VALUE_LENGTH);
        addRenderableWidget(valueField);
        strengthField = new EditBox(this.font, left, STRENGTH_FIELD_Y, 44, 18,
                Component.literal("Strength"));
        strengthField.setMaxLength(4);
        addRenderableWidget(strengthField);
        // Entry navigation row.
        prevButton = addRenderableWidget(Button.builder(Component.literal("< Prev"), b -> onPrev())
                .bounds(left, NAV_Y, 56, 18).build());
        addButton = addRenderableWidget(Button.builder(Component.literal("Add +"), b -> onAdd())
                .bounds(left + 60, NAV_Y, 56, 18).build());
        deleteButton = addRenderableWidget(Button.builder(Component.literal("Delete"), b -> onDelete())
                .bounds(left + 124, NAV_Y, 56, 18).build());
        nextButton = addRenderableWidget(Button.builder(Component.literal("Next >"), b -> onNext())
                .bounds(left + 184, NAV_Y, 56, 18).build());
        showCursor();
        setInitialFocus(idField);
    }

    /** Copies the visible fields back into the current row (called before any cursor move). */
    private void captureCursor() {
        // idField is null before the first editor is built, so the call from init right after the
        // first load leaves the freshly loaded rows alone.
        if (cursor < 0 || cursor >= rows.size() || idField == null) {
            return;
        }
        Row row = rows.get(cursor);
        row.id = idField.getValue();
        row.value = valueField.getValue();
        try {
            // Any parsed number is stored even outside 0 to 100; range is not checked here, and
            // the band text beside the box shows out of range.
            row.strength = Integer.parseInt(strengthField.getValue().trim());
        } catch (NumberFormatException ignored) {
            // Left mid-typing: keep the last committed strength instead of inventing one.
        }
    }

    /** Loads the cursor row into the fields and refreshes every control's enabled state. */
    private void showCursor() {
        boolean hasRows = !rows.isEmpty();
        // Clamps the cursor into the list: after deleting the last of three rows at cursor 2 it
        // becomes min(2, 1) = 1, and an empty list gives -1.
        cursor = hasRows ? Math.max(0, Math.min(cursor, rows.size() - 1)) : -1;
        // Before the editor exists only the cursor is adjusted.
        if (idField == null) {
            return;
        }
        if (hasRows) {
            Row row = rows.get(cursor);
            idField.setValue(row.id);
            valueField.setValue(row.value);
            strengthField.setValue(Integer.toString(row.strength));
        } else {
            idField.setValue("");
            valueField.setValue("");
            strengthField.setValue("");
        }
        // With no rows the fields are blanked and made read-only, so typing has no row to go into.
        idField.setEditable(hasRows);
        strengthField.setEditable(hasRows);
        valueField.active = hasRows;
        valueField.visible = true;
        prevButton.active = hasRows && cursor > 0;
        nextButton.active = hasRows && cursor < rows.size() - 1;
        deleteButton.active = hasRows;
        // Add depends only on the list size and turns off once the entry limit is reached.
        addButton.active = rows.size() < McaiCitizenForceValues.MAX_ENTRIES;
    }

    private void onPrev() {
        captureCursor();
        // Prev is disabled at the first entry and showCursor clamps anyway, so the cursor cannot
        // leave the list.
        cursor--;
        showCursor();
    }

    private void onNext() {
        captureCursor();
        cursor++;
        showCursor();
    }

    private void onAdd() {
        // Stores the current row's edits before the cursor jumps to the new entry at the end.
        captureCursor();
        if (rows.size() >= McaiCitizenForceValues.MAX_ENTRIES) {
            setFeedback("At most 32 Force Values.", ERROR_COLOR);
            return;
        }
        rows.add(new Row());
        cursor = rows.size() - 1;
        showCursor();
        setFeedback("New entry - fill it in, then Save.", INFO_COLOR);
        setInitialFocus(idField);
    }

    private void onDelete() {
        // Nothing is captured because the current row is being discarded; after removal the same
        // index shows the next row, or the previous one when the last row was removed.
        if (cursor < 0 || cursor >= rows.size()) {
            return;
        }
        rows.remove(cursor);
        showCursor();
        setFeedback("Entry removed - click Save to persist.", INFO_COLOR);
    }

    private void onSave() {
        // Clicks while a save is in flight, or before data has loaded, do nothing.
        if (submitting || !loaded) {
            return;
        }
        // Commits the visible row first so the latest edit is included in what is sent.
        captureCursor();
        List<McaiForceValueEntry> entries = new ArrayList<>();
        for (Row row : rows) {
            McaiForceValueEntry candidate = new McaiForceValueEntry(row.id, row.value, row.strength);
            // Candidates that isBlankTemplate reports are left out of the list that is validated
            // and sent.
            if (!McaiCitizenForceValues.isBlankTemplate(candidate)) {
                entries.add(candidate);
            }
        }
        // Validate locally for immediate feedback.
        McaiCitizenForceValues.Result validation = McaiCitizenForceValues.validate(entries);
        if (!validation.valid()) {
            setFeedback(validation.error(), ERROR_COLOR);
            return;
        }
        // Save stays disabled until a result for this citizen arrives and turns it back on.
        submitting = true;
        saveButton.active = false;
        setFeedback("Saving...", INFO_COLOR);
        PacketDistributor.sendToServer(new SetMcaiCitizenForceValuesPayload(
                citizen.colonyId(), citizen.citizenId(), entries));
    }

    /** Handles the server's Force Values result for this citizen. */
    void onForceValuesResult(McaiCitizenForceValuesResultPayload result) {
        // Results for another colony or citizen are ignored, so they cannot overwrite this draft.
        if (result.colonyId() != citizen.colonyId() || result.citizenId() != citizen.citizenId()) {
            return;
        }
        // Read before submitting is cleared so the feedback at the end can tell a save reply from
        // a load reply.
        boolean wasSave = submitting;
        submitting = false;
        // A failure keeps the draft rows as they were, and Save returns only if data had loaded; a
        // failed first load stays on the loading view with the message drawn beneath it.
        if (!result.success()) {
            setFeedback(result.message(), ERROR_COLOR);
            if (saveButton != null) {
                saveButton.active = loaded;
            }
            return;
        }
        // A success replaces the draft with the server's list and moves to its first entry.
        rows.clear();
        for (McaiForceValueEntry entry : result.entries()) {
            Row row = new Row();
            row.id = entry.id();
            row.value = entry.value();
            row.strength = entry.strength();
            rows.add(row);
        }
        cursor = rows.isEmpty() ? -1 : 0;
        boolean firstLoad = !loaded;
        loaded = true;
        // The first result builds the editor widgets; later results refresh the live editor.
        if (firstLoad) {
            // rebuildWidgets reruns init with loaded true; captureCursor finds no fields yet and
            // skips, so the loaded rows reach the new fields unchanged.
            rebuildWidgets();
        } else {
            showCursor();
        }
        if (saveButton != null) {
            saveButton.active = true;
        }
        // After a save the server message is shown as a success, and after a load the feedback is
        // cleared.
        setFeedback(wasSave ? result.message() : "", wasSave ? OK_COLOR : INFO_COLOR);
    }

    private void setFeedback(String message, int color) {
        this.feedback = message.isEmpty() ? Component.empty() : Component.literal(message);
        this.feedbackColor = color;
    }

    @Override
    public void onClose() {
        // Cancel also ends here, so draft edits that were not saved are dropped.
        if (this.minecraft != null) {
            // Returns to the detail screen's parent.
            this.minecraft.setScreen(detail.parentScreen());
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        if (!loaded) {
            graphics.drawCenteredString(this.font, Component.literal("Loading Force Values..."),
                    this.width / 2, this.height / 2, INFO_COLOR);
            if (!feedback.getString().isEmpty()) {
                graphics.drawCenteredString(this.font, feedback, this.width / 2, this.height / 2 + 14, feedbackColor);
            }
            return;
        }
        int left = this.width / 2 - PANEL_WIDTH / 2;
        String header = rows.isEmpty()
                ? "No Force Values yet - click Add +"
                : "Force Value " + (cursor + 1) + " / " + rows.size();
        graphics.drawCenteredString(this.font, Component.literal(header), this.width / 2,
                HEADER_Y, 0xFFFFFF);
        if (!rows.isEmpty()) {
            graphics.drawString(this.font, Component.literal("ID:"), left, ID_FIELD_Y - 10, 0xFFFFFF);
            graphics.drawString(this.font, Component.literal("Value:"), left,
                    VALUE_FIELD_Y - 10, 0xFFFFFF);
            graphics.drawString(this.font, Component.literal("Strength (0-100):"),
                    left, STRENGTH_FIELD_Y - 10, 0xFFFFFF);
            // Placed 52 pixels in, to the right of the 44-wide strength box, and recomputed every
            // frame from the live text.
            graphics.drawString(this.font, Component.literal(strengthBandText()),
                    left + 52, STRENGTH_FIELD_Y + 5, INFO_COLOR);
        }
        // Feedback sits just below the Save/Cancel row.
        if (!feedback.getString().isEmpty()) {
            graphics.drawCenteredString(this.font, feedback, this.width / 2, SAVE_Y + 26,
                    feedbackColor);
        }
    }

    /** The live strength band next to the box, or a help hint while mid-typing. */
    private String strengthBandText() {
        // Reads the field text rather than the row, so the label follows typing before it is
        // captured.
        try {
            int value = Integer.parseInt(strengthField.getValue().trim());
            // Values outside the strength bounds get a warning in place of a band label.
            if (value < McaiCitizenForceValues.STRENGTH_MIN || value > McaiCitizenForceValues.STRENGTH_MAX) {
                return "out of range";
            }
            return McaiCitizenForceValues.strengthLabel(value);
        } catch (NumberFormatException notANumber) {
            return "enter 0-100";
        }
    }
}
