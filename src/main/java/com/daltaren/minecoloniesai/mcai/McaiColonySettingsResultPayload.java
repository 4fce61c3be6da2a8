/*
 * Carries a colony's settings and welfare figures from server to client in one fixed-order record.
 * The compact constructor clamps both strings and pins socialOverride to one of its three sentinel
 * values. decode rebuilds through that constructor, so received packets are normalised the same
 * way as locally built ones. The state, success and failure factories differ in the success flag
 * and the message, and failure also fills the remaining fields with placeholder values.
 */
package com.daltaren.minecoloniesai.mcai;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Server-&gt;client colony settings result: a colony's current animalese + critter-colony flags,
 * the resolved social-text settings (per-colony override, effective value and server default)
 * and colony welfare values. Pure data.
 */
public record McaiColonySettingsResultPayload(
        boolean success,
        int colonyId,
        String message,
        // colony (valid only when success)
        String colonyName,
        boolean animaleseEnabled,
        boolean critterColoniesEnabled,
        /** Per-colony social-text override: -1 = no override (the server default applies),
         * 0 = forced off for this colony, 1 = forced on. */
        int socialOverride,
        /** The social-text flag's effective value in this colony. */
        boolean socialEffective,
        /** The server default social-text flag. */
        boolean socialServerDefault,
        // welfare
        double overallHappiness,
        int colonyDay,
        boolean underAttack,
        int citizenCount,
        /** Maximum citizen count. */
        int maxCitizens) implements CustomPacketPayload {
    /**
     * Character caps used both by clamp and by the matching writeUtf/readUtf calls; keep them in
     * step.
     */
    public static final int MAX_MESSAGE_LENGTH = 256;
    public static final int MAX_COLONY_NAME_LENGTH = 64;
    /** {@link #socialOverride} "no override — the server default applies" sentinel. */
    public static final int SOCIAL_NO_OVERRIDE = -1;
    /** {@link #socialOverride} "explicitly off for this colony". */
    public static final int SOCIAL_OVERRIDE_OFF = 0;
    /** {@link #socialOverride} "explicitly on for this colony". */
    public static final int SOCIAL_OVERRIDE_ON = 1;

    /**
     * Channel id for this payload, distinct from the intelligence result's id.
     */
    public static final Type<McaiColonySettingsResultPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("minecoloniesai", "mcai_colony_settings_result"));

    /**
     * Pairs the private encode and decode; their field order must match exactly.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, McaiColonySettingsResultPayload> STREAM_CODEC =
            StreamCodec.of(McaiColonySettingsResultPayload::encode, McaiColonySettingsResultPayload::decode);

    /**
     * Nulls become empty strings and long strings are cut; for example, a 100-character name keeps
     * its first 64 characters.
     */
    public McaiColonySettingsResultPayload {
        message = clamp(message, MAX_MESSAGE_LENGTH);
        colonyName = clamp(colonyName, MAX_COLONY_NAME_LENGTH);
        // Any value outside -1..1 is pulled to the nearest end: 5 becomes SOCIAL_OVERRIDE_ON and
        // -7 becomes SOCIAL_NO_OVERRIDE. The other fields are stored unchecked.
        socialOverride = Math.max(SOCIAL_NO_OVERRIDE, Math.min(SOCIAL_OVERRIDE_ON, socialOverride));
    }

    /**
     * Success result with an empty message; otherwise it builds the same record as success.
     */
    public static McaiColonySettingsResultPayload state(
            int colonyId,
            String colonyName,
            boolean animaleseEnabled,
            boolean critterColoniesEnabled,
            int socialOverride,
            boolean socialEffective,
            boolean socialServerDefault,
            double overallHappiness,
            int colonyDay,
            boolean underAttack,
            int citizenCount,
            int maxCitizens
    ) {
        return new McaiColonySettingsResultPayload(true, colonyId, "", colonyName, animaleseEnabled,
                critterColoniesEnabled, socialOverride, socialEffective, socialServerDefault, overallHappiness,
                colonyDay, underAttack, citizenCount, maxCitizens);
    }

    /**
     * Success result that carries a message alongside the same settings and welfare values as
     * state.
     */
    public static McaiColonySettingsResultPayload success(
            String message,
            int colonyId,
            String colonyName,
            boolean animaleseEnabled,
            boolean critterColoniesEnabled,
            int socialOverride,
            boolean socialEffective,
            boolean socialServerDefault,
            double overallHappiness,
            int colonyDay,
            boolean underAttack,
            int citizenCount,
            int maxCitizens
    ) {
        return new McaiColonySettingsResultPayload(true, colonyId, message, colonyName, animaleseEnabled,
                critterColoniesEnabled, socialOverride, socialEffective, socialServerDefault, overallHappiness,
                colonyDay, underAttack, citizenCount, maxCitizens);
    }

    /**
     * A failure carries only the reason. colonyId is 0, socialOverride is no override, every flag
     * is false and every number is zero, so the colony fields hold no real data.
     */
    public static McaiColonySettingsResultPayload failure(String reason) {
        return new McaiColonySettingsResultPayload(false, 0, reason, "", false, false,
                SOCIAL_NO_OVERRIDE, false, false, 0.0D, 0, false, 0, 0);
    }

    @Override
    public Type<McaiColonySettingsResultPayload> type() {
        return TYPE;
    }

    /**
     * Null-safe truncation by char count, with the same logic as the intelligence payload's clamp.
     */
    private static String clamp(String raw, int max) {
        String value = raw == null ? "" : raw;
        return value.length() <= max ? value : value.substring(0, max);
    }

    /**
     * Fields go out in record-component order: booleans as single bytes, ints as VarInts and
     * happiness as an 8-byte double.
     */
    private static void encode(RegistryFriendlyByteBuf buffer, McaiColonySettingsResultPayload payload) {
        buffer.writeBoolean(payload.success);
        buffer.writeVarInt(payload.colonyId);
        buffer.writeUtf(payload.message, MAX_MESSAGE_LENGTH);
        buffer.writeUtf(payload.colonyName, MAX_COLONY_NAME_LENGTH);
        buffer.writeBoolean(payload.animaleseEnabled);
        buffer.writeBoolean(payload.critterColoniesEnabled);
        // Written as a VarInt, so -1 for no override is valid on the wire, where it takes five
        // bytes.
        buffer.writeVarInt(payload.socialOverride);
        buffer.writeBoolean(payload.socialEffective);
        buffer.writeBoolean(payload.socialServerDefault);
        buffer.writeDouble(payload.overallHappiness);
        buffer.writeVarInt(payload.colonyDay);
        buffer.writeBoolean(payload.underAttack);
        buffer.writeVarInt(payload.citizenCount);
        buffer.writeVarInt(payload.maxCitizens);
    }

    /**
     * Java evaluates constructor arguments left to right, so the reads happen in the order encode
     * wrote them. Moving one argument shifts every field read after it.
     */
    private static McaiColonySettingsResultPayload decode(RegistryFriendlyByteBuf buffer) {
        // Goes through the compact constructor, so an out-of-range socialOverride from the stream
        // is clamped again.
        return new McaiColonySettingsResultPayload(
                buffer.readBoolean(),
                buffer.readVarInt(),
                buffer.readUtf(MAX_MESSAGE_LENGTH),
                buffer.readUtf(MAX_COLONY_NAME_LENGTH),
                buffer.readBoolean(),
                buffer.readBoolean(),
                buffer.readVarInt(),
                buffer.readBoolean(),
                buffer.readBoolean(),
                buffer.readDouble(),
                buffer.readVarInt(),
                buffer.readBoolean(),
                buffer.readVarInt(),
                buffer.readVarInt());
    }
}
