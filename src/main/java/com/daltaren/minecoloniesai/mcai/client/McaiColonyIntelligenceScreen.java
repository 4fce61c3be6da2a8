/*
 * Shows a read-only colony intelligence report that the server computes. The first `init` sends a
 * request, and the network handler must later call `onColonyIntelligenceResult`, which stores the
 * payload, sets `loaded` and rebuilds the widgets. Until then `render` draws only a loading line.
 * After that it draws an error line if the result is missing or unsuccessful, and otherwise the
 * full report top to bottom. The report threads a y cursor through `line` and `section`, each of
 * which returns the y for the next row, and negative counts or happiness values show as "n/a".
 */
package com.daltaren.minecoloniesai.mcai.client;

import com.daltaren.minecoloniesai.mcai.McaiColonyIntelligenceResultPayload;
import com.daltaren.minecoloniesai.mcai.RequestMcaiColonyIntelligencePayload;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/** Read-only client view of the server-computed colony intelligence report. */
final class McaiColonyIntelligenceScreen extends McaiScreen {

    private static final int HEADING_COLOR = 0xFFFFFF;
    private static final int VALUE_COLOR = 0xE0E0E0;
    private static final int INFO_COLOR = 0xA0A0A0;
    private static final int ACCENT_COLOR = 0xFFD070;
    private static final int WARN_COLOR = 0xFFB060;
    private static final int ERROR_COLOR = 0xFF5555;

    /**
     * Stays false until the first result arrives, so each `init` before then, on open or on
     * resize, sends a fresh request.
     */
    private boolean loaded;
    private McaiColonyIntelligenceResultPayload result;

    McaiColonyIntelligenceScreen(final Screen parent) {
        super(Component.literal("Colony Intelligence"), parent);
    }

    @Override
    protected void init() {
        // Once loaded, `init` skips the request, so the `rebuildWidgets` call in the result
        // handler does not trigger another round trip.
        if (!this.loaded) {
            PacketDistributor.sendToServer(new RequestMcaiColonyIntelligencePayload());
        }
        final int left = columnLeft();
        // Refresh sends a new request but leaves `loaded` and `result` as they are, so the old
        // report stays visible until the reply replaces it.
        this.addRenderableWidget(Button.builder(Component.literal("Refresh"), button -> reload())
                .bounds(left, this.height - 52, 200, 20)
                .build());
        addBackButton();
    }

    private void reload() {
        PacketDistributor.sendToServer(new RequestMcaiColonyIntelligencePayload());
    }

    void onColonyIntelligenceResult(final McaiColonyIntelligenceResultPayload payload) {
        // Set even for a failed payload, so `render` shows the payload's message in the error
        // branch rather than the loading text.
        this.loaded = true;
        this.result = payload;
        this.rebuildWidgets();
    }

