/*
 * Carries PNG bytes for one citizen's skin from client to server, addressed by colony and citizen
 * id. The constructor bounds and copies the array, and the accessor hands out copies. Encode
 * writes both ids and then a length-prefixed byte array, which decode reads back under the same
 * size cap.
 */
package com.daltaren.minecoloniesai.mcai;

import java.util.Arrays;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Client -> server: upload the PNG bytes for a citizen skin.
 */
public record UploadMcaiCitizenSkinPayload(int colonyId, int citizenId, byte[] pngBytes) implements CustomPacketPayload {

    /**
     * Upper bound in bytes: the constructor throws above it, and readByteArray refuses a longer
     * incoming array before any record is built.
     */
    public static final int MAX_PNG_BYTES = 24_576;

    public static final Type<UploadMcaiCitizenSkinPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("minecoloniesai", "upload_mcai_citizen_skin"));

    public static final StreamCodec<RegistryFriendlyByteBuf, UploadMcaiCitizenSkinPayload> STREAM_CODEC =
            StreamCodec.of(UploadMcaiCitizenSkinPayload::encode, UploadMcaiCitizenSkinPayload::decode);

    /**
     * A null array becomes empty; the copy is taken after the size check, so later changes to the
     * caller's array do not reach the payload.
     */
    public UploadMcaiCitizenSkinPayload {
        pngBytes = pngBytes == null ? new byte[0] : pngBytes;
        if (pngBytes.length > MAX_PNG_BYTES) {
            throw new IllegalArgumentException(
                    "citizen skin upload is " + pngBytes.length + " bytes; max is " + MAX_PNG_BYTES);
        }
        pngBytes = Arrays.copyOf(pngBytes, pngBytes.length);
    }

    /**
     * Returns a fresh copy so callers cannot alter the stored bytes.
     */
    @Override
    public byte[] pngBytes() {
        return Arrays.copyOf(pngBytes, pngBytes.length);
    }

    @Override
    public Type<UploadMcaiCitizenSkinPayload> type() {
        return TYPE;
    }

    /**
     * Reads the field directly instead of calling pngBytes(), which skips one array copy.
     */
    private static void encode(RegistryFriendlyByteBuf buf, UploadMcaiCitizenSkinPayload payload) {
        buf.writeVarInt(payload.colonyId);
        buf.writeVarInt(payload.citizenId);
        buf.writeByteArray(payload.pngBytes);
    }

    private static UploadMcaiCitizenSkinPayload decode(RegistryFriendlyByteBuf buf) {
        return new UploadMcaiCitizenSkinPayload(
                buf.readVarInt(),
                buf.readVarInt(),
                buf.readByteArray(MAX_PNG_BYTES));
    }
}
