// Stand-in for Minecraft's ItemStack: just what the mod calls (see README); the host's hands are empty.
package net.minecraft.world.item;

public class ItemStack {
    public static final ItemStack EMPTY = new ItemStack();

    public boolean isEmpty() {
        return this == EMPTY;
    }
}
