// Stand-in for Minecraft's PathNavigation: walks the mob in a straight line toward its target, no pathfinding (see README).
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class PathNavigation {
    private static final double BLOCKS_PER_TICK = 0.2;
    private final Mob mob;
    private Entity targetEntity;
    private double tx, ty, tz, speed;
    private boolean moving;

    public PathNavigation(Mob mob, Level level) {
        this.mob = mob;
    }

    /**
     * Always returns true, unlike Minecraft, which returns false when it finds no path.
     */
    public boolean moveTo(double x, double y, double z, double speed) {
        targetEntity = null;
        tx = x;
        ty = y;
        tz = z;
        this.speed = speed;
        moving = true;
        return true;
    }

    public boolean moveTo(Entity entity, double speed) {
        if (entity == null || !entity.isAlive() || entity.level() != mob.level()) return false;
        moveTo(entity.getX(), entity.getY(), entity.getZ(), speed);
        targetEntity = entity;
        return true;
    }

    public void stop() {
        moving = false;
        targetEntity = null;
    }

    public boolean isDone() {
        return !moving;
    }

    public void tick() {
        if (!moving) return;
        if (targetEntity != null) {
            if (!targetEntity.isAlive()) {
                stop();
                return;
            }
            tx = targetEntity.getX();
            ty = targetEntity.getY();
            tz = targetEntity.getZ();
        }
        // Moves along the straight line, y included, through any blocks, where Minecraft follows a
        // found path under physics.
        double dx = tx - mob.getX(), dy = ty - mob.getY(), dz = tz - mob.getZ();
        double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
        double step = BLOCKS_PER_TICK * speed;
        // An entity target counts as reached one block short of it, a position exactly.
        double stopAt = targetEntity != null ? 1.0 : 0.0;
        if (dist - step <= stopAt) {
            double f = dist <= stopAt ? 0 : (dist - stopAt) / dist;
            mob.setPos(mob.getX() + dx * f, mob.getY() + dy * f, mob.getZ() + dz * f);
            stop();
        } else {
            mob.setPos(mob.getX() + dx / dist * step, mob.getY() + dy / dist * step, mob.getZ() + dz / dist * step);
        }
        if (dx != 0 || dz != 0) {
            float yaw = (float) Math.toDegrees(Math.atan2(dz, dx)) - 90.0F;
            mob.setYRot(yaw);
            mob.setYBodyRot(yaw);
        }
    }
}
