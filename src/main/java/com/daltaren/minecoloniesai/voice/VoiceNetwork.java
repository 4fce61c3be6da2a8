/*
 * Registers the mod's four custom voice payloads with NeoForge on the mod event bus, all under
 * network version "1". Audio and engagement-state packets go server to client, handled by
 * ClientVoiceManager and CitizenEngagementClientState. Player microphone audio and engagement
 * requests go client to server, handled by PlayerVoiceProximityService and
 * CitizenEngagementService.
 */
package com.daltaren.minecoloniesai.voice;

import com.daltaren.minecoloniesai.voice.client.CitizenEngagementClientState;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

@EventBusSubscriber(modid = "minecoloniesai", bus = EventBusSubscriber.Bus.MOD)
public final class VoiceNetwork {

    private VoiceNetwork() {
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // Each call opens its own registrar with the same version string. Changing it in one place
        // but not the others would give the payloads different protocol versions.
        event.registrar("1")
                .playToClient(
                        VoiceAudioPayload.TYPE,
                        VoiceAudioPayload.STREAM_CODEC,
                        ClientVoiceManager::handle
                );
        event.registrar("1")
                .playToServer(
                        PlayerVoiceAudioPayload.TYPE,
                        PlayerVoiceAudioPayload.STREAM_CODEC,
                        PlayerVoiceProximityService::handle
                );
        event.registrar("1")
                .playToServer(
                        CitizenEngagementPayload.TYPE,
                        CitizenEngagementPayload.STREAM_CODEC,
                        CitizenEngagementService::handle
                );
        event.registrar("1")
                .playToClient(
                        CitizenEngagementStatePayload.TYPE,
                        CitizenEngagementStatePayload.STREAM_CODEC,
                        CitizenEngagementClientState::handle
                );
    }
}
