/*
 * Keeps each player's single active citizen conversation on the server and keeps the client's view
 * of it in step. Client requests arrive through handle, which finds the targeted citizen within
 * listening range in the player's dimension and toggles the entry in the shared
 * CitizenEngagementState. Changes are followed by a CitizenEngagementStatePayload to the affected
 * player whenever that player is still online. Event hooks for login, logout, dimension change,
 * entity removal and death clear entries, so an engagement does not outlive the player's session
 * or the citizen entity.
 */
package com.daltaren.minecoloniesai.voice;

import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.api.colony.IColonyManager;
import com.daltaren.minecoloniesai.citizen.CitizenIdentity;
import com.daltaren.minecoloniesai.citizen.CitizenIntegration;
import com.daltaren.minecoloniesai.social.SocialConversationManager;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

@EventBusSubscriber
public final class CitizenEngagementService {
    /**
     * One map for the whole server, keyed by player UUID, so a player is engaged with at most one
     * citizen at a time.
     */
    private static final CitizenEngagementState ENGAGEMENTS = new CitizenEngagementState();

    private CitizenEngagementService() {
    }

    /**
     * Lets other systems ask which citizen a player is currently talking to; the result is empty
     * when the player is not engaged.
     */
    public static Optional<CitizenIdentity> engagedCitizen(UUID playerId) {
        return ENGAGEMENTS.engagedCitizen(playerId);
    }

    /**
     * The engaged citizen is handed to SocialConversationManager before the entry is cleared,
     * because after clearing it can no longer be looked up. The client is sent a disengaged state
     * even if nothing was engaged.
     */
    public static void resetPlayer(ServerPlayer player) {
        if (player == null) {
            return;
        }
        ENGAGEMENTS.engagedCitizen(player.getUUID()).ifPresent(SocialConversationManager::notifyPlayerEngaged);
        ENGAGEMENTS.clearPlayer(player.getUUID());
        PacketDistributor.sendToPlayer(player, new CitizenEngagementStatePayload(false, null));
    }

    public static void handle(CitizenEngagementPayload payload, IPayloadContext context) {
        // Payload handlers may run off the server thread; enqueueWork moves the colony lookup and
        // the state change onto the main server thread.
        context.enqueueWork(() -> {
            // Requests from a non-server context, from a dead player or with no payload are
            // dropped without any reply.
            if (!(context.player() instanceof ServerPlayer player) || payload == null || !player.isAlive()) {
                return;
            }
            if (payload.citizenEntityId() == null) {
                disengage(player);
                return;
            }
            // If no live citizen with that entity UUID is in range, the player gets a chat hint
            // and the engagement state is left unchanged.
            resolveCitizen(player, payload.citizenEntityId())
                    .ifPresentOrElse(citizen -> toggle(player, citizen),
                            () -> player.sendSystemMessage(Component.literal("You must be looking at a nearby citizen to start a conversation.")));
        });
    }

    /**
     * Clicking the engaged citizen again ends the conversation. Clicking a different citizen
     * replaces the old entry directly, and the engaged payload with the new entity ID is the only
     * packet the client receives.
     */
    private static void toggle(ServerPlayer player, ICitizenData citizen) {
        CitizenIdentity identity = CitizenIdentity.from(citizen);
        // The entity is known to be present here, because resolveCitizen only returns citizens
        // whose entity passed its filter.
        UUID entityId = citizen.getEntity().orElseThrow().getUUID();
        boolean engaged = ENGAGEMENTS.toggle(player.getUUID(), identity, entityId, citizen.getName());
        if (!engaged) {
            PacketDistributor.sendToPlayer(player, new CitizenEngagementStatePayload(false, null));
            player.sendSystemMessage(Component.literal("You are no longer engaged in conversation with " + citizen.getName() + "."));
            return;
        }
        PacketDistributor.sendToPlayer(player, new CitizenEngagementStatePayload(true, entityId));
        player.sendSystemMessage(Component.literal("You are now engaged in conversation with " + citizen.getName() + "."));
    }

    /**
     * The citizen's name stored in the entry is used for the message, so this works even if the
     * citizen entity is no longer loaded.
     */
    private static void disengage(ServerPlayer player) {
        ENGAGEMENTS.clearPlayer(player.getUUID())
                .ifPresentOrElse(name -> {
                    PacketDistributor.sendToPlayer(player, new CitizenEngagementStatePayload(false, null));
                    player.sendSystemMessage(Component.literal("You are no longer engaged in conversation with " + name + "."));
                }, () -> player.sendSystemMessage(Component.literal("You are not engaged in a citizen conversation.")));
    }

    private static Optional<ICitizenData> resolveCitizen(ServerPlayer player, UUID entityId) {
        // Distances are compared squared to avoid a square root. With a listening range of 8 the
        // limit is 64, so a citizen 7 blocks away (49) qualifies and one 9 blocks away (81) does
        // not.
        double maximumDistanceSquared = VoiceProximityConfig.citizenListeningRange() * VoiceProximityConfig.citizenListeningRange();
        // Only colonies in the player's dimension are searched, and the first citizen whose live
        // entity matches the UUID and is within range wins.
        return IColonyManager.getInstance().getAllColonies().stream()
                .filter(colony -> colony.getDimension().equals(player.level().dimension()))
                .flatMap(colony -> CitizenIntegration.citizensIn(colony).stream())
                .filter(citizen -> citizen.getEntity()
                        .filter(entity -> entity.isAlive()
                                && entity.getUUID().equals(entityId)
                                && entity.distanceToSqr(player) <= maximumDistanceSquared)
                        .isPresent())
                .findFirst();
    }

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Any leftover entry is dropped, and the client is told it is disengaged, so both
            // sides start from the same state.
            ENGAGEMENTS.clearPlayer(player.getUUID());
            PacketDistributor.sendToPlayer(player, new CitizenEngagementStatePayload(false, null));
        }
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // No packet is sent because the player is leaving the server.
            ENGAGEMENTS.clearPlayer(player.getUUID());
        }
    }

    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // A dimension change ends the conversation, since the citizen is in another level and
            // out of reach.
            ENGAGEMENTS.clearPlayer(player.getUUID());
            PacketDistributor.sendToPlayer(player, new CitizenEngagementStatePayload(false, null));
        }
    }

    @SubscribeEvent
    public static void onEntityRemoved(EntityLeaveLevelEvent event) {
        // Client-side removals are ignored because engagement state exists only on the server.
        if (event.getLevel().isClientSide()) {
            return;
        }
        clearEntityAndNotify(event.getEntity());
    }

    @SubscribeEvent
    public static void onCitizenDeath(LivingDeathEvent event) {
        // Both death and removal clear entries; if a death is followed by a removal, the second
        // call finds nothing left and sends nothing.
        clearEntityAndNotify(event.getEntity());
    }

    private static void clearEntityAndNotify(Entity entity) {
        MinecraftServer server = entity.getServer();
        // Only the players whose engagement was bound to this entity are told they are disengaged.
        for (UUID playerId : ENGAGEMENTS.clearEntity(entity.getUUID())) {
            // Entries of offline players are still removed, but only online players can be
            // notified.
            ServerPlayer player = server == null ? null : server.getPlayerList().getPlayer(playerId);
            if (player != null) {
                PacketDistributor.sendToPlayer(player, new CitizenEngagementStatePayload(false, null));
            }
        }
    }
}
