// Stand-in for Minecraft's EntityAttachment: just what the mod calls (see README).
package net.minecraft.world.entity;

public enum EntityAttachment { NAME_TAG }
