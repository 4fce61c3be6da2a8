// Stand-in for Minecraft's InteractionResult: just what the mod calls (see README).
package net.minecraft.world;

public enum InteractionResult { SUCCESS, PASS }
