package com.daltaren.minecoloniesai.mcai.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;
import com.daltaren.minecoloniesai.mcai.McaiCitizenSkinBytesPayload;
import com.daltaren.minecoloniesai.mcai.McaiCitizenSkinTextures;
import com.daltaren.minecoloniesai.mcai.McaiSkinResolutionState;
import com.daltaren.minecoloniesai.mcai.RequestMcaiCitizenSkinBytesPayload;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.PacketDistributor;

import org.slf4j.Logger;

/**
 * Per-(colony, citizen) client cache that maps a citizen to the dynamic texture
 * built from the bytes the server sent. Confirms identity with C2S requests + S2C
 * responses, decodes PNG bytes client-side, registers a dynamic texture under a
 * location derived from sha256, and returns it for rendering.
 */
public final class McaiClientSkinCache {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final int SKIN_SIZE = 64;
    /**
     * Passed to bytesMatch as the byte limit, so a payload over 24,576 bytes (24 KiB) is rejected
     * before any PNG decode is attempted.
     */
    private static final int MAX_PNG_BYTES = 24_576;

    private static final Map<Long, Assoc> ASSOCIATIONS = new ConcurrentHashMap<>();
    /**
     * Keyed by lower-case sha256, so citizens with identical skin bytes share one registered
     * texture instead of one each.
     */
    private static final Map<String, TextureEntry> TEXTURES = new ConcurrentHashMap<>();

    /** Per-association state — confirm-once resolution + staleness for the citizen. */
    private static final class Assoc {
        private final McaiSkinResolutionState state = new McaiSkinResolutionState();
        /**
         * Bumped on every invalidate and passed to state.retarget, so each invalidation starts a
         * new lookup cycle.
         */
        private int generation;
        /** sha256 of the texture this association currently displays (or expects to). */
        private volatile String expectedSha = "";
        private volatile boolean notCustom;
        /** Set by {@link #invalidate}; cleared on the next confirmed bytes response. */
        private volatile boolean stale;
        /** Resource location of the cached/loaded texture, or null while pending. Kept across a stale window
         *  so the citizen continues to render its last-known skin until fresh bytes arrive. */
        private volatile ResourceLocation texture;

        Assoc() {
            // Generation starts at 0, matching the field default, so the first lookup and the
            // generation agree.
            this.state.retarget(0);
        }
    }

    private record TextureEntry(ResourceLocation location) {
    }

    private McaiClientSkinCache() {
    }

    /**
     * Returns the cached texture for the citizen, or {@code null} if there is no
     * connection or level, the texture has not arrived yet, or the citizen was
     * reported as not custom. Requests the bytes from the server when needed.
     */
    public static ResourceLocation resolve(final int colonyId, final int citizenId) {
        final Minecraft minecraft = Minecraft.getInstance();
        // Without a connection no request can be sent, so return before creating an association.
        if (minecraft.getConnection() == null || minecraft.level == null) {
            return null;
        }
        final Assoc assoc = ASSOCIATIONS.computeIfAbsent(key(colonyId, citizenId), k -> new Assoc());
        if (assoc.stale) {
            // Keep showing the last-known skin while a fresh lookup is in flight so there's no
            // visible texture flicker during a real (sha-changing) update.
            if (!assoc.notCustom && assoc.state.shouldStartLookup(System.currentTimeMillis())) {
                assoc.state.markStarted();
                PacketDistributor.sendToServer(new RequestMcaiCitizenSkinBytesPayload(
                        colonyId, citizenId, assoc.expectedSha));
            }
            return assoc.texture;
        }
        if (assoc.texture != null) {
            return assoc.texture;
        }
        // Only invalidate clears notCustom; until then no request is sent for this citizen.
        if (assoc.notCustom) {
            return null;
        }
        if (assoc.state.shouldStartLookup(System.currentTimeMillis())) {
            assoc.state.markStarted();
            PacketDistributor.sendToServer(new RequestMcaiCitizenSkinBytesPayload(
                    colonyId, citizenId, assoc.expectedSha));
        }
        return null;
    }

    /**
     * Returns true when this citizen already has a confirmed, non-stale custom skin texture registered.
     */
    public static boolean hasReadyCustomTexture(final int colonyId, final int citizenId) {
        final Assoc assoc = ASSOCIATIONS.get(key(colonyId, citizenId));
        // False while pending, not custom, or stale, even when an older texture is still shown.
        return assoc != null && assoc.texture != null && !assoc.stale;
    }

    /** Called from the network handler. Decodes PNG, registers texture, wires the association. */
    public static void onBytesResponse(final McaiCitizenSkinBytesPayload payload) {
        final Assoc assoc = ASSOCIATIONS.computeIfAbsent(
                key(payload.colonyId(), payload.citizenId()), k -> new Assoc());
        switch (payload.status()) {
            case NOT_CUSTOM -> {
                assoc.texture = null;
                assoc.notCustom = true;
                assoc.stale = false;
                assoc.expectedSha = "";
                assoc.state.markSucceeded();
                return;
            }
            case NOT_FOUND, UNAVAILABLE, MISMATCH -> {
                // Keep the existing texture (if any) so the citizen continues to render their
                // last-known skin. markFailed records the failure time so a later resolve can
                // re-issue the request with the same expectedSha.
                assoc.stale = assoc.texture != null;
                assoc.state.markFailed(System.currentTimeMillis());
                return;
            }
            case UNCHANGED -> {
                // Reuse the already-registered texture for this sha, if it is still cached.
                final TextureEntry entry = TEXTURES.get(payload.sha256());
                if (entry != null) {
                    assoc.texture = entry.location;
                    assoc.expectedSha = payload.sha256();
                    assoc.notCustom = false;
                    assoc.stale = false;
                    assoc.state.markSucceeded();
                } else {
                    assoc.state.markFailed(System.currentTimeMillis());
                }
                return;
            }
            case OK -> applyBytes(assoc, payload);
            default -> { }
        }
    }

