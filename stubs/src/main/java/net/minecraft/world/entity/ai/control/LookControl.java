// Stand-in for Minecraft's LookControl: records the look target and turns the mob's head and yaw to it (see README).
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

public class LookControl {
    private final Mob mob;
    private Entity target;

    public LookControl(Mob mob) {
        this.mob = mob;
    }

    public void setLookAt(Entity entity, float yMaxRotSpeed, float xMaxRotAngle) {
        target = entity;
        double dx = entity.getX() - mob.getX(), dz = entity.getZ() - mob.getZ();
        if (dx == 0 && dz == 0) return;
        float yaw = (float) Math.toDegrees(Math.atan2(dz, dx)) - 90.0F;
        mob.setYHeadRot(yaw);
        mob.setYRot(yaw);
    }

    public Entity getTarget() { return target; }
}
