package com.daltaren.minecoloniesai.mcai.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Stand-in page for a section that has no screen of its own: its title, a note and a Back button.
 */
final class McaiPlaceholderScreen extends McaiScreen {
    private static final int INFO_COLOR = 0xA0A0A0;

    McaiPlaceholderScreen(String title, Screen parent) {
        super(Component.literal(title), parent);
    }

    @Override
    protected void init() {
        this.addBackButton();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.drawCenteredString(this.font, Component.literal("Nothing to show here yet."),
                this.width / 2, this.height / 2 - 4, INFO_COLOR);
    }
}
