/*
 * A scrollable list with one selected row, where each row shows a colony citizen with a fitted
 * model preview, its id, its name and its job. setCitizens rebuilds the rows with a shared
 * callback, selectCitizen highlights the row whose key matches, and a left click selects a row and
 * passes its entry to the callback. The layout scale and offsets set by the owner go to
 * McaiCitizensScreen.scissor for both the list's own clipping and each row's model box.
 */
package com.daltaren.minecoloniesai.mcai.client;

import com.minecolonies.api.colony.ICitizenDataView;
import com.minecolonies.api.entity.citizen.AbstractEntityCitizen;
import com.daltaren.minecoloniesai.mcai.McaiCitizenEntry;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

final class McaiCitizenListWidget extends ObjectSelectionList<McaiCitizenListWidget.CitizenRow> {
    private static final float MODEL_YAW = 0.0F;

    /**
     * Starts at scale 1 with no offset until setLayoutTransform is called.
     */
    private float layoutScale = 1.0F;
    private float layoutOffsetX;
    private float layoutOffsetY;

    McaiCitizenListWidget(final Minecraft minecraft, final int width, final int height, final int y, final int itemHeight) {
        super(minecraft, width, height, y, itemHeight);
    }

    void setLeftPos(final int left) {
        setX(left);
    }

    /** Keep culling aligned with the responsive root instead of the physical window. */
    void setLayoutTransform(final float scale, final float offsetX, final float offsetY) {
        layoutScale = scale;
        layoutOffsetX = offsetX;
        layoutOffsetY = offsetY;
    }

    @Override
    protected void enableScissor(final GuiGraphics guiGraphics) {
        McaiCitizensScreen.scissor(
                guiGraphics, layoutScale, layoutOffsetX, layoutOffsetY,
                getX(), getY(), getRight(), getBottom());
    }

    void setCitizens(final List<McaiCitizenEntry> citizens, final Consumer<McaiCitizenEntry> onChosen) {
        clearEntries();
        // Rows are added in the order of the given list, and each row shares the same onChosen
        // callback.
        for (final McaiCitizenEntry entry : citizens) {
            addEntry(new CitizenRow(entry, onChosen));
        }
    }

    void selectCitizen(final McaiCitizenEntry entry) {
        if (entry == null) {
            setSelected(null);
            return;
        }
        for (final CitizenRow row : children()) {
            // Matches by key() rather than by object identity, so a freshly fetched entry for the
            // same citizen still finds its row. If nothing matches, the selection is cleared.
            if (row.entry.key().equals(entry.key())) {
                setSelected(row);
                return;
            }
        }
        setSelected(null);
    }

    final class CitizenRow extends ObjectSelectionList.Entry<CitizenRow> {
        private final McaiCitizenEntry entry;
        private final Consumer<McaiCitizenEntry> onChosen;

        CitizenRow(final McaiCitizenEntry entry, final Consumer<McaiCitizenEntry> onChosen) {
            this.entry = entry;
            this.onChosen = onChosen;
        }

        @Override
        public void render(final GuiGraphics graphics, final int index, final int top, final int left,
                           final int width, final int height, final int mouseX, final int mouseY,
                           final boolean hovering, final float partialTick) {
            final Minecraft minecraft = Minecraft.getInstance();
            final boolean selected = getSelected() == this;
            if (selected) {
                graphics.fill(left, top, left + width, top + height, 0x553F6E9E);
            } else if (hovering) {
                graphics.fill(left, top, left + width, top + height, 0x33333333);
            }
            // The model box starts 3 px in, is 52 px wide and is inset 4 px at the top and bottom.
            // The text starts at left + 64 and is trimmed to width - 72, so it stays clear of the
            // box.
            final int modelLeft = left + 3;
            final int modelTop = top + 4;
            final int modelRight = left + 55;
            final int modelBottom = top + height - 4;
            graphics.fill(modelLeft, modelTop, modelRight, modelBottom, 0x55202020);
            // Clips the model to its box so it cannot spill over the text or neighbouring rows.
            // disableScissor below closes this clip before the text is drawn.
            McaiCitizensScreen.scissor(
                    graphics, layoutScale, layoutOffsetX, layoutOffsetY,
                    modelLeft, modelTop, modelRight, modelBottom);
            McaiCitizenModelPreview.renderFitted(
                    graphics, entry.entityUuid(),
                    modelLeft, modelTop, modelRight, modelBottom,
                    partialTick, MODEL_YAW, 0.0F);
            graphics.disableScissor();
            graphics.drawString(minecraft.font, "#" + entry.citizenId(), left + 64, top + 10, selected ? 0xFFFFFF : 0xD0D0D0);
            graphics.drawString(minecraft.font, trim(minecraft.font, entry.displayName(), width - 72), left + 64, top + 25, 0xFFFFFF);
            final String profession = profession(minecraft, entry.entityUuid());
            graphics.drawString(minecraft.font, trim(minecraft.font, profession.isEmpty() ? "Citizen" : profession, width - 72), left + 64, top + 41, 0xA0A0A0);
        }

        private String profession(final Minecraft minecraft, final UUID entityUuid) {
            // With no UUID or no loaded level there is nothing to look up, and the row shows
            // "Citizen" instead.
            if (entityUuid == null || minecraft.level == null) {
                return "";
            }
            // Linear scan of the client's rendered entities, so a citizen whose entity is not
            // loaded client-side gets no job text.
            for (final Entity candidate : minecraft.level.entitiesForRendering()) {
                if (entityUuid.equals(candidate.getUUID()) && candidate instanceof AbstractEntityCitizen citizenEntity) {
                    // Any runtime or linkage failure while reading the citizen data falls back to
                    // an empty job, so the row still draws.
                    try {
                        final ICitizenDataView data = citizenEntity.getCitizenDataView();
                        if (data == null) return "";
                        final String job = data.getJob();
                        // A missing or blank job id returns empty rather than reading the job
                        // component.
                        if (job == null || job.isBlank()) return "";
                        return data.getJobComponent().getString();
                    } catch (final RuntimeException | LinkageError ignored) {
                        return "";
                    }
                }
            }
            return "";
        }

        private String trim(final Font font, final String value, final int maxWidth) {
            // Keeps the text if it fits; otherwise it cuts it to maxWidth - 8 px (at least 1) and
            // adds an ellipsis.
            return font.width(value) <= maxWidth ? value : font.plainSubstrByWidth(value, Math.max(1, maxWidth - 8)) + "…";
        }

        @Override
        public boolean mouseClicked(final double mouseX, final double mouseY, final int button) {
            // Only the left button (0) selects. Other buttons return false, so the click is left
            // for other handlers.
            if (button != 0) return false;
            setSelected(this);
            onChosen.accept(entry);
            return true;
        }

        @Override
        public Component getNarration() {
            return Component.literal("Citizen #" + entry.citizenId() + ": " + entry.displayName());
        }
    }
}
