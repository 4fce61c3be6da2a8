// Stand-in for Minecraft's PlayerSkin: just the texture the mod reads (see README).
package net.minecraft.client.resources;

import net.minecraft.resources.ResourceLocation;

public record PlayerSkin(ResourceLocation texture) {
}
