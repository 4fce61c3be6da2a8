// Stand-in for Minecraft's HitResult: just what the mod calls (see README).
package net.minecraft.world.phys;

public abstract class HitResult {
}
