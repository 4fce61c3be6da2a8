/*
 * Base class for the mod's screens. It keeps a parent screen and returns to it on close. It lays
 * out a centred 200-wide column of buttons with fixed row spacing and adds a Back button near the
 * bottom. It draws the title centred at y 16 after the standard screen rendering.
 */
package com.daltaren.minecoloniesai.mcai.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

abstract class McaiScreen extends Screen {
    protected static final int BUTTON_WIDTH = 200;
    protected static final int BUTTON_HEIGHT = 20;
    protected static final int BUTTON_SPACING = 4;
    protected static final int FIRST_ROW_Y = 44;

    /**
     * May be null; onClose then passes null to setScreen, which closes the GUI.
     */
    private final Screen parent;

    protected McaiScreen(Component title, Screen parent) {
        super(title);
        this.parent = parent;
    }

    Screen parentScreen() {
        return this.parent;
    }

    protected int columnLeft() {
        return this.width / 2 - BUTTON_WIDTH / 2;
    }

    protected int rowY(int index) {
        // Rows are 24 px apart: index 0 at y 44, 1 at 68, 2 at 92.
        return FIRST_ROW_Y + index * (BUTTON_HEIGHT + BUTTON_SPACING);
    }

    protected Button addColumnButton(int index, String label, Button.OnPress onPress) {
        return this.addRenderableWidget(Button.builder(Component.literal(label), onPress)
                .bounds(this.columnLeft(), this.rowY(index), BUTTON_WIDTH, BUTTON_HEIGHT)
                .build());
    }

    protected void addBackButton() {
        // Placed 8 px above the bottom edge: for height 240 the button's top is at 212.
        this.addRenderableWidget(Button.builder(Component.literal("< Back"), button -> this.onClose())
                .bounds(this.columnLeft(), this.height - (BUTTON_HEIGHT + 8), BUTTON_WIDTH, BUTTON_HEIGHT)
                .build());
    }

    protected void renderWidgets(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Draws each registered widget in the order it was added.
        for (Renderable renderable : this.renderables) {
            renderable.render(graphics, mouseX, mouseY, partialTick);
        }
    }

    @Override
    public void onClose() {
        if (this.minecraft != null) {
            this.minecraft.setScreen(this.parent);
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        // Drawn after super.render so the title sits on top of the background and widgets.
        graphics.drawCenteredString(this.font, this.title, this.width / 2, 16, 0xFFFFFF);
    }
}
