/*
 * Supplies a colonist's skin texture on the client by hooking MineColonies' citizen view. The
 * `getCustomTexture` hook tries sources in order: a custom PNG from the client skin cache, then a
 * texture already cached for the view's texture UUID, then a game profile fetched on the
 * background executor and turned into a skin by the skin manager. Until one of these yields a
 * texture, the hook returns without a value, so the view's own `getCustomTexture` runs as usual.
 * The resolution state, profile and texture are per view and are shared between the calling thread
 * and the background fetch. The `deserialize` hook clears the texture UUID so that data from an
 * earlier update is not carried over.
 */
package com.daltaren.minecoloniesai.mixin;

import com.minecolonies.core.colony.CitizenDataView;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.yggdrasil.ProfileResult;
import com.daltaren.minecoloniesai.mcai.McaiSkinResolutionState;
import com.daltaren.minecoloniesai.mcai.client.McaiClientSkinCache;

import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = CitizenDataView.class, remap = false)
public abstract class CitizenDataViewCustomTextureMixin {
    @Shadow(remap = false)
    protected UUID textureUUID;
    @Unique
    private final McaiSkinResolutionState minecoloniesai$state = new McaiSkinResolutionState();
    /**
     * Volatile because the background fetch writes this and the thread calling `getCustomTexture`
     * reads it.
     */
    @Unique
    private volatile GameProfile minecoloniesai$profile;
    @Unique
    private volatile ResourceLocation minecoloniesai$texture;

    @Shadow(remap = false)
    public abstract int getColonyId();

    @Shadow(remap = false)
    public abstract int getId();

    @Inject(method = "deserialize", at = @At("HEAD"), remap = false)
    private void minecoloniesai$clearStaleTextureBeforeDeserialize(final CallbackInfo ci) {
        // Cleared before deserialising, so if the incoming data does not assign a texture UUID,
        // the view holds none instead of the previous citizen's.
        textureUUID = null;
    }

    @Inject(method = "getCustomTexture", at = @At("HEAD"), cancellable = true, remap = false)
    private void minecoloniesai$resolveColonistSkin(final CallbackInfoReturnable<ResourceLocation> cir) {
        // Player-set custom skins take priority over any resolved texture.
        final ResourceLocation customPng = McaiClientSkinCache.resolve(getColonyId(), getId());
        // A custom skin from the client cache is returned directly and skips all profile work.
        if (customPng != null) {
            cir.setReturnValue(customPng);
            return;
        }
        final UUID uuid = textureUUID;
        // When the state reports a new target, the profile and texture of the old UUID are dropped
        // so they are not shown for the new one.
        if (minecoloniesai$state.retarget(uuid)) {
            minecoloniesai$profile = null;
            minecoloniesai$texture = null;
        }
        // With no UUID there is nothing to fetch; returning without a value lets the original
        // method decide the texture.
        if (uuid == null) {
            minecoloniesai$profile = null;
            minecoloniesai$texture = null;
            return;
        }
        final ResourceLocation resolved = minecoloniesai$texture;
        if (resolved != null) {
            cir.setReturnValue(resolved);
            return;
        }

        final Minecraft minecraft = Minecraft.getInstance();
        // With no profile yet, at most one background fetch starts, and only when the state allows
        // it at this time; this call falls through to the original method.
        if (minecoloniesai$profile == null) {
            if (minecoloniesai$state.shouldStartLookup(System.currentTimeMillis())) {
                minecoloniesai$state.markStarted();
                Util.backgroundExecutor().execute(() -> {
                    GameProfile fetched = null;
                    try {
                        final ProfileResult result = minecraft.getMinecraftSessionService().fetchProfile(uuid, true);
                        fetched = result == null ? null : result.profile();
                    } catch (final RuntimeException ignored) {
                        // Profile lookup failed; the default skin stays in use.
                    }
                    // If the view's texture UUID changed while the fetch ran, the result belongs
                    // to another target and is discarded.
                    if (!uuid.equals(textureUUID)) {
                        return;
                    }
                    if (fetched != null) {
                        minecoloniesai$profile = fetched;
                        minecoloniesai$state.markSucceeded();
                    } else {
                        // The failure time goes to the state, which `shouldStartLookup` later
                        // receives the current time to compare against.
                        minecoloniesai$state.markFailed(System.currentTimeMillis());
                    }
                });
            }
            return;
        }
        try {
            final ResourceLocation texture = minecraft.getSkinManager().getInsecureSkin(minecoloniesai$profile).texture();
            // A texture equal to the default skin for this UUID is neither cached nor returned,
            // and the profile is kept, so later calls ask the skin manager again.
            if (texture != null && !texture.equals(DefaultPlayerSkin.get(uuid).texture())) {
                minecoloniesai$texture = texture;
                cir.setReturnValue(texture);
            }
        } catch (final RuntimeException ignored) {
            // Keep the default skin if the fetched skin cannot be used.
        }
    }
}
