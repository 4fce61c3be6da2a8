package com.daltaren.minecoloniesai.mcai.client;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.yggdrasil.ProfileResult;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;
import com.daltaren.minecoloniesai.mcai.McaiSkinFilename;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;

/**
 * Downloads a colony citizen's current skin texture and saves it as a PNG under
 * {@code minecoloniesai/skins} in the game directory.
 *
 * <p>The skin texture is resolved through the client's own
 * {@link net.minecraft.client.resources.SkinManager}: {@code SkinManager#getOrLoad}
 * yields the default texture while a profile has no custom skin, so we key off the
 * resolved texture being something other than the deterministic default rather
 * than off whether the lookup threw.
 */
public final class McaiSkinDownload {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** A Minecraft player skin is a 64x64 RGBA texture. */
    private static final int SKIN_SIZE = 64;

    private McaiSkinDownload() {
    }

    /**
     * Downloads the skin of the profile {@code uuidString} and, on success, writes it as
     * {@code <safeStem>.png} under {@code minecoloniesai/skins}. Progress and results
     * are passed to {@code report} as player-facing messages; a missing or invalid
     * UUID, profile or skin is reported rather than thrown.
     *
     * <p>The profile lookup runs on a background executor; the texture read-back and
     * file write happen on the client thread via {@link Minecraft#execute(Runnable)}.
     */
    public static void download(String uuidString, String citizenName,
                                BiConsumer<Boolean, String> report) {
        UUID uuid;
        // A blank or unparseable UUID is reported as having no custom skin, never thrown.
        if (uuidString == null || uuidString.isBlank()) {
            report.accept(false, "This citizen has no custom skin.");
            return;
        }
        try {
            uuid = UUID.fromString(uuidString.trim());
        } catch (IllegalArgumentException badUuid) {
            report.accept(false, "This citizen has no custom skin.");
            return;
        }

        Minecraft mc = Minecraft.getInstance();
        // This first report runs on the caller's thread. Every later report is queued to the
        // client thread through mc.execute.
        report.accept(true, "Downloading skin...");

        // The profile fetch is a network call, so it stays off the client thread.
        Util.backgroundExecutor().execute(() -> {
            GameProfile profile = null;
            try {
                ProfileResult result = mc.getMinecraftSessionService().fetchProfile(uuid, true);
                profile = result == null ? null : result.profile();
            } catch (RuntimeException resolveFailed) {
                LOGGER.debug("[mcai] skin profile resolve failed for {}", uuid, resolveFailed);
            }
            if (profile == null) {
                mc.execute(() -> report.accept(false, "Unable to resolve skin."));
                return;
            }

            // An effectively final copy, so the callback lambda can capture it.
            GameProfile resolved = profile;
            // The completion callback hops to the client thread, because the texture manager and
            // the GL reads in writeSkin run there.
            mc.getSkinManager().getOrLoad(resolved).whenComplete((skin, error) -> mc.execute(() -> {
                // A texture equal to this UUID's default skin counts as no custom skin.
                if (error != null || skin == null || skin.texture() == null
                        || skin.texture().equals(DefaultPlayerSkin.get(uuid).texture())) {
                    // No downloadable skin: no custom server skin, or it has not
                    // finished fetching into the local texture manager yet.
                    report.accept(false, "Skin is not available yet - view the citizen in the world, then retry.");
                    return;
                }
                writeSkin(mc, skin.texture(), citizenName, report);
            }));
        });
    }

    /** Writes the already-resolved skin texture to {@code <name>.png} in {@code minecoloniesai/skins}. */
    private static void writeSkin(Minecraft mc, ResourceLocation texture, String citizenName,
                                  BiConsumer<Boolean, String> report) {
        NativeImage image = null;
        try {
            // Normalised so that the startsWith check below compares normalised paths on both
            // sides.
            Path dir = mc.gameDirectory.toPath().resolve("minecoloniesai").resolve("skins").normalize();
            Files.createDirectories(dir);
            String stem = McaiSkinFilename.safeStem(citizenName);
            Path out = dir.resolve(stem + ".png").normalize();
            // Guard against writing anywhere outside the skins folder.
            if (!out.startsWith(dir)) {
                report.accept(false, "Unable to save skin.");
                return;
            }

            // Read the pixels of the loaded skin texture back from the GPU.
            AbstractTexture bound = mc.getTextureManager().getTexture(texture);
            // A texture whose id is not positive has nothing on the GPU to read back.
            if (bound == null || !(bound.getId() > 0)) {
                report.accept(false, "Skin is not available yet - view the citizen in the world, then retry.");
                return;
            }
            // downloadTexture reads from the currently bound texture, so the bind must come first.
            RenderSystem.bindTexture(bound.getId());
            image = new NativeImage(SKIN_SIZE, SKIN_SIZE, false);
            image.downloadTexture(0, false);
            image.writeToFile(out);

            report.accept(true, "Saved to minecoloniesai/skins/" + stem + ".png");
        } catch (Exception failed) {
            LOGGER.warn("[mcai] skin download write failed", failed);
            report.accept(false, "Unable to save skin.");
        } finally {
            // The image holds native memory, so it is released on every path, including a failed
            // write.
            if (image != null) {
                image.close();
            }
        }
    }
}
