/*
 * Client-side panel that fetches one citizen's directional relationships from the server and shows
 * them as a short summary or in a manage view that can add, edit, delete and clear them. A caller
 * builds it with create, calls initWidgets once to make and register its buttons, calls request to
 * fetch data, and passes every server reply to onResult. onResult is the only place that sets
 * loaded, clears submitting, and replaces the relationship list and subject key. Each action sets
 * submitting until a reply arrives, and updateWidgets recomputes which controls are shown and
 * enabled from the mode flags after every change.
 */
package com.daltaren.minecoloniesai.mcai.client;

import com.daltaren.minecoloniesai.mcai.ClearMcaiCitizenRelationshipsPayload;
import com.daltaren.minecoloniesai.mcai.DeleteMcaiCitizenRelationshipPayload;
import com.daltaren.minecoloniesai.mcai.McaiCitizenEntry;
import com.daltaren.minecoloniesai.mcai.McaiCitizenRelationshipsResultPayload;
import com.daltaren.minecoloniesai.mcai.McaiRelationshipView;
import com.daltaren.minecoloniesai.mcai.RequestMcaiCitizenRelationshipsPayload;
import com.daltaren.minecoloniesai.mcai.SetMcaiCitizenRelationshipPayload;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

final class McaiCitizenRelationshipsWorkspace {
    /**
     * Text colours for neutral, failure and success messages; feedbackColor always holds one of
     * these.
     */
    private static final int INFO = 0xA0A0A0;
    private static final int ERROR = 0xFF5555;
    private static final int OK = 0x55FF55;

    /**
     * The summary never draws more than this many rows, however tall the panel is.
     */
    private static final int MAX_SUMMARY_ROWS = 2;

    private final Font font;
    private final McaiCitizenEntry citizen;
    private final int x;
    private final int y;
    private final int width;
    private final int height;
    private final Runnable onView;
    /**
     * Holds the list from the last successful result; cursor indexes into it and every action acts
     * on the entry at the cursor.
     */
    private final List<McaiRelationshipView> relationships = new ArrayList<>();
    /**
     * Other citizens of the same colony, taken from the client citizen cache; rebuilt when adding
     * starts and after each successful result.
     */
    private final List<McaiCitizenEntry> targets = new ArrayList<>();

    /**
     * Comes from the server result; siblingKey needs it to have exactly four colon-separated
     * parts.
     */
    private String subjectKey = "";
    private int cursor;
    private int targetIndex;
    private boolean loaded;
    private boolean submitting;
    private boolean editing;
    /**
     * At most one of adding, editing, confirmDelete and confirmClear is true, because every method
     * that sets one clears the other three.
     */
    private boolean adding;
    private boolean confirmDelete;
    private boolean confirmClear;
    private boolean manageOpen;
    private Component feedback = Component.empty();
    private int feedbackColor = INFO;

    private Button addButton, editButton, deleteButton, clearButton, prevButton, nextButton, targetButton, confirmButton, cancelButton, manageButton;
    private EditBox valueField;

    private McaiCitizenRelationshipsWorkspace(Font font, McaiCitizenEntry citizen, int x, int y, int width, int height, Runnable onView) {
        this.font = font;
        this.citizen = citizen;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.onView = onView;
    }

    static McaiCitizenRelationshipsWorkspace create(Font font, McaiCitizenEntry citizen, int x, int y, int width, int height, Runnable onView) {
        return new McaiCitizenRelationshipsWorkspace(font, citizen, x, y, width, height, onView);
    }

    /**
     * Two requests go out: the relationships themselves, and the citizen list that rebuildTargets
     * later reads to offer add targets.
     */
    void request() {
        PacketDistributor.sendToServer(new RequestMcaiCitizenRelationshipsPayload(citizen.colonyId(), citizen.citizenId()));
        McaiClientNetworking.requestCitizenList();
    }

