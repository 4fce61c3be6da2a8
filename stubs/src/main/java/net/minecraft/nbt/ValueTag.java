// Stand-in for Minecraft's single-value NBT tags (byte, int, long, float, string, int array) in one record.
package net.minecraft.nbt;

record ValueTag(byte id, Object value) implements Tag {
    @Override
    public byte getId() {
        return id;
    }
}
