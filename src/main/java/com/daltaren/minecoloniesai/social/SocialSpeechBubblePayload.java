/*
 * Carries one speech-bubble change from server to client. It pairs a record that normalises itself
 * on construction with a hand-written codec that writes each id behind a presence flag. A visible
 * payload must name a session and a citizen entity, and it keeps at most 256 stripped characters.
 * A hidden payload always holds empty text, and the codec never writes that text.
 */
package com.daltaren.minecoloniesai.social;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * The speech-bubble network payload. {@code visible=true} starts or replaces the
 * citizen's speech bubble, {@code visible=false} clears it.
 */
public record SocialSpeechBubblePayload(
        boolean visible,
        UUID sessionId,
        UUID citizenEntityId,
        String text
) implements CustomPacketPayload {

    /** Maximum length of the bubble text. */
    public static final int MAX_TEXT_LENGTH = 256;

    /**
     * Identifies the payload on the wire; the registration in the network class binds this id to
     * the codec below.
     */
    public static final Type<SocialSpeechBubblePayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("minecoloniesai", "social_speech_bubble")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, SocialSpeechBubblePayload> STREAM_CODEC =
            StreamCodec.of(SocialSpeechBubblePayload::encode, SocialSpeechBubblePayload::decode);

    /**
     * Runs on every construction path, including decode, so a received visible payload without ids
     * is rejected here too. A hidden payload keeps whatever ids it was given, null included.
     */
    public SocialSpeechBubblePayload {
        if (visible) {
            if (sessionId == null || citizenEntityId == null) {
                throw new IllegalArgumentException(
                        "a visible speech bubble requires a session and a citizen entity id");
            }
            // For example, "  hi  " becomes "hi", and a 300-character text is cut to its first 256
            // characters.
            text = clamp(text);
        } else {
            text = "";
        }
    }

    public static SocialSpeechBubblePayload start(final UUID sessionId, final UUID citizenEntityId, final String text) {
        return new SocialSpeechBubblePayload(true, sessionId, citizenEntityId, text);
    }

    public static SocialSpeechBubblePayload end(final UUID sessionId, final UUID citizenEntityId) {
        return new SocialSpeechBubblePayload(false, sessionId, citizenEntityId, "");
    }

    private static String clamp(final String raw) {
        // A null raw text becomes empty rather than failing, so start() accepts null text.
        final String value = raw == null ? "" : raw.strip();
        return value.length() <= MAX_TEXT_LENGTH ? value : value.substring(0, MAX_TEXT_LENGTH);
    }

    @Override
    public Type<SocialSpeechBubblePayload> type() {
        return TYPE;
    }

    /**
     * A boolean precedes each UUID so that end payloads with null ids still encode. Text is
     * written only for visible payloads, and the constructor has already kept it within the
     * 256-character cap that writeUtf enforces.
     */
    private static void encode(final RegistryFriendlyByteBuf buffer, final SocialSpeechBubblePayload payload) {
        buffer.writeBoolean(payload.visible);
        buffer.writeBoolean(payload.sessionId != null);
        if (payload.sessionId != null) {
            buffer.writeUUID(payload.sessionId);
        }
        buffer.writeBoolean(payload.citizenEntityId != null);
        if (payload.citizenEntityId != null) {
            buffer.writeUUID(payload.citizenEntityId);
        }
        if (payload.visible) {
            buffer.writeUtf(payload.text, MAX_TEXT_LENGTH);
        }
    }

    /**
     * Reads the fields in exactly the order encode writes them; any difference would misalign
     * every later byte. The record constructor then reapplies its id check and clamping to the
     * decoded values.
     */
    private static SocialSpeechBubblePayload decode(final RegistryFriendlyByteBuf buffer) {
        final boolean visible = buffer.readBoolean();
        final UUID sessionId = buffer.readBoolean() ? buffer.readUUID() : null;
        final UUID citizenEntityId = buffer.readBoolean() ? buffer.readUUID() : null;
        final String text = visible ? buffer.readUtf(MAX_TEXT_LENGTH) : "";
        return new SocialSpeechBubblePayload(visible, sessionId, citizenEntityId, text);
    }
}
