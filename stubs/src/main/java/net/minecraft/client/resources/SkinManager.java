// Stand-in for Minecraft's SkinManager: a player's skin is the PNG their profile names (stubs/world.json), else the default skin (see README).
package net.minecraft.client.resources;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.NativeImage;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;

public class SkinManager {
    /** Loads the skin on the client thread, where the texture manager lives. */
    public CompletableFuture<PlayerSkin> getOrLoad(GameProfile profile) {
        return CompletableFuture.supplyAsync(() -> getInsecureSkin(profile), Minecraft.getInstance()::execute);
    }

    public PlayerSkin getInsecureSkin(GameProfile profile) {
        if (profile.skin() == null) return DefaultPlayerSkin.get(profile.getId());
        ResourceLocation location = ResourceLocation.fromNamespaceAndPath("minecraft", "skins/" + profile.getId());
        TextureManager textures = Minecraft.getInstance().getTextureManager();
        if (textures.getTexture(location) == null) {
            try {
                textures.register(location, new DynamicTexture(NativeImage.read(Files.readAllBytes(profile.skin()))));
            } catch (IOException e) {
                throw new UncheckedIOException("cannot read skin " + profile.skin(), e);
            }
        }
        return new PlayerSkin(location);
    }
}
