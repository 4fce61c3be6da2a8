// Stand-in for Minecraft's ObjectSelectionList: a scrolling list of rows, itemHeight apart from the top, one selectable (see README).
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

public abstract class ObjectSelectionList<E extends ObjectSelectionList.Entry<E>> extends AbstractWidget {
    protected final Minecraft minecraft;
    protected final int itemHeight;
    private final List<E> children = new ArrayList<>();
    private E selected;
    private double scrollAmount;

    public ObjectSelectionList(Minecraft minecraft, int width, int height, int y, int itemHeight) {
        super(0, y, width, height, Component.empty());
        this.minecraft = minecraft;
        this.itemHeight = itemHeight;
    }

    public final List<E> children() { return children; }

    protected void clearEntries() {
        children.clear();
        selected = null;
        setScrollAmount(scrollAmount);
    }

    protected int addEntry(E entry) {
        children.add(entry);
        return children.size() - 1;
    }

    public void setSelected(E entry) { selected = entry; }

    public E getSelected() { return selected; }

    public double getScrollAmount() { return scrollAmount; }

    public void setScrollAmount(double amount) { scrollAmount = Math.max(0, Math.min(getMaxScroll(), amount)); }

    public int getMaxScroll() { return Math.max(0, children.size() * itemHeight - height); }

    /** Host helper: the top of a row in widget coordinates. */
    public int rowTop(int index) { return getY() + index * itemHeight - (int) scrollAmount; }

    private E entryAt(double mouseY) {
        int index = (int) Math.floor((mouseY - getY() + scrollAmount) / itemHeight);
        return index >= 0 && index < children.size() ? children.get(index) : null;
    }

    protected void enableScissor(GuiGraphics graphics) {
        graphics.enableScissor(getX(), getY(), getRight(), getBottom());
    }

    @Override
    public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        enableScissor(graphics);
        for (int i = 0; i < children.size(); i++) {
            // Rows start flush at the list's top and span its full width; Minecraft's lists begin
            // 4 pixels lower and draw rows in a centred column, 220 pixels wide by default.
            int top = rowTop(i);
            if (top + itemHeight <= getY() || top >= getBottom()) continue;
            boolean hovering = isMouseOver(mouseX, mouseY) && mouseY >= top && mouseY < top + itemHeight;
            children.get(i).render(graphics, i, top, getX(), width, itemHeight, mouseX, mouseY, hovering, partialTick);
        }
        graphics.disableScissor();
        int maxScroll = getMaxScroll();
        if (maxScroll > 0) {
            int thumb = Math.max(16, height * height / (height + maxScroll));
            int thumbTop = getY() + (int) ((height - thumb) * scrollAmount / maxScroll);
            graphics.fill(getRight() - 4, getY(), getRight(), getBottom(), 0xFF000000);
            graphics.fill(getRight() - 4, thumbTop, getRight(), thumbTop + thumb, 0xFF808080);
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!active || !visible || !isMouseOver(mouseX, mouseY)) return false;
        E entry = entryAt(mouseY);
        // Only forwards the click to the row; in Minecraft a row whose mouseClicked returns true
        // also becomes the list's focused and selected entry.
        if (entry != null) entry.mouseClicked(mouseX, mouseY, button);
        return true;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (!visible || !isMouseOver(mouseX, mouseY)) return false;
        setScrollAmount(scrollAmount - scrollY * itemHeight / 2.0);
        return true;
    }

    public abstract static class Entry<E extends Entry<E>> implements GuiEventListener {
        private boolean focused;

        public abstract void render(GuiGraphics graphics, int index, int top, int left, int width, int height,
                                    int mouseX, int mouseY, boolean hovering, float partialTick);

        public abstract Component getNarration();

        @Override
        public void setFocused(boolean focused) { this.focused = focused; }

        @Override
        public boolean isFocused() { return focused; }
    }
}