    /**
     * Positions are fixed offsets from the panel origin. Cancel uses the same bounds as Clear, and
     * updateWidgets shows only one of the pair at a time. The View button runs the onView
     * callback.
     */
    void initWidgets(List<GuiEventListener> widgets) {
        manageButton = Button.builder(Component.literal("View"), button -> onView.run()).bounds(x + width - 8 - 44, y + 6, 44, 14).build();
        addButton = Button.builder(Component.literal("Add"), button -> beginAdd()).bounds(x + 8, y + 30, 42, 18).build();
        editButton = Button.builder(Component.literal("Edit"), button -> beginEdit()).bounds(x + 54, y + 30, 42, 18).build();
        deleteButton = Button.builder(Component.literal("Delete"), button -> beginDelete()).bounds(x + 100, y + 30, 52, 18).build();
        clearButton = Button.builder(Component.literal("Clear"), button -> beginClear()).bounds(x + width - 58, y + 29, 50, 17).build();
        prevButton = Button.builder(Component.literal("<"), button -> move(-1)).bounds(x + 8, y + height - 19, 24, 16).build();
        nextButton = Button.builder(Component.literal(">"), button -> move(1)).bounds(x + 36, y + height - 19, 24, 16).build();
        targetButton = Button.builder(targetLabel(), button -> cycleTarget()).bounds(x + 8, y + 48, width - 16, 17).build();
        valueField = new EditBox(font, x + 8, y + 70, 58, 17, Component.literal("Value"));
        // Five characters is enough for "-100"; the range itself is checked in confirmAction.
        valueField.setMaxLength(5);
        confirmButton = Button.builder(Component.literal("Confirm"), button -> confirmAction()).bounds(x + width - 108, y + 29, 48, 17).build();
        cancelButton = Button.builder(Component.literal("Cancel"), button -> cancelEditor()).bounds(x + width - 58, y + 29, 50, 17).build();
        widgets.add(manageButton); widgets.add(addButton); widgets.add(editButton); widgets.add(deleteButton); widgets.add(clearButton);
        widgets.add(prevButton); widgets.add(nextButton); widgets.add(targetButton); widgets.add(valueField);
        widgets.add(confirmButton); widgets.add(cancelButton);
        // Sets initial visibility; before the first result, only the summary state applies.
        updateWidgets();
    }

    private Component manageLabel() {
        return Component.literal(manageOpen ? "Close" : "View");
    }

    /**
     * Closing the manage view also drops any open editor or confirmation and clears the feedback,
     * so reopening starts from the list.
     */
    private void toggleManage() {
        manageOpen = !manageOpen;
        if (!manageOpen) {
            adding = false; editing = false; confirmDelete = false; confirmClear = false; feedback = Component.empty();
        }
        manageButton.setMessage(manageLabel());
        updateWidgets();
    }

    /**
     * Reads the citizen cache again so targets reflect the latest list; the value field starts at
     * 0.
     */
    private void beginAdd() {
        if (!loaded || submitting) return;
        rebuildTargets();
        adding = true; editing = false; confirmDelete = false; confirmClear = false; valueField.setValue("0"); feedback = Component.empty();
        updateWidgets();
    }

    /**
     * Only entries of kind "citizen" can be edited; the field is filled with the current value and
     * focused so it can be typed over at once.
     */
    private void beginEdit() {
        if (!canEditCurrent() || submitting) return;
        editing = true; adding = false; confirmDelete = false; confirmClear = false; valueField.setValue(Integer.toString(current().value())); feedback = Component.empty();
        updateWidgets(); valueField.setFocused(true);
    }

    private void beginDelete() {
        if (!loaded || relationships.isEmpty() || submitting) return;
        confirmDelete = true; adding = false; editing = false; confirmClear = false;
        // Reserves space for the fixed prompt text so the target name is shortened to fit on one
        // line, with at least 20 pixels kept for the name.
        int maxWidth = Math.max(20, width - 16 - font.width("Delete relationship toward ?"));
        feedback = Component.literal("Delete relationship toward " + fitLabel(current().targetLabel(), maxWidth) + "?"); feedbackColor = ERROR;
        updateWidgets();
    }

    /**
     * Returns the label unchanged if it fits; otherwise it cuts the text to maxWidth minus the
     * ellipsis width and appends "…". The cut never goes below 12 pixels, so a very small maxWidth
     * can still produce a wider result.
     */
    private String fitLabel(String label, int maxWidth) {
        if (font.width(label) <= maxWidth) return label;
        String ellipsis = "\u2026";
        return font.plainSubstrByWidth(label, Math.max(12, maxWidth - font.width(ellipsis))) + ellipsis;
    }

    private void beginClear() {
        if (!loaded || relationships.isEmpty() || submitting) return;
        confirmClear = true; confirmDelete = false; adding = false; editing = false;
        feedback = Component.literal("Clear all " + relationships.size() + " relationships?"); feedbackColor = ERROR;
        updateWidgets();
    }

