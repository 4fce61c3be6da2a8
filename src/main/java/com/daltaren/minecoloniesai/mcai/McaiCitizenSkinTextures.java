package com.daltaren.minecoloniesai.mcai;

import com.daltaren.minecoloniesai.citizen.CustomCitizenSkin;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

/**
 * Pure helpers for the per-citizen custom-skin texture system. No
 * {@code net.minecraft.client} / Minecolonies / logging imports, so both sides can
 * call it.
 */
public final class McaiCitizenSkinTextures {
    /** Prefix inside the {@code minecoloniesai} namespace; full path is this plus the hash. */
    public static final String TEXTURE_PATH_PREFIX = "citizen_skin/";

    private McaiCitizenSkinTextures() {
    }

    /**
     * The stable client texture location for a canonical skin hash, or empty for a
     * non-canonical value (never build a texture from an arbitrary client string).
     */
    public static Optional<ResourceLocation> locationFor(String sha256) {
        // The location depends only on the normalized hash, so identical skins share one texture
        // and a non-canonical string yields no location.
        return CustomCitizenSkin.normalizeHash(sha256)
                .map(hash -> ResourceLocation.fromNamespaceAndPath(
                        "minecoloniesai", TEXTURE_PATH_PREFIX + hash));
    }

    /**
     * Integrity check before registering fetched bytes: they must be non-empty, within
     * the byte budget, and their SHA-256 must match the server's advertised hash.
     */
    public static boolean bytesMatch(byte[] bytes, String serverSha256, int maxBytes) {
        // The size limit is checked before hashing, so oversized or empty input is never hashed.
        if (bytes == null || bytes.length == 0 || bytes.length > maxBytes) {
            return false;
        }
        Optional<String> expected = CustomCitizenSkin.normalizeHash(serverSha256);
        // An unnormalizable server hash fails the check instead of matching anything.
        return expected.isPresent() && McaiSkinPng.sha256Hex(bytes).equals(expected.get());
    }
}
