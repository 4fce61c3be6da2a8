/*
 * Shows one colony's social summary sent by the server: the screen asks for it with a request
 * payload, and onColonySocialResult stores the reply and rebuilds the widgets. Until a reply
 * arrives, render draws only a loading line, and a missing or unsuccessful reply draws its message
 * instead. A successful reply is laid out top-down: each helper draws its rows and returns the
 * next y, so sections stack without fixed positions.
 */
package com.daltaren.minecoloniesai.mcai.client;

import com.daltaren.minecoloniesai.mcai.McaiColonySocialResultPayload;
import com.daltaren.minecoloniesai.mcai.RequestMcaiColonySocialPayload;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Colony Social Read: shows the colony's aggregate social structure -- friend
 * cliques, isolates, the most-liked, and the aggregate player/outsider reputation.
 */
final class McaiColonySocialScreen extends McaiScreen {

    private static final int HEADING_COLOR = 0xFFFFFF;
    private static final int VALUE_COLOR = 0xE0E0E0;
    private static final int INFO_COLOR = 0xA0A0A0;
    private static final int ACCENT_COLOR = 0xFFD070;
    private static final int ERROR_COLOR = 0xFF5555;

    /**
     * Set by the first result and never cleared. It gates both the one-time request in init and
     * the loading text in render.
     */
    private boolean loaded;
    private McaiColonySocialResultPayload result;

    McaiColonySocialScreen(Screen parent) {
        super(Component.literal("Colony Social"), parent);
    }

    @Override
    protected void init() {
        // rebuildWidgets calls init again after each result; this check keeps that rebuild from
        // sending another request in a loop.
        if (!loaded) {
            PacketDistributor.sendToServer(new RequestMcaiColonySocialPayload());
        }
        int left = columnLeft();
        addRenderableWidget(Button.builder(Component.literal("Refresh"), button -> reload())
            .bounds(left, height - 52, 200, 20).build());
        addBackButton();
    }

    /**
     * Sends a fresh request without resetting loaded, so the previous result stays on screen until
     * the reply replaces it.
     */
    private void reload() {
        PacketDistributor.sendToServer(new RequestMcaiColonySocialPayload());
    }

    void onColonySocialResult(McaiColonySocialResultPayload payload) {
        loaded = true;
        result = payload;
        rebuildWidgets();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        if (!loaded) {
            graphics.drawCenteredString(this.font, Component.literal("Loading colony social read..."),
                this.width / 2, this.height / 2, INFO_COLOR);
            return;
        }
        if (result == null || !result.success()) {
            graphics.drawCenteredString(this.font,
                Component.literal(result == null ? "No colony social data." : result.message()),
                this.width / 2, this.height / 2 - 10, ERROR_COLOR);
            return;
        }

        // Centres a column about 340 wide but never starts closer than 12 to the edge: width 400
        // gives 30, while width 300 would give -20 and is raised to 12.
        int left = Math.max(12, this.width / 2 - 170);
        int y = 34;
        graphics.drawString(this.font,
            Component.literal(result.colonyName() + "  (colony " + result.colonyId() + ")"), left, y, HEADING_COLOR);
        y += 14;
        // A blank mood string is replaced with a neutral phrase rather than shown as an empty
        // label.
        String mood = result.mood().isBlank() ? "(steady / nothing notable)" : result.mood();
        y = line(graphics, left, y, "Colony mood: " + mood, ACCENT_COLOR);
        y = line(graphics, left, y,
            "Average sentiment between colonists: " + result.averageSentiment() + "   (-100..100)", VALUE_COLOR);
        y = line(graphics, left, y,
            "Colonists with a social profile: " + result.citizenCount()
                + "   Friend cliques: " + result.cliqueCount(), VALUE_COLOR);

        y += 6;
        y = section(graphics, left, y, "Friend cliques", result.cliques(), "No mutual-friend groups yet.");
        y = section(graphics, left, y, "Isolates (no strong tie either way)", result.isolates(), "No isolated colonists.");
        y = entrySection(graphics, left, y, "Most liked colonists", result.popularity(), "No inbound sentiment recorded.");
        entrySection(graphics, left, y, "Colony reputation (aggregate view of players / outsiders)",
            result.reputation(), "The colony holds no aggregate opinions yet.");
    }

    /**
     * Every text row advances y by a fixed 12, which lets callers chain rows by feeding each
     * return value into the next call.
     */
    private int line(GuiGraphics graphics, int left, int y, String text, int color) {
        graphics.drawString(this.font, Component.literal(text), left, y, color);
        return y + 12;
    }

    /**
     * Draws a heading, then the rows indented by 8 with a dash (or the empty text when there are
     * none), and adds a gap of 4 after. A heading at y 100 with two rows draws the rows at 112 and
     * 124 and returns 140.
     */
    private int section(GuiGraphics graphics, int left, int y, String heading, List<String> rows, String emptyText) {
        int next = line(graphics, left, y, heading, HEADING_COLOR);
        if (rows.isEmpty()) {
            return line(graphics, left + 8, next, emptyText, INFO_COLOR) + 4;
        }
        for (String row : rows) {
            next = line(graphics, left + 8, next, "- " + row, VALUE_COLOR);
        }
        return next + 4;
    }

    private int entrySection(GuiGraphics graphics, int left, int y, String heading,
                             List<McaiColonySocialResultPayload.Entry> rows, String emptyText) {
        int next = line(graphics, left, y, heading, HEADING_COLOR);
        if (rows.isEmpty()) {
            return line(graphics, left + 8, next, emptyText, INFO_COLOR) + 4;
        }
        for (McaiColonySocialResultPayload.Entry row : rows) {
            // Pads the label to 24 characters and forces a sign on the value so the values line
            // up: label Ann with value 5 prints Ann, 21 spaces, a space and +5. Locale.ROOT keeps
            // the formatting independent of the player's locale.
            next = line(graphics, left + 8, next,
                String.format(java.util.Locale.ROOT, "%-24s %+d", trim(row.label(), 24), row.value()), VALUE_COLOR);
        }
        return next + 4;
    }

    /**
     * Cuts text to at most max characters so the padded label column keeps its width; null becomes
     * an empty string.
     */
    private static String trim(String text, int max) {
        String value = text == null ? "" : text;
        return value.length() <= max ? value : value.substring(0, max);
    }
}
