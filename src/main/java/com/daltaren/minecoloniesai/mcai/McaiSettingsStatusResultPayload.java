/*
 * Sends a snapshot of server settings, grouped under ai, tts, stt, rvc, voice and social, from
 * server to client, or a failure with a reason. The compact constructor trims every string to its
 * limit and blanks each endpoint host whose shown flag is false. As a result, encode only writes
 * values within the limits that decode reads with. encode and decode walk all components in one
 * fixed order with no tags, so these two methods, the failure factory and the record header must
 * stay aligned position by position.
 */
package com.daltaren.minecoloniesai.mcai;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record McaiSettingsStatusResultPayload(
        boolean success,
        String message,
        boolean aiEnabled,
        String aiModel,
        int aiTimeoutSeconds,
        boolean aiEndpointShown,
        String aiEndpointHost,
        String ttsProvider,
        String ttsHttpModel,
        boolean ttsEndpointShown,
        String ttsEndpointHost,
        boolean sttEnabled,
        String sttModel,
        String sttLanguage,
        boolean sttEndpointShown,
        String sttEndpointHost,
        boolean rvcEnabled,
        String rvcDefaultVoice,
        int rvcPitch,
        boolean rvcEndpointShown,
        String rvcEndpointHost,
        double voiceListeningRange,
        double voiceHearingRange,
        double voiceFullVolumeDistance,
        boolean socialEnabled,
        int socialScanIntervalTicks,
        int socialInitiatorsPerScan,
        double socialInitiationRadius,
        double socialBaseInitiationChance,
        int socialMaxConcurrent,
        int socialMaxTurns,
        int socialMaxDurationSeconds,
        int socialMinTurnGapTicks,
        double socialMaxPairDistance,
        int socialPairCooldownTicks,
        boolean socialWalkingEnabled,
        double socialWalkingProbability,
        boolean socialTranscriptMemoryExtraction,
        boolean socialAllowChildren,
        boolean socialDebugLogging
) implements CustomPacketPayload {
    /**
     * Per-kind string limits; each one is used by the constructor's clamp and by the matching
     * writeUtf and readUtf, so changing a limit changes all three uses.
     */
    public static final int MAX_MESSAGE_LENGTH = 256;
    public static final int MAX_SHORT_LENGTH = 32;
    public static final int MAX_MODEL_LENGTH = 96;
    public static final int MAX_VOICE_LENGTH = 64;
    public static final int MAX_HOST_LENGTH = 255;
    public static final Type<McaiSettingsStatusResultPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("minecoloniesai", "mcai_settings_status_result"));

    public static final StreamCodec<RegistryFriendlyByteBuf, McaiSettingsStatusResultPayload> STREAM_CODEC =
            StreamCodec.of((b, p) -> encode(b, p), McaiSettingsStatusResultPayload::decode);

    public McaiSettingsStatusResultPayload {
        // Strings are trimmed first and a null becomes empty; for example, a 300-character host is
        // cut to 255 characters.
        message = clamp(message, MAX_MESSAGE_LENGTH);
        aiModel = clamp(aiModel, MAX_MODEL_LENGTH);
        aiEndpointHost = clamp(aiEndpointHost, MAX_HOST_LENGTH);
        ttsProvider = clamp(ttsProvider, MAX_SHORT_LENGTH);
        ttsHttpModel = clamp(ttsHttpModel, MAX_MODEL_LENGTH);
        ttsEndpointHost = clamp(ttsEndpointHost, MAX_HOST_LENGTH);
        sttModel = clamp(sttModel, MAX_MODEL_LENGTH);
        sttLanguage = clamp(sttLanguage, MAX_SHORT_LENGTH);
        sttEndpointHost = clamp(sttEndpointHost, MAX_HOST_LENGTH);
        rvcDefaultVoice = clamp(rvcDefaultVoice, MAX_VOICE_LENGTH);
        rvcEndpointHost = clamp(rvcEndpointHost, MAX_HOST_LENGTH);
        // Hiding runs after clamping, so a host whose shown flag is false is sent as an empty
        // string whatever the caller passed. decode rebuilds the payload through this constructor
        // with the same result.
        if (!aiEndpointShown) aiEndpointHost = "";
        if (!ttsEndpointShown) ttsEndpointHost = "";
        if (!sttEndpointShown) sttEndpointHost = "";
        if (!rvcEndpointShown) rvcEndpointHost = "";
    }

    public static McaiSettingsStatusResultPayload failure(String reason) {
        // Every setting is zero, false or empty, and only the reason is carried; the argument
        // order follows the record header exactly.
        return new McaiSettingsStatusResultPayload(false, reason, false, "", 0,
                false, "", "", "", false, "",
                false, "", "", false, "",
                false, "", 0, false, "", 0, 0, 0,
                false, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, false, 0, false, false, false);
    }

    @Override
    public Type<McaiSettingsStatusResultPayload> type() {
        return TYPE;
    }

    private static String clamp(String raw, int max) {
        final String value = raw == null ? "" : raw;
        return value.length() <= max ? value : value.substring(0, max);
    }

    /**
     * Each string goes through writeUtf with the same limit the constructor clamped it to, ints go
     * out as VarInts and double components as full doubles; this write order is the wire format.
     */
    private static void encode(RegistryFriendlyByteBuf b, McaiSettingsStatusResultPayload p) {
        b.writeBoolean(p.success());
        b.writeUtf(p.message(), MAX_MESSAGE_LENGTH);
        b.writeBoolean(p.aiEnabled());
        b.writeUtf(p.aiModel(), MAX_MODEL_LENGTH);
        b.writeVarInt(p.aiTimeoutSeconds());
        b.writeBoolean(p.aiEndpointShown());
        b.writeUtf(p.aiEndpointHost(), MAX_HOST_LENGTH);
        b.writeUtf(p.ttsProvider(), MAX_SHORT_LENGTH);
        b.writeUtf(p.ttsHttpModel(), MAX_MODEL_LENGTH);
        b.writeBoolean(p.ttsEndpointShown());
        b.writeUtf(p.ttsEndpointHost(), MAX_HOST_LENGTH);
        b.writeBoolean(p.sttEnabled());
        b.writeUtf(p.sttModel(), MAX_MODEL_LENGTH);
        b.writeUtf(p.sttLanguage(), MAX_SHORT_LENGTH);
        b.writeBoolean(p.sttEndpointShown());
        b.writeUtf(p.sttEndpointHost(), MAX_HOST_LENGTH);
        b.writeBoolean(p.rvcEnabled());
        b.writeUtf(p.rvcDefaultVoice(), MAX_VOICE_LENGTH);
        // rvcPitch is sent as a VarInt like the other ints, so a negative pitch still round-trips,
        // though it takes five bytes.
        b.writeVarInt(p.rvcPitch());
        b.writeBoolean(p.rvcEndpointShown());
        b.writeUtf(p.rvcEndpointHost(), MAX_HOST_LENGTH);
        // The three voice distances are sent as doubles with no range check in this class.
        b.writeDouble(p.voiceListeningRange());
        b.writeDouble(p.voiceHearingRange());
        b.writeDouble(p.voiceFullVolumeDistance());
        b.writeBoolean(p.socialEnabled());
        // The social settings are written two per line, but in exact record order, which decode
        // follows.
        b.writeVarInt(p.socialScanIntervalTicks()); b.writeVarInt(p.socialInitiatorsPerScan());
        b.writeDouble(p.socialInitiationRadius()); b.writeDouble(p.socialBaseInitiationChance());
        b.writeVarInt(p.socialMaxConcurrent()); b.writeVarInt(p.socialMaxTurns());
        b.writeVarInt(p.socialMaxDurationSeconds()); b.writeVarInt(p.socialMinTurnGapTicks());
        b.writeDouble(p.socialMaxPairDistance()); b.writeVarInt(p.socialPairCooldownTicks());
        b.writeBoolean(p.socialWalkingEnabled()); b.writeDouble(p.socialWalkingProbability());
        b.writeBoolean(p.socialTranscriptMemoryExtraction()); b.writeBoolean(p.socialAllowChildren());
        b.writeBoolean(p.socialDebugLogging());
    }

    private static McaiSettingsStatusResultPayload decode(RegistryFriendlyByteBuf b) {
        // Java evaluates these arguments left to right, so the reads happen in record order and
        // must match encode one for one. A reordered or missing read shifts every later field.
        return new McaiSettingsStatusResultPayload(
                b.readBoolean(), b.readUtf(MAX_MESSAGE_LENGTH),
                b.readBoolean(), b.readUtf(MAX_MODEL_LENGTH), b.readVarInt(), b.readBoolean(), b.readUtf(MAX_HOST_LENGTH),
                b.readUtf(MAX_SHORT_LENGTH), b.readUtf(MAX_MODEL_LENGTH), b.readBoolean(), b.readUtf(MAX_HOST_LENGTH),
                b.readBoolean(), b.readUtf(MAX_MODEL_LENGTH), b.readUtf(MAX_SHORT_LENGTH), b.readBoolean(), b.readUtf(MAX_HOST_LENGTH),
                b.readBoolean(), b.readUtf(MAX_VOICE_LENGTH), b.readVarInt(), b.readBoolean(), b.readUtf(MAX_HOST_LENGTH),
                b.readDouble(), b.readDouble(), b.readDouble(), b.readBoolean(), b.readVarInt(), b.readVarInt(),
                b.readDouble(), b.readDouble(), b.readVarInt(), b.readVarInt(), b.readVarInt(), b.readVarInt(),
                b.readDouble(), b.readVarInt(), b.readBoolean(), b.readDouble(), b.readBoolean(), b.readBoolean(), b.readBoolean());
    }
}
