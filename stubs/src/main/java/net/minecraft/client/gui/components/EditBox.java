// Stand-in for Minecraft's EditBox: a one-line text field that takes typed characters while focused (see README).
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursor;
    private boolean editable = true;
    private Component hint;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) setValue(value);
    }

    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursor = value.length();
        if (responder != null) responder.accept(value);
    }

    public String getValue() { return value; }

    public void setEditable(boolean editable) { this.editable = editable; }

    public void setHint(Component hint) { this.hint = hint; }

    public void setResponder(Consumer<String> responder) { this.responder = responder; }

    private boolean canConsumeInput() { return visible && active && editable && isFocused(); }

    private void edit(String text) {
        value = text;
        if (responder != null) responder.accept(value);
    }

    @Override
    public boolean charTyped(char c, int modifiers) {
        if (!canConsumeInput()) return false;
        if (c < 32 || c == 127 || c == '\u00a7' || value.length() >= maxLength) return true;
        edit(value.substring(0, cursor) + c + value.substring(cursor));
        cursor++;
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!canConsumeInput()) return false;
        // Handles only Backspace, Delete, the arrows, Home and End, one character at a time;
        // Minecraft's EditBox also selects with Shift, jumps words with Ctrl and supports
        // select-all, copy, cut and paste.
        switch (keyCode) {
            case 259 -> { if (cursor > 0) { cursor--; edit(value.substring(0, cursor) + value.substring(cursor + 1)); } }
            case 261 -> { if (cursor < value.length()) edit(value.substring(0, cursor) + value.substring(cursor + 1)); }
            case 263 -> cursor = Math.max(0, cursor - 1);
            case 262 -> cursor = Math.min(value.length(), cursor + 1);
            case 268 -> cursor = 0;
            case 269 -> cursor = value.length();
            default -> { return false; }
        }
        return true;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Claims the click but leaves the cursor where it was; Minecraft's EditBox moves the
        // cursor to the clicked character.
        return visible && active && isMouseOver(mouseX, mouseY);
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int x = getX(), y = getY();
        graphics.fill(x - 1, y - 1, x + width + 1, y + height + 1, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
        graphics.fill(x, y, x + width, y + height, 0xFF000000);
        int textY = y + (height - 8) / 2;
        if (value.isEmpty() && hint != null && !isFocused()) {
            graphics.drawString(font, font.plainSubstrByWidth(hint.getString(), width - 8), x + 4, textY, 0x707070);
        } else {
            String shown = value;
            while (font.width(shown + "_") > width - 8 && !shown.isEmpty()) shown = shown.substring(1);
            graphics.drawString(font, shown + (isFocused() ? "_" : ""), x + 4, textY, editable ? 0xE0E0E0 : 0x707070);
        }
    }
}
