// Stand-in for Minecraft's Pose: just what the mod calls (see README).
package net.minecraft.world.entity;

public enum Pose { STANDING, SLEEPING }
