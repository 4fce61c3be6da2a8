// Stand-in for Mojang's RenderSystem: just the texture binding the mod calls (see README).
package com.mojang.blaze3d.systems;

public final class RenderSystem {
    private static int bound;

    private RenderSystem() {}

    public static void bindTexture(int id) { bound = id; }

    /** Host helper: the texture id last bound. */
    public static int boundTexture() { return bound; }
}
