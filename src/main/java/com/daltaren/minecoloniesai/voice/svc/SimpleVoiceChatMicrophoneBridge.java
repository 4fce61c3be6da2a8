/*
 * Turns each Simple Voice Chat microphone packet from a living server player into audio events for
 * nearby colony citizens. handle checks the event, connection, player and Opus payload, then
 * decodes the payload to PCM with a decoder kept per sender in a shared static map. It asks
 * PlayerVoiceProximityService for nearby citizens and, for each one whose entity is loaded, builds
 * a PlayerVoiceAudio with both the Opus bytes and the PCM, and dispatches it.
 */
package com.daltaren.minecoloniesai.voice.svc;

import com.minecolonies.api.colony.ICitizenData;
import com.mojang.logging.LogUtils;
import com.daltaren.minecoloniesai.citizen.CitizenIdentity;
import com.daltaren.minecoloniesai.voice.PlayerVoiceAudio;
import com.daltaren.minecoloniesai.voice.PlayerVoiceProximityService;

import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.events.MicrophonePacketEvent;
import de.maxhenkel.voicechat.api.opus.OpusDecoder;
import de.maxhenkel.voicechat.api.packets.MicrophonePacket;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;

public final class SimpleVoiceChatMicrophoneBridge {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * One Opus decoder per sending player's UUID, reused across that player's packets so the
     * decoder keeps its frame-to-frame state; the concurrent map allows calls from more than one
     * thread.
     */
    private static final Map<UUID, OpusDecoder> DECODERS = new ConcurrentHashMap<>();

    private SimpleVoiceChatMicrophoneBridge() {}

    public static void handle(final MicrophonePacketEvent event) {
        if (event == null) {
            return;
        }

        final VoicechatConnection senderConnection = event.getSenderConnection();
        if (senderConnection == null || !senderConnection.isConnected() || senderConnection.getPlayer() == null) {
            return;
        }

        final Object playerObject = senderConnection.getPlayer().getPlayer();
        // The voice chat API returns a platform object, so anything other than a living
        // ServerPlayer is ignored.
        if (!(playerObject instanceof ServerPlayer player) || !player.isAlive()) {
            return;
        }

        final MicrophonePacket packet = event.getPacket();
        // Missing or zero-length Opus data yields no audio, so nothing is decoded or dispatched.
        if (packet == null || packet.getOpusEncodedData() == null || packet.getOpusEncodedData().length == 0) {
            return;
        }

        byte[] opusData = packet.getOpusEncodedData();
        LOGGER.debug("SVC microphone received from {}", player.getUUID());
        if (event.getVoicechat() == null) {
            return;
        }

        // Before a decoder is made for a new sender, the decoders of players no longer on this
        // server are closed and dropped. Doing this only then keeps the scan off every packet,
        // and the map still holds no more than the players online plus those who left since.
        if (!DECODERS.containsKey(player.getUUID())) {
            // Only UUIDs that the server's player list no longer finds are removed, and each
            // removed decoder is closed first.
            DECODERS.entrySet().removeIf(entry -> {
                if (player.server.getPlayerList().getPlayer(entry.getKey()) != null) {
                    return false;
                }
                entry.getValue().close();
                return true;
            });
        }

        // The decoder is created only on this player's first packet, after the sweep above has
        // run.
        final OpusDecoder decoder = DECODERS.computeIfAbsent(player.getUUID(), ignored -> event.getVoicechat().createDecoder());
        final short[] pcm;
        try {
            // A packet that the decoder rejects with a runtime exception is dropped silently
            // rather than ending the handler.
            pcm = decoder.decode(opusData);
        } catch (final RuntimeException ignored) {
            return;
        }
        if (pcm == null || pcm.length == 0) {
            return;
        }

        final List<ICitizenData> nearbyCitizens = PlayerVoiceProximityService.nearbyCitizens(player);
        // Names are collected once, so every dispatched event lists the same set of hearers,
        // including citizens whose entity is not loaded.
        final List<String> heardCitizenNames = nearbyCitizens.stream().map(ICitizenData::getName).toList();

        // Citizens without a loaded entity get no event, since their position and distance come
        // from the entity.
        nearbyCitizens.forEach(citizen -> citizen.getEntity().ifPresent(entity -> {
            // Distance is the square root of distanceToSqr; for example, a squared distance of 25
            // gives 5 blocks.
            final PlayerVoiceAudio audio = new PlayerVoiceAudio(
                player.getUUID(),
                CitizenIdentity.from(citizen),
                opusData,
                player.getX(),
                player.getY(),
                player.getZ(),
                entity.getX(),
                entity.getY(),
                entity.getZ(),
                Math.sqrt(entity.distanceToSqr(player)),
                packet.isWhispering(),
                citizen.getName(),
                pcm,
                heardCitizenNames
            );
            PlayerVoiceProximityService.dispatch(audio);
        }));
    }
}
