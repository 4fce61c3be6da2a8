// Stand-in for Minecraft's DefaultPlayerSkin: a fixed default skin picked from the UUID (see README).
package net.minecraft.client.resources;

import java.util.UUID;
import net.minecraft.resources.ResourceLocation;

public final class DefaultPlayerSkin {
    private static final String[] NAMES = {"steve", "alex"};

    private DefaultPlayerSkin() {}

    public static PlayerSkin get(UUID uuid) {
        String name = NAMES[Math.floorMod(uuid.hashCode(), NAMES.length)];
        return new PlayerSkin(ResourceLocation.fromNamespaceAndPath("minecraft", "textures/entity/player/wide/" + name + ".png"));
    }
}