    private void cancelEditor() {
        adding = false; editing = false; confirmDelete = false; confirmClear = false; feedback = Component.empty();
        updateWidgets();
    }

    /**
     * Open confirmations take priority over the editor: a pending delete or clear is sent first,
     * and only otherwise is the add or edit value checked and submitted.
     */
    private void confirmAction() {
        if (submitting) return;
        if (confirmDelete) {
            sendDelete(); return;
        }
        if (confirmClear) {
            sendClear(); return;
        }
        if (!adding && !editing) return;
        int value;
        try { value = Integer.parseInt(valueField.getValue().trim()); }
        catch (NumberFormatException exception) { setFeedback("Value must be a whole number.", ERROR); return; }
        // The range is inclusive: "-100" and "100" pass, "150" is rejected before anything is
        // sent.
        if (value < -100 || value > 100) { setFeedback("Value must be between -100 and 100.", ERROR); return; }
        String key;
        if (adding) {
            if (targets.isEmpty()) { setFeedback("No target citizen is available.", ERROR); return; }
            // The key for a new relationship is built from the subject key and the chosen target's
            // id; an edit reuses the existing key of the current entry.
            key = siblingKey(targets.get(targetIndex).citizenId());
            if (key == null) { setFeedback("Could not build the target key. Refresh relationships and try again.", ERROR); return; }
        } else key = current().key();
        // submitting blocks every begin and confirm method until onResult clears it.
        submitting = true; setFeedback(adding ? "Adding..." : "Saving...", INFO);
        PacketDistributor.sendToServer(new SetMcaiCitizenRelationshipPayload(citizen.colonyId(), citizen.citizenId(), key, value));
        updateWidgets();
    }

    /**
     * The key sent is the current entry's key at the moment of confirmation.
     */
    private void sendDelete() {
        if (relationships.isEmpty()) return;
        submitting = true; setFeedback("Deleting...", INFO);
        PacketDistributor.sendToServer(new DeleteMcaiCitizenRelationshipPayload(citizen.colonyId(), citizen.citizenId(), current().key()));
        updateWidgets();
    }

    private void sendClear() {
        submitting = true; setFeedback("Clearing...", INFO);
        PacketDistributor.sendToServer(new ClearMcaiCitizenRelationshipsPayload(citizen.colonyId(), citizen.citizenId()));
        updateWidgets();
    }

    /**
     * Leaves out the subject citizen and citizens of other colonies. targetIndex is clamped so
     * that, for example, an index of 5 becomes 2 when only three targets remain.
     */
    private void rebuildTargets() {
        targets.clear();
        for (McaiCitizenEntry entry : McaiClientNetworking.citizens()) {
            if (entry.colonyId() == citizen.colonyId() && entry.citizenId() != citizen.citizenId()) targets.add(entry);
        }
        targetIndex = targets.isEmpty() ? 0 : Math.min(targetIndex, targets.size() - 1);
        // The null check is needed because a result can arrive and call this before initWidgets
        // has created the button.
        if (targetButton != null) targetButton.setMessage(targetLabel());
    }

    private void cycleTarget() {
        if (targets.isEmpty()) return;
        // Wraps around: with three targets, index 2 moves to 0.
        targetIndex = (targetIndex + 1) % targets.size();
        targetButton.setMessage(targetLabel());
    }

    private Component targetLabel() {
        if (targets.isEmpty()) return Component.literal("Target: no colony citizen available");
        return Component.literal("Target: " + targets.get(targetIndex).displayName());
    }

    // Builds the key for a target by swapping the last segment of the four-part subject key.
    private String siblingKey(int targetCitizenId) {
        // The -1 limit keeps trailing empty segments, so a key with an empty last part still
        // counts as four parts. For example, "a:b:c:7" with target 12 becomes "a:b:c:12".
        String[] parts = subjectKey.split(":", -1);
        if (parts.length != 4) return null;
        return parts[0] + ":" + parts[1] + ":" + parts[2] + ":" + targetCitizenId;
    }

    /**
     * The cursor is clamped to the list, so moving back from 0 or forward from the last entry
     * leaves it unchanged.
     */
    void move(int delta) {
        if (relationships.isEmpty()) return;
        cursor = Math.max(0, Math.min(cursor + delta, relationships.size() - 1));
        updateWidgets();
    }

