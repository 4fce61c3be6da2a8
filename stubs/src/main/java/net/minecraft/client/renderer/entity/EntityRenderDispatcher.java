// Stand-in for Minecraft's EntityRenderDispatcher: renderers by entity type, camera at the local player (see README).
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;

public class EntityRenderDispatcher {
    private Map<EntityType<?>, EntityRenderer<?>> renderers = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> getRenderer(T entity) {
        return (EntityRenderer<? super T>) renderers.get(entity.getType());
    }

    /** Host helper: the live renderer map (the mod may swap it). */
    public Map<EntityType<?>, EntityRenderer<?>> renderers() { return renderers; }

    public <T extends Entity> void render(T entity, double x, double y, double z, float yRot, float partialTick,
                                          PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        EntityRenderer<? super T> renderer = getRenderer(entity);
        if (renderer == null) return;
        Vec3 offset = renderer.getRenderOffset(entity, partialTick);
        poseStack.pushPose();
        poseStack.translate(x + offset.x, y + offset.y, z + offset.z);
        renderer.render(entity, yRot, partialTick, poseStack, buffer, packedLight);
        poseStack.popPose();
    }

    /** The stand-in draws no shadows, so there is nothing to switch. */
    public void setRenderShadow(boolean renderShadow) {
    }

    public double distanceToSqr(Entity entity) {
        // Measured from the local player instead of Minecraft's camera position, and 0 when there
        // is no player.
        Entity camera = Minecraft.getInstance().player;
        return camera == null ? 0 : camera.distanceToSqr(entity);
    }

    public Quaternionf cameraOrientation() {
        Entity camera = Minecraft.getInstance().player;
        // Only yaw is used, so pitch is ignored, unlike Minecraft's camera rotation.
        float yaw = camera == null ? 0 : camera.getYRot();
        return new Quaternionf().rotationY((float) Math.toRadians(-yaw));
    }
}
