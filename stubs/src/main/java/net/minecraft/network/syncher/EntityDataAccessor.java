// Stand-in for Minecraft's EntityDataAccessor: a key into an entity's synced data (see README).
package net.minecraft.network.syncher;

public record EntityDataAccessor<T>(int id) {
}
