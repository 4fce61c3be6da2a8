// Stand-in for Minecraft's TextureManager: a map of registered textures (see README).
package net.minecraft.client.renderer.texture;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> textures = new LinkedHashMap<>();

    public void register(ResourceLocation location, AbstractTexture texture) {
        texture.getId();
        textures.put(location, texture);
    }

    public AbstractTexture getTexture(ResourceLocation location) { return textures.get(location); }

    public void release(ResourceLocation location) { textures.remove(location); }

    /** Host helper: the registered texture with this id, or null. */
    public AbstractTexture byId(int id) {
        return textures.values().stream().filter(t -> t.getId() == id).findFirst().orElse(null);
    }
}
