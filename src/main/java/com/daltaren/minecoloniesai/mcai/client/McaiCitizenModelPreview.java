/*
 * Draws a live client-side entity, looked up by UUID among the level's rendered entities, into a
 * GUI either at a given scale or scaled to fit a box. Both entry points show a placeholder when
 * the entity is not found. Otherwise they go through withStandingPreviewState, which temporarily
 * forces the requested rotation, hides the name and stands a sleeping entity upright. It then
 * calls renderEntity and restores every changed value in a finally block, so the same entity still
 * renders normally in the world.
 */
package com.daltaren.minecoloniesai.mcai.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;

final class McaiCitizenModelPreview {
    /**
     * Fitted previews use only 85% of the largest scale that fits, leaving a margin around the
     * model.
     */
    private static final float FIT_SAFETY_MARGIN = 0.85F;

    private McaiCitizenModelPreview() {
    }

    /**
     * Feet are placed at (centerX, feetY) and scale is pixels per block. The placeholder is drawn
     * 40 pixels above the feet position.
     */
    static void render(
            GuiGraphics graphics,
            UUID entityUuid,
            int centerX,
            int feetY,
            float partialTick,
            float yaw,
            float pitch,
            float scale) {
        final Minecraft minecraft = Minecraft.getInstance();
        final Entity entity = findEntity(minecraft, entityUuid);
        if (entity == null) {
            graphics.drawCenteredString(minecraft.font, "Citizen not loaded",
                    centerX, feetY - 40, 0xA0A0A0);
            return;
        }

        withStandingPreviewState(entity, yaw, pitch, () ->
                renderEntity(graphics, minecraft, entity, centerX, feetY, partialTick, yaw, scale));
    }

    /**
     * The feet sit on the box's bottom edge, centred horizontally. The scale comes from the
     * entity's bounding box so the whole figure fits.
     */
    static void renderFitted(
            GuiGraphics graphics,
            UUID entityUuid,
            int boxLeft,
            int boxTop,
            int boxRight,
            int boxBottom,
            float partialTick,
            float yaw,
            float pitch) {
        final Minecraft minecraft = Minecraft.getInstance();
        final int centerX = (boxLeft + boxRight) / 2;
        final Entity entity = findEntity(minecraft, entityUuid);
        if (entity == null) {
            graphics.drawCenteredString(minecraft.font, "Citizen not loaded",
                    centerX, (boxTop + boxBottom) / 2 - 4, 0xA0A0A0);
            return;
        }

        withStandingPreviewState(entity, yaw, pitch, () -> {
            // Box sizes are floored at 1 and bounding-box sizes at 0.01, so a degenerate box or an
            // entity with zero size cannot cause division by zero. For a 60x120 box and a 0.6x1.8
            // box, the scale is min(100, 66.7) * 0.85, about 56.7.
            final float availableWidth = Math.max(1, boxRight - boxLeft);
            final float availableHeight = Math.max(1, boxBottom - boxTop);
            final float bbWidth = Math.max(0.01F, entity.getBbWidth());
            final float bbHeight = Math.max(0.01F, entity.getBbHeight());
            // Fit the standing bounds into the box with a little breathing room.
            final float scale = Math.min(availableWidth / bbWidth, availableHeight / bbHeight)
                    * FIT_SAFETY_MARGIN;
            renderEntity(graphics, minecraft, entity, centerX, boxBottom,
                    partialTick, yaw, scale);
        });
    }

