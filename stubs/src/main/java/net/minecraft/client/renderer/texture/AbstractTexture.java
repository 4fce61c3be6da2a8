// Stand-in for Minecraft's AbstractTexture: a texture with an id (see README).
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture {
    private static int nextId = 1;
    private int id;

    public int getId() {
        if (id == 0) id = nextId++;
        return id;
    }
}
