package com.daltaren.minecoloniesai.mcai;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Server-to-client result of a custom-citizen skin upload. Reports exactly one of two
 * things to the uploading client:
 * <ul>
 *   <li><b>Success:</b> {@link Status#SUCCESS} plus the committed canonical SHA-256.</li>
 *   <li><b>Rejection:</b> a non-success {@link Status} carrying a player-readable message
 *       and no hash.</li>
 * </ul>
 */
public record McaiCitizenSkinUploadResultPayload(
        McaiCitizenSkinUploadResultPayload.Status status,
        int colonyId,
        int citizenId,
        String message,
        String sha256
) implements CustomPacketPayload {
    /**
     * The same limits clamp the fields in the constructor and bound writeUtf/readUtf. Clamping
     * first keeps encode within the bound it writes with.
     */
    public static final int MAX_MESSAGE_LENGTH = 256;
    /**
     * This is the length of a hex SHA-256, which is 32 bytes times 2 characters.
     */
    public static final int MAX_SHA256_LENGTH = 64;

    /**
     * This channel id must be identical on client and server.
     */
    public static final Type<McaiCitizenSkinUploadResultPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("minecoloniesai", "mcai_citizen_skin_upload_result"));

    public static final StreamCodec<RegistryFriendlyByteBuf, McaiCitizenSkinUploadResultPayload> STREAM_CODEC = StreamCodec.of(
            (buffer, payload) -> McaiCitizenSkinUploadResultPayload.encode(buffer, payload),
            McaiCitizenSkinUploadResultPayload::decode
    );

    public McaiCitizenSkinUploadResultPayload {
        // Null falls back to UNKNOWN_ERROR so writeEnum and defaultMessage always get a constant.
        status = status == null ? Status.UNKNOWN_ERROR : status;
        // clamp also turns a null message or hash into "".
        message = clamp(message, MAX_MESSAGE_LENGTH);
        sha256 = clamp(sha256, MAX_SHA256_LENGTH);
        // Fail-closed invariant: a non-success result never carries a committed hash, so
        // the client cannot accidentally adopt the attempted file on a rejection.
        if (status != Status.SUCCESS) {
            // This also applies to decoded payloads, because decode builds through this
            // constructor.
            sha256 = "";
        }
    }

    /** A successful upload carrying the committed canonical SHA-256. */
    public static McaiCitizenSkinUploadResultPayload success(int colonyId, int citizenId, String sha256) {
        return new McaiCitizenSkinUploadResultPayload(
                Status.SUCCESS, colonyId, citizenId, "Custom skin uploaded.", sha256);
    }

    /** A rejection with an explicit player-readable message. */
    public static McaiCitizenSkinUploadResultPayload rejected(Status status, int colonyId, int citizenId, String message) {
        return new McaiCitizenSkinUploadResultPayload(status, colonyId, citizenId, message, "");
    }

    /** A rejection with the default player-readable message for the status. */
    public static McaiCitizenSkinUploadResultPayload rejected(Status status, int colonyId, int citizenId) {
        // status must be non-null here. The switch in defaultMessage throws NullPointerException
        // on null before the constructor's fallback could apply.
        return rejected(status, colonyId, citizenId, defaultMessage(status));
    }

    public boolean success() {
        return status == Status.SUCCESS;
    }

    @Override
    public Type<McaiCitizenSkinUploadResultPayload> type() {
        return TYPE;
    }

    /** Player-readable message for each outcome. */
    public static String defaultMessage(Status status) {
        return switch (status) {
            case SUCCESS -> "Custom skin uploaded.";
            case UNAUTHORIZED -> "You do not have permission to change citizen skins.";
            case INVALID_CITIZEN -> "That citizen could not be found.";
            case BUSY -> "A skin upload is already in progress. Try again in a moment.";
            // 24 KB is 24 × 1024 = 24576 bytes, the limit the upload service checks.
            case TOO_LARGE -> "That image is too large. Custom skins must be at most 24 KB.";
            case NOT_PNG -> "That file is not a PNG image.";
            case MALFORMED -> "That PNG file is corrupt or malformed.";
            case WRONG_DIMENSIONS -> "A custom skin must be exactly 64x64 pixels.";
            case UNSUPPORTED_BIT_DEPTH -> "That PNG uses an unsupported bit depth (8-bit required).";
            case UNSUPPORTED_COLOR_TYPE -> "That PNG uses an unsupported colour type (RGB, RGBA or indexed only).";
            case INTERLACED -> "Interlaced PNGs are not supported.";
            case ANIMATED -> "Animated PNGs are not supported.";
            case DECODE_FAILED -> "That image could not be decoded.";
            case STORAGE_FAILED -> "The skin could not be saved. The previous skin is unchanged.";
            case PROFILE_SAVE_FAILED -> "The skin could not be applied to the citizen. The previous skin is unchanged.";
            case UNKNOWN_ERROR -> "The skin upload failed for an unknown reason.";
        };
    }

    private static String clamp(String raw, int max) {
        String value = raw == null ? "" : raw;
        return value.length() <= max ? value : value.substring(0, max);
    }

    private static void encode(RegistryFriendlyByteBuf buffer, McaiCitizenSkinUploadResultPayload payload) {
        // The status travels as its ordinal. Constants must keep their order on both sides, and
        // new ones go at the end.
        buffer.writeEnum(payload.status);
        buffer.writeVarInt(payload.colonyId);
        buffer.writeVarInt(payload.citizenId);
        buffer.writeUtf(payload.message, MAX_MESSAGE_LENGTH);
        buffer.writeUtf(payload.sha256, MAX_SHA256_LENGTH);
    }

    private static McaiCitizenSkinUploadResultPayload decode(RegistryFriendlyByteBuf buffer) {
        // Decoding goes through the constructor, so clamping and the no-hash-on-rejection rule
        // hold for received data too.
        return new McaiCitizenSkinUploadResultPayload(
                buffer.readEnum(Status.class),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readUtf(MAX_MESSAGE_LENGTH),
                buffer.readUtf(MAX_SHA256_LENGTH)
        );
    }

    /** Reject reason / outcome, sent by ordinal. */
    public enum Status {
        SUCCESS,
        UNAUTHORIZED,
        INVALID_CITIZEN,
        /** A skin upload is already in progress. */
        BUSY,
        TOO_LARGE,
        NOT_PNG,
        MALFORMED,
        WRONG_DIMENSIONS,
        UNSUPPORTED_BIT_DEPTH,
        UNSUPPORTED_COLOR_TYPE,
        INTERLACED,
        ANIMATED,
        DECODE_FAILED,
        /** The custom skin file could not be written. */
        STORAGE_FAILED,
        /** The profile could not be saved with metadata pointing to this file. */
        PROFILE_SAVE_FAILED,
        UNKNOWN_ERROR;

        public boolean success() {
            return this == SUCCESS;
        }
    }
}
