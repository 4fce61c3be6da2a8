/*
 * Asks the server for one citizen's force values, keeps the reply that matches that citizen and
 * draws the values as a list of label and strength rows inside a fixed rectangle, with a Manage
 * button at its top right. The owner calls create, then initWidgets to register the button, then
 * request to send the query. It passes every result payload to onResult and calls render each
 * frame. render shows a loading line until a successful reply for this citizen has been accepted,
 * and after that it draws whatever the last accepted reply contained.
 */
package com.daltaren.minecoloniesai.mcai.client;

import com.daltaren.minecoloniesai.mcai.McaiCitizenEntry;
import com.daltaren.minecoloniesai.mcai.McaiCitizenForceValuesResultPayload;
import com.daltaren.minecoloniesai.mcai.McaiForceValueEntry;
import com.daltaren.minecoloniesai.mcai.RequestMcaiCitizenForceValuesPayload;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/** Reusable workspace that shows a citizen's force values and opens the manager. */
final class McaiCitizenForceValuesWorkspace {
    private static final int INFO = 0xA0A0A0;
    private static final int ROW_HEIGHT = 14;
    private static final int TOP_PADDING = 28;
    private static final int BOTTOM_PADDING = 8;

    private final Font font;
    private final McaiCitizenEntry citizen;
    private final int x;
    private final int y;
    private final int width;
    private final int height;
    private final Runnable onManage;
    /**
     * Each accepted reply replaces this list as a whole; entries() hands out an unmodifiable copy
     * so callers cannot change it.
     */
    private final List<McaiForceValueEntry> entries = new ArrayList<>();
    /**
     * Only a successful reply for this citizen sets this, and nothing clears it, so a failed reply
     * never turns a shown list back into the loading line.
     */
    private boolean loaded;
    private Button manageButton;

    private McaiCitizenForceValuesWorkspace(
            final Font font,
            final McaiCitizenEntry citizen,
            final int x,
            final int y,
            final int width,
            final int height,
            final Runnable onManage) {
        this.font = font;
        this.citizen = citizen;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.onManage = onManage;
    }

    static McaiCitizenForceValuesWorkspace create(
            final Font font,
            final McaiCitizenEntry citizen,
            final int x,
            final int y,
            final int width,
            final int height,
            final Runnable onManage) {
        return new McaiCitizenForceValuesWorkspace(font, citizen, x, y, width, height, onManage);
    }

    void request() {
        PacketDistributor.sendToServer(new RequestMcaiCitizenForceValuesPayload(
                citizen.colonyId(), citizen.citizenId()));
    }

    void initWidgets(final List<GuiEventListener> widgets) {
        // The button is right-aligned with an 8 px margin: its left edge is x + width - 64, so x =
        // 10 and width = 200 put it at 146..202. Its top is y + 6 and it is 14 px tall, which
        // keeps it above the first row at y + 28.
        manageButton = Button.builder(Component.literal("Manage"), button -> onManage.run())
                .bounds(x + width - 8 - 56, y + 6, 56, 14)
                .build();
        widgets.add(manageButton);
    }

    void onResult(final McaiCitizenForceValuesResultPayload result) {
        // A reply for any other colony or citizen is dropped, so it cannot overwrite this list.
        if (result.colonyId() != citizen.colonyId() || result.citizenId() != citizen.citizenId()) {
            return;
        }
        // A failed reply leaves the previous entries and the loaded flag untouched.
        if (!result.success()) {
            return;
        }
        entries.clear();
        entries.addAll(result.entries());
        loaded = true;
    }

    void render(final GuiGraphics graphics) {
        if (!loaded) {
            graphics.drawString(font, Component.literal("Loading force values..."), x + 8, y + TOP_PADDING, INFO);
            return;
        }
        if (entries.isEmpty()) {
            graphics.drawString(font, Component.literal("No force values yet."), x + 8, y + TOP_PADDING, INFO);
            return;
        }

        // Rows that fit between the paddings: height 100 gives (100 - 28 - 8) / 14 = 4. The max
        // keeps the result at zero when height is under 36.
        final int maxRows = Math.max(0, (height - TOP_PADDING - BOTTOM_PADDING) / ROW_HEIGHT);
        final int rows = Math.min(maxRows, entries.size());
        final String strengthSample = "-1000000";
        final int strengthWidth = font.width(strengthSample);
        // Label column = width minus 8 px on each side, minus the strength column (sized to the
        // sample text), minus an 8 px gap, and never below 20 px.
        final int labelWidth = Math.max(20, width - 16 - strengthWidth - 8);
        for (int i = 0; i < rows; i++) {
            final McaiForceValueEntry entry = entries.get(i);
            final int rowY = y + TOP_PADDING + i * ROW_HEIGHT;
            // Falls back from value to id to a placeholder, so a row never shows an empty label.
            final String label = entry.value().isBlank()
                    ? (entry.id().isBlank() ? "(unnamed)" : entry.id())
                    : entry.value();
            graphics.drawString(font, Component.literal(trim("\u2022 " + label, labelWidth)), x + 8, rowY, 0xD0D0D0);
            final String strengthText = Integer.toString(entry.strength());
            graphics.drawString(
                    font,
                    Component.literal(strengthText),
                    x + width - 8 - font.width(strengthText),
                    rowY,
                    0xE0E0E0);
        }
        // The overflow line takes the slot just after the last drawn row; for example, 6 entries
        // with 4 rows draws "+2 more..." at y + 28 + 56.
        if (entries.size() > rows) {
            graphics.drawString(font, Component.literal("+" + (entries.size() - rows) + " more..."),
                    x + 8, y + TOP_PADDING + rows * ROW_HEIGHT, INFO);
        }
    }

    /**
     * Returns the string unchanged if it fits. Otherwise it cuts the string to maxWidth - 8 px (at
     * least 1) and appends an ellipsis, which leaves room for the ellipsis glyph.
     */
    private String trim(final String value, final int maxWidth) {
        if (maxWidth <= 0) {
            return "";
        }
        return font.width(value) <= maxWidth
                ? value
                : font.plainSubstrByWidth(value, Math.max(1, maxWidth - 8)) + "\u2026";
    }

    boolean isLoaded() {
        return loaded;
    }

    List<McaiForceValueEntry> entries() {
        return List.copyOf(entries);
    }
}
