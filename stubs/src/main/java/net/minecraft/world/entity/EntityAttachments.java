// Stand-in for Minecraft's EntityAttachments: just what the mod calls (see README); the name tag sits on top of the box.
package net.minecraft.world.entity;

import net.minecraft.world.phys.Vec3;

public class EntityAttachments {
    private final Entity entity;

    EntityAttachments(Entity entity) {
        this.entity = entity;
    }

    public Vec3 getNullable(EntityAttachment attachment, int index, float yRot) {
        return index == 0 ? new Vec3(0, entity.getBbHeight(), 0) : null;
    }
}
