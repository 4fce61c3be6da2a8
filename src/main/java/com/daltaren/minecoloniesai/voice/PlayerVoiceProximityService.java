/*
 * Routes voice audio that players send to registered consumers, once for each living citizen
 * within listening range in the player's dimension. handle moves the work onto the context's work
 * queue, drops the payload unless the sender is a living ServerPlayer whose UUID matches the
 * payload's speaker, and then builds and dispatches one PlayerVoiceAudio per nearby citizen.
 * Consumers are kept in a static CopyOnWriteArrayList, so adding or removing them while a dispatch
 * is running is allowed.
 */
package com.daltaren.minecoloniesai.voice;

import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.api.colony.IColonyManager;
import com.daltaren.minecoloniesai.citizen.CitizenIdentity;
import com.daltaren.minecoloniesai.citizen.CitizenIntegration;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public final class PlayerVoiceProximityService {
    private static final List<PlayerVoiceAudioConsumer> CONSUMERS = new CopyOnWriteArrayList<>();

    private PlayerVoiceProximityService() {
    }

    /**
     * Compares squared distances to avoid a square root; a range of 16 gives a limit of 256.
     * Citizens with no present entity, or a dead one, are excluded, and so are colonies in other
     * dimensions.
     */
    public static List<ICitizenData> nearbyCitizens(ServerPlayer player) {
        if (player == null) {
            return List.of();
        }
        double rangeSquared = VoiceProximityConfig.citizenListeningRange()
                * VoiceProximityConfig.citizenListeningRange();
        return IColonyManager.getInstance().getAllColonies().stream()
                .filter(colony -> colony.getDimension().equals(player.level().dimension()))
                .flatMap(colony -> CitizenIntegration.citizensIn(colony).stream())
                .filter(citizen -> citizen.getEntity()
                        .filter(entity -> entity.isAlive() && entity.distanceToSqr(player) <= rangeSquared)
                        .isPresent())
                .toList();
    }

    /**
     * Inclusive at both ends. A negative distance is rejected.
     */
    public static boolean canHear(double distance) {
        return distance >= 0D && distance <= VoiceProximityConfig.citizenListeningRange();
    }

    /**
     * Null is ignored. Adding the same consumer twice means it receives each audio twice.
     */
    public static void addConsumer(PlayerVoiceAudioConsumer consumer) {
        if (consumer != null) {
            CONSUMERS.add(consumer);
        }
    }

    public static void removeConsumer(PlayerVoiceAudioConsumer consumer) {
        CONSUMERS.remove(consumer);
    }

    public static void handle(PlayerVoiceAudioPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // The UUID check rejects a payload that names a different player as its speaker.
            if (!(context.player() instanceof ServerPlayer player) || payload == null
                    || !player.isAlive() || !player.getUUID().equals(payload.speaker())) {
                return;
            }
            // Looks the entity up again because nearbyCitizens returns citizen data, not entities.
            // Audio built here always has whispering set to false.
            nearbyCitizens(player).forEach(citizen -> citizen.getEntity().ifPresent(entity -> {
                PlayerVoiceAudio audio = new PlayerVoiceAudio(
                        payload.speaker(), CitizenIdentity.from(citizen), payload.audioData(),
                        player.getX(), player.getY(), player.getZ(),
                        entity.getX(), entity.getY(), entity.getZ(),
                        Math.sqrt(entity.distanceToSqr(player)), false);
                dispatch(audio);
            }));
        });
    }

    /**
     * Consumers run synchronously, in registration order, on the calling thread.
     */
    public static void dispatch(PlayerVoiceAudio audio) {
        if (audio != null) {
            CONSUMERS.forEach(consumer -> consumer.accept(audio));
        }
    }
}
