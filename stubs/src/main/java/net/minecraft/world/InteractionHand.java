// Stand-in for Minecraft's InteractionHand: just what the mod calls (see README).
package net.minecraft.world;

public enum InteractionHand { MAIN_HAND }
