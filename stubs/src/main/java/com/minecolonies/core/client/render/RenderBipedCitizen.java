// Stand-in for MineColonies' citizen renderer: picks the citizen's texture (see README).
package com.minecolonies.core.client.render;

import com.minecolonies.api.entity.citizen.AbstractEntityCitizen;
import com.minecolonies.core.colony.CitizenDataView;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

/**
 * The texture is fixed per gender in this stub, whereas MineColonies varies it per citizen and
 * style.
 */
public class RenderBipedCitizen extends EntityRenderer<AbstractEntityCitizen> {
    public RenderBipedCitizen(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public ResourceLocation getTextureLocation(AbstractEntityCitizen entity) {
        ResourceLocation custom = entity.getCitizenDataView() instanceof CitizenDataView view ? view.getCustomTexture() : null;
        if (custom != null) return custom;
        return ResourceLocation.fromNamespaceAndPath("minecolonies",
                "textures/entity/citizen/" + (entity.isFemale() ? "female" : "male") + ".png");
    }
}
