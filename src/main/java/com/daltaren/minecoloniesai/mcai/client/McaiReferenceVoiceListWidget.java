/*
 * Shows a scrollable list of reference voice ids and draws all of it in renderWidget: background,
 * border, row highlights and scrollbar. setVoices rebuilds the rows and resets the scroll. A left
 * click on a row selects it and passes its id to the consumer given to setVoices. selectById sets
 * the highlight from outside without calling that consumer.
 */
package com.daltaren.minecoloniesai.mcai.client;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.network.chat.Component;

final class McaiReferenceVoiceListWidget extends ObjectSelectionList<McaiReferenceVoiceListWidget.VoiceRow> {
    /**
     * ARGB colours; the top byte is alpha, so all four are opaque or nearly opaque.
     */
    private static final int BACKGROUND = 0xF0080808;
    private static final int BORDER = 0xFF555555;
    private static final int SELECTED = 0xFF334A60;
    private static final int HOVERED = 0xFF202020;

    McaiReferenceVoiceListWidget(Minecraft minecraft, int width, int height, int y, int lineHeight) {
        super(minecraft, width, height, y, lineHeight);
    }

    void setVoices(List<String> referenceVoiceIds, Consumer<String> onChosen) {
        this.clearEntries();
        // The scroll resets to the top so an old offset is not applied to a new, possibly shorter,
        // list.
        this.setScrollAmount(0.0);
        for (String id : referenceVoiceIds) {
            this.addEntry(new VoiceRow(id, onChosen));
        }
    }

    void selectById(String referenceVoiceId) {
        // A null or empty id clears the selection.
        if (referenceVoiceId == null || referenceVoiceId.isEmpty()) {
            this.setSelected(null);
            return;
        }

        // With duplicate ids the first matching row is selected; if none matches, the selection is
        // cleared.
        for (VoiceRow row : this.children()) {
            if (row.referenceVoiceId.equals(referenceVoiceId)) {
                this.setSelected(row);
                return;
            }
        }
        this.setSelected(null);
    }

    @Override
    public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int x = this.getX();
        int y = this.getY();
        int width = this.getWidth();
        int height = this.getHeight();

        graphics.fill(x, y, x + width, y + height, BACKGROUND);
        graphics.fill(x, y, x + width, y + 1, BORDER);
        graphics.fill(x, y + height - 1, x + width, y + height, BORDER);
        graphics.fill(x, y, x + 1, y + height, BORDER);
        graphics.fill(x + width - 1, y, x + width, y + height, BORDER);

        int itemHeight = this.itemHeight;
        int rowLeft = x + 2;
        int rowWidth = Math.max(1, width - 4);
        // The scroll is floored to whole pixels so row positions are integers.
        int scroll = (int) Math.floor(this.getScrollAmount());
        // For itemHeight 20, scroll 30 and height 100: first = 1 and last = (30+99)/20 = 6, capped
        // at the last index. An empty list gives last = -1, so the loop does not run.
        int firstIndex = Math.max(0, scroll / itemHeight);
        int lastIndex = Math.min(this.children().size() - 1, (scroll + height - 1) / itemHeight);

        for (int index = firstIndex; index <= lastIndex; index++) {
            VoiceRow row = this.children().get(index);
            // Example: index 1 with scroll 30 gives top = y-10, which is above the list and so is
            // skipped by the check below.
            int top = y + index * itemHeight - scroll;
            int bottom = top + itemHeight;
            // Only rows that fit entirely inside the list are drawn.
            if (top < y || bottom > y + height) {
                continue;
            }
            // Selection takes priority over hover when choosing the row fill.
            boolean selected = this.getSelected() == row;
            boolean hovered = mouseX >= rowLeft && mouseX < rowLeft + rowWidth && mouseY >= top && mouseY < bottom;

            if (selected) {
                graphics.fill(rowLeft, top, rowLeft + rowWidth, bottom, SELECTED);
            } else if (hovered) {
                graphics.fill(rowLeft, top, rowLeft + rowWidth, bottom, HOVERED);
            }

            row.render(graphics, index, top, rowLeft, rowWidth, itemHeight, mouseX, mouseY, hovered, partialTick);
        }

        int maxScroll = this.getMaxScroll();
        if (maxScroll > 0) {
            int trackX = x + width - 5;
            int trackTop = y + 2;
            int trackBottom = y + height - 2;
            int trackHeight = Math.max(1, trackBottom - trackTop);
            // The thumb is scaled by the visible share of the content: height 100 and maxScroll
            // 300 give trackHeight 96 and thumb round(96*100/400) = 24, with at least 8.
            int thumbHeight = Math.max(8, Math.round(trackHeight * ((float) height / (height + maxScroll))));
            // Continuing the example, scroll 150 gives thumbTop = trackTop + round(72*150/300) =
            // trackTop + 36.
            int thumbTop = trackTop + Math.round((trackHeight - thumbHeight) * ((float) this.getScrollAmount() / Math.max(1, maxScroll)));

            graphics.fill(trackX, trackTop, trackX + 3, trackBottom, 0xAA202020);
            graphics.fill(trackX, thumbTop, trackX + 3, thumbTop + thumbHeight, 0xAA909090);
        }
    }

    final class VoiceRow extends ObjectSelectionList.Entry<VoiceRow> {
        private final String referenceVoiceId;
        private final Consumer<String> onChosen;

        VoiceRow(String referenceVoiceId, Consumer<String> onChosen) {
            this.referenceVoiceId = referenceVoiceId;
            this.onChosen = onChosen;
        }

        @Override
        public void render(GuiGraphics graphics, int index, int top, int left, int width, int height,
                int mouseX, int mouseY, boolean hovering, float partialTick) {
            // Leaves 4 px on each side to match the left+4 text inset, and never goes below 8.
            String label = this.fitVoiceId(this.referenceVoiceId, Math.max(8, width - 8));
            // (height-9)/2 centres a 9-pixel-high line of text vertically in the row.
            graphics.drawString(Minecraft.getInstance().font, label, left + 4, top + (height - 9) / 2, 0xFFFFFF);
        }

        private String fitVoiceId(String value, int maxWidth) {
            Font font = Minecraft.getInstance().font;
            if (font.width(value) <= maxWidth) {
                return value;
            }

            String ellipsis = "\u2026";
            // Trims to the width left after reserving the ellipsis, then appends the ellipsis, so
            // the label fits maxWidth.
            return font.plainSubstrByWidth(value, Math.max(1, maxWidth - font.width(ellipsis))) + ellipsis;
        }

        @Override
        public boolean mouseClicked(double mouseX, double mouseY, int button) {
            // Only the left button (0) is handled; other buttons return false so the click is not
            // consumed.
            if (button == 0) {
                // The row is selected before the callback runs, so the callback sees it as
                // selected.
                McaiReferenceVoiceListWidget.this.setSelected(this);
                this.onChosen.accept(this.referenceVoiceId);
                return true;
            }

            return false;
        }

        @Override
        public Component getNarration() {
            // Narration reads the full id, not the shortened label.
            return Component.literal(this.referenceVoiceId);
        }
    }
}
