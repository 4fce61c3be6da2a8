// Stand-in for Minecraft's MultiLineEditBox: a wrapped text area that takes typed characters and Enter while focused (see README).
package net.minecraft.client.gui.components;

import java.util.List;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class MultiLineEditBox extends AbstractWidget {
    private final Font font;
    private final Component placeholder;
    private String value = "";
    private int characterLimit = Integer.MAX_VALUE;

    public MultiLineEditBox(Font font, int x, int y, int width, int height, Component placeholder, Component message) {
        super(x, y, width, height, message);
        this.font = font;
        this.placeholder = placeholder;
    }

    public void setCharacterLimit(int limit) { characterLimit = limit; }

    public void setValue(String text) { value = text.length() > characterLimit ? text.substring(0, characterLimit) : text; }

    public String getValue() { return value; }

    private boolean canConsumeInput() { return visible && active && isFocused(); }

    @Override
    public boolean charTyped(char c, int modifiers) {
        if (!canConsumeInput()) return false;
        if (c >= 32 && c != 127 && c != '\u00a7' && value.length() < characterLimit) value += c;
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Only appends a line break or removes the last character, since there is no cursor;
        // Minecraft's MultiLineEditBox also handles arrows, Delete, selection and the clipboard.
        if (!canConsumeInput()) return false;
        if ((keyCode == 257 || keyCode == 335) && value.length() < characterLimit) value += "\n";
        else if (keyCode == 259 && !value.isEmpty()) value = value.substring(0, value.length() - 1);
        else return false;
        return true;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        return visible && active && isMouseOver(mouseX, mouseY);
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int x = getX(), y = getY();
        graphics.fill(x - 1, y - 1, x + width + 1, y + height + 1, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
        graphics.fill(x, y, x + width, y + height, 0xFF000000);
        if (value.isEmpty() && !isFocused()) {
            graphics.drawString(font, font.plainSubstrByWidth(placeholder.getString(), width - 8), x + 4, y + 4, 0x707070);
        } else {
            List<FormattedCharSequence> lines = font.split(Component.literal(value + (isFocused() ? "_" : "")), width - 8);
            // Shows just the last lines that fit, without the scroll position and scrollbar that
            // Minecraft's box has.
            int first = Math.max(0, lines.size() - Math.max(1, (height - 8) / font.lineHeight));
            for (int i = first; i < lines.size(); i++)
                graphics.drawString(font, lines.get(i), x + 4, y + 4 + (i - first) * font.lineHeight, 0xE0E0E0);
        }
    }
}
