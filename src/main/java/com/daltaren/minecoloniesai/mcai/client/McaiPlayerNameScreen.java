/*
 * Shows the player's preferred name as reported by the server and offers to change it or reset it.
 * Each init sends a RequestMcaiPlayerNamePayload. Replies arrive through onResult, which updates
 * displayName, loaded and the status line. Change Name opens the edit screen with this screen as
 * its parent. Reset sends a reset request whose reply goes through the same onResult path.
 */
package com.daltaren.minecoloniesai.mcai.client;

import com.daltaren.minecoloniesai.mcai.McaiPlayerNameResultPayload;
import com.daltaren.minecoloniesai.mcai.RequestMcaiPlayerNamePayload;
import com.daltaren.minecoloniesai.mcai.ResetMcaiPlayerNamePayload;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

final class McaiPlayerNameScreen extends McaiScreen {
    private static final int INFO_COLOR = 0xA0A0A0;

    private String displayName = "";
    /**
     * Stays false until the first successful result; until then render shows "Loading..." instead
     * of the name.
     */
    private boolean loaded;
    private Component status = Component.literal("Loading...");
    private int statusColor = INFO_COLOR;

    McaiPlayerNameScreen(Screen parent) {
        super(Component.literal("Preferred Name"), parent);
    }

    @Override
    protected void init() {
        this.addColumnButton(0, "Change Name", button -> this.onChangeName());
        this.addColumnButton(1, "Reset to Username", button -> this.onReset());
        this.addBackButton();

        // Sent on every init, including after a resize or on return from the edit screen, so the
        // name is fetched again each time.
        PacketDistributor.sendToServer(new RequestMcaiPlayerNamePayload());
    }

    private void onChangeName() {
        if (this.minecraft != null) {
            // Passes "" as the starting text if no name has loaded yet.
            this.minecraft.setScreen(new McaiPlayerNameEditScreen(this, this.displayName));
        }
    }

    private void onReset() {
        this.setStatus("Resetting...", INFO_COLOR);
        PacketDistributor.sendToServer(new ResetMcaiPlayerNamePayload());
    }

    void onResult(McaiPlayerNameResultPayload result) {
        // A failure leaves displayName and loaded as they were and only changes the status line.
        if (result.success()) {
            this.displayName = result.displayName();
            this.loaded = true;
            // An empty status hides the status line in render.
            this.setStatus("", INFO_COLOR);
        } else {
            this.setStatus(result.message(), 0xFF5555);
        }
    }

    private void setStatus(String message, int color) {
        this.status = Component.literal(message);
        this.statusColor = color;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);

        String line = this.loaded ? "Current name: " + this.displayName : "Loading...";
        graphics.drawCenteredString(this.font, Component.literal(line), this.width / 2, 30, 0xFFFFFF);

        if (!this.status.getString().isEmpty()) {
            graphics.drawCenteredString(this.font, this.status, this.width / 2, this.height - 44, this.statusColor);
        }
    }
}
