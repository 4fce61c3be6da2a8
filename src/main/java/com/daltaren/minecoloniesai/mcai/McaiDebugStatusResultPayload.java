/*
 * Carries a debug status snapshot as a custom network payload under the
 * minecoloniesai:mcai_debug_status_result type: a success flag and message, active and maximum
 * social counts, an AI provider name and availability flag, svcActive, and a list of
 * McaiDebugSessionView entries. Every instance, whether built by state, failure or decode, passes
 * through the compact constructor, which bounds the strings, counts and session list. STREAM_CODEC
 * pairs encode and decode, which must write and read the same fields in the same order.
 */
package com.daltaren.minecoloniesai.mcai;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record McaiDebugStatusResultPayload(boolean success, String message, int activeSocialCount,
        int maxConcurrentSocial, String aiProviderName, boolean aiProviderAvailable, boolean svcActive,
        List<McaiDebugSessionView> sessions) implements CustomPacketPayload {

    /**
     * The constructor clamps to these same limits, so the message and provider name always fit the
     * limits encode passes to writeUtf.
     */
    public static final int MAX_MESSAGE_LENGTH = 256;
    public static final int MAX_PROVIDER_NAME_LENGTH = 64;
    public static final int MAX_SESSIONS = 32;

    public static final Type<McaiDebugStatusResultPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("minecoloniesai", "mcai_debug_status_result"));

    public static final StreamCodec<RegistryFriendlyByteBuf, McaiDebugStatusResultPayload> STREAM_CODEC =
            StreamCodec.of(McaiDebugStatusResultPayload::encode, McaiDebugStatusResultPayload::decode);

    /**
     * Null strings become empty and long ones are cut, negative counts become 0, and a null
     * session list becomes empty. Sessions past 32 are dropped, so 40 views keep indices 0 to 31,
     * and List.copyOf stores an immutable list.
     */
    public McaiDebugStatusResultPayload {
        message = clamp(message, MAX_MESSAGE_LENGTH);
        aiProviderName = clamp(aiProviderName, MAX_PROVIDER_NAME_LENGTH);
        activeSocialCount = Math.max(0, activeSocialCount);
        maxConcurrentSocial = Math.max(0, maxConcurrentSocial);
        List<McaiDebugSessionView> source = sessions == null ? List.<McaiDebugSessionView>of() : sessions;
        sessions = List.copyOf(source.size() <= MAX_SESSIONS ? source : source.subList(0, MAX_SESSIONS));
    }

    public static McaiDebugStatusResultPayload state(int activeSocialCount, int maxConcurrentSocial,
            String aiProviderName, boolean aiProviderAvailable, boolean svcActive,
            List<McaiDebugSessionView> sessions) {
        return new McaiDebugStatusResultPayload(true, "", activeSocialCount, maxConcurrentSocial,
                aiProviderName, aiProviderAvailable, svcActive, sessions);
    }

    public static McaiDebugStatusResultPayload failure(String reason) {
        // Counts are 0, the provider name is empty, both flags are false and there are no
        // sessions; only the reason varies.
        return new McaiDebugStatusResultPayload(false, reason, 0, 0, "", false, false, List.of());
    }

    @Override
    public Type<McaiDebugStatusResultPayload> type() {
        return TYPE;
    }

    /**
     * Null becomes the empty string, and longer text keeps its first max characters, so a
     * 300-character message becomes 256.
     */
    private static String clamp(String raw, int max) {
        String value = raw == null ? "" : raw;
        return value.length() <= max ? value : value.substring(0, max);
    }

    private static void encode(RegistryFriendlyByteBuf buffer, McaiDebugStatusResultPayload payload) {
        buffer.writeBoolean(payload.success);
        buffer.writeUtf(payload.message, MAX_MESSAGE_LENGTH);
        buffer.writeVarInt(payload.activeSocialCount);
        buffer.writeVarInt(payload.maxConcurrentSocial);
        buffer.writeUtf(payload.aiProviderName, MAX_PROVIDER_NAME_LENGTH);
        buffer.writeBoolean(payload.aiProviderAvailable);
        buffer.writeBoolean(payload.svcActive);

        // The constructor already caps the list, so this count matches the list size.
        int count = Math.min(payload.sessions.size(), MAX_SESSIONS);
        // The count precedes the entries so decode knows how many to read.
        buffer.writeVarInt(count);
        for (int i = 0; i < count; i++) {
            McaiDebugSessionView view = payload.sessions.get(i);
            // Per-session limits must stay identical to the readUtf limits in decode.
            buffer.writeUtf(view.citizenA(), McaiDebugSessionView.MAX_NAME_LENGTH);
            buffer.writeUtf(view.citizenB(), McaiDebugSessionView.MAX_NAME_LENGTH);
            buffer.writeUtf(view.phase(), McaiDebugSessionView.MAX_TAG_LENGTH);
            buffer.writeUtf(view.turnStage(), McaiDebugSessionView.MAX_TAG_LENGTH);
            buffer.writeUtf(view.currentSpeaker(), McaiDebugSessionView.MAX_NAME_LENGTH);
            buffer.writeVarInt(view.turnsSpoken());
            buffer.writeVarInt(view.ageSeconds());
        }
    }

    private static McaiDebugStatusResultPayload decode(RegistryFriendlyByteBuf buffer) {
        boolean success = buffer.readBoolean();
        String message = buffer.readUtf(MAX_MESSAGE_LENGTH);
        int activeSocialCount = buffer.readVarInt();
        int maxConcurrentSocial = buffer.readVarInt();
        String aiProviderName = buffer.readUtf(MAX_PROVIDER_NAME_LENGTH);
        boolean aiProviderAvailable = buffer.readBoolean();
        boolean svcActive = buffer.readBoolean();

        // A negative count reads as 0 and anything above MAX_SESSIONS as 32, so a count of 1000
        // reads only 32 entries.
        int count = Math.min(Math.max(buffer.readVarInt(), 0), MAX_SESSIONS);
        List<McaiDebugSessionView> sessions = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            // Java evaluates these arguments left to right, so the reads consume citizenA,
            // citizenB, phase, turnStage, currentSpeaker, turnsSpoken and ageSeconds in the order
            // encode wrote them.
            sessions.add(new McaiDebugSessionView(
                    buffer.readUtf(McaiDebugSessionView.MAX_NAME_LENGTH),
                    buffer.readUtf(McaiDebugSessionView.MAX_NAME_LENGTH),
                    buffer.readUtf(McaiDebugSessionView.MAX_TAG_LENGTH),
                    buffer.readUtf(McaiDebugSessionView.MAX_TAG_LENGTH),
                    buffer.readUtf(McaiDebugSessionView.MAX_NAME_LENGTH),
                    buffer.readVarInt(),
                    buffer.readVarInt()));
        }
        // The constructor runs again here, so a negative count from the wire becomes 0.
        return new McaiDebugStatusResultPayload(success, message, activeSocialCount, maxConcurrentSocial,
                aiProviderName, aiProviderAvailable, svcActive, sessions);
    }
}
