// Stand-in for Mojang's InputConstants: just what the mod calls (see README).
package com.mojang.blaze3d.platform;

public final class InputConstants {
    private InputConstants() {}

    public enum Type { KEYSYM }
}