    /**
     * Marks the association stale but does NOT clear {@code texture} — the renderer keeps
     * showing the last-known skin until the fresh bytes response arrives. The next
     * {@link #resolve} call re-issues the request with the old sha; {@code expectedSha} is
     * preserved so the server can recognise identical bytes.
     */
    public static void invalidate(final int colonyId, final int citizenId) {
        final Assoc assoc = ASSOCIATIONS.get(key(colonyId, citizenId));
        if (assoc == null) {
            return;
        }
        assoc.stale = true;
        // Intentionally not clearing assoc.texture — see method javadoc.
        assoc.notCustom = false;
        assoc.generation++;
        assoc.state.retarget(assoc.generation);
    }

    /**
     * Drops every registered dynamic texture back to the game and clears all associations
     * so the cache doesn't hold references to a dead TextureManager.
     */
    public static void clearAll() {
        final TextureManager textureManager = Minecraft.getInstance().getTextureManager();
        for (TextureEntry entry : TEXTURES.values()) {
            // Textures are released before the maps are cleared; safeRelease logs a failure and
            // continues, so one bad release doesn't leave the rest registered.
            safeRelease(textureManager, entry.location);
        }
        TEXTURES.clear();
        // Associations are cleared too, so none keeps a location that was just released.
        ASSOCIATIONS.clear();
    }

    private static void applyBytes(final Assoc assoc, final McaiCitizenSkinBytesPayload payload) {
        final byte[] bytes = payload.pngBytes();
        if (!McaiCitizenSkinTextures.bytesMatch(bytes, payload.sha256(), MAX_PNG_BYTES)) {
            LOGGER.warn("[mcai] rejecting custom skin bytes for colony {} citizen {} (bad size or hash)",
                    payload.colonyId(), payload.citizenId());
            assoc.state.markFailed(System.currentTimeMillis());
            return;
        }
        // Normalised to lower case so the TEXTURES key and expectedSha don't depend on the case
        // the server used.
        final String sha = payload.sha256().toLowerCase(Locale.ROOT);
        // An existing texture for this sha is reused without decoding the bytes again.
        TextureEntry entry = TEXTURES.get(sha);
        if (entry == null) {
            entry = createTexture(sha, bytes, payload);
            if (entry == null) {
                assoc.state.markFailed(System.currentTimeMillis());
                return;
            }
        }
        assoc.texture = entry.location;
        assoc.expectedSha = sha;
        assoc.notCustom = false;
        assoc.stale = false;
        assoc.state.markSucceeded();
    }

    private static TextureEntry createTexture(final String sha, final byte[] bytes,
            final McaiCitizenSkinBytesPayload payload) {
        final NativeImage image;
        try {
            // Runtime exceptions are caught as well as IOException, so bad bytes end as a logged
            // failure and a null return rather than an exception in the caller.
            image = NativeImage.read(bytes);
        } catch (IOException | RuntimeException decodeFailed) {
            LOGGER.warn("[mcai] custom skin decode failed for colony {} citizen {}: {}",
                    payload.colonyId(), payload.citizenId(), decodeFailed.toString());
            return null;
        }
        if (image.getWidth() != SKIN_SIZE || image.getHeight() != SKIN_SIZE) {
            LOGGER.warn("[mcai] custom skin for colony {} citizen {} is {}x{}, not {}x{}",
                    payload.colonyId(), payload.citizenId(),
                    image.getWidth(), image.getHeight(), SKIN_SIZE, SKIN_SIZE);
            // NativeImage holds native memory, so every rejected image is closed here.
            image.close();
            return null;
        }
        final ResourceLocation location = McaiCitizenSkinTextures.locationFor(sha).orElse(null);
        if (location == null) {
            image.close();
            return null;
        }
        final TextureManager textureManager = Minecraft.getInstance().getTextureManager();
        // Checked again just before registering: if this sha is already present, the new image is
        // closed and the existing entry returned, so one location is never registered twice.
        final TextureEntry existing = TEXTURES.get(sha);
        if (existing != null) {
            image.close();
            return existing;
        }
        // The DynamicTexture takes over the image, so it is not closed on this path.
        textureManager.register(location, new DynamicTexture(image));
        final TextureEntry entry = new TextureEntry(location);
        TEXTURES.put(sha, entry);
        return entry;
    }

    private static void safeRelease(final TextureManager textureManager, final ResourceLocation location) {
        try {
            textureManager.release(location);
        } catch (RuntimeException releaseFailed) {
            LOGGER.warn("[mcai] failed to release custom skin texture {}: {}", location, releaseFailed.toString());
        }
    }

    private static long key(final int colonyId, final int citizenId) {
        // Colony id goes in the high 32 bits and citizen id in the low 32. The mask stops a
        // negative citizen id sign-extending over the colony bits. Example: colony 1, citizen 2
        // gives 0x0000000100000002; colony 1, citizen -1 gives 0x00000001FFFFFFFF.
        return ((long) colonyId << 32) | (citizenId & 0xFFFFFFFFL);
    }

    static int textureCount() {
        return TEXTURES.size();
    }

    static int associationCount() {
        return ASSOCIATIONS.size();
    }
}
