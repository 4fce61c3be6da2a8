/*
 * Client screen that fetches one citizen's memories from the server, shows them one at a time, and
 * lets the user add one, delete the shown one, or clear them all. Until the first successful
 * answer arrives, init only sends a request and render shows a loading message. The mode field
 * decides which widgets init builds and which render branch draws, and rebuildWidgets reruns init
 * after each change. Every add, delete or clear sets submitting and sends a payload, and
 * onMemoriesResult clears it, replaces the list, clamps the cursor and returns to list mode.
 */
package com.daltaren.minecoloniesai.mcai.client;

import com.daltaren.minecoloniesai.citizen.MemoryCategory;
import com.daltaren.minecoloniesai.citizen.MemoryConfidence;
import com.daltaren.minecoloniesai.mcai.AddMcaiCitizenMemoryPayload;
import com.daltaren.minecoloniesai.mcai.ClearMcaiCitizenMemoriesPayload;
import com.daltaren.minecoloniesai.mcai.DeleteMcaiCitizenMemoryPayload;
import com.daltaren.minecoloniesai.mcai.McaiCitizenEntry;
import com.daltaren.minecoloniesai.mcai.McaiCitizenMemories;
import com.daltaren.minecoloniesai.mcai.McaiCitizenMemoriesResultPayload;
import com.daltaren.minecoloniesai.mcai.McaiMemoryView;
import com.daltaren.minecoloniesai.mcai.RequestMcaiCitizenMemoriesPayload;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Browse, add, delete or clear one citizen's long-term memories.
 *
 * <p>Input is checked with {@link McaiCitizenMemories}'s rules before anything is sent.
 */
final class McaiCitizenMemoriesScreen extends McaiScreen {
    private static final int OK_COLOR = 0x55FF55;
    private static final int ERROR_COLOR = 0xFF5555;
    private static final int INFO_COLOR = 0xA0A0A0;
    /**
     * Width of the centred panel, so its left edge is width / 2 - 130; on a 400 px wide screen
     * that is 70, and the two top buttons at left and left + 132, each 124 wide, span 256 px.
     */
    private static final int PANEL_WIDTH = 260;

    /**
     * The two confirm modes share initConfirm and renderConfirm and differ only in prompt and
     * action.
     */
    private enum Mode {
        LIST,
        ADD,
        CONFIRM_DELETE,
        CONFIRM_CLEAR
    }

    private final McaiCitizenDetailScreen detail;
    private final McaiCitizenEntry citizen;
    /**
     * Replaced as a whole by each successful server answer; cursor indexes into it.
     */
    private final List<McaiMemoryView> memories = new ArrayList<>();

    /**
     * Index of the shown memory, kept within 0..size-1, and 0 when the list is empty.
     */
    private int cursor;
    /**
     * False until the first successful answer; while false, init sends a request on every rebuild
     * and no mode widgets exist.
     */
    private boolean loaded;
    /**
     * Set when a mutation is sent and cleared only by onMemoriesResult; it disables the action
     * buttons and makes the send methods return early, so a double click sends one payload.
     */
    private boolean submitting;
    private Mode mode = Mode.LIST;
    private Component feedback = Component.empty();
    private int feedbackColor = INFO_COLOR;
    /**
     * Written by initConfirm and read by renderConfirm.
     */
    private String confirmPrompt = "";

    /**
     * Add-mode widgets are recreated on every rebuild; their text is carried over from the
     * previous instances.
     */
    private MultiLineEditBox addText;
    private EditBox addSubject;
    private EditBox addImportance;
    /**
     * The chosen category and confidence are fields, so they persist across rebuilds and across
     * leaving and re-entering add mode.
     */
    private MemoryCategory addCategory = McaiCitizenMemories.CATEGORIES.get(0);
    private MemoryConfidence addConfidence = MemoryConfidence.OBSERVED;
    private Button addCategoryButton;
    private Button addConfidenceButton;

    McaiCitizenMemoriesScreen(McaiCitizenDetailScreen detail, McaiCitizenEntry citizen) {
        super(Component.literal("Memories"), detail);
        this.detail = detail;
        this.citizen = citizen;
    }

