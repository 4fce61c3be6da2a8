/*
 * Registers the speech-bubble payload, when the mod bus fires payload registration, as
 * server-to-client only. The payload's stream codec decodes it, and the client bubble state's
 * handler receives each one.
 */
package com.daltaren.minecoloniesai.social;

import com.daltaren.minecoloniesai.social.client.SocialSpeechBubbleClientState;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/** Registers the client-bound speech-bubble payload. */
@EventBusSubscriber(modid = "minecoloniesai", bus = EventBusSubscriber.Bus.MOD)
public final class SocialNetwork {

    private SocialNetwork() {
    }

    @SubscribeEvent
    public static void register(final RegisterPayloadHandlersEvent event) {
        // Every payload registered through this registrar carries the version string "1".
        event.registrar("1")
                .playToClient(
                        SocialSpeechBubblePayload.TYPE,
                        SocialSpeechBubblePayload.STREAM_CODEC,
                        SocialSpeechBubbleClientState::handle
                );
    }
}
