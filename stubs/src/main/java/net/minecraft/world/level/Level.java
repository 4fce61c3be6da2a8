// Stand-in for Minecraft's Level: dimension, clock, weather and the entities in it (see README).
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

public abstract class Level implements LevelTimeAccess {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(
            ResourceLocation.fromNamespaceAndPath("minecraft", "dimension"), ResourceLocation.fromNamespaceAndPath("minecraft", "overworld"));
    protected final List<Entity> entities = new ArrayList<>();
    private final ResourceKey<Level> dimension;
    private final boolean clientSide;
    private long gameTime, dayTime;
    private boolean raining, thundering;

    protected Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.clientSide = clientSide;
    }

    public ResourceKey<Level> dimension() { return dimension; }
    public boolean isClientSide() { return clientSide; }

    public long getGameTime() { return gameTime; }
    public long getDayTime() { return dayTime; }
    @Override
    public long dayTime() { return dayTime; }
    public void setDayTime(long dayTime) { this.dayTime = dayTime; }
    // Host helper: the saved clock, restored on start.
    public void setGameTime(long gameTime) { this.gameTime = gameTime; }
    /**
     * Advances both clocks on every call, where Minecraft holds day time while the daylight cycle
     * rule is off.
     */
    protected void advanceTime() { gameTime++; dayTime++; }

    /**
     * Uses a fixed 13000 to 23000 window of the day, where Minecraft judges by sky darkness, which
     * rain and thunder also raise.
     */
    public boolean isNight() {
        long t = dayTime % 24000L;
        return t >= 13000L && t < 23000L;
    }

    public boolean isRaining() { return raining; }
    public boolean isThundering() { return thundering; }
    public void setRaining(boolean raining) { this.raining = raining; }
    public void setThundering(boolean thundering) { this.thundering = thundering; }

    public List<Entity> getAllEntities() { return List.copyOf(entities); }

    public Entity getEntity(int id) {
        for (Entity e : entities) if (e.getId() == id) return e;
        return null;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : entities) {
            if (type.isInstance(e) && e.isAlive() && box.intersects(e.getBoundingBox()) && filter.test(type.cast(e))) out.add(type.cast(e));
        }
        return out;
    }
}