    @Override
    protected void init() {
        addBackButton();
        // Runs again on a resize, so a request is sent each time init runs before loading.
        if (!loaded) {
            // Wait for the server's answer before building the mode widgets.
            PacketDistributor.sendToServer(
                    new RequestMcaiCitizenMemoriesPayload(citizen.colonyId(), citizen.citizenId()));
            return;
        }
        switch (mode) {
            case LIST -> initListMode();
            case ADD -> initAddMode();
            case CONFIRM_DELETE ->
                    initConfirm("Delete this memory permanently?", this::sendDelete, () -> setMode(Mode.LIST));
            case CONFIRM_CLEAR ->
                    initConfirm(
                            "Delete ALL " + memories.size() + " memories for this citizen? This cannot be undone.",
                            this::sendClear,
                            () -> setMode(Mode.LIST));
        }
    }

    /**
     * Clears any feedback so an old error does not show in the new mode; rebuildWidgets then
     * reruns init for the new mode.
     */
    private void setMode(Mode next) {
        mode = next;
        setFeedback("", INFO_COLOR);
        rebuildWidgets();
    }

    // === LIST MODE ===

    private void initListMode() {
        int left = width / 2 - PANEL_WIDTH / 2;
        boolean any = !memories.isEmpty();
        // The add and clear buttons sit above the memory text block; the nav buttons
        // live just above the footer, below the metadata line.
        addRenderableWidget(Button.builder(Component.literal("+ Add Memory"), b -> setMode(Mode.ADD))
                .bounds(left, 30, 124, 20)
                .build());
        Button clear = addRenderableWidget(Button.builder(
                        Component.literal("Clear all"), b -> setMode(Mode.CONFIRM_CLEAR))
                .bounds(left + 132, 30, 124, 20)
                .build());
        // Clear is disabled with no memories or while a request is pending.
        clear.active = any && !submitting;
        Button prev = addRenderableWidget(
                Button.builder(Component.literal("< Prev"), b -> page(-1)).bounds(left, height - 78, 80, 20).build());
        Button refresh = addRenderableWidget(
                Button.builder(Component.literal("Refresh"), b -> reload()).bounds(left + 88, height - 78, 80, 20)
                        .build());
        Button next = addRenderableWidget(
                Button.builder(Component.literal("Next >"), b -> page(1)).bounds(left + 176, height - 78, 80, 20)
                        .build());
        // Paging buttons enable only when a neighbour exists; with 3 memories and cursor 2, Next
        // is inactive and Prev active.
        prev.active = any && cursor > 0;
        next.active = any && cursor < memories.size() - 1;
        Button delete = addRenderableWidget(Button.builder(
                        Component.literal("Delete this memory"), b -> setMode(Mode.CONFIRM_DELETE))
                .bounds(left, height - 52, PANEL_WIDTH, 20)
                .build());
        delete.active = any && !submitting;
    }

    /**
     * Does not set submitting; the answer replaces the list and keeps the cursor where it still
     * fits.
     */
    private void reload() {
        PacketDistributor.sendToServer(
                new RequestMcaiCitizenMemoriesPayload(citizen.colonyId(), citizen.citizenId()));
        setFeedback("Refreshing...", INFO_COLOR);
    }

    private void page(int delta) {
        if (memories.isEmpty()) {
            return;
        }
        // Clamps the step to the list bounds: cursor 0 with delta -1 stays 0, and cursor 4 of 5
        // with delta 1 stays 4.
        cursor = Math.max(0, Math.min(cursor + delta, memories.size() - 1));
        rebuildWidgets();
    }

    // === ADD MODE ===

