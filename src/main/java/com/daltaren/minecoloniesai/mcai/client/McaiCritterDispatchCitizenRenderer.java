package com.daltaren.minecoloniesai.mcai.client;

import com.minecolonies.api.colony.ICitizenDataView;
import com.minecolonies.api.entity.citizen.AbstractEntityCitizen;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/**
 * A citizen renderer that picks, PER CITIZEN and every frame, between the original
 * MineColonies renderer and the Critter Colonies one -- based on whether that
 * citizen's OWN colony has opted in ({@link McaiCritterColonyClientState}).
 *
 * <p>It wraps the renderer that was registered for {@code CITIZEN} and delegates each
 * entity to the MineColonies renderer unless its colony is in the enabled set. The
 * decision is a single colony-id set lookup.
 *
 * <p>Besides {@link #render} / {@link #getTextureLocation}, the other hooks are
 * forwarded too so culling and offsets stay consistent with the model.
 */
public final class McaiCritterDispatchCitizenRenderer extends EntityRenderer<AbstractEntityCitizen> {
    private final EntityRenderer<AbstractEntityCitizen> mineColonies;
    private final EntityRenderer<AbstractEntityCitizen> critter;

    public McaiCritterDispatchCitizenRenderer(
        EntityRendererProvider.Context context,
        EntityRenderer<AbstractEntityCitizen> mineColonies,
        EntityRenderer<AbstractEntityCitizen> critter
    ) {
        super(context);
        this.mineColonies = mineColonies;
        this.critter = critter;
    }

    /**
     * Pure dispatch decision: render with the Critter Colonies renderer only when it is
     * actually available AND the citizen's colony has opted in; otherwise MineColonies.
     */
    static boolean useCritter(boolean critterRendererAvailable, boolean colonyOptedIn) {
        // Takes plain flags rather than an entity or renderer, so the rule can be checked without
        // either.
        return critterRendererAvailable && colonyOptedIn;
    }

    /** The renderer to draw {@code entity} with, based on its colony's opt-in. */
    private EntityRenderer<AbstractEntityCitizen> pick(AbstractEntityCitizen entity) {
        // Without a critter renderer every citizen uses MineColonies, and no opt-in lookup is
        // made.
        if (critter == null) {
            return mineColonies;
        }
        ICitizenDataView view = entity.getCitizenDataView();
        // A citizen with no data view has no colony id and renders with MineColonies.
        boolean optedIn = view != null && McaiCritterColonyClientState.isEnabled(view.getColonyId());
        // critter is known to be non-null here, hence the fixed true.
        return useCritter(true, optedIn) ? critter : mineColonies;
    }

    /**
     * Each hook calls pick separately, so a colony toggled mid-frame can switch renderers between
     * calls.
     */
    @Override
    public ResourceLocation getTextureLocation(AbstractEntityCitizen entity) {
        return pick(entity).getTextureLocation(entity);
    }

    @Override
    public void render(AbstractEntityCitizen entity, float yRot, float partialTick,
                       PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        pick(entity).render(entity, yRot, partialTick, poseStack, buffer, packedLight);
    }

    @Override
    public boolean shouldRender(AbstractEntityCitizen entity, Frustum frustum, double camX, double camY, double camZ) {
        // Culling goes through the same pick so the visibility test matches the renderer that
        // draws.
        return pick(entity).shouldRender(entity, frustum, camX, camY, camZ);
    }

    @Override
    public Vec3 getRenderOffset(AbstractEntityCitizen entity, float partialTick) {
        return pick(entity).getRenderOffset(entity, partialTick);
    }
}
