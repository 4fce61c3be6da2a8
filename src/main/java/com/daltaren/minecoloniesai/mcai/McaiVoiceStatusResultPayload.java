/*
 * Carries the server's voice status answer to the client. It holds whether the request succeeded,
 * a message, the TTS, STT and RVC settings with their endpoint hosts, and Simple Voice Chat state.
 * The compact constructor bounds every string and blanks any host whose shown flag is off. decode
 * also builds through that constructor, so sent and received values obey the same bounds. encode
 * and decode handle the twenty fields in one fixed order, so adding or moving a field means
 * changing both methods together.
 */
package com.daltaren.minecoloniesai.mcai;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Server → client response to {@link RequestMcaiVoiceStatusPayload}.
 *
 * <p>Carries endpoint <em>hosts only</em> — endpoint URLs are reduced through
 * {@link McaiEndpointRedaction} on the server before they reach this payload. When
 * {@code success == false}, every capability field is empty/false and {@code message}
 * carries a human-facing reason.</p>
 */
public record McaiVoiceStatusResultPayload(
        boolean success,
        String message,
        boolean svcActive,
        String ttsType,
        boolean ttsReady,
        boolean ttsEndpointShown,
        String ttsEndpointHost,
        String ttsModel,
        boolean sttEnabled,
        boolean sttConfigured,
        boolean sttEndpointShown,
        String sttEndpointHost,
        String sttModel,
        String sttLanguage,
        boolean rvcEnabled,
        boolean rvcConfigured,
        boolean rvcEndpointShown,
        String rvcEndpointHost,
        String rvcVoice,
        boolean citizenVoicesAvailable
) implements CustomPacketPayload {

    /**
     * Length caps shared by the constructor's clamping and by writeUtf/readUtf in the codec, so
     * changing a cap changes both the truncation and the wire limit. MAX_TYPE_LENGTH also bounds
     * sttLanguage.
     */
    public static final int MAX_MESSAGE_LENGTH = 256;
    public static final int MAX_TYPE_LENGTH = 32;
    public static final int MAX_HOST_LENGTH = 255;
    public static final int MAX_MODEL_LENGTH = 96;
    public static final int MAX_VOICE_LENGTH = 64;

    public static final Type<McaiVoiceStatusResultPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("minecoloniesai", "mcai_voice_status_result"));

    public static final StreamCodec<RegistryFriendlyByteBuf, McaiVoiceStatusResultPayload> STREAM_CODEC =
            StreamCodec.of(McaiVoiceStatusResultPayload::encode, McaiVoiceStatusResultPayload::decode);

    /**
     * Clamping runs before the flag checks, so a hidden host ends up empty whatever its length.
     * Null strings become empty, so no string field is null after construction.
     */
    public McaiVoiceStatusResultPayload {
        message = clamp(message, MAX_MESSAGE_LENGTH);
        ttsType = clamp(ttsType, MAX_TYPE_LENGTH);
        ttsEndpointHost = clamp(ttsEndpointHost, MAX_HOST_LENGTH);
        ttsModel = clamp(ttsModel, MAX_MODEL_LENGTH);
        sttEndpointHost = clamp(sttEndpointHost, MAX_HOST_LENGTH);
        sttModel = clamp(sttModel, MAX_MODEL_LENGTH);
        sttLanguage = clamp(sttLanguage, MAX_TYPE_LENGTH);
        rvcEndpointHost = clamp(rvcEndpointHost, MAX_HOST_LENGTH);
        rvcVoice = clamp(rvcVoice, MAX_VOICE_LENGTH);
        // A host is only carried when its shown flag is set.
        if (!ttsEndpointShown) {
            ttsEndpointHost = "";
        }
        if (!sttEndpointShown) {
            sttEndpointHost = "";
        }
        if (!rvcEndpointShown) {
            rvcEndpointHost = "";
        }
    }

    /**
     * Builds a refusal with success false: every boolean is false and every string except the
     * reason is empty. A null reason becomes an empty message through clamp.
     */
    public static McaiVoiceStatusResultPayload failure(String reason) {
        return new McaiVoiceStatusResultPayload(
                false, reason, false, "", false, false, "", "",
                false, false, false, "", "", "",
                false, false, false, "", "", false);
    }

    @Override
    public Type<McaiVoiceStatusResultPayload> type() {
        return TYPE;
    }

    /**
     * Truncates by char count. clamp("abcdef", 4) gives "abcd", a string of 4 chars or fewer comes
     * back unchanged, and null gives "". Because constructed strings already fit, writeUtf in
     * encode never sees a value above its char limit.
     */
    private static String clamp(String raw, int max) {
        String value = raw == null ? "" : raw;
        return value.length() <= max ? value : value.substring(0, max);
    }

    /**
     * Writes the fields in record declaration order; decode must read them in exactly this order
     * and with the same limits.
     */
    private static void encode(RegistryFriendlyByteBuf buffer, McaiVoiceStatusResultPayload p) {
        buffer.writeBoolean(p.success);
        buffer.writeUtf(p.message, MAX_MESSAGE_LENGTH);
        buffer.writeBoolean(p.svcActive);
        buffer.writeUtf(p.ttsType, MAX_TYPE_LENGTH);
        buffer.writeBoolean(p.ttsReady);
        buffer.writeBoolean(p.ttsEndpointShown);
        buffer.writeUtf(p.ttsEndpointHost, MAX_HOST_LENGTH);
        buffer.writeUtf(p.ttsModel, MAX_MODEL_LENGTH);
        buffer.writeBoolean(p.sttEnabled);
        buffer.writeBoolean(p.sttConfigured);
        buffer.writeBoolean(p.sttEndpointShown);
        buffer.writeUtf(p.sttEndpointHost, MAX_HOST_LENGTH);
        buffer.writeUtf(p.sttModel, MAX_MODEL_LENGTH);
        buffer.writeUtf(p.sttLanguage, MAX_TYPE_LENGTH);
        buffer.writeBoolean(p.rvcEnabled);
        buffer.writeBoolean(p.rvcConfigured);
        buffer.writeBoolean(p.rvcEndpointShown);
        buffer.writeUtf(p.rvcEndpointHost, MAX_HOST_LENGTH);
        buffer.writeUtf(p.rvcVoice, MAX_VOICE_LENGTH);
        buffer.writeBoolean(p.citizenVoicesAvailable);
    }

    /**
     * Reads the values in the order encode wrote them and passes them positionally to the
     * canonical constructor, which re-applies clamping and host blanking. readUtf rejects any
     * incoming string longer than its limit.
     */
    private static McaiVoiceStatusResultPayload decode(RegistryFriendlyByteBuf buffer) {
        return new McaiVoiceStatusResultPayload(
                buffer.readBoolean(),
                buffer.readUtf(MAX_MESSAGE_LENGTH),
                buffer.readBoolean(),
                buffer.readUtf(MAX_TYPE_LENGTH),
                buffer.readBoolean(),
                buffer.readBoolean(),
                buffer.readUtf(MAX_HOST_LENGTH),
                buffer.readUtf(MAX_MODEL_LENGTH),
                buffer.readBoolean(),
                buffer.readBoolean(),
                buffer.readBoolean(),
                buffer.readUtf(MAX_HOST_LENGTH),
                buffer.readUtf(MAX_MODEL_LENGTH),
                buffer.readUtf(MAX_TYPE_LENGTH),
                buffer.readBoolean(),
                buffer.readBoolean(),
                buffer.readBoolean(),
                buffer.readUtf(MAX_HOST_LENGTH),
                buffer.readUtf(MAX_VOICE_LENGTH),
                buffer.readBoolean());
    }
}