    private void initAddMode() {
        int left = width / 2 - PANEL_WIDTH / 2;
        // Typed values are saved before the widgets are replaced, so a resize does not wipe the
        // form.
        String keepText = addText != null ? addText.getValue() : "";
        String keepSubject = addSubject != null ? addSubject.getValue() : "";
        String keepImportance = addImportance != null ? addImportance.getValue() : "";
        addText = new MultiLineEditBox(
                font,
                left,
                44,
                PANEL_WIDTH,
                54,
                Component.literal("what the citizen remembers"),
                Component.literal("Memory text"));
        addText.setCharacterLimit(McaiCitizenMemories.MAX_TEXT_LENGTH);
        addText.setValue(keepText);
        addRenderableWidget(addText);
        addCategoryButton = addRenderableWidget(Button.builder(categoryLabel(), b -> cycleCategory())
                .bounds(left, 108, PANEL_WIDTH, 20)
                .build());
        addSubject = new EditBox(font, left, 148, PANEL_WIDTH, 18, Component.literal("Subject"));
        addSubject.setMaxLength(McaiCitizenMemories.MAX_SUBJECT_LENGTH);
        addSubject.setHint(Component.literal("blank / self / world / player:<uuid> / citizen:<id>"));
        addSubject.setValue(keepSubject);
        addRenderableWidget(addSubject);
        addImportance = new EditBox(font, left, 182, 48, 18, Component.literal("Importance"));
        // Three characters limit the box to three digits or a sign and two digits; the value's
        // range is left to validateAdd.
        addImportance.setMaxLength(3);
        addImportance.setValue(keepImportance);
        // The typed importance is carried over; if there is none, the box gets the current
        // category's default here.
        if (addImportance.getValue().isEmpty()) {
            addImportance.setValue(Integer.toString(addCategory.defaultImportance()));
        }
        addRenderableWidget(addImportance);
        addConfidenceButton = addRenderableWidget(Button.builder(confidenceLabel(), b -> cycleConfidence())
                .bounds(left + 60, 182, 200, 18)
                .build());
        Button add = addRenderableWidget(Button.builder(Component.literal("Add"), b -> onAddConfirm())
                .bounds(width / 2 - 104, height - 52, 100, 20)
                .build());
        add.active = !submitting;
        addRenderableWidget(
                Button.builder(Component.literal("Cancel"), b -> setMode(Mode.LIST))
                        .bounds(width / 2 + 4, height - 52, 100, 20)
                        .build());
        setInitialFocus(addText);
    }

    private void cycleCategory() {
        // Steps to the next category and wraps: with four categories, index 3 goes to 0; a
        // category not in the list gives index -1 and so the first entry.
        int index = McaiCitizenMemories.CATEGORIES.indexOf(addCategory);
        addCategory =
                McaiCitizenMemories.CATEGORIES.get((index + 1) % McaiCitizenMemories.CATEGORIES.size());
        addCategoryButton.setMessage(categoryLabel());
        // Reset the importance field to the new category's default.
        addImportance.setValue(Integer.toString(addCategory.defaultImportance()));
    }

    private void cycleConfidence() {
        // Same wrap-around stepping as cycleCategory, but the importance field is left untouched.
        int index = McaiCitizenMemories.CONFIDENCES.indexOf(addConfidence);
        addConfidence = McaiCitizenMemories.CONFIDENCES.get(
                (index + 1) % McaiCitizenMemories.CONFIDENCES.size());
        addConfidenceButton.setMessage(confidenceLabel());
    }

    private void onAddConfirm() {
        if (submitting) {
            return;
        }
        // The importance text is trimmed before parsing, so " 7 " gives 7, while an empty or
        // non-numeric box stops here with an error.
        int importance;
        try {
            importance = Integer.parseInt(addImportance.getValue().trim());
        } catch (NumberFormatException notANumber) {
            setFeedback("Importance must be a whole number.", ERROR_COLOR);
            return;
        }
        // Validation runs on the same values that are then sent, so the payload always matches
        // what passed.
        McaiCitizenMemories.AddResult validation = McaiCitizenMemories.validateAdd(
                addCategory.name(),
                addSubject.getValue(),
                addText.getValue(),
                importance,
                addConfidence.name());
        if (!validation.valid()) {
            setFeedback(validation.error(), ERROR_COLOR);
            return;
        }
        // The screen stays in add mode while waiting; onMemoriesResult switches it to the list.
        submitting = true;
        setFeedback("Adding...", INFO_COLOR);
        PacketDistributor.sendToServer(new AddMcaiCitizenMemoryPayload(
                citizen.colonyId(),
                citizen.citizenId(),
                addCategory.name(),
                addSubject.getValue(),
                addText.getValue(),
                importance,
                addConfidence.name()));
    }

