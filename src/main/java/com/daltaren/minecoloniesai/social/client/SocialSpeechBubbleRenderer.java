/*
 * Draws each citizen's current speech bubble during its name tag render and evicts bubbles on
 * every client tick. On render it looks up the bubble by the citizen's UUID and takes the text
 * typed out so far. It then wraps that text, sizes a box around it, and draws the box, tail and
 * lines in a camera-facing pose above the name-tag anchor. The tick handler drops bubbles whose
 * entity is gone or that are too old, and clears every bubble when no level is loaded or when the
 * player logs out.
 */
package com.daltaren.minecoloniesai.social.client;

import com.minecolonies.api.entity.citizen.AbstractEntityCitizen;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityAttachment;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderNameTagEvent;

import org.joml.Matrix4f;

/**
 * Draws speech bubbles over conversing citizens from the name tag render event: a
 * translucent box with a small downward tail, holding the typed-out text so far.
 */
@EventBusSubscriber(modid = "minecoloniesai", value = Dist.CLIENT)
public final class SocialSpeechBubbleRenderer {

    /**
     * Wrap width in unscaled font units; the box shrinks to the widest wrapped line when all lines
     * are shorter.
     */
    private static final int MAX_WIDTH = 150;
    private static final int PADDING = 3;
    /**
     * Tail height and half-width, in the same font units as the box.
     */
    private static final int POINTER_HEIGHT = 4;
    private static final int POINTER_HALF_WIDTH = 4;
    /** Gap between the pointer tip and the anchor point. */
    private static final int GAP_ABOVE_HEAD = 2;
    /**
     * An alpha of 0xb0 over black makes the box translucent.
     */
    private static final int BACKGROUND_ARGB = 0xb0_00_00_00;
    private static final int TEXT_ARGB = 0xffffffff;
    /**
     * Compared against the squared camera distance, so bubbles show only within 64 blocks.
     */
    private static final double MAX_RENDER_DISTANCE_SQ = 64.0D * 64.0D;

    private SocialSpeechBubbleRenderer() {
    }

    @SubscribeEvent
    public static void onRenderNameTag(final RenderNameTagEvent event) {
        if (!(event.getEntity() instanceof AbstractEntityCitizen citizen)) {
            return;
        }

        final SocialSpeechBubbleClientState.Bubble bubble =
                SocialSpeechBubbleClientState.bubbleFor(citizen.getUUID());
        if (bubble == null) {
            return;
        }
        // The typing effect lengthens this prefix as time passes since the bubble was created, so
        // successive frames reveal more characters.
        final String visible = bubble.visibleText(System.currentTimeMillis());
        if (visible.isBlank()) {
            return;
        }

        final Minecraft minecraft = Minecraft.getInstance();
        // This check runs before any text layout, so distant citizens cost only a lookup and a
        // distance computation.
        if (minecraft.getEntityRenderDispatcher().distanceToSqr(citizen) > MAX_RENDER_DISTANCE_SQ) {
            return;
        }

        final Font font = minecraft.font;
        final List<FormattedCharSequence> lines =
                font.split(Component.literal(visible), MAX_WIDTH);
        if (lines.isEmpty()) {
            return;
        }
        // The box width follows the widest wrapped line, not MAX_WIDTH.
        int contentWidth = 0;
        for (final FormattedCharSequence line : lines) {
            contentWidth = Math.max(contentWidth, font.width(line));
        }
        final int lineHeight = font.lineHeight;
        final int contentHeight = lines.size() * lineHeight;
        final float halfBox = contentWidth / 2.0F + PADDING;
        // Pointer tip rests GAP_ABOVE_HEAD above the anchor point.
        final float bottom = -(GAP_ABOVE_HEAD + POINTER_HEIGHT);
        // In text space y grows downward, so negative values lie above the anchor. For example,
        // with two lines of height 9, contentHeight is 18, bottom is -6 and top is -30; a content
        // width of 100 gives halfBox 53.
        final float top = bottom - (contentHeight + PADDING * 2);

        // The entity's origin is its feet, so anchor on the name tag attachment.
        final Vec3 headAnchor = citizen.getAttachments().getNullable(
                EntityAttachment.NAME_TAG, 0, citizen.getViewYRot(event.getPartialTick()));
        final double anchorX = headAnchor != null ? headAnchor.x : 0.0D;
        // Without a name-tag attachment, the bubble falls back to the top of the bounding box
        // above the feet.
        final double anchorY = headAnchor != null ? headAnchor.y : citizen.getBbHeight();
        final double anchorZ = headAnchor != null ? headAnchor.z : 0.0D;

        final PoseStack poseStack = event.getPoseStack();
        poseStack.pushPose();
        // Lifts the bubble half a block above the anchor point.
        poseStack.translate(anchorX, anchorY + 0.5D, anchorZ);
        poseStack.mulPose(minecraft.getEntityRenderDispatcher().cameraOrientation());
        // After turning to face the camera, the negative y scale flips into text space, where one
        // font unit is 0.025 blocks. At that scale the 150-unit wrap width spans 3.75 blocks.
        poseStack.scale(0.025F, -0.025F, 0.025F);

        final Matrix4f pose = poseStack.last().pose();
        final MultiBufferSource buffers = event.getMultiBufferSource();
        final int packedLight = event.getPackedLight();

        // The box is queued first, and then each line is queued starting PADDING below the box
        // top.
        drawBubble(pose, buffers, packedLight, halfBox, top, bottom);
        float y = top + PADDING;
        for (final FormattedCharSequence line : lines) {
            // Centres each line on its own width, so shorter lines sit in the middle of the box.
            final float x = -font.width(line) / 2.0F;
            font.drawInBatch(
                    line, x, y, TEXT_ARGB, false, pose, buffers,
                    Font.DisplayMode.SEE_THROUGH, 0, packedLight
            );
            y += lineHeight;
        }

        poseStack.popPose();
    }

