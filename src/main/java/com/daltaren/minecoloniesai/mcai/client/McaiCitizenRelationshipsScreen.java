/*
 * Loads one citizen's relationships from the server and shows them one at a time, with actions to
 * add, edit, delete or clear them. On first open init only sends the fetch requests; once
 * onRelationshipsResult delivers a successful result, init builds the widgets for the current Mode
 * and render draws the matching text. Each mode switch through setMode clears the feedback and
 * calls rebuildWidgets, which runs init again. Mutations set submitting, which disables the edit,
 * clear, delete, apply and confirm buttons until the next result for this citizen arrives. Each
 * successful result replaces the whole list and returns to LIST.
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

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Read/edit/delete/add a citizen's relationships toward others. Each
 * sub-action rebuilds this screen's widgets inline and returns by resetting
 * to {@link Mode#LIST}.
 */
final class McaiCitizenRelationshipsScreen extends McaiScreen {
    /**
     * Each mode selects which widgets init builds and which text render draws.
     */
    private enum Mode { LIST, ADD, EDIT, CONFIRM_DELETE, CONFIRM_CLEAR }

    private static final int OK_COLOR = 0x55FF55;
    private static final int ERROR_COLOR = 0xFF5555;
    private static final int INFO_COLOR = 0xA0A0A0;
    private static final int PANEL_WIDTH = 260;

    /**
     * Used only on close, to return to the detail screen's parent.
     */
    private final McaiCitizenDetailScreen detail;
    private final McaiCitizenEntry citizen;

    private final List<McaiRelationshipView> relationships = new ArrayList<>();
    /**
     * Colon-delimited key taken from the last successful result and used by siblingKey to build
     * target keys. While it is still empty, split yields one part, so siblingKey returns null.
     */
    private String subjectKey = "";
    /**
     * Index into relationships of the row on show; paging and every reload clamp it to the list's
     * bounds.
     */
    private int cursor;
    /**
     * Becomes true on the first successful result and stays true; it gates init, render and
     * onApply.
     */
    private boolean loaded;
    /**
     * True from sending a set, delete or clear until any result for this citizen arrives, whether
     * it succeeded or failed.
     */
    private boolean submitting;

    private Mode mode = Mode.LIST;
    private Component feedback = Component.empty();
    private int feedbackColor = INFO_COLOR;
    private String confirmPrompt = "";

    /**
     * Rebuilt on every ADD init, but addTargetIndex is kept, so the chosen target survives a
     * resize or other rebuild.
     */
    private final List<McaiCitizenEntry> addTargets = new ArrayList<>();
    private int addTargetIndex;
    private Button addTargetButton;
    private EditBox valueField;

    McaiCitizenRelationshipsScreen(McaiCitizenDetailScreen detail, McaiCitizenEntry citizen) {
        super(Component.literal("Relationships"), detail);
        this.detail = detail;
        this.citizen = citizen;
    }

    @Override
    protected void init() {
        addBackButton();
        // Before the first result only the back button exists; the result handler rebuilds the
        // widgets once data is in.
        if (!loaded) {
            PacketDistributor.sendToServer(new RequestMcaiCitizenRelationshipsPayload(
                    citizen.colonyId(), citizen.citizenId()));
            // ADD mode picks its targets from the cached citizen list, so fetch it too.
            McaiClientNetworking.requestCitizenList();
            return;
        }
        switch (mode) {
            case LIST -> initListMode();
            case ADD -> initAddOrEditMode(true);
            case EDIT -> initAddOrEditMode(false);
            case CONFIRM_DELETE -> initConfirm(this::sendDelete);
            case CONFIRM_CLEAR -> initConfirm(this::sendClear);
        }
    }

    /**
     * Every mode change wipes the feedback line and rebuilds the widgets for the new mode.
     */
    private void setMode(Mode next) {
        mode = next;
        setFeedback("", INFO_COLOR);
        rebuildWidgets();
    }

