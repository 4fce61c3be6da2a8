// Stand-in for Minecraft's EntityRenderer: posts the name tag event and draws the tag text through the font (see README).
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderNameTagEvent;
import net.neoforged.neoforge.common.NeoForge;

public abstract class EntityRenderer<T extends Entity> {
    protected final EntityRenderDispatcher entityRenderDispatcher;
    private final Font font;

    protected EntityRenderer(EntityRendererProvider.Context context) {
        this.entityRenderDispatcher = context.getEntityRenderDispatcher();
        this.font = context.getFont();
    }

    public abstract ResourceLocation getTextureLocation(T entity);

    public void render(T entity, float yRot, float partialTick, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        RenderNameTagEvent event = new RenderNameTagEvent(entity, entity.getName(), this, poseStack, buffer, packedLight, partialTick);
        NeoForge.EVENT_BUS.post(event);
        Component content = event.getContent();
        // Only a named entity shows its tag (a GUI preview clears the name).
        if (entity.getCustomName() != null && content != null && !content.getString().isEmpty()) {
            FormattedCharSequence text = Font.sequence(content.getString());
            // Drawn once, white and see-through, unlifted and with no backing; Minecraft raises
            // the tag above the entity and adds a background and a second pass.
            font.drawInBatch(text, -font.width(text) / 2.0F, 0, 0xFFFFFFFF, false, poseStack.last().pose(), buffer,
                    Font.DisplayMode.SEE_THROUGH, 0, packedLight);
        }
    }

    public boolean shouldRender(T entity, Frustum frustum, double camX, double camY, double camZ) {
        // Never culls, unlike Minecraft's frustum check.
        return true;
    }

    public Vec3 getRenderOffset(T entity, float partialTick) {
        return Vec3.ZERO;
    }
}
