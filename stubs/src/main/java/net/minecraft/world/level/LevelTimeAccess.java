// Stand-in for Minecraft's LevelTimeAccess: just what the mod calls (see README).
package net.minecraft.world.level;

public interface LevelTimeAccess {
    long dayTime();

    default int getMoonPhase() {
        return (int) (dayTime() / 24000L % 8L + 8L) % 8;
    }
}
