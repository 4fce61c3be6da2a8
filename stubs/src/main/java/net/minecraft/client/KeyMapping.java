// Stand-in for Minecraft's KeyMapping: a named key whose presses queue up as clicks (see README).
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

public class KeyMapping {
    private final String name;
    private final int key;
    private final String category;
    private int clicks;

    public KeyMapping(String name, InputConstants.Type type, int key, String category) {
        this.name = name;
        this.key = key;
        this.category = category;
    }

    public boolean consumeClick() {
        if (clicks == 0) return false;
        clicks--;
        return true;
    }

    /** Host helpers: the mapping's name and key code, and a press. */
    public String getName() { return name; }

    public int getKey() { return key; }

    public void click() { clicks++; }
}
