/*
 * Runs the client-side memories panel for one citizen. It sends a request to the server, shows
 * either a newest-first summary or one memory at a time with paging, and sends add, delete and
 * clear requests. Each outgoing request sets submitting, which disables the controls until
 * onResult receives a reply with this citizen's colony and citizen ids. Only a successful reply
 * replaces the list and marks it loaded. Call initWidgets before anything else, because the button
 * handlers and updateWidgets use the widget fields it creates.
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

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.neoforge.network.PacketDistributor;

final class McaiCitizenMemoriesWorkspace {
    /**
     * Text colours for neutral, error and success messages, passed straight to drawString as RGB
     * values.
     */
    private static final int INFO = 0xA0A0A0;
    private static final int ERROR = 0xFF5555;
    private static final int OK = 0x55FF55;

    private final Font font;
    private final McaiCitizenEntry citizen;
    private final int x;
    private final int y;
    private final int width;
    private final int height;
    private final Runnable onView;
    /**
     * Local copy of the server's list, refilled wholesale by each successful result; the summary
     * treats the last entry as the newest.
     */
    private final List<McaiMemoryView> memories = new ArrayList<>();

    /**
     * Index into memories for the detail view, kept within 0..size-1 by move and onResult.
     */
    private int cursor;
    private boolean loaded;
    /**
     * True from the moment a request is sent until a matching result arrives; while set, every
     * widget is inactive and add, delete and clear return without acting.
     */
    private boolean submitting;
    /**
     * adding and confirmClear are the two editor modes; each setter of one clears the other, so at
     * most one is true.
     */
    private boolean adding;
    private boolean confirmClear;
    private boolean manageOpen;
    private Component feedback = Component.empty();
    private int feedbackColor = INFO;

    private MultiLineEditBox textField;
    private EditBox subjectField;
    private EditBox importanceField;
    private Button categoryButton;
    private Button confidenceButton;
    private Button addButton;
    private Button clearButton;
    private Button confirmButton;
    private Button cancelButton;
    private Button prevButton;
    private Button nextButton;
    private Button manageButton;
    /**
     * Starts on the first allowed category; cycleCategory walks the list from here.
     */
    private MemoryCategory category = McaiCitizenMemories.CATEGORIES.get(0);
    private MemoryConfidence confidence = MemoryConfidence.OBSERVED;

    private McaiCitizenMemoriesWorkspace(
            Font font,
            McaiCitizenEntry citizen,
            int x,
            int y,
            int width,
            int height,
            Runnable onView) {
        this.font = font;
        this.citizen = citizen;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.onView = onView;
    }

    /**
     * The only way to construct the workspace; nothing is sent or built until request and
     * initWidgets are called.
     */
    static McaiCitizenMemoriesWorkspace create(
            Font font,
            McaiCitizenEntry citizen,
            int x,
            int y,
            int width,
            int height,
            Runnable onView) {
        return new McaiCitizenMemoriesWorkspace(font, citizen, x, y, width, height, onView);
    }

    /**
     * Asks the server for this citizen's memories; the reply arrives later through onResult.
     */
    void request() {
        PacketDistributor.sendToServer(
                new RequestMcaiCitizenMemoriesPayload(citizen.colonyId(), citizen.citizenId()));
    }

    /**
     * Builds every widget at fixed offsets inside the panel and registers them with the screen.
     * The editor row at height-29 overlaps the prev/next row at height-19, and Cancel sits exactly
     * on Clear's bounds. This is only safe because updateWidgets never shows these overlapping
     * pairs together.
     */
    void initWidgets(List<GuiEventListener> widgets) {
        manageButton = Button.builder(Component.literal("View"), ignored -> onView.run())
                .bounds(x + width - 8 - 44, y + 6, 44, 14).build();
        addButton = Button.builder(Component.literal("Add"), ignored -> beginAdd()).bounds(x + 8, y + 30, 48, 18).build();
        clearButton = Button.builder(Component.literal("Clear"), ignored -> beginClear()).bounds(x + width - 58, y + 30, 50, 18).build();
        prevButton = Button.builder(Component.literal("<"), ignored -> move(-1)).bounds(x + 8, y + height - 19, 24, 16).build();
        nextButton = Button.builder(Component.literal(">"), ignored -> move(1)).bounds(x + 36, y + height - 19, 24, 16).build();

        final int editorY = y + 44;
        // The editor starts at y+50 and is height-81 tall, so it ends at y+height-31, just above
        // the subject/importance row; the 27-pixel floor keeps it usable in short panels.
        textField = new MultiLineEditBox(font, x + 8, editorY + 6, width - 16, Math.max(27, height - 81),
                Component.literal("what the citizen remembers"), Component.literal("Memory text"));
        textField.setCharacterLimit(McaiCitizenMemories.MAX_TEXT_LENGTH);
        subjectField = new EditBox(font, x + 8, y + height - 29, 48, 16, Component.literal("Subject"));
        subjectField.setMaxLength(McaiCitizenMemories.MAX_SUBJECT_LENGTH);
        subjectField.setHint(Component.literal("optional subject"));
        importanceField = new EditBox(font, x + 60, y + height - 29, 24, 16, Component.literal("Importance"));
        // Three characters are enough for any importance of up to three digits; the value is still
        // range-checked by validateAdd.
        importanceField.setMaxLength(3);
        categoryButton = Button.builder(categoryLabel(), ignored -> cycleCategory())
                .bounds(x + 80, y + height - 29, 44, 16).build();
        confidenceButton = Button.builder(confidenceLabel(), ignored -> cycleConfidence())
                .bounds(x + 126, y + height - 29, 42, 16).build();
        confirmButton = Button.builder(Component.literal("Confirm"), ignored -> confirmAddOrClear())
                .bounds(x + width - 108, y + 30, 48, 18).build();
        cancelButton = Button.builder(Component.literal("Cancel"), ignored -> cancelEditor())
                .bounds(x + width - 58, y + 30, 50, 18).build();

        widgets.add(manageButton);
        widgets.add(addButton);
        widgets.add(clearButton);
        widgets.add(prevButton);
        widgets.add(nextButton);
        widgets.add(textField);
        widgets.add(subjectField);
        widgets.add(importanceField);
        widgets.add(categoryButton);
        widgets.add(confidenceButton);
        widgets.add(confirmButton);
        widgets.add(cancelButton);
        updateWidgets();
    }

    private Component manageLabel() {
        return Component.literal(manageOpen ? "Close" : "View");
    }

    /**
     * Closing the panel drops any half-finished add or clear so that reopening starts from the
     * list view.
     */
    private void toggleManage() {
        manageOpen = !manageOpen;
        if (!manageOpen) {
            adding = false;
            confirmClear = false;
            feedback = Component.empty();
        }
        manageButton.setMessage(manageLabel());
        updateWidgets();
    }

    /**
     * Ignored until the first successful load and while a request is pending. The importance box
     * is pre-filled with the current category's default, and focus goes to the text box after the
     * widgets are made visible.
     */
    private void beginAdd() {
        if (!loaded || submitting) {
            return;
        }
        adding = true;
        confirmClear = false;
        textField.setValue("");
        subjectField.setValue("");
        importanceField.setValue(Integer.toString(category.defaultImportance()));
        feedback = Component.empty();
        updateWidgets();
        textField.setFocused(true);
    }

    /**
     * Needs a loaded, non-empty list. It only switches to the confirm step; nothing is sent until
     * Confirm is pressed.
     */
    private void beginClear() {
        if (!loaded || memories.isEmpty() || submitting) {
            return;
        }
        confirmClear = true;
        adding = false;
        feedback = Component.literal("Clear all " + memories.size() + " memories?");
        feedbackColor = ERROR;
        updateWidgets();
    }

    private void cancelEditor() {
        adding = false;
        confirmClear = false;
        feedback = Component.empty();
        updateWidgets();
    }

    /**
     * Confirm serves both editor modes: in clear mode it sends the clear, in add mode it parses
     * importance first. For example, " 7 " trims to 7, but "" or "abc" throws and only sets the
     * error message, with no request sent.
     */
    private void confirmAddOrClear() {
        if (confirmClear) {
            clear();
            return;
        }
        if (!adding || submitting) {
            return;
        }
        int importance;
        try {
            importance = Integer.parseInt(importanceField.getValue().trim());
        } catch (NumberFormatException exception) {
            feedback = Component.literal("Importance must be a whole number.");
            feedbackColor = ERROR;
            return;
        }
        add(category.name(), subjectField.getValue(), textField.getValue(), importance, confidence.name());
    }

    /**
     * Advances to the next category and wraps at the end. A category not in the list gives index
     * -1, so (-1+1) % size selects the first. A typed importance is kept; only an empty box is
     * refilled with the new default.
     */
    private void cycleCategory() {
        int index = McaiCitizenMemories.CATEGORIES.indexOf(category);
        category = McaiCitizenMemories.CATEGORIES.get((index + 1) % McaiCitizenMemories.CATEGORIES.size());
        categoryButton.setMessage(categoryLabel());
        if (importanceField != null && importanceField.getValue().isEmpty()) {
            importanceField.setValue(Integer.toString(category.defaultImportance()));
        }
    }

    private void cycleConfidence() {
        int index = McaiCitizenMemories.CONFIDENCES.indexOf(confidence);
        // Same wrap-around as categories, over the allowed confidence values.
        confidence = McaiCitizenMemories.CONFIDENCES.get((index + 1) % McaiCitizenMemories.CONFIDENCES.size());
        confidenceButton.setMessage(confidenceLabel());
    }

    private Component categoryLabel() {
        return Component.literal("Category: " + category.name());
    }

    private Component confidenceLabel() {
        return Component.literal("Confidence: " + confidence.name());
    }

    /**
     * Clamps rather than wraps. With 3 memories and cursor 1, move(5) gives min(6, 2) = 2, and
     * move(-5) gives max(0, -4) = 0.
     */
    void move(int delta) {
        if (memories.isEmpty()) {
            return;
        }
        cursor = Math.max(0, Math.min(cursor + delta, memories.size() - 1));
        updateWidgets();
    }

    /**
     * Sends the id of the memory under the cursor; the list is only updated when the server's
     * result arrives.
     */
    void deleteCurrent() {
        if (submitting || memories.isEmpty()) {
            return;
        }
        submitting = true;
        feedback = Component.literal("Deleting...");
        feedbackColor = INFO;
        PacketDistributor.sendToServer(new DeleteMcaiCitizenMemoryPayload(
                citizen.colonyId(), citizen.citizenId(), current().id()));
        updateWidgets();
    }

    /**
     * Validates locally first, so invalid input shows the validator's message and is never sent.
     * The payload carries the enum names as strings.
     */
    void add(String category, String subject, String text, int importance, String confidence) {
        if (submitting) {
            return;
        }
        McaiCitizenMemories.AddResult validation = McaiCitizenMemories.validateAdd(category, subject, text, importance, confidence);
        if (!validation.valid()) {
            feedback = Component.literal(validation.error());
            feedbackColor = ERROR;
            updateWidgets();
            return;
        }
        submitting = true;
        feedback = Component.literal("Adding...");
        feedbackColor = INFO;
        PacketDistributor.sendToServer(new AddMcaiCitizenMemoryPayload(
                citizen.colonyId(), citizen.citizenId(), category, subject, text, importance, confidence));
        updateWidgets();
    }

    /**
     * Guards are repeated here because confirmAddOrClear calls this without checking submitting
     * itself.
     */
    void clear() {
        if (submitting || memories.isEmpty()) {
            return;
        }
        submitting = true;
        feedback = Component.literal("Clearing...");
        feedbackColor = INFO;
        PacketDistributor.sendToServer(new ClearMcaiCitizenMemoriesPayload(citizen.colonyId(), citizen.citizenId()));
        updateWidgets();
    }

    /**
     * Replies for another citizen are ignored, and the pending flag is cleared only by a matching
     * reply. On failure the old list, cursor and editor mode are kept so the user can retry. On
     * success the cursor is clamped to the new size: cursor 4 with 2 memories becomes 1.
     */
    void onResult(McaiCitizenMemoriesResultPayload result) {
        if (result.colonyId() != citizen.colonyId() || result.citizenId() != citizen.citizenId()) {
            return;
        }
        submitting = false;
        if (!result.success()) {
            feedback = Component.literal(result.message());
            feedbackColor = ERROR;
            updateWidgets();
            return;
        }
        memories.clear();
        memories.addAll(result.memories());
        cursor = memories.isEmpty() ? 0 : Math.min(cursor, memories.size() - 1);
        loaded = true;
        adding = false;
        confirmClear = false;
        feedback = result.message().isEmpty() ? Component.empty() : Component.literal(result.message());
        feedbackColor = OK;
        updateWidgets();
    }

    /**
     * Clamps again so a stale cursor can never index past the list; callers check that the list is
     * not empty.
     */
    private McaiMemoryView current() {
        return memories.get(Math.max(0, Math.min(cursor, memories.size() - 1)));
    }

    /**
     * A widget is clickable only while shown and while no request is pending.
     */
    private void setVisible(AbstractWidget widget, boolean visible) {
        widget.visible = visible;
        widget.active = visible && !submitting;
    }

    /**
     * Does nothing before initWidgets has run. Visibility follows the mode: the panel closed hides
     * everything but the View button, the list mode shows add/clear/paging, and the editor modes
     * show Confirm/Cancel plus the add fields when adding. Activity is computed separately, and
     * every line except the View button's also requires that no request is pending.
     */
    private void updateWidgets() {
        if (addButton == null) {
            return;
        }
        if (manageButton != null) {
            manageButton.active = loaded;
        }
        final boolean show = manageOpen;
        final boolean editor = adding || confirmClear;
        addButton.visible = show && !editor;
        clearButton.visible = show && !editor;
        prevButton.visible = show && !editor;
        nextButton.visible = show && !editor;
        textField.visible = show && adding;
        subjectField.visible = show && adding;
        importanceField.visible = show && adding;
        categoryButton.visible = show && adding;
        confidenceButton.visible = show && adding;
        confirmButton.visible = show && editor;
        cancelButton.visible = show && editor;
        addButton.active = loaded && !submitting;
        clearButton.active = loaded && !memories.isEmpty() && !submitting;
        prevButton.active = loaded && cursor > 0 && !submitting;
        nextButton.active = loaded && cursor + 1 < memories.size() && !submitting;
        textField.active = adding && !submitting;
        subjectField.active = adding && !submitting;
        importanceField.active = adding && !submitting;
        categoryButton.active = adding && !submitting;
        confidenceButton.active = adding && !submitting;
        confirmButton.active = editor && !submitting;
        cancelButton.active = editor && !submitting;
    }

    /**
     * Draws nothing but the status line until the first load. In the detail view the memory text
     * is wrapped into the space between the category tag and the metadata line, and is cut with an
     * ellipsis when it is too long.
     */
    void render(GuiGraphics graphics, int mouseX, int mouseY) {
        if (!manageOpen) {
            renderSummary(graphics);
            return;
        }
        if (!loaded) {
            graphics.drawString(font, Component.literal("Loading memories..."), x + 8, y + 52, INFO);
            return;
        }
        if (confirmClear) {
            graphics.drawString(font, Component.literal("Confirm clear?"), x + 8, y + 53, ERROR);
            graphics.drawString(font, Component.literal("This removes every stored memory."), x + 8, y + 68, INFO);
            return;
        }
        if (adding) {
            graphics.drawString(font, Component.literal("Add a structured memory"), x + 8, y + 53, 0xFFFFFF);
        } else if (memories.isEmpty()) {
            graphics.drawString(font, Component.literal("No memories yet."), x + 8, y + 53, INFO);
        } else {
            McaiMemoryView memory = current();
            graphics.drawString(font, Component.literal("[" + memory.category() + "]"), x + 8, y + 48, 0xFFD070);
            final int textTop = y + 62;
            final int metaBottom = y + height - 30;
            final int lineHeight = font.lineHeight + 1;
            // With height 120, the text area spans 62 to 90, which is 28 pixels; if
            // font.lineHeight is 9, each line takes 10, so 2 lines fit.
            final int maxLines = Math.max(1, (metaBottom - textTop) / lineHeight);
            final int ellipsisWidth = font.width("\u2026");
            // The ellipsis width is removed from the wrap width so that an ellipsis appended after
            // the last shown line still stays inside the panel.
            final int wrapWidth = Math.max(20, width - 16 - ellipsisWidth);
            final List<FormattedCharSequence> lines =
                    font.split(Component.literal(memory.text()), wrapWidth);
            int shownLines = Math.min(lines.size(), maxLines);
            for (int i = 0; i < shownLines; i++) {
                graphics.drawString(font, lines.get(i), x + 8, textTop + i * lineHeight, 0xFFFFFF);
            }
            if (lines.size() > maxLines) {
                graphics.drawString(font, "\u2026",
                        x + 8 + font.width(lines.get(maxLines - 1)),
                        textTop + (maxLines - 1) * lineHeight, 0xFFFFFF);
            }
            String meta = "day " + memory.day() + " \u00b7 importance " + memory.importance() + " \u00b7 " + memory.confidence();
            if (!memory.subject().isBlank()) {
                meta += " \u00b7 " + memory.subject();
            }
            graphics.drawString(font, Component.literal(meta), x + 8, y + height - 30, INFO);
        }
        // Drawn from x+64, past the prev/next buttons that end at x+60.
        if (!feedback.getString().isEmpty()) {
            graphics.drawString(font, feedback, x + 64, y + height - 14, feedbackColor);
        }
    }

    /**
     * Shows a count and as many single-line rows as fit below y+44. With height 120, (120-52)/14 =
     * 4 rows.
     */
    private void renderSummary(GuiGraphics graphics) {
        if (!loaded) {
            graphics.drawString(font, Component.literal("Loading memories..."), x + 8, y + 30, INFO);
            return;
        }
        graphics.drawString(font, Component.literal(memories.size() + " total memories"), x + 8, y + 28, 0xFFFFFF);
        if (memories.isEmpty()) {
            graphics.drawString(font, Component.literal("No memories yet."), x + 8, y + 44, INFO);
            return;
        }
        final long currentDay = currentDay();
        final int rowHeight = 14;
        final int maxRows = Math.max(0, (height - 44 - 8) / rowHeight);
        final int rows = Math.min(maxRows, memories.size());
        // Newest memories first.
        for (int i = 0; i < rows; i++) {
            McaiMemoryView memory = memories.get(memories.size() - 1 - i);
            // A memory dated after the current day, or any memory when no level is loaded and the
            // current day is 0, gives a difference of zero or less and shows "today".
            final String ago = agoLabel(currentDay - memory.day());
            final int rowY = y + 44 + i * rowHeight;
            final String snippet = "\u2022 " + firstLine(memory.text());
            final int agoWidth = font.width(ago);
            // The snippet gets the panel width minus margins, the age label and a 6-pixel gap, so
            // the text never runs into the right-aligned age.
            graphics.drawString(font, Component.literal(trim(snippet, width - 16 - agoWidth - 6)), x + 8, rowY, 0xD0D0D0);
            graphics.drawString(font, Component.literal(ago), x + width - 8 - agoWidth, rowY, INFO);
        }
    }

    private String firstLine(String text) {
        final int newline = text.indexOf('\n');
        return newline >= 0 ? text.substring(0, newline) : text;
    }

    /**
     * When text is too wide, it is cut 8 pixels short of maxWidth to leave room for the ellipsis;
     * a width of zero or less yields an empty string.
     */
    private String trim(String value, int maxWidth) {
        if (maxWidth <= 0) {
            return "";
        }
        return font.width(value) <= maxWidth
                ? value
                : font.plainSubstrByWidth(value, Math.max(1, maxWidth - 8)) + "\u2026";
    }

    private long currentDay() {
        final Minecraft minecraft = Minecraft.getInstance();
        // Game days are 24000 ticks long, so a day time of 50000 is day 2. Without a loaded level
        // the day is 0.
        return minecraft.level == null ? 0L : minecraft.level.getDayTime() / 24000L;
    }

    private static String agoLabel(long daysAgo) {
        if (daysAgo <= 0L) {
            return "today";
        }
        if (daysAgo == 1L) {
            return "1 day ago";
        }
        return daysAgo + " days ago";
    }

    boolean isAdding() {
        return adding;
    }

    boolean isConfirmingClear() {
        return confirmClear;
    }

    boolean isLoaded() {
        return loaded;
    }

    /**
     * Returns an unmodifiable copy, so callers cannot change the workspace's list.
     */
    List<McaiMemoryView> memories() {
        return List.copyOf(memories);
    }

    int cursor() {
        return cursor;
    }
}
