// Stand-in for Minecraft's HolderLookup: the mod only passes a Provider through SavedData save/load.
package net.minecraft.core;

public interface HolderLookup {
    interface Provider {
    }
}