    /**
     * Replies for any other colony or citizen are ignored. A failed reply ends the pending state
     * and shows the error, but keeps the old list and any open editor. A successful reply replaces
     * the list, clamps the cursor, closes every editor and rebuilds the targets.
     */
    void onResult(McaiCitizenRelationshipsResultPayload result) {
        if (result.colonyId() != citizen.colonyId() || result.citizenId() != citizen.citizenId()) return;
        submitting = false;
        if (!result.success()) { setFeedback(result.message(), ERROR); updateWidgets(); return; }
        subjectKey = result.subjectKey(); relationships.clear(); relationships.addAll(result.relationships());
        cursor = relationships.isEmpty() ? 0 : Math.min(cursor, relationships.size() - 1); loaded = true;
        adding = false; editing = false; confirmDelete = false; confirmClear = false; rebuildTargets();
        // A non-empty server message is shown in green; an empty one clears the feedback.
        setFeedback(result.message(), result.message().isEmpty() ? INFO : OK);
        updateWidgets();
    }

    /**
     * Clamps the cursor again for safety; callers must first make sure the list is not empty.
     */
    private McaiRelationshipView current() { return relationships.get(Math.max(0, Math.min(cursor, relationships.size() - 1))); }

    private boolean canEditCurrent() { return loaded && !relationships.isEmpty() && "citizen".equals(current().kind()); }

    private boolean editorOpen() { return adding || editing || confirmDelete || confirmClear; }

    private void setFeedback(String message, int color) {
        feedback = message == null || message.isEmpty() ? Component.empty() : Component.literal(message); feedbackColor = color;
    }

    /**
     * Ties a widget's enabled state to its visibility and disables it while a request is pending.
     */
    private void setVisible(AbstractWidget widget, boolean visible) {
        widget.visible = visible; widget.active = visible && !submitting;
    }

    private void updateWidgets() {
        // Does nothing until initWidgets has built the controls.
        if (addButton == null) return;
        if (manageButton != null) manageButton.active = loaded;
        // While an editor or confirmation is open, the list controls are hidden and Confirm and
        // Cancel are shown in their place.
        boolean show = manageOpen; boolean editor = editorOpen();
        addButton.visible = show && !editor;
        editButton.visible = show && !editor; deleteButton.visible = show && !editor; clearButton.visible = show && !editor; prevButton.visible = show && !editor; nextButton.visible = show && !editor;
        targetButton.visible = show && adding; valueField.visible = show && (adding || editing); confirmButton.visible = show && editor; cancelButton.visible = show && editor;
        addButton.active = loaded && !submitting; editButton.active = canEditCurrent() && !submitting;
        deleteButton.active = loaded && !relationships.isEmpty() && !submitting; clearButton.active = loaded && !relationships.isEmpty() && !submitting;
        prevButton.active = loaded && cursor > 0 && !submitting; nextButton.active = loaded && cursor + 1 < relationships.size() && !submitting;
        targetButton.active = adding && !targets.isEmpty() && !submitting; valueField.active = (adding || editing) && !submitting;
        // Confirm stays disabled while adding if there is no target to add toward.
        confirmButton.active = editor && !submitting && (!adding || !targets.isEmpty()); cancelButton.active = editor && !submitting;
    }