    @Override
    public void render(final GuiGraphics graphics, final int mouseX, final int mouseY, final float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        if (!this.loaded) {
            graphics.drawCenteredString(this.font, Component.literal("Loading colony intelligence..."),
                    this.width / 2, this.height / 2, INFO_COLOR);
            return;
        }
        if (this.result == null || !this.result.success()) {
            graphics.drawCenteredString(this.font,
                    Component.literal(this.result == null ? "No colony intelligence data." : this.result.message()),
                    this.width / 2, this.height / 2 - 10, ERROR_COLOR);
            return;
        }

        final McaiColonyIntelligenceResultPayload r = this.result;
        // Centres a 360-pixel column but never starts left of x = 12; for example, width 300 gives
        // 150 - 180 = -30, which is clamped to 12.
        final int left = Math.max(12, this.width / 2 - 180);
        int y = 32;

        graphics.drawString(this.font, Component.literal(r.colonyName() + "  (colony " + r.colonyId()
                + ", day " + num(r.colonyDay()) + (r.state().isBlank() ? "" : ", " + r.state()) + ")"),
                left, y, HEADING_COLOR);
        y += 14;
        y = line(graphics, left, y, "Posture: " + (r.posture().isBlank() ? "unknown" : r.posture()), ACCENT_COLOR);
        // A score of 25 or more switches to the warning colour; 24 still uses the normal value
        // colour.
        y = line(graphics, left, y, "Pressure score: " + r.pressureScore() + " / 100",
                r.pressureScore() >= 25 ? WARN_COLOR : VALUE_COLOR);
        y += 4;

        y = line(graphics, left, y, "Population", HEADING_COLOR);
        y = line(graphics, left + 8, y, num(r.popCurrent()) + " / " + num(r.popMax())
                + " (potential " + num(r.popPotential()) + ")  -  " + num(r.adults()) + " adults, "
                + num(r.children()) + " children", VALUE_COLOR);
        y = line(graphics, left + 8, y, num(r.employed()) + " employed, " + num(r.unemployed())
                + " unemployed", VALUE_COLOR);
        y += 4;

        // Only needs show severity tags; opportunities pass false, so their rows have no bracket
        // prefix.
        y = section(graphics, left, y, "Needs (most severe first)", r.needs(), true, "No colony needs detected.");
        y = section(graphics, left, y, "Opportunities", r.opportunities(), false, "No opportunities detected.");

        y = line(graphics, left, y, "Wellbeing", HEADING_COLOR);
        y = line(graphics, left + 8, y, "happiness " + happiness(r.overallHappiness())
                + " / 10  (avg citizen " + happiness(r.avgHappiness()) + ")", VALUE_COLOR);
        y = line(graphics, left + 8, y, num(r.sick()) + " sick, " + num(r.hurt()) + " hurt, "
                + num(r.mourning()) + " mourning, " + num(r.lowSaturation()) + " hungry", VALUE_COLOR);
        y = line(graphics, left + 8, y, num(r.deathsRecent()) + " death(s) / " + num(r.birthsRecent())
                + " birth(s) in the last week", VALUE_COLOR);
        y += 4;

        y = line(graphics, left, y, "Construction", HEADING_COLOR);
        y = line(graphics, left + 8, y, num(r.workOrders()) + " work order(s), " + num(r.unclaimedWorkOrders())
                + " unclaimed, " + num(r.activeBuilders()) + " active builder(s)", VALUE_COLOR);
        y += 4;

        y = line(graphics, left, y, "Logistics", HEADING_COLOR);
        y = line(graphics, left + 8, y, num(r.warehouseCount()) + " warehouse(s), " + num(r.foodServedRecent())
                + " meals / " + num(r.itemsDeliveredRecent()) + " deliveries last week, "
                + num(r.openRequestSignal()) + " building(s) awaiting requests", VALUE_COLOR);
        y += 4;

        y = line(graphics, left, y, "Social (Phase 11 derived)", HEADING_COLOR);
        // The returned y is dropped because nothing is drawn below the social line.
        line(graphics, left + 8, y, num(r.cliqueCount()) + " friend group(s), " + num(r.isolateCount())
                + " isolate(s), sentiment " + r.averageSentiment()
                + (r.moodPhrase().isBlank() ? "" : "  -  " + r.moodPhrase()), VALUE_COLOR);
    }

    /** Draws one line and returns the next y. */
    private int line(final GuiGraphics graphics, final int left, final int y, final String text, final int color) {
        graphics.drawString(this.font, Component.literal(text), left, y, color);
        // Rows are 12 pixels apart; callers add 4 pixels between groups and 14 after the title.
        return y + 12;
    }

    private int section(final GuiGraphics graphics, final int left, final int y, final String heading,
            final List<McaiColonyIntelligenceResultPayload.Entry> rows, final boolean withSeverity,
            final String emptyText) {
        // Draws the heading, then either one indented grey empty-text row or one indented row per
        // entry, and in both cases leaves a 4-pixel gap. For example, severity "HIGH", kind
        // "FOOD_SHORTAGE", evidence "3 hungry" and actionable true give "[HIGH] food shortage: 3
        // hungry  (actionable)".
        int next = line(graphics, left, y, heading, HEADING_COLOR);
        if (rows.isEmpty()) {
            next = line(graphics, left + 8, next, emptyText, INFO_COLOR);
            return next + 4;
        }
        for (McaiColonyIntelligenceResultPayload.Entry entry : rows) {
            // A blank severity drops the bracket prefix even when severities are requested.
            final String prefix = withSeverity && !entry.severity().isBlank()
                    ? "[" + entry.severity() + "] " : "";
            final String suffix = entry.actionable() ? "  (actionable)" : "";
            final String text = prefix + label(entry.kind()) + ": " + entry.evidence() + suffix;
            next = line(graphics, left + 8, next, text, VALUE_COLOR);
        }
        return next + 4;
    }

    private static String label(final String kind) {
        // Turns a null kind into an empty label instead of failing.
        return kind == null ? "" : kind.toLowerCase(Locale.ROOT).replace('_', ' ');
    }

    private static String num(final int value) {
        // Negative values mean the server had no figure; for example, -1 shows "n/a" while 0 shows
        // "0".
        return value < 0 ? "n/a" : String.valueOf(value);
    }

    private static String happiness(final double value) {
        // `Locale.ROOT` keeps a dot as the decimal separator on every client locale; 6.04 shows
        // "6.0", and any negative value shows "n/a".
        return value < 0 ? "n/a" : String.format(Locale.ROOT, "%.1f", value);
    }
}