    // === CONFIRM MODE (shared by delete-one and clear-all) ===

    private void initConfirm(String prompt, Runnable onConfirm, Runnable onCancel) {
        confirmPrompt = prompt;
        Button confirm = addRenderableWidget(Button.builder(Component.literal("Confirm"), b -> onConfirm.run())
                .bounds(width / 2 - 104, height / 2 + 10, 100, 20)
                .build());
        confirm.active = !submitting;
        addRenderableWidget(
                Button.builder(Component.literal("Cancel"), b -> onCancel.run())
                        .bounds(width / 2 + 4, height / 2 + 10, 100, 20)
                        .build());
    }

    /**
     * Deletes the memory at the cursor when Confirm is pressed; the empty check keeps get(cursor)
     * from failing.
     */
    private void sendDelete() {
        if (submitting || memories.isEmpty()) {
            return;
        }
        submitting = true;
        setFeedback("Deleting...", INFO_COLOR);
        PacketDistributor.sendToServer(new DeleteMcaiCitizenMemoryPayload(
                citizen.colonyId(), citizen.citizenId(), memories.get(cursor).id()));
    }

    private void sendClear() {
        if (submitting) {
            return;
        }
        submitting = true;
        setFeedback("Clearing...", INFO_COLOR);
        PacketDistributor.sendToServer(
                new ClearMcaiCitizenMemoriesPayload(citizen.colonyId(), citizen.citizenId()));
    }

    /** Network callback: the server's answer to a memories request or mutation. */
    void onMemoriesResult(McaiCitizenMemoriesResultPayload result) {
        if (result.colonyId() != citizen.colonyId() || result.citizenId() != citizen.citizenId()) {
            return; // an answer for another citizen
        }
        // Any answer for this citizen ends the pending request, whether it succeeded or not.
        submitting = false;
        if (!result.success()) {
            setFeedback(result.message(), ERROR_COLOR);
            if (!loaded) {
                // Nothing loaded yet: stay on the loading view.
                return;
            }
            // The mode is set directly rather than through setMode so the error set above stays
            // visible; the add form's fields keep their text for the next add.
            mode = Mode.LIST;
            rebuildWidgets();
            return;
        }
        memories.clear();
        memories.addAll(result.memories());
        // Clamping keeps the cursor valid after a delete: removing the last of 5 memories at
        // cursor 4 leaves 4, so the cursor becomes 3.
        if (memories.isEmpty()) {
            cursor = 0;
        } else {
            cursor = Math.max(0, Math.min(cursor, memories.size() - 1));
        }
        loaded = true;
        mode = Mode.LIST;
        rebuildWidgets();
        // A non-empty success message is shown in the OK colour after the rebuild.
        if (!result.message().isEmpty()) {
            setFeedback(result.message(), OK_COLOR);
        }
    }

    private void setFeedback(String message, int color) {
        // An empty message becomes an empty component, which render treats as no feedback.
        this.feedback = message.isEmpty() ? Component.empty() : Component.literal(message);
        this.feedbackColor = color;
    }

    // === RENDERING ===

