/*
 * Answers a client's request for the MCAI settings status by sending a snapshot of server config
 * values back to the player who asked. handleRequest queues its work through the payload context,
 * drops senders that are not live server players, and sends a refusal payload when the permission
 * check fails. Otherwise snapshot reads each config value through a typed wrapper that turns an
 * unloaded config into false, 0 or "". map then reduces every endpoint to its host and builds the
 * result payload, which reply sends only to the requesting player.
 */
package com.daltaren.minecoloniesai.mcai;

import com.mojang.logging.LogUtils;
import com.daltaren.minecoloniesai.config.MineColoniesAIServerConfig;

import java.util.Optional;
import java.util.function.BooleanSupplier;
import java.util.function.DoubleSupplier;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.slf4j.Logger;

/**
 * Builds the server-built, secret-free settings status snapshot for the
 * in-game MCAI GUI. Pure translator plus a thin service shell.
 *
 * <p>Reads {@link MineColoniesAIServerConfig}: booleans, numbers, id strings,
 * and a redacted endpoint HOST. The model strings are the server's own config
 * ids; each endpoint is reduced by {@link McaiEndpointRedaction#hostOnly}, and
 * provider enable flags are not part of the snapshot.
 */
public final class McaiSettingsStatusService {

    /**
     * Used only to log a snapshot that threw, so the server keeps the stack trace while the client
     * gets a short message.
     */
    private static final Logger LOGGER = LogUtils.getLogger();

    private McaiSettingsStatusService() {}

