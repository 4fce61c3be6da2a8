/*
 * Asks for a citizen's skin bytes, naming a colony id, citizen id and expected SHA-256 string. The
 * compact constructor also runs for decoded records, so every instance holds a non-null string of
 * at most 64 characters; encode writes both ids as VarInts then the string, and decode reads them
 * in that order.
 */
package com.daltaren.minecoloniesai.mcai;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Requests the skin bytes for one citizen.
 *
 * @param colonyId          colony id.
 * @param citizenId         citizen id.
 * @param expectedSha256    expected SHA-256; null becomes empty, longer values are cut to 64 characters.
 */
public record RequestMcaiCitizenSkinBytesPayload(int colonyId, int citizenId, String expectedSha256) implements CustomPacketPayload
{
    /**
     * Also passed as the length cap to writeUtf and readUtf, so one constant bounds construction,
     * encoding and decoding.
     */
    public static final int MAX_SHA256_LENGTH = 64;

    public static final Type<RequestMcaiCitizenSkinBytesPayload> TYPE =
        new Type<>(ResourceLocation.fromNamespaceAndPath("minecoloniesai", "request_mcai_citizen_skin_bytes"));

    public static final StreamCodec<RegistryFriendlyByteBuf, RequestMcaiCitizenSkinBytesPayload> STREAM_CODEC =
        StreamCodec.of(
            (buffer, payload) -> encode(buffer, payload),
            buffer -> decode(buffer)
        );

    public RequestMcaiCitizenSkinBytesPayload
    {
        expectedSha256 = expectedSha256 == null ? "" : expectedSha256;
        // For example, a 70-character input keeps its first 64 characters, so writeUtf below never
        // sees a string over its limit.
        if (expectedSha256.length() > MAX_SHA256_LENGTH)
        {
            expectedSha256 = expectedSha256.substring(0, MAX_SHA256_LENGTH);
        }
    }

    @Override
    public Type<RequestMcaiCitizenSkinBytesPayload> type()
    {
        return TYPE;
    }

    private static void encode(RegistryFriendlyByteBuf buffer, RequestMcaiCitizenSkinBytesPayload payload)
    {
        buffer.writeVarInt(payload.colonyId);
        buffer.writeVarInt(payload.citizenId);
        buffer.writeUtf(payload.expectedSha256, MAX_SHA256_LENGTH);
    }

    private static RequestMcaiCitizenSkinBytesPayload decode(RegistryFriendlyByteBuf buffer)
    {
        // readUtf with the same cap throws on a longer incoming string instead of building a
        // record from it.
        return new RequestMcaiCitizenSkinBytesPayload(buffer.readVarInt(), buffer.readVarInt(), buffer.readUtf(MAX_SHA256_LENGTH));
    }
}
