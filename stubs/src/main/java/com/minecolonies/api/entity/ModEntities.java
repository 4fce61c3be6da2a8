// Stand-in for MineColonies' ModEntities: just the citizen entity type (see README).
package com.minecolonies.api.entity;

import com.minecolonies.api.entity.citizen.AbstractEntityCitizen;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;

public final class ModEntities {
    public static final EntityType<AbstractEntityCitizen> CITIZEN =
            new EntityType<>(ResourceLocation.fromNamespaceAndPath("minecolonies", "citizen"), 0.6F, 1.8F);

    private ModEntities() {}
}