    /** The balloon body plus a small downward tail under its center. */
    private static void drawBubble(
            final Matrix4f pose,
            final MultiBufferSource buffers,
            final int packedLight,
            final float halfWidth,
            final float top,
            final float bottom
    ) {
        // The four vertices make the body rectangle from bottom to top across the full half-width.
        final VertexConsumer quads = buffers.getBuffer(RenderType.textBackgroundSeeThrough());
        quads.addVertex(pose, -halfWidth, bottom, 0.0F).setColor(BACKGROUND_ARGB).setLight(packedLight);
        quads.addVertex(pose, -halfWidth, top, 0.0F).setColor(BACKGROUND_ARGB).setLight(packedLight);
        quads.addVertex(pose, halfWidth, top, 0.0F).setColor(BACKGROUND_ARGB).setLight(packedLight);
        quads.addVertex(pose, halfWidth, bottom, 0.0F).setColor(BACKGROUND_ARGB).setLight(packedLight);
        // Tail under the center, pointing toward the head.
        final float tailTop = bottom + POINTER_HEIGHT;
        // tailTop lies four units below the box in text space, so the tip points at the head. It
        // stops two units short of the anchor.
        quads.addVertex(pose, -POINTER_HALF_WIDTH, bottom, 0.0F).setColor(BACKGROUND_ARGB).setLight(packedLight);
        quads.addVertex(pose, 0.0F, tailTop, 0.0F).setColor(BACKGROUND_ARGB).setLight(packedLight);
        quads.addVertex(pose, POINTER_HALF_WIDTH, bottom, 0.0F).setColor(BACKGROUND_ARGB).setLight(packedLight);
        // Degenerate fourth vertex keeps the tail a triangle (quads need 4 verts).
        quads.addVertex(pose, POINTER_HALF_WIDTH, bottom, 0.0F).setColor(BACKGROUND_ARGB).setLight(packedLight);
    }

    // ---- entity eviction -------------------------------------------------------

    @SubscribeEvent
    public static void onClientTick(final ClientTickEvent.Post event) {
        // Skips the entity scan entirely while there are no bubbles.
        if (SocialSpeechBubbleClientState.isEmpty()) {
            return;
        }
        final Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            // No level loaded: drop all bubbles.
            SocialSpeechBubbleClientState.clear();
            return;
        }
        // A bubble survives only while its entity is rendered and alive and it is at most
        // MAX_AGE_MILLIS old.
        SocialSpeechBubbleClientState.pruneStale(
                SocialSpeechBubbleRenderer::isCitizenPresent, System.currentTimeMillis());
    }

    /**
     * Scans the level's rendered entities linearly, so an entity that is not in that list counts
     * as absent and its bubble is dropped.
     */
    private static boolean isCitizenPresent(final UUID entityId) {
        final Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            return false;
        }
        for (final Entity entity : minecraft.level.entitiesForRendering()) {
            if (entity.getUUID().equals(entityId) && entity.isAlive()) {
                return true;
            }
        }
        return false;
    }

    @SubscribeEvent
    public static void onLoggingOut(final ClientPlayerNetworkEvent.LoggingOut event) {
        // Clearing on logout stops bubbles from one connection appearing after joining another.
        SocialSpeechBubbleClientState.clear();
    }
}