    @Override
    public void onClose() {
        // The client reference is unset before the screen is initialised, so there is nowhere to
        // switch to.
        if (minecraft == null) {
            return;
        }
        // Escape first backs out of add or confirm mode to the list; from the list, or while still
        // loading, it switches to detail's parent screen.
        if (mode != Mode.LIST && loaded) {
            setMode(Mode.LIST);
            return;
        }
        minecraft.setScreen(detail.parentScreen());
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        // Before the first load only the loading text and any error are drawn.
        if (!loaded) {
            graphics.drawCenteredString(font, Component.literal("Loading memories..."), width / 2, height / 2, INFO_COLOR);
            if (!feedback.getString().isEmpty()) {
                graphics.drawCenteredString(font, feedback, width / 2, height / 2 + 14, feedbackColor);
            }
            return;
        }
        int left = width / 2 - PANEL_WIDTH / 2;
        switch (mode) {
            case LIST -> renderList(graphics, left);
            case ADD -> renderAdd(graphics, left);
            case CONFIRM_DELETE, CONFIRM_CLEAR -> renderConfirm(graphics);
        }
        if (!feedback.getString().isEmpty()) {
            // Above the metadata line and the nav buttons.
            graphics.drawCenteredString(font, feedback, width / 2, height - 96, feedbackColor);
        }
    }

    private void renderList(GuiGraphics graphics, int left) {
        if (memories.isEmpty()) {
            graphics.drawCenteredString(
                    font, Component.literal("This citizen has no memories."), width / 2, height / 2 - 10, INFO_COLOR);
            return;
        }
        // The cursor is valid here because the empty case returned above.
        McaiMemoryView memory = memories.get(cursor);
        graphics.drawCenteredString(
                font,
                Component.literal("Memory " + (cursor + 1) + " / " + memories.size()),
                width / 2,
                58,
                0xFFFFFF);
        graphics.drawString(
                font, Component.literal("[" + memory.category() + "]"), left, 74, 0xFFD070);
        // Text lines start at y 88 and each advances lineHeight + 1; drawing stops once y passes
        // height - 118, just above the metadata line at height - 112.
        int y = 88;
        for (FormattedCharSequence line : font.split(Component.literal(memory.text()), PANEL_WIDTH)) {
            graphics.drawString(font, line, left, y, 0xFFFFFF);
            y += font.lineHeight + 1;
            if (y > height - 118) {
                break; // keep the metadata line above the nav buttons
            }
        }
        StringBuilder meta = new StringBuilder("day ")
                .append(memory.day())
                .append(" · importance ")
                .append(memory.importance())
                .append(" · ")
                .append(memory.confidence());
        if (!memory.subject().isBlank()) {
            meta.append(" · ").append(memory.subject());
        }
        if (memory.reinforcementCount() > 0) {
            meta.append(" · reinforced x")
                    .append(memory.reinforcementCount())
                    .append(" (last day ")
                    .append(memory.lastReinforcedGameTime() / 24000L)
                    .append(')');
        }
        graphics.drawString(font, Component.literal(meta.toString()), left, height - 112, INFO_COLOR);
    }

    private void renderAdd(GuiGraphics graphics, int left) {
        graphics.drawString(font, Component.literal("Text:"), left, 34, 0xFFFFFF);
        graphics.drawString(font, Component.literal("Subject:"), left, 138, 0xFFFFFF);
        graphics.drawString(font, Component.literal("Importance:"), left, 172, 0xFFFFFF);
    }

    private void renderConfirm(GuiGraphics graphics) {
        int y = height / 2 - 30;
        // The prompt wraps at 280 px, a little wider than the panel.
        for (FormattedCharSequence line : font.split(Component.literal(confirmPrompt), 280)) {
            graphics.drawCenteredString(font, line, width / 2, y, 0xFFFFFF);
            y += font.lineHeight + 2;
        }
    }

    private Component categoryLabel() {
        return Component.literal("Category: " + pretty(addCategory.name()));
    }

    private Component confidenceLabel() {
        return Component.literal("Confidence: " + pretty(addConfidence.name()));
    }

    /**
     * Turns an enum name into words: "OBSERVED" becomes "Observed", and underscores become single
     * spaces with empty pieces from doubled underscores skipped, so "A__B" becomes "A B".
     */
    private static String pretty(String enumName) {
        String[] parts = enumName.toLowerCase(Locale.ROOT).split("_");
        StringBuilder out = new StringBuilder();
        for (String part : parts) {
            if (part.isEmpty()) {
                continue;
            }
            if (out.length() > 0) {
                out.append(' ');
            }
            out.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        return out.toString();
    }
}