    private void initListMode() {
        int left = width / 2 - PANEL_WIDTH / 2;
        boolean any = !relationships.isEmpty();
        // current() is only reached when the list is non-empty, because get on an empty list
        // throws. Only rows of kind "citizen" can be edited.
        boolean citizenRow = any && "citizen".equals(current().kind());
        addRenderableWidget(Button.builder(Component.literal("+ Add"), b -> setMode(Mode.ADD))
                .bounds(left, 30, 84, 20).build());
        Button edit = addRenderableWidget(Button.builder(Component.literal("Edit value"),
                        b -> setMode(Mode.EDIT))
                .bounds(left + 90, 30, 84, 20).build());
        edit.active = citizenRow && !submitting;
        Button clear = addRenderableWidget(Button.builder(Component.literal("Clear all"),
                        b -> confirm(Mode.CONFIRM_CLEAR,
                                "Remove ALL " + relationships.size() + " relationships for this citizen? "
                                        + "This cannot be undone."))
                .bounds(left + 180, 30, 80, 20).build());
        clear.active = any && !submitting;

        Button prev = addRenderableWidget(Button.builder(Component.literal("< Prev"), b -> page(-1))
                .bounds(left, height - 78, 80, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Refresh"), b -> reload())
                .bounds(left + 88, height - 78, 80, 20).build());
        Button next = addRenderableWidget(Button.builder(Component.literal("Next >"), b -> page(1))
                .bounds(left + 176, height - 78, 80, 20).build());
        // With 3 relationships and cursor 2, Prev is enabled and Next is disabled; an empty list
        // disables both.
        prev.active = any && cursor > 0;
        next.active = any && cursor < relationships.size() - 1;

        Button delete = addRenderableWidget(Button.builder(Component.literal("Delete this relationship"),
                        b -> confirm(Mode.CONFIRM_DELETE,
                                "Remove this citizen's relationship toward \"" + current().targetLabel()
                                        + "\"?"))
                .bounds(left, height - 52, PANEL_WIDTH, 20).build());
        delete.active = any && !submitting;
    }

    private void initAddOrEditMode(boolean add) {
        int left = width / 2 - PANEL_WIDTH / 2;
        if (add) {
            addTargets.clear();
            for (McaiCitizenEntry entry : McaiClientNetworking.citizens()) {
                if (entry.colonyId() == citizen.colonyId() && entry.citizenId() == citizen.citizenId()) {
                    continue; // never offer self as a relationship target
                }
                addTargets.add(entry);
            }
            // Clamps a stale index to the new list. With 3 targets, index 5 becomes 2; with none,
            // min gives -1 and max lifts it to 0.
            addTargetIndex = Math.max(0, Math.min(addTargetIndex, addTargets.size() - 1));
            addTargetButton = addRenderableWidget(Button.builder(addTargetLabel(), b -> cycleTarget())
                    .bounds(left, 60, PANEL_WIDTH, 20).build());
            addTargetButton.active = !addTargets.isEmpty();
        }
        // ADD starts at 0, while EDIT prefills the selected row's current value.
        int initialValue = add ? 0 : current().value();
        valueField = new EditBox(font, left, 108, 60, 18, Component.literal("Value"));
        // Five characters is enough for "-100"; onApply checks the actual range.
        valueField.setMaxLength(5);
        valueField.setValue(Integer.toString(initialValue));
        addRenderableWidget(valueField);
        setInitialFocus(valueField);

        Button apply = addRenderableWidget(Button.builder(Component.literal(add ? "Add" : "Save"),
                        b -> onApply(add))
                .bounds(width / 2 - 104, height - 52, 100, 20).build());
        // In ADD mode, apply also needs at least one target to pick.
        apply.active = !submitting && (!add || !addTargets.isEmpty());
        addRenderableWidget(Button.builder(Component.literal("Cancel"), b -> setMode(Mode.LIST))
                .bounds(width / 2 + 4, height - 52, 100, 20).build());
    }

    private Component addTargetLabel() {
        if (addTargets.isEmpty()) {
            return Component.literal("Target: (loading colony citizens...)");
        }
        // addTargetIndex is already clamped in init, so the get stays in range while the list is
        // non-empty.
        return Component.literal("Target: " + addTargets.get(addTargetIndex).displayName());
    }

    private void cycleTarget() {
        if (addTargets.isEmpty()) {
            return;
        }
        // Wraps around: with 3 targets, index 2 goes back to 0.
        addTargetIndex = (addTargetIndex + 1) % addTargets.size();
        // Relabels the button in place rather than rebuilding, so the text typed in the value
        // field is kept.
        addTargetButton.setMessage(addTargetLabel());
    }

    private void onApply(boolean add) {
        // Blocks a double submit, and blocks use before subjectKey and the list exist.
        if (submitting || !loaded) {
            return;
        }
        int value;
        try {
            // Surrounding spaces are trimmed; an empty or non-numeric entry such as "abc" reports
            // an error and sends nothing.
            value = Integer.parseInt(valueField.getValue().trim());
        } catch (NumberFormatException notANumber) {
            setFeedback("Value must be a whole number.", ERROR_COLOR);
            return;
        }
        // Both ends are inclusive, so -100 and 100 pass and 101 is rejected.
        if (value < -100 || value > 100) {
            setFeedback("Value must be between -100 and 100.", ERROR_COLOR);
            return;
        }
        final String key;
        if (add) {
            if (addTargets.isEmpty()) {
                setFeedback("No target citizen selected.", ERROR_COLOR);
                return;
            }
            // The target's key is derived from this citizen's own key, changing only the citizen
            // id.
            key = siblingKey(addTargets.get(addTargetIndex).citizenId());
            if (key == null) {
                setFeedback("Could not build the target key - try Refresh.", ERROR_COLOR);
                return;
            }
        } else {
            // EDIT reuses the selected row's existing key.
            key = current().key();
        }
        // Set before sending; only onRelationshipsResult for this citizen clears it.
        submitting = true;
        setFeedback(add ? "Adding..." : "Saving...", INFO_COLOR);
        PacketDistributor.sendToServer(new SetMcaiCitizenRelationshipPayload(
                citizen.colonyId(), citizen.citizenId(), key, value));
    }

    /**
     * Builds the key for another citizen by replacing the last segment of this
     * citizen's four-part, colon-delimited {@code subjectKey} with the target's
     * citizen id. Returns null if the subject key doesn't have four parts.
     */
    private String siblingKey(int targetCitizenId) {
        // The -1 limit keeps trailing empty segments, so "a:b:c:" still counts as four parts. For
        // example, "x:y:z:7" with target 12 gives "x:y:z:12".
        String[] parts = subjectKey.split(":", -1);
        if (parts.length != 4) {
            return null;
        }
        return parts[0] + ":" + parts[1] + ":" + parts[2] + ":" + targetCitizenId;
    }

    /**
     * The prompt must be stored before setMode, because render of the confirm modes reads it.
     */
    private void confirm(Mode confirmMode, String prompt) {
        confirmPrompt = prompt;
        setMode(confirmMode);
    }

    /**
     * onConfirm is sendDelete or sendClear, chosen by init from the mode.
     */
    private void initConfirm(Runnable onConfirm) {
        Button ok = addRenderableWidget(Button.builder(Component.literal("Confirm"), b -> onConfirm.run())
                .bounds(width / 2 - 104, height / 2 + 12, 100, 20).build());
        ok.active = !submitting;
        addRenderableWidget(Button.builder(Component.literal("Cancel"), b -> setMode(Mode.LIST))
                .bounds(width / 2 + 4, height / 2 + 12, 100, 20).build());
    }

    /**
     * Refresh does not set submitting; the result it triggers replaces the list and clamps the
     * cursor like any other result.
     */
    private void reload() {
        PacketDistributor.sendToServer(new RequestMcaiCitizenRelationshipsPayload(
                citizen.colonyId(), citizen.citizenId()));
        McaiClientNetworking.requestCitizenList();
        setFeedback("Refreshing...", INFO_COLOR);
    }

    private void page(int delta) {
        if (relationships.isEmpty()) {
            return;
        }
        // Stays within the list: with 4 rows, cursor 3 plus 1 remains 3.
        cursor = Math.max(0, Math.min(cursor + delta, relationships.size() - 1));
        rebuildWidgets();
    }

    private void sendDelete() {
        // Deletes the row under the cursor, using its key as the server's identifier.
        if (submitting || relationships.isEmpty()) {
            return;
        }
        submitting = true;
        setFeedback("Removing...", INFO_COLOR);
        PacketDistributor.sendToServer(new DeleteMcaiCitizenRelationshipPayload(
                citizen.colonyId(), citizen.citizenId(), current().key()));
    }

    private void sendClear() {
        if (submitting) {
            return;
        }
        submitting = true;
        setFeedback("Clearing...", INFO_COLOR);
        PacketDistributor.sendToServer(new ClearMcaiCitizenRelationshipsPayload(
                citizen.colonyId(), citizen.citizenId()));
    }

    /** Handles the server's response for a prior request/mutation. */
    void onRelationshipsResult(McaiCitizenRelationshipsResultPayload result) {
        // Results for any other citizen, for example one shown on another screen, are ignored
        // here.
        if (result.colonyId() != citizen.colonyId() || result.citizenId() != citizen.citizenId()) {
            return;
        }
        submitting = false;
        // On failure the previously loaded list and cursor are kept and only the error is shown.
        if (!result.success()) {
            setFeedback(result.message(), ERROR_COLOR);
            // mode is assigned directly rather than via setMode, which would erase the error
            // message set just above. Before the first load, render shows the message in place of
            // the loading text.
            if (loaded) {
                mode = Mode.LIST;
                rebuildWidgets();
            }
            return;
        }
        subjectKey = result.subjectKey();
        relationships.clear();
        relationships.addAll(result.relationships());
        // Keeps the same position where possible: after a delete leaves 3 rows, cursor 3 becomes
        // 2.
        cursor = relationships.isEmpty() ? 0
                : Math.max(0, Math.min(cursor, relationships.size() - 1));
        loaded = true;
        mode = Mode.LIST;
        rebuildWidgets();
        // Success messages are optional; an empty one leaves whatever feedback was already
        // showing.
        if (!result.message().isEmpty()) {
            setFeedback(result.message(), OK_COLOR);
        }
    }

    private McaiRelationshipView current() {
        // Clamps the cursor as a guard, but callers still check the list is non-empty first.
        return relationships.get(Math.max(0, Math.min(cursor, relationships.size() - 1)));
    }

    private void setFeedback(String message, int color) {
        // An empty message becomes an empty component, which render treats as "no feedback".
        feedback = message.isEmpty() ? Component.empty() : Component.literal(message);
        feedbackColor = color;
    }

    @Override
    public void onClose() {
        // Without a client instance there is no screen to switch to.
        if (minecraft == null) {
            return;
        }
        // Escape from a sub-mode goes back to the list; before loading, or from the list itself,
        // it leaves the screen.
        if (mode != Mode.LIST && loaded) {
            setMode(Mode.LIST); // absorb Escape into "back to list"
            return;
        }
        // Skips the detail screen and goes to its parent.
        minecraft.setScreen(detail.parentScreen());
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        // Until the first load only the loading text, or the feedback line in its place, is drawn.
        if (!loaded) {
            // A failed first load shows its error in the spot where the loading text would
            // otherwise appear.
            boolean noFeedback = feedback.getString().isEmpty();
            graphics.drawCenteredString(font, noFeedback ? Component.literal("Loading relationships...") : feedback,
                    width / 2, height / 2, noFeedback ? INFO_COLOR : feedbackColor);
            return;
        }
        int left = width / 2 - PANEL_WIDTH / 2;
        switch (mode) {
            case LIST -> renderList(graphics, left);
            case ADD -> {
                graphics.drawString(font, Component.literal("Add a relationship toward a colony citizen:"),
                        left, 44, 0xFFFFFF);
                graphics.drawString(font, Component.literal("Value (-100 to 100):"), left, 96, 0xFFFFFF);
            }
            case EDIT -> {
                graphics.drawString(font, Component.literal("Edit relationship toward: " + current().targetLabel()),
                        left, 44, 0xFFFFFF);
                graphics.drawString(font, Component.literal("Value (-100 to 100):"), left, 96, 0xFFFFFF);
            }
            case CONFIRM_DELETE, CONFIRM_CLEAR -> {
                int y = height / 2 - 28;
                // Long prompts are wrapped to the panel width plus 20 and drawn as centred lines,
                // each spaced the font height plus 2.
                for (var line : font.split(Component.literal(confirmPrompt), PANEL_WIDTH + 20)) {
                    graphics.drawCenteredString(font, line, width / 2, y, 0xFFFFFF);
                    y += font.lineHeight + 2;
                }
            }
        }
        // Drawn in every loaded mode, above the bottom buttons.
        if (!feedback.getString().isEmpty()) {
            graphics.drawCenteredString(font, feedback, width / 2, height - 96, feedbackColor);
        }
    }

    private void renderList(GuiGraphics graphics, int left) {
        // An empty list shows only this notice; Add and Refresh still work.
        if (relationships.isEmpty()) {
            graphics.drawCenteredString(font, Component.literal("This citizen has no relationships."),
                    width / 2, height / 2 - 10, INFO_COLOR);
            return;
        }
        McaiRelationshipView view = current();
        graphics.drawCenteredString(font,
                Component.literal("Relationship " + (cursor + 1) + " / " + relationships.size()),
                width / 2, 58, 0xFFFFFF);
        graphics.drawString(font, Component.literal(view.targetLabel()), left, 76, 0xFFFFFF);
        graphics.drawString(font, Component.literal("[" + view.kind() + "]"), left, 90, 0xFFD070);
        // Positive values get an explicit plus sign: 20 is shown as "value +20  (friendly)", and 0
        // as "value 0  (neutral)".
        graphics.drawString(font, Component.literal("value " + (view.value() > 0 ? "+" : "")
                + view.value() + "  (" + band(view.value()) + ")"), left, 104, 0xFFFFFF);
        graphics.drawString(font, Component.literal("key: " + view.key()), left, 122, INFO_COLOR);
        graphics.drawString(font, Component.literal("This is " + citizen.displayName()
                + "'s view toward this target (directional)."), left, height - 112, INFO_COLOR);
    }

    /**
     * Thresholds, checked from the top down: 50 and above is devoted, 15 to 49 is friendly, -14 to
     * 14 is neutral, -49 to -15 is disliked, and -50 or lower is hostile.
     */
    private static String band(int value) {
        if (value >= 50) {
            return "devoted";
        }
        if (value >= 15) {
            return "friendly";
        }
        if (value > -15) {
            return "neutral";
        }
        if (value > -50) {
            return "disliked";
        }
        return "hostile";
    }
}