    /**
     * A linear scan over the entities the client is rendering; it returns null for a null UUID,
     * when no level is loaded, or when the entity is out of range.
     */
    private static Entity findEntity(Minecraft minecraft, UUID entityUuid) {
        if (entityUuid == null || minecraft.level == null) {
            return null;
        }
        for (final Entity candidate : minecraft.level.entitiesForRendering()) {
            if (entityUuid.equals(candidate.getUUID())) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Saves every field it changes before running body, and puts them back in finally even if
     * rendering throws. The previous-tick rotations are set too, so interpolation with partialTick
     * yields exactly the requested angles instead of a blend with the live ones.
     */
    private static void withStandingPreviewState(Entity entity, float yaw, float pitch, Runnable body) {
        final LivingEntity livingEntity = entity instanceof LivingEntity living ? living : null;
        final float oldYRot = entity.getYRot();
        final float oldXRot = entity.getXRot();
        final float oldYRotO = entity.yRotO;
        final float oldXRotO = entity.xRotO;
        final float oldYHeadRot = livingEntity != null ? livingEntity.yHeadRot : 0.0F;
        final float oldYBodyRot = livingEntity != null ? livingEntity.yBodyRot : 0.0F;
        final float oldYHeadRotO = livingEntity != null ? livingEntity.yHeadRotO : 0.0F;
        final float oldYBodyRotO = livingEntity != null ? livingEntity.yBodyRotO : 0.0F;
        // The custom name is removed during the preview so no name tag is drawn over the model.
        final boolean oldCustomNameVisible = entity.isCustomNameVisible();
        final Component oldCustomName = entity.getCustomName();
        final Pose oldPose = livingEntity != null ? livingEntity.getPose() : null;
        final Optional<BlockPos> oldSleepingPos = livingEntity != null
                ? livingEntity.getSleepingPos()
                : Optional.empty();
        final boolean wasSleeping = livingEntity != null && livingEntity.isSleeping();

        try {
            if (livingEntity != null && (wasSleeping || oldPose == Pose.SLEEPING)) {
                // Render sleeping entities upright instead of lying in bed.
                livingEntity.clearSleepingPos();
                livingEntity.setPose(Pose.STANDING);
            }
            entity.setCustomNameVisible(false);
            entity.setCustomName(null);
            entity.setYRot(yaw);
            entity.setXRot(pitch);
            entity.yRotO = yaw;
            entity.xRotO = pitch;
            if (livingEntity != null) {
                livingEntity.setYHeadRot(yaw);
                livingEntity.setYBodyRot(yaw);
                livingEntity.yHeadRotO = yaw;
                livingEntity.yBodyRotO = yaw;
            }
            body.run();
        } finally {
            entity.setYRot(oldYRot);
            entity.setXRot(oldXRot);
            entity.yRotO = oldYRotO;
            entity.xRotO = oldXRotO;
            entity.setCustomName(oldCustomName);
            entity.setCustomNameVisible(oldCustomNameVisible);
            if (livingEntity != null) {
                livingEntity.setYHeadRot(oldYHeadRot);
                livingEntity.setYBodyRot(oldYBodyRot);
                livingEntity.yHeadRotO = oldYHeadRotO;
                livingEntity.yBodyRotO = oldYBodyRotO;
                // The sleeping position is put back only when one existed, and the pose only when
                // it was captured, matching what was cleared before rendering.
                if (wasSleeping || oldPose == Pose.SLEEPING) {
                    if (oldSleepingPos.isPresent()) {
                        livingEntity.setSleepingPos(oldSleepingPos.get());
                    }
                    if (oldPose != null) {
                        livingEntity.setPose(oldPose);
                    }
                }
            }
        }
    }

    /**
     * Pushes a pose, moves the origin to the feet position and scales. Y is negated because GUI
     * coordinates grow downward while model coordinates grow upward.
     */
    private static void renderEntity(
            GuiGraphics graphics,
            Minecraft minecraft,
            Entity entity,
            int centerX,
            int feetY,
            float partialTick,
            float yaw,
            float scale) {
        final PoseStack poseStack = graphics.pose();
        poseStack.pushPose();
        try {
            poseStack.translate(centerX, feetY, 0.0D);
            poseStack.scale(scale, -scale, scale);
            final EntityRenderDispatcher dispatcher = minecraft.getEntityRenderDispatcher();
            final MultiBufferSource.BufferSource bufferSource = minecraft.renderBuffers().bufferSource();
            // The ground shadow would sample world blocks, so it is off for the preview.
            dispatcher.setRenderShadow(false);
            try {
                dispatcher.render(entity, 0.0D, 0.0D, 0.0D, yaw, partialTick,
                        poseStack, bufferSource, 0x00F000F0);
                // Flushes the buffered geometry while the preview's pose and shadow setting are
                // still in effect.
                bufferSource.endBatch();
            } finally {
                // Shadows are turned back on even when rendering throws, so world rendering is not
                // left without them.
                dispatcher.setRenderShadow(true);
            }
        } finally {
            // Popping in finally keeps the GUI pose stack balanced on every path.
            poseStack.popPose();
        }
    }
}