    /**
     * Drawing states are checked in order: summary when not managing, loading, delete
     * confirmation, clear confirmation, list browsing, and finally the add or edit header.
     */
    void render(GuiGraphics graphics, int mouseX, int mouseY) {
        if (!manageOpen) { renderSummary(graphics); return; }
        if (!loaded) { graphics.drawString(font, Component.literal("Loading relationships..."), x + 8, y + 53, INFO); return; }
        if (confirmDelete) {
            graphics.drawString(font, Component.literal("Confirm delete?"), x + 8, y + 54, ERROR);
            if (!feedback.getString().isEmpty()) graphics.drawString(font, feedback, x + 8, y + 69, feedbackColor);
            return;
        }
        if (confirmClear) {
            graphics.drawString(font, Component.literal("Confirm clear all?"), x + 8, y + 54, ERROR);
            graphics.drawString(font, Component.literal("This only clears this citizen's directional relationships."), x + 8, y + 69, INFO);
            return;
        }
        if (!adding && !editing) {
            if (relationships.isEmpty()) graphics.drawString(font, Component.literal("No relationships yet."), x + 8, y + 53, INFO);
            else {
                McaiRelationshipView relationship = current();
                // For example, "2 / 5  " is drawn before the target name, and the name is
                // shortened to fit the width that remains.
                String prefix = (cursor + 1) + " / " + relationships.size() + "  ";
                int labelMaxWidth = Math.max(20, width - 16 - font.width(prefix));
                graphics.drawString(font, Component.literal(prefix + fitLabel(relationship.targetLabel(), labelMaxWidth)), x + 8, y + 47, 0xFFFFFF);
                // A value of zero is coloured the same as positive values.
                graphics.drawString(font, Component.literal("Value: " + relationship.value()), x + 8, y + 62, relationship.value() >= 0 ? OK : 0xFF7777);
                graphics.drawString(font, Component.literal("Type: " + relationship.kind()), x + 8, y + 77, INFO);
            }
            if (!feedback.getString().isEmpty()) graphics.drawString(font, feedback, x + 64, y + height - 14, feedbackColor);
            return;
        }
        graphics.drawString(font, Component.literal(adding ? "Add relationship" : "Edit relationship value"), x + 8, y + 47, 0xFFFFFF);
        if (!feedback.getString().isEmpty()) graphics.drawString(font, feedback, x + 64, y + height - 14, feedbackColor);
    }

    /**
     * The summary always lists entries in order from the first, independent of the cursor.
     */
    private void renderSummary(GuiGraphics graphics) {
        if (!loaded) {
            graphics.drawString(font, Component.literal("Loading relationships..."), x + 8, y + 30, INFO);
            return;
        }
        graphics.drawString(font, Component.literal(relationships.size() + " relationships"), x + 8, y + 28, 0xFFFFFF);
        if (relationships.isEmpty()) {
            graphics.drawString(font, Component.literal("No relationships yet."), x + 8, y + 44, INFO);
            return;
        }
        int rowHeight = 16;
        // Fits rows below the 44-pixel header with a 6-pixel margin. For example, a height of 100
        // gives (100 - 50) / 16 = 3, which is capped to 2; a height below 66 gives 0 rows.
        int maxRows = Math.min(MAX_SUMMARY_ROWS, Math.max(0, (height - 44 - 6) / rowHeight));
        int rows = Math.min(maxRows, relationships.size());
        int nameWidth = Math.max(20, width / 2 - 12);
        int barX = x + 8 + nameWidth + 6;
        // Leaves 40 pixels on the right for the signed number, with at least 20 pixels kept for
        // the bar.
        int barWidth = Math.max(20, width - (barX - x) - 40);
        for (int i = 0; i < rows; i++) {
            McaiRelationshipView relationship = relationships.get(i);
            int rowY = y + 44 + i * rowHeight;
            int color = relationship.value() >= 0 ? 0x55D95A : 0xE05B5B;
            graphics.drawString(font, Component.literal(fitLabel(relationship.targetLabel(), nameWidth)), x + 8, rowY + 3, 0xD0D0D0);
            graphics.fill(barX, rowY + 2, barX + barWidth, rowY + 7, 0xFF2A2A2A);
            // Maps -100..100 onto 0..barWidth. With barWidth 80, a value of 50 fills 60 pixels and
            // -100 fills none, so no coloured bar is drawn for it.
            int filled = Math.round(barWidth * ((relationship.value() + 100) / 200F));
            if (filled > 0) graphics.fill(barX, rowY + 2, barX + Math.min(barWidth, filled), rowY + 7, 0xFF000000 | color);
            // The number starts at a column wide enough for "+100", so every number begins at the
            // same x position.
            graphics.drawString(font, Component.literal((relationship.value() >= 0 ? "+" : "") + relationship.value()), x + width - 8 - font.width("+100"), rowY + 3, color);
        }
        // For example, with five relationships and two rows shown, "+3 more relationships..." is
        // drawn below the rows.
        if (relationships.size() > rows) {
            graphics.drawString(font, Component.literal("+" + (relationships.size() - rows) + " more relationships..."), x + 8, y + 44 + rows * rowHeight, INFO);
        }
    }

    boolean isLoaded() { return loaded; }

    /**
     * Callers get an unmodifiable snapshot, so they cannot change the panel's list.
     */
    List<McaiRelationshipView> relationships() { return List.copyOf(relationships); }

    int cursor() { return cursor; }
}
