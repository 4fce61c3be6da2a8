package com.daltaren.minecoloniesai.mcai.client;

import com.mojang.logging.LogUtils;
import com.daltaren.minecoloniesai.mcai.UploadMcaiCitizenSkinPayload;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.network.PacketDistributor;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.tinyfd.TinyFileDialogs;
import org.slf4j.Logger;

/**
 * Client half of the custom-Skin Upload flow. The player picks a 64x64 PNG via a
 * native OS file dialog (LWJGL tinyfd), its size is checked, and the raw bytes are
 * forwarded to the server. The dialog and file IO run off the render thread; only
 * the final packet send is marshalled back to the client thread.
 */
public final class McaiSkinUpload {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Maximum PNG size we will send. */
    public static final int MAX_PNG_BYTES = 24576;

    private McaiSkinUpload() {}

    /** Result of a local pick-and-send attempt, reported on the client. */
    public enum LocalOutcome { SENT, CANCELLED, TOO_LARGE, READ_FAILED }

    /**
     * Opens the native file dialog, then - if the player chooses a file - reads
     * it off the render thread and sends the packet from the client thread. Returns a
     * future of the local outcome so the caller can report it to the player.
     */
    public static CompletableFuture<LocalOutcome> chooseAndUpload(int colonyId, int citizenId) {
        // The native dialog blocks until the player closes it, so the whole pick-and-read runs on
        // the background executor.
        return CompletableFuture.supplyAsync(() -> {
            Optional<Path> chosen = promptForPng();
            if (chosen.isEmpty()) {
                return LocalOutcome.CANCELLED;
            }
            return readAndSend(chosen.get(), colonyId, citizenId);
        }, Util.backgroundExecutor());
    }

    /**
     * Reads {@code pngFile} and sends the upload packet from the client thread. The
     * local size check happens before anything crosses the wire.
     */
    public static LocalOutcome readAndSend(Path pngFile, int colonyId, int citizenId) {
        byte[] bytes;
        try {
            bytes = Files.readAllBytes(pngFile);
        } catch (IOException | RuntimeException read) {
            LOGGER.warn("[mcai] could not read local skin file: {}", read.toString());
            return LocalOutcome.READ_FAILED;
        }
        // Empty or oversized files are never sent.
        if (bytes.length == 0 || bytes.length > MAX_PNG_BYTES) {
            return LocalOutcome.TOO_LARGE;
        }
        // The send is queued to the client thread, so SENT means queued, not yet delivered.
        Minecraft.getInstance().execute(() ->
                PacketDistributor.sendToServer(new UploadMcaiCitizenSkinPayload(colonyId, citizenId, bytes)));
        return LocalOutcome.SENT;
    }

    /** Blocking native PNG picker via LWJGL tinyfd. A dialog failure is logged and treated as no choice. */
    public static Optional<Path> promptForPng() {
        // The filter string and pointer live on this stack frame. The dialog call returns before
        // it is popped, so they remain valid for the call.
        try (MemoryStack stack = MemoryStack.stackPush()) {
            PointerBuffer filters = stack.mallocPointer(1);
            filters.put(stack.UTF8("*.png"));
            // After the flip the buffer's limit is one, which is the filter count the dialog
            // reads.
            filters.flip();
            String picked = TinyFileDialogs.tinyfd_openFileDialog(
                    "Choose a 64x64 PNG skin", "", filters, "PNG image", false);
            // A null or blank result means the player cancelled.
            return picked == null || picked.isBlank() ? Optional.empty() : Optional.of(Path.of(picked));
        } catch (RuntimeException dialogFailure) {
            LOGGER.warn("[mcai] native file dialog unavailable: {}", dialogFailure.toString());
            return Optional.empty();
        }
    }
}