    /**
     * The player lookup, permission check, config reads and reply all run inside the enqueued
     * task, not directly in the network handler.
     */
    public static void handleRequest(RequestMcaiSettingsStatusPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            Player sender = context.player();
            // A missing, non-server or dead sender gets no reply at all, not even a failure
            // payload.
            if (!(sender instanceof ServerPlayer serverPlayer) || !serverPlayer.isAlive()) {
                return;
            }
            // The sender's permission check at GUI_PERMISSION_LEVEL goes through
            // McaiPermissions.canOpenGui, and that result is passed to permissionRefusal as the
            // operator flag.
            Optional<String> refusal = permissionRefusal(McaiPermissions.canOpenGui(serverPlayer.hasPermissions(McaiPermissions.GUI_PERMISSION_LEVEL)));
            if (refusal.isPresent()) {
                reply(serverPlayer, McaiSettingsStatusResultPayload.failure(refusal.get()));
                return;
            }
            // Any RuntimeException from snapshot or map is logged and replaced by a generic
            // failure, so the client still receives an answer instead of waiting on a reply that
            // never comes.
            try {
                reply(serverPlayer, snapshot());
            } catch (RuntimeException exception) {
                LOGGER.warn("[mcai] settings snapshot failed", exception);
                reply(serverPlayer, McaiSettingsStatusResultPayload.failure("Could not read settings."));
            }
        });
    }

    /**
     * Pure permission gate: empty when the sender is an operator, otherwise the
     * refusal message.
     */
    static Optional<String> permissionRefusal(boolean senderIsOperator) {
        // For example, a false flag yields the refusal text, which handleRequest sends as a
        // failure payload before any config is read.
        if (senderIsOperator) {
            return Optional.empty();
        }
        return Optional.of("You do not have permission to view settings.");
    }

    /**
     * Snapshot from {@link MineColoniesAIServerConfig}; a setting whose config
     * is not loaded reads as false / 0 / "".
     */
    private static McaiSettingsStatusResultPayload snapshot() {
        // The arguments are positional and must follow map's parameter order exactly. Many
        // neighbours share a type, so a swapped pair still compiles and silently mislabels values.
        // Each getter is wrapped on its own, so one unreadable setting defaults without affecting
        // the rest.
        return map(
                boolSetting(MineColoniesAIServerConfig::aiEnabled),
                stringSetting(MineColoniesAIServerConfig::aiModel),
                intSetting(MineColoniesAIServerConfig::aiTimeoutSeconds),
                stringSetting(MineColoniesAIServerConfig::aiEndpoint),
                stringSetting(MineColoniesAIServerConfig::ttsProvider),
                stringSetting(MineColoniesAIServerConfig::ttsHttpModel),
                stringSetting(MineColoniesAIServerConfig::ttsHttpEndpoint),
                boolSetting(MineColoniesAIServerConfig::sttEnabled),
                stringSetting(MineColoniesAIServerConfig::sttModel),
                stringSetting(MineColoniesAIServerConfig::sttLanguage),
                stringSetting(MineColoniesAIServerConfig::sttEndpoint),
                boolSetting(MineColoniesAIServerConfig::rvcEnabled),
                stringSetting(MineColoniesAIServerConfig::rvcDefaultVoice),
                intSetting(MineColoniesAIServerConfig::rvcPitch),
                stringSetting(MineColoniesAIServerConfig::rvcEndpoint),
                doubleSetting(MineColoniesAIServerConfig::listeningRange),
                doubleSetting(MineColoniesAIServerConfig::hearingRange),
                doubleSetting(MineColoniesAIServerConfig::fullVolumeDistance),
                boolSetting(MineColoniesAIServerConfig::socialEnabled),
                intSetting(MineColoniesAIServerConfig::socialScanIntervalTicks),
                intSetting(MineColoniesAIServerConfig::socialInitiatorsPerScan),
                doubleSetting(MineColoniesAIServerConfig::socialInitiationRadius),
                doubleSetting(MineColoniesAIServerConfig::socialBaseInitiationChance),
                intSetting(MineColoniesAIServerConfig::socialMaxConcurrent),
                intSetting(MineColoniesAIServerConfig::socialMaxTurns),
                intSetting(MineColoniesAIServerConfig::socialMaxDurationSeconds),
                intSetting(MineColoniesAIServerConfig::socialMinTurnGapTicks),
                doubleSetting(MineColoniesAIServerConfig::socialMaxPairDistance),
                intSetting(MineColoniesAIServerConfig::socialPairCooldownTicks),
                boolSetting(MineColoniesAIServerConfig::socialWalkingEnabled),
                doubleSetting(MineColoniesAIServerConfig::socialWalkingProbability),
                boolSetting(MineColoniesAIServerConfig::socialTranscriptMemoryExtraction),
                boolSetting(MineColoniesAIServerConfig::socialAllowChildren),
                boolSetting(MineColoniesAIServerConfig::socialDebugLogging));
    }

    /**
     * Pure mapper: booleans/numbers pass through; model/enum ids pass through
     * null-safe; every endpoint collapses to a redacted HOST only.
     *
     * <p>The TTS model and the TTS endpoint host collapse to "" unless the
     * provider is "http".
     */
    // @formatter:off
    static McaiSettingsStatusResultPayload map(
            boolean aiEnabled, String aiModel, int aiTimeoutSeconds, String aiEndpointRaw,
            String ttsProvider, String ttsHttpModel, String ttsEndpointRaw,
            boolean sttEnabled, String sttModel, String sttLanguage, String sttEndpointRaw,
            boolean rvcEnabled, String rvcDefaultVoice, int rvcPitch, String rvcEndpointRaw,
            double voiceListeningRange, double voiceHearingRange, double voiceFullVolumeDistance,
            boolean socialEnabled, int socialScanIntervalTicks, int socialInitiatorsPerScan, double socialInitiationRadius,
            double socialBaseInitiationChance, int socialMaxConcurrent, int socialMaxTurns, int socialMaxDurationSeconds,
            int socialMinTurnGapTicks, double socialMaxPairDistance, int socialPairCooldownTicks,
            boolean socialWalkingEnabled, double socialWalkingProbability, boolean socialTranscriptMemoryExtraction,
            boolean socialAllowChildren, boolean socialDebugLogging) {
        // @formatter:on
        boolean ttsHttp = "http".equalsIgnoreCase(safe(ttsProvider));
        // Every endpoint is passed through hostOnly, and the payload's presence flag for that
        // endpoint is just whether the resulting host string is non-empty.
        String aiHost = McaiEndpointRedaction.hostOnly(aiEndpointRaw);
        // The provider test ignores case, so "HTTP" also computes the host. A null provider goes
        // through safe to "" and, like "none", leaves the TTS host "" and its presence flag false.
        String ttsHost = ttsHttp ? McaiEndpointRedaction.hostOnly(ttsEndpointRaw) : "";
        String sttHost = McaiEndpointRedaction.hostOnly(sttEndpointRaw);
        String rvcHost = McaiEndpointRedaction.hostOnly(rvcEndpointRaw);
        // The arguments must follow the payload record's component order. Strings pass through
        // safe here as well, because map is also reachable directly within the package with
        // arbitrary values, not only through the wrapped getters.
        return new McaiSettingsStatusResultPayload(
                true, "",
                aiEnabled,
                safe(aiModel),
                aiTimeoutSeconds,
                !aiHost.isEmpty(), aiHost,
                safe(ttsProvider),
                ttsHttp ? safe(ttsHttpModel) : "",
                !ttsHost.isEmpty(), ttsHost,
                sttEnabled,
                safe(sttModel),
                safe(sttLanguage),
                !sttHost.isEmpty(), sttHost,
                rvcEnabled,
                safe(rvcDefaultVoice),
                rvcPitch,
                !rvcHost.isEmpty(), rvcHost,
                voiceListeningRange,
                voiceHearingRange,
                voiceFullVolumeDistance,
                socialEnabled,
                socialScanIntervalTicks,
                socialInitiatorsPerScan,
                socialInitiationRadius,
                socialBaseInitiationChance,
                socialMaxConcurrent,
                socialMaxTurns,
                socialMaxDurationSeconds,
                socialMinTurnGapTicks,
                socialMaxPairDistance,
                socialPairCooldownTicks,
                socialWalkingEnabled,
                socialWalkingProbability,
                socialTranscriptMemoryExtraction,
                socialAllowChildren,
                socialDebugLogging);
    }

    /**
     * Turns null into "", so strings built by this class never carry null into the payload.
     */
    private static String safe(String value) {
        return value == null ? "" : value;
    }

    /**
     * Only IllegalStateException is caught, and it is treated as "config not loaded" and mapped to
     * false. Any other runtime exception propagates to handleRequest, which then replies with the
     * failure payload for the whole snapshot.
     */
    private static boolean boolSetting(BooleanSupplier getter) {
        try {
            return getter.getAsBoolean();
        } catch (IllegalStateException configNotLoaded) {
            return false;
        }
    }

    /**
     * Same rule as boolSetting: an unloaded config reads as 0, and other exceptions abort the
     * snapshot.
     */
    private static int intSetting(IntSupplier getter) {
        try {
            return getter.getAsInt();
        } catch (IllegalStateException configNotLoaded) {
            return 0;
        }
    }

    /**
     * Same rule: an unloaded config reads as 0.0. A loaded value passes through unchanged,
     * including negative numbers.
     */
    private static double doubleSetting(DoubleSupplier getter) {
        try {
            return getter.getAsDouble();
        } catch (IllegalStateException configNotLoaded) {
            return 0.0D;
        }
    }

    /**
     * Both a null value and an unloaded config come back as "", so the GUI cannot tell an unset id
     * from an unloaded config.
     */
    private static String stringSetting(Supplier<String> getter) {
        try {
            return safe(getter.get());
        } catch (IllegalStateException configNotLoaded) {
            return "";
        }
    }

    /**
     * Sends to this one player only. Both success and failure payloads travel on the same result
     * type.
     */
    private static void reply(ServerPlayer player, McaiSettingsStatusResultPayload payload) {
        PacketDistributor.sendToPlayer(player, payload);
    }
}
