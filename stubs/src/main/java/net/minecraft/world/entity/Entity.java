// Stand-in for Minecraft's Entity: just what the mod calls (see README); position, rotation, name, box.
package net.minecraft.world.entity;

import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

public class Entity {
    private static int nextId = 1;
    private final EntityType<?> type;
    private Level level;
    private final int id = nextId++;
    private UUID uuid = UUID.randomUUID();
    private final SynchedEntityData entityData = new SynchedEntityData();
    private double x, y, z;
    private float yRot, xRot;
    public float yRotO, xRotO;
    private boolean removed, invisible, noGravity, invulnerable, silent, shiftKeyDown, customNameVisible;
    private Component customName;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    /**
     * Only saves the last rotations, whereas Minecraft's tick runs baseTick with fire, water and
     * portal updates.
     */
    public void tick() {
        yRotO = yRot;
        xRotO = xRot;
    }

    public EntityType<?> getType() { return type; }
    public int getId() { return id; }
    public UUID getUUID() { return uuid; }
    public void setUUID(UUID uuid) { this.uuid = uuid; }
    public Level level() { return level; }
    public Level getCommandSenderWorld() { return level; }
    public void setLevel(Level level) { this.level = level; }
    public SynchedEntityData getEntityData() { return entityData; }

    public boolean isAlive() { return !removed; }
    public boolean isRemoved() { return removed; }
    public void discard() { removed = true; }
    /** Whether the entity is written with its chunk; the stand-in world saves no entities. */
    public boolean shouldBeSaved() { return !removed; }
    public MinecraftServer getServer() { return level instanceof ServerLevel serverLevel ? serverLevel.getServer() : null; }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    /**
     * Eye height is always 0.85 of the box height here, while Minecraft takes it from the entity's
     * dimensions, which can set it apart.
     */
    public double getEyeY() { return y + getBbHeight() * 0.85; }
    public int getBlockX() { return (int) Math.floor(x); }
    public int getBlockY() { return (int) Math.floor(y); }
    public int getBlockZ() { return (int) Math.floor(z); }
    public BlockPos blockPosition() { return new BlockPos(getBlockX(), getBlockY(), getBlockZ()); }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double distanceToSqr(double x, double y, double z) {
        double dx = this.x - x, dy = this.y - y, dz = this.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(Entity other) { return distanceToSqr(other.x, other.y, other.z); }

    public float getBbWidth() { return type.width; }
    public float getBbHeight() { return type.height; }

    public AABB getBoundingBox() {
        double w = getBbWidth() / 2.0;
        return new AABB(x - w, y, z - w, x + w, y + getBbHeight(), z + w);
    }

    public EntityAttachments getAttachments() { return new EntityAttachments(this); }

    public float getYRot() { return yRot; }
    public void setYRot(float yRot) { this.yRot = yRot; }
    public float getXRot() { return xRot; }
    public void setXRot(float xRot) { this.xRot = xRot; }
    public float getViewYRot(float partialTick) { return yRotO + (yRot - yRotO) * partialTick; }

    public Component getName() {
        // Without a custom name this is the registry path as literal text, where Minecraft gives
        // the type's translated name.
        return customName != null ? customName : Component.literal(type.builtInRegistryHolder().key().location().getPath());
    }

    public Component getCustomName() { return customName; }
    public void setCustomName(Component name) { customName = name; }
    public boolean isCustomNameVisible() { return customNameVisible; }
    public void setCustomNameVisible(boolean visible) { customNameVisible = visible; }

    public void setInvisible(boolean v) { invisible = v; }
    public void setNoGravity(boolean v) { noGravity = v; }
    public void setInvulnerable(boolean v) { invulnerable = v; }
    public void setSilent(boolean v) { silent = v; }
    public boolean isShiftKeyDown() { return shiftKeyDown; }
    public void setShiftKeyDown(boolean v) { shiftKeyDown = v; }

    public void sendSystemMessage(Component message) {
    }

    /** A player's right-click on this entity, when no event listener cancelled it. */
    public InteractionResult interact(Player player, InteractionHand hand) { return InteractionResult.PASS; }

    /** The server hands the sound to the one client's sound manager, as its sound packet would. */
    public void playSound(SoundEvent sound, float volume, float pitch) {
        // Volume, pitch and position are ignored here, whereas Minecraft plays the sound at the
        // entity for nearby players with that volume and pitch.
        if (silent) return;
        Minecraft mc = Minecraft.getInstance();
        mc.execute(() -> mc.getSoundManager().play(new SimpleSoundInstance(sound)));
    }
}
