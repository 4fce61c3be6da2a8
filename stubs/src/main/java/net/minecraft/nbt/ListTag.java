// Stand-in for Minecraft's ListTag: an ordered list of tags of one kind.
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.List;

public class ListTag implements Tag {
    private final List<Tag> items = new ArrayList<>();

    @Override
    public byte getId() {
        return TAG_LIST;
    }

    public byte getElementType() {
        return items.isEmpty() ? 0 : items.get(0).getId();
    }

    public boolean add(Tag tag) {
        if (!items.isEmpty() && tag.getId() != getElementType()) {
            throw new UnsupportedOperationException("Trying to add tag of type " + tag.getId() + " to list of " + getElementType());
        }
        return items.add(tag);
    }

    public int size() {
        return items.size();
    }

    /**
     * Package-private here, while Minecraft's ListTag exposes get(int) publicly.
     */
    Tag get(int index) {
        return items.get(index);
    }

    public CompoundTag getCompound(int index) {
        return index >= 0 && index < items.size() && items.get(index) instanceof CompoundTag c ? c : new CompoundTag();
    }
}
