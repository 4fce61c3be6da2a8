/*
 * Carries one citizen's status from server to client as a flat record and defines how it crosses
 * the network. The state and failure factories build instances. The compact constructor normalizes
 * strings and counts on every construction, including after decode. STREAM_CODEC pairs encode with
 * decode, which must read the fields in exactly the order encode writes them, and the length caps
 * serve both as truncation limits and as the limits passed to writeUtf and readUtf.
 */
package com.daltaren.minecoloniesai.mcai;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Server → client result summarizing one citizen for the read-only status screen.
 * {@code hasPosition} disambiguates "never seen" from a real coordinate. The
 * {@code lastHealthRatio}, {@code lastInjuryGameTime}, {@code recentPlayerInteraction},
 * and memory / force-value / relationship counts come from the citizen's stored profile.
 *
 * <p>{@code success == false} carries a human {@code message} (denied / not found)
 * and zero-valued status fields.
 */
public record McaiCitizenStatusResultPayload(
    boolean success,
    int colonyId,
    int citizenId,
    String message,
    String name,
    String job,
    boolean child,
    boolean paused,
    boolean asleep,
    double saturation,
    double happiness,
    double totalSkillXp,
    boolean hasPosition,
    int posX,
    int posY,
    int posZ,
    float lastHealthRatio,
    long lastInjuryGameTime,
    boolean recentPlayerInteraction,
    int memoryCount,
    int forceValueCount,
    int relationshipCount) implements CustomPacketPayload {

    /**
     * Caps are in characters and the constructor truncates to them, so encode never receives a
     * string longer than the limit it passes to writeUtf; decode uses the same value as its read
     * limit.
     */
    public static final int MAX_MESSAGE_LENGTH = 256;
    public static final int MAX_NAME_LENGTH = 64;
    public static final int MAX_JOB_LENGTH = 64;

    /**
     * Identifies this payload type on the wire; type() returns this one shared instance for every
     * payload.
     */
    public static final CustomPacketPayload.Type<McaiCitizenStatusResultPayload> TYPE =
        new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("minecoloniesai", "mcai_citizen_status_result"));

    public static final StreamCodec<RegistryFriendlyByteBuf, McaiCitizenStatusResultPayload> STREAM_CODEC = StreamCodec.of(
        McaiCitizenStatusResultPayload::encode,
        McaiCitizenStatusResultPayload::decode
    );

    /**
     * Runs on every construction, decode included, so a received payload is normalized too. Null
     * strings become empty and longer ones are cut, e.g. a 300-character message keeps its first
     * 256, and a negative count such as -3 becomes 0.
     */
    public McaiCitizenStatusResultPayload {
        message = clamp(message, MAX_MESSAGE_LENGTH);
        name = clamp(name, MAX_NAME_LENGTH);
        job = clamp(job, MAX_JOB_LENGTH);
        memoryCount = Math.max(0, memoryCount);
        forceValueCount = Math.max(0, forceValueCount);
        relationshipCount = Math.max(0, relationshipCount);
    }

    /**
     * Success payload with an empty message; the caller supplies every status field as is, apart
     * from the constructor's clamping.
     */
    public static McaiCitizenStatusResultPayload state(
        int colonyId, int citizenId, String name, String job, boolean child, boolean paused, boolean asleep,
        double saturation, double happiness, double totalSkillXp, boolean hasPosition, int posX, int posY, int posZ,
        float lastHealthRatio, long lastInjuryGameTime, boolean recentPlayerInteraction,
        int memoryCount, int forceValueCount, int relationshipCount) {
        return new McaiCitizenStatusResultPayload(true, colonyId, citizenId, "", name, job, child, paused, asleep,
            saturation, happiness, totalSkillXp, hasPosition, posX, posY, posZ, lastHealthRatio, lastInjuryGameTime,
            recentPlayerInteraction, memoryCount, forceValueCount, relationshipCount);
    }

    /**
     * Uses -1.0f for the health ratio and Long.MIN_VALUE for the injury time rather than zero,
     * with empty name and job and all flags false.
     */
    public static McaiCitizenStatusResultPayload failure(int colonyId, int citizenId, String message) {
        return new McaiCitizenStatusResultPayload(false, colonyId, citizenId, message, "", "",
            false, false, false, 0.0, 0.0, 0.0, false, 0, 0, 0, -1.0f, Long.MIN_VALUE, false, 0, 0, 0);
    }

    @Override
    public CustomPacketPayload.Type<McaiCitizenStatusResultPayload> type() {
        return TYPE;
    }

    private static String clamp(String value, int max) {
        String safe = value == null ? "" : value;
        return safe.length() <= max ? safe : safe.substring(0, max);
    }

    /**
     * Field order here is the wire format and must match decode read for read, so a new record
     * component goes in at the same position in both. Integers go out as VarInts, so a negative
     * value such as a posY of -20 still round-trips, taking five bytes.
     */
    private static void encode(RegistryFriendlyByteBuf buffer, McaiCitizenStatusResultPayload payload) {
        buffer.writeBoolean(payload.success);
        buffer.writeVarInt(payload.colonyId);
        buffer.writeVarInt(payload.citizenId);
        buffer.writeUtf(payload.message, MAX_MESSAGE_LENGTH);
        buffer.writeUtf(payload.name, MAX_NAME_LENGTH);
        buffer.writeUtf(payload.job, MAX_JOB_LENGTH);
        buffer.writeBoolean(payload.child);
        buffer.writeBoolean(payload.paused);
        buffer.writeBoolean(payload.asleep);
        buffer.writeDouble(payload.saturation);
        buffer.writeDouble(payload.happiness);
        buffer.writeDouble(payload.totalSkillXp);
        buffer.writeBoolean(payload.hasPosition);
        buffer.writeVarInt(payload.posX);
        buffer.writeVarInt(payload.posY);
        buffer.writeVarInt(payload.posZ);
        buffer.writeFloat(payload.lastHealthRatio);
        // Written as a fixed eight bytes, so Long.MIN_VALUE from failure arrives unchanged.
        buffer.writeLong(payload.lastInjuryGameTime);
        buffer.writeBoolean(payload.recentPlayerInteraction);
        buffer.writeVarInt(payload.memoryCount);
        buffer.writeVarInt(payload.forceValueCount);
        buffer.writeVarInt(payload.relationshipCount);
    }

    /**
     * Arguments are evaluated left to right, so each read consumes the next field in encode's
     * order before the constructor clamps the result.
     */
    private static McaiCitizenStatusResultPayload decode(RegistryFriendlyByteBuf buffer) {
        return new McaiCitizenStatusResultPayload(
            buffer.readBoolean(),
            buffer.readVarInt(),
            buffer.readVarInt(),
            buffer.readUtf(MAX_MESSAGE_LENGTH),
            buffer.readUtf(MAX_NAME_LENGTH),
            buffer.readUtf(MAX_JOB_LENGTH),
            buffer.readBoolean(),
            buffer.readBoolean(),
            buffer.readBoolean(),
            buffer.readDouble(),
            buffer.readDouble(),
            buffer.readDouble(),
            buffer.readBoolean(),
            buffer.readVarInt(),
            buffer.readVarInt(),
            buffer.readVarInt(),
            buffer.readFloat(),
            buffer.readLong(),
            buffer.readBoolean(),
            buffer.readVarInt(),
            buffer.readVarInt(),
            buffer.readVarInt()
        );
    }
}
