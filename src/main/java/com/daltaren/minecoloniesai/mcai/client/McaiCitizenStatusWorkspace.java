/*
 * Draws a compact live-status panel for one citizen inside a rectangle fixed at creation, for a
 * host screen to embed. The host calls request to send the status query, forwards status replies
 * to onResult, and calls render each frame. onResult keeps only replies for this citizen. render
 * shows a loading line, an error line, or five status lines spread over the panel's height.
 * result() hands the payload to the host only once a successful reply is stored.
 */
package com.daltaren.minecoloniesai.mcai.client;

import com.daltaren.minecoloniesai.mcai.McaiCitizenEntry;
import com.daltaren.minecoloniesai.mcai.McaiCitizenStatusResultPayload;
import com.daltaren.minecoloniesai.mcai.RequestMcaiCitizenStatusPayload;

import java.util.Locale;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

final class McaiCitizenStatusWorkspace {
    private static final int INFO = 0xA0A0A0;
    private static final int VALUE = 0xE0E0E0;
    private static final int ERROR = 0xFF5555;
    /**
     * The loaded state draws exactly five lines, and the layout divides the available height by
     * this count.
     */
    private static final int LINE_COUNT = 5;
    private static final int TOP_PADDING = 31;
    private static final int BOTTOM_PADDING = 12;
    /**
     * Smallest spacing between lines, which puts a floor of 70 pixels on the height given to the
     * lines.
     */
    private static final int MIN_LINE_HEIGHT = 14;

    private final Font font;
    private final McaiCitizenEntry citizen;
    private final int x;
    private final int y;
    private final int width;
    private final int height;
    private McaiCitizenStatusResultPayload result;
    private boolean loaded;

    private McaiCitizenStatusWorkspace(Font font, McaiCitizenEntry citizen, int x, int y, int width, int height) {
        this.font = font;
        this.citizen = citizen;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    static McaiCitizenStatusWorkspace create(Font font, McaiCitizenEntry citizen, int x, int y, int width, int height) {
        return new McaiCitizenStatusWorkspace(font, citizen, x, y, width, height);
    }

    void request() {
        PacketDistributor.sendToServer(
                new RequestMcaiCitizenStatusPayload(this.citizen.colonyId(), this.citizen.citizenId()));
    }

    /**
     * Replies for other citizens are ignored. A matching failure still marks the panel loaded, and
     * any later matching reply replaces the stored one.
     */
    void onResult(McaiCitizenStatusResultPayload payload) {
        if (payload.colonyId() == this.citizen.colonyId() && payload.citizenId() == this.citizen.citizenId()) {
            this.result = payload;
            this.loaded = true;
        }
    }

    boolean isLoaded() {
        return this.loaded;
    }

    McaiCitizenStatusResultPayload result() {
        // Returns null while loading, after a failure, or without data, so callers need only a
        // null check before reading fields.
        return this.loaded && this.result != null && this.result.success() ? this.result : null;
    }

    void render(GuiGraphics graphics) {
        if (!this.loaded) {
            // Status text sits 8 pixels in from the panel's left edge and 32 pixels down, about
            // where the first status line begins.
            graphics.drawString(this.font, Component.literal("Loading live status..."), this.x + 8, this.y + 32,
                    INFO);
            return;
        }
        if (this.result == null || !this.result.success()) {
            graphics.drawString(this.font, Component.literal(this.result == null ? "No status data."
                    : this.result.message()), this.x + 8, this.y + 32, ERROR);
            return;
        }

        // The height between the paddings is split evenly. A panel 143 pixels tall leaves 100,
        // giving 20 per line. A panel 80 tall leaves 37, so the 70-pixel floor applies and lines
        // are 14 apart, reaching past the bottom padding.
        int available = Math.max(LINE_COUNT * MIN_LINE_HEIGHT, this.height - TOP_PADDING - BOTTOM_PADDING);
        int lineHeight = available / LINE_COUNT;
        int lineY = this.y + TOP_PADDING;
        lineY = this.line(graphics, lineY, lineHeight,
                "Job: " + (this.result.job().isEmpty() ? "(none)" : this.result.job()));
        lineY = this.line(graphics, lineY, lineHeight, "Age: " + (this.result.child() ? "Child" : "Adult"));
        lineY = this.line(graphics, lineY, lineHeight,
                "Paused: " + McaiCitizenStatusWorkspace.yesNo(this.result.paused()) + "   Asleep: "
                        + McaiCitizenStatusWorkspace.yesNo(this.result.asleep()));
        lineY = this.line(graphics, lineY, lineHeight, "Saturation: " + McaiCitizenStatusWorkspace.oneDp(this.result.saturation())
                + "   Happiness: " + McaiCitizenStatusWorkspace.oneDp(this.result.happiness()));
        this.line(graphics, lineY, lineHeight,
                "Skill XP: "
                        + String.format(Locale.ROOT, "%.0f", this.result.totalSkillXp()));
    }

    /**
     * Draws at the panel's inset left edge and returns the y of the next line, so each step adds
     * one lineHeight.
     */
    private int line(GuiGraphics graphics, int y, int lineHeight, String text) {
        graphics.drawString(this.font, Component.literal(text), this.x + 8, y, VALUE);
        return y + lineHeight;
    }

    private static String yesNo(boolean value) {
        return value ? "Yes" : "No";
    }

    private static String oneDp(double value) {
        return String.format(Locale.ROOT, "%.1f", value);
    }
}
