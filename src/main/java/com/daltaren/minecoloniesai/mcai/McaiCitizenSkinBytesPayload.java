/*
 * A server-to-client payload reporting one citizen's skin lookup: a status, the colony and citizen
 * ids, a hash string and PNG bytes. Every instance passes through the compact constructor, whether
 * it comes from the factories or from decode. That constructor fills in defaults for nulls, trims
 * the hash, rejects oversized byte arrays, drops the bytes for any status other than OK, and keeps
 * its own copy of the array. The accessor hands out copies as well, so the held array cannot be
 * changed from outside. encode and decode write and read the fields in the same order and apply
 * the same size limits.
 */
package com.daltaren.minecoloniesai.mcai;

import java.util.Arrays;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Server to client reply carrying one citizen's skin PNG, or a status without
 * bytes. {@link Status#UNCHANGED} carries only the hash, no PNG.
 */
public record McaiCitizenSkinBytesPayload(
    Status status,
    int colonyId,
    int citizenId,
    String sha256,
    byte[] pngBytes
) implements CustomPacketPayload {
    /** Largest PNG accepted, both when building and when decoding. */
    public static final int MAX_PNG_BYTES = 24 * 1024;
    /**
     * The limit on the hash string, used in the constructor and in both encode and decode.
     */
    public static final int MAX_SHA256_LENGTH = 64;

    /**
     * Only {@code OK} carries bytes; every other status arrives with an empty PNG.
     */
    public enum Status {
        OK,
        UNCHANGED,
        NOT_CUSTOM,
        NOT_FOUND,
        MISMATCH,
        UNAVAILABLE
    }

    public static final CustomPacketPayload.Type<McaiCitizenSkinBytesPayload> TYPE = new CustomPacketPayload.Type<>(
        ResourceLocation.fromNamespaceAndPath("minecoloniesai", "mcai_citizen_skin_bytes")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, McaiCitizenSkinBytesPayload> STREAM_CODEC = StreamCodec.of(
        McaiCitizenSkinBytesPayload::encode,
        McaiCitizenSkinBytesPayload::decode
    );

    public McaiCitizenSkinBytesPayload {
        status = status == null ? Status.UNAVAILABLE : status;
        sha256 = sha256 == null ? "" : sha256;
        // The hash is truncated rather than rejected, so encode's writeUtf call with the same
        // limit never receives a longer string.
        if (sha256.length() > MAX_SHA256_LENGTH) sha256 = sha256.substring(0, MAX_SHA256_LENGTH);
        pngBytes = pngBytes == null ? new byte[0] : pngBytes;
        // This size check runs before the bytes are dropped for a non-OK status, so an oversized
        // array throws even when the status would discard it.
        if (pngBytes.length > MAX_PNG_BYTES) {
            throw new IllegalArgumentException(
                "citizen skin response is " + pngBytes.length + " bytes; max is " + MAX_PNG_BYTES
            );
        }
        // Only OK carries bytes, whatever the caller passed.
        if (status != Status.OK) pngBytes = new byte[0];
        // Copies the array so later changes to the caller's array do not reach the payload.
        pngBytes = Arrays.copyOf(pngBytes, pngBytes.length);
    }

    public static McaiCitizenSkinBytesPayload ok(int colonyId, int citizenId, String sha256, byte[] canonicalPng) {
        return new McaiCitizenSkinBytesPayload(Status.OK, colonyId, citizenId, sha256, canonicalPng);
    }

    public static McaiCitizenSkinBytesPayload unchanged(int colonyId, int citizenId, String sha256) {
        return new McaiCitizenSkinBytesPayload(Status.UNCHANGED, colonyId, citizenId, sha256, new byte[0]);
    }

    public static McaiCitizenSkinBytesPayload of(Status status, int colonyId, int citizenId) {
        return new McaiCitizenSkinBytesPayload(status, colonyId, citizenId, "", new byte[0]);
    }

    /**
     * Returns a fresh copy on every call.
     */
    public byte[] pngBytes() {
        return Arrays.copyOf(pngBytes, pngBytes.length);
    }

    @Override
    public CustomPacketPayload.Type<McaiCitizenSkinBytesPayload> type() {
        return TYPE;
    }

    private static void encode(RegistryFriendlyByteBuf buffer, McaiCitizenSkinBytesPayload payload) {
        // The field order here must match the argument order in decode.
        buffer.writeEnum(payload.status);
        buffer.writeVarInt(payload.colonyId);
        buffer.writeVarInt(payload.citizenId);
        buffer.writeUtf(payload.sha256, MAX_SHA256_LENGTH);
        buffer.writeByteArray(payload.pngBytes);
    }

    private static McaiCitizenSkinBytesPayload decode(RegistryFriendlyByteBuf buffer) {
        return new McaiCitizenSkinBytesPayload(
            buffer.readEnum(Status.class),
            buffer.readVarInt(),
            buffer.readVarInt(),
            buffer.readUtf(MAX_SHA256_LENGTH),
            buffer.readByteArray(MAX_PNG_BYTES)
        );
    }
}
