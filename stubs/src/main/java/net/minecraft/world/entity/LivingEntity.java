// Stand-in for Minecraft's LivingEntity: just what the mod calls (see README); health, head/body yaw, pose, bed.
package net.minecraft.world.entity;

import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.Level;

public class LivingEntity extends Entity {
    public float yHeadRot, yBodyRot, yHeadRotO, yBodyRotO;
    private float health = 20.0F, maxHealth = 20.0F;
    private Pose pose = Pose.STANDING;
    private BlockPos sleepingPos;
    public boolean swinging;

    protected LivingEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    @Override
    public void tick() {
        super.tick();
        yHeadRotO = yHeadRot;
        yBodyRotO = yBodyRot;
        // Clears the swing every tick, so a swing lasts one tick, where Minecraft keeps it set for
        // the whole arm-swing duration.
        swinging = false;
    }

    @Override
    public boolean isAlive() { return super.isAlive() && health > 0; }

    public float getHealth() { return health; }
    public float getMaxHealth() { return maxHealth; }
    public void setHealth(float health) { this.health = Math.clamp(health, 0F, maxHealth); }
    public void setMaxHealth(float maxHealth) { this.maxHealth = maxHealth; }

    public void swing(InteractionHand hand) { swinging = true; }

    public void setYHeadRot(float rot) { yHeadRot = rot; }
    public void setYBodyRot(float rot) { yBodyRot = rot; }

    public Pose getPose() { return pose; }
    public void setPose(Pose pose) { this.pose = pose; }

    public Optional<BlockPos> getSleepingPos() { return Optional.ofNullable(sleepingPos); }
    public void setSleepingPos(BlockPos pos) { sleepingPos = pos; }
    public void clearSleepingPos() { sleepingPos = null; }
    public boolean isSleeping() { return sleepingPos != null; }
}
