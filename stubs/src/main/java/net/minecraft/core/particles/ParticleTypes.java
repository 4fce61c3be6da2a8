// Stand-in for Minecraft's ParticleTypes: just what the mod calls (see README).
package net.minecraft.core.particles;

public final class ParticleTypes {
    public static final ParticleOptions HAPPY_VILLAGER = () -> "minecraft:happy_villager";

    private ParticleTypes() {
    }
}
