/*
 * Keeps three registries of temporary movement and drives all of them from the server tick:
 * citizen to player, citizen to citizen, and citizen to escorted entity. Each start method checks
 * that both sides are alive on the server in the same level, then claims the citizen through the
 * action arbitrator at its priority. It then records the target, removes the citizen from the
 * other two registries and stops its current path. Every tick re-resolves both UUIDs and yields to
 * higher-priority owners, then gives up, teleports, walks or waits depending on distance. Stop
 * methods drop the registration and clear the arbitration entry.
 */
package com.daltaren.minecoloniesai.action;

import com.minecolonies.api.entity.citizen.AbstractEntityCitizen;
import com.minecolonies.core.util.TeleportHelper;
import com.daltaren.minecoloniesai.citizen.CitizenIdentity;
import com.daltaren.minecoloniesai.social.SocialConversationManager;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Makes a citizen follow a player or another citizen, or escort an entity.
 *
 * <p>Movement is server-authoritative and tick-driven. Starting a follow only records the target;
 * each server tick checks liveness, dimension, range and arbitration before issuing navigation.
 */
@EventBusSubscriber
public class CitizenFollowAction implements CitizenAction {
    /**
     * Speed multiplier passed to moveTo on each tick while the target is beyond follow range.
     */
    private static final double FOLLOW_SPEED = 1.15D;
    /**
     * Within 3 blocks the citizen stops instead of crowding the target; the check uses squared
     * distance, so no square root is needed.
     */
    private static final double FOLLOW_DISTANCE_SQUARED = 3.0D * 3.0D;
    /**
     * Beyond 48 blocks, walking is skipped and the citizen is teleported to the target's block.
     */
    private static final double TELEPORT_DISTANCE_SQUARED = 48.0D * 48.0D;

    /** Gives up rather than pathing toward a target that is far outside loaded play space. */
    private static final double MAX_DISTANCE_SQUARED = 128.0D * 128.0D;

    /**
     * Keyed by the follower's UUID, so a citizen has at most one entry per map, and the start
     * methods also remove it from the other two maps. This map points at a player UUID.
     */
    private static final Map<UUID, UUID> FOLLOWERS = new ConcurrentHashMap<>();
    /**
     * Points at the followed citizen's UUID; entries are only added at AUTONOMOUS priority.
     */
    private static final Map<UUID, UUID> CITIZEN_FOLLOWERS = new ConcurrentHashMap<>();
    /**
     * Points at the escorted entity's UUID; entries are only added at SOCIAL priority, and
     * hasTemporaryMovement also scans the values.
     */
    private static final Map<UUID, UUID> ESCORTS = new ConcurrentHashMap<>();

    /**
     * Runs at PLAYER priority, which no current owner outranks, so only the entity checks can
     * refuse it.
     */
    public static boolean start(AbstractEntityCitizen citizen, ServerPlayer player) {
        return start(citizen, player, CitizenActionArbitrator.Priority.PLAYER);
    }

    /**
     * Starts following a player with autonomous priority. The request is declined when a
     * higher-priority owner already controls this citizen's movement.
     */
    public static boolean startAutonomous(AbstractEntityCitizen citizen, ServerPlayer player) {
        return start(citizen, player, CitizenActionArbitrator.Priority.AUTONOMOUS);
    }

    private static boolean start(AbstractEntityCitizen citizen,
                                 ServerPlayer player,
                                 CitizenActionArbitrator.Priority priority) {
        if (citizen == null || player == null || priority == null || !citizen.isAlive() || !player.isAlive()
                || citizen.level().isClientSide() || citizen.level() != player.level()) {
            return false;
        }
        // Arbitration happens before any registry change, so a refused request leaves the
        // citizen's existing movement untouched.
        if (!CitizenActionArbitrator.tryAcquire(citizen, priority)) {
            return false;
        }
        // This also runs for autonomous starts, because both player-follow paths come through
        // here.
        notifyPlayerEngaged(citizen);

        FOLLOWERS.put(citizen.getUUID(), player.getUUID());
        CITIZEN_FOLLOWERS.remove(citizen.getUUID());
        ESCORTS.remove(citizen.getUUID());
        // Drops whatever path the citizen had; the next tick issues navigation toward the target.
        citizen.getNavigation().stop();
        return true;
    }

    /**
     * The UUID comparison refuses self-follow, and no player-engaged notification is sent for
     * citizen targets.
     */
    public static boolean startAutonomousCitizen(AbstractEntityCitizen citizen, AbstractEntityCitizen target) {
        if (citizen == null || target == null || !citizen.isAlive() || !target.isAlive()
                || citizen.level().isClientSide() || citizen.level() != target.level()
                || citizen.getUUID().equals(target.getUUID())) {
            return false;
        }
        if (!CitizenActionArbitrator.tryAcquire(citizen, CitizenActionArbitrator.Priority.AUTONOMOUS)) {
            return false;
        }

        CITIZEN_FOLLOWERS.put(citizen.getUUID(), target.getUUID());
        FOLLOWERS.remove(citizen.getUUID());
        ESCORTS.remove(citizen.getUUID());
        citizen.getNavigation().stop();
        return true;
    }

    /**
     * Tells the social conversation system that a player has engaged this citizen.
     */
    private static void notifyPlayerEngaged(final AbstractEntityCitizen citizen) {
        try {
            if (citizen.getCitizenData() != null) {
                SocialConversationManager.notifyPlayerEngaged(
                        CitizenIdentity.from(citizen.getCitizenData()));
            }
        } catch (final RuntimeException ignored) {
            // Following must not fail because the notification failed.
        }
    }

    /**
     * Ends only a player follow; clear removes the arbitration entry whatever its priority, not
     * just the follow's own claim.
     */
    public static boolean stop(AbstractEntityCitizen citizen) {
        if (citizen == null) {
            return false;
        }
        boolean removed = FOLLOWERS.remove(citizen.getUUID()) != null;
        if (removed) {
            citizen.getNavigation().stop();
            CitizenActionArbitrator.clear(citizen.getUUID());
        }
        return removed;
    }

    public static boolean stopCitizenFollow(AbstractEntityCitizen citizen) {
        if (citizen == null) {
            return false;
        }
        boolean removed = CITIZEN_FOLLOWERS.remove(citizen.getUUID()) != null;
        if (removed) {
            citizen.getNavigation().stop();
            CitizenActionArbitrator.clear(citizen.getUUID());
        }
        return removed;
    }

    /**
     * Ends a player follow or a citizen follow but leaves an escort in place; returns true if
     * either registry held the citizen.
     */
    public static boolean stopAnyFollow(AbstractEntityCitizen citizen) {
        if (citizen == null) {
            return false;
        }
        boolean player = FOLLOWERS.remove(citizen.getUUID()) != null;
        boolean otherCitizen = CITIZEN_FOLLOWERS.remove(citizen.getUUID()) != null;
        if (player || otherCitizen) {
            citizen.getNavigation().stop();
            CitizenActionArbitrator.clear(citizen.getUUID());
        }
        return player || otherCitizen;
    }

    public static boolean isFollowing(AbstractEntityCitizen citizen) {
        return citizen != null && FOLLOWERS.containsKey(citizen.getUUID());
    }

    public static boolean isFollowingCitizen(AbstractEntityCitizen citizen) {
        return citizen != null && CITIZEN_FOLLOWERS.containsKey(citizen.getUUID());
    }

    /**
     * Starts a social escort. It accepts players, citizens and any other server entity as the
     * target and uses SOCIAL priority: lower than explicit player ownership, but higher than
     * autonomous follow/MoveTo.
     */
    public static boolean startEscort(AbstractEntityCitizen citizen, Entity target) {
        if (citizen == null || target == null || !citizen.isAlive() || !target.isAlive()
                || citizen.level().isClientSide() || citizen.level() != target.level()
                || citizen.getUUID().equals(target.getUUID())) {
            return false;
        }
        if (!CitizenActionArbitrator.tryAcquire(citizen, CitizenActionArbitrator.Priority.SOCIAL)) {
            return false;
        }

        ESCORTS.put(citizen.getUUID(), target.getUUID());
        FOLLOWERS.remove(citizen.getUUID());
        CITIZEN_FOLLOWERS.remove(citizen.getUUID());
        citizen.getNavigation().stop();
        return true;
    }

    /**
     * Ends only an escort and clears the arbitration entry whatever priority owns it.
     */
    public static boolean stopEscort(AbstractEntityCitizen citizen) {
        if (citizen == null) {
            return false;
        }
        boolean removed = ESCORTS.remove(citizen.getUUID()) != null;
        if (removed) {
            citizen.getNavigation().stop();
            CitizenActionArbitrator.clear(citizen.getUUID());
        }
        return removed;
    }

    public static boolean isEscorting(AbstractEntityCitizen citizen) {
        return citizen != null && ESCORTS.containsKey(citizen.getUUID());
    }

    /**
     * Feeds the arbitrator's liveness check. A citizen that is only the target of someone's escort
     * still counts as moving, so its own claim is not dropped as stale. containsValue scans every
     * escort entry.
     */
    public static boolean hasTemporaryMovement(AbstractEntityCitizen citizen) {
        return isFollowing(citizen) || isFollowingCitizen(citizen) || isEscorting(citizen)
                || (citizen != null && ESCORTS.containsValue(citizen.getUUID()));
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // Evaluate every registration once per tick; finished ones are dropped.
        FOLLOWERS.entrySet().removeIf(entry -> !tickFollower(server, entry.getKey(), entry.getValue()));
        CITIZEN_FOLLOWERS.entrySet().removeIf(entry ->
                !tickCitizenFollower(server, entry.getKey(), entry.getValue()));
        ESCORTS.entrySet().removeIf(entry -> !tickEscort(server, entry.getKey(), entry.getValue()));
    }

    private static boolean tickCitizenFollower(MinecraftServer server, UUID citizenId, UUID targetId) {
        AbstractEntityCitizen citizen = findCitizen(server, citizenId);
        AbstractEntityCitizen target = findCitizen(server, targetId);
        // A missing, dead, cross-level or self target ends the follow. release only frees an
        // AUTONOMOUS claim, so an owner that has taken over keeps its claim.
        if (citizen == null || !citizen.isAlive() || target == null || !target.isAlive()
                || citizen.level() != target.level() || citizen.getUUID().equals(target.getUUID())) {
            if (citizen != null) {
                citizen.getNavigation().stop();
                CitizenActionArbitrator.release(citizen, CitizenActionArbitrator.Priority.AUTONOMOUS);
            }
            return false;
        }
        // A higher owner now steers the citizen, so the follow ends without stopping navigation
        // that belongs to that owner.
        if (CitizenActionArbitrator.isBlockedByHigherPriority(
                citizen, CitizenActionArbitrator.Priority.AUTONOMOUS)) {
            CitizenActionArbitrator.release(citizen, CitizenActionArbitrator.Priority.AUTONOMOUS);
            return false;
        }

        double distanceSquared = citizen.distanceToSqr(target);
        // Range checks run from farthest out; in the other order, every target past 48 blocks
        // would be teleported to regardless of the 128-block limit. At 10 blocks (100) the citizen
        // walks, at 50 (2500) it teleports, and at 200 (40000) the follow ends.
        if (distanceSquared > MAX_DISTANCE_SQUARED) {
            citizen.getNavigation().stop();
            CitizenActionArbitrator.release(citizen, CitizenActionArbitrator.Priority.AUTONOMOUS);
            return false;
        }
        if (distanceSquared > TELEPORT_DISTANCE_SQUARED) {
            TeleportHelper.teleportCitizen(
                    citizen, citizen.getCommandSenderWorld(), target.blockPosition());
            // Teleporting keeps the registration; the next tick measures again from the new
            // position.
            return true;
        }
        if (distanceSquared > FOLLOW_DISTANCE_SQUARED) {
            citizen.getNavigation().moveTo(target, FOLLOW_SPEED);
        } else {
            citizen.getNavigation().stop();
        }
        return true;
    }
    /**
     * Mirrors tickCitizenFollower at SOCIAL priority but resolves the target as any entity, so
     * escorting a player or a mob works the same way.
     */
    private static boolean tickEscort(
            final MinecraftServer server, final UUID citizenId, final UUID targetId) {
        final AbstractEntityCitizen citizen = findCitizen(server, citizenId);
        final Entity target = findEntity(server, targetId);
        if (citizen == null || !citizen.isAlive() || target == null || !target.isAlive()
                || citizen.level() != target.level()) {
            if (citizen != null) {
                citizen.getNavigation().stop();
                CitizenActionArbitrator.release(citizen, CitizenActionArbitrator.Priority.SOCIAL);
            }
            return false;
        }
        if (CitizenActionArbitrator.isBlockedByHigherPriority(
                citizen, CitizenActionArbitrator.Priority.SOCIAL)) {
            CitizenActionArbitrator.release(citizen, CitizenActionArbitrator.Priority.SOCIAL);
            return false;
        }
        final double distanceSquared = citizen.distanceToSqr(target);
        if (distanceSquared > MAX_DISTANCE_SQUARED) {
            citizen.getNavigation().stop();
            CitizenActionArbitrator.release(citizen, CitizenActionArbitrator.Priority.SOCIAL);
            return false;
        }
        if (distanceSquared > TELEPORT_DISTANCE_SQUARED) {
            TeleportHelper.teleportCitizen(
                    citizen, citizen.getCommandSenderWorld(), target.blockPosition());
            return true;
        }
        if (distanceSquared > FOLLOW_DISTANCE_SQUARED) {
            citizen.getNavigation().moveTo(target, FOLLOW_SPEED);
        } else {
            citizen.getNavigation().stop();
        }
        return true;
    }


    private static boolean tickFollower(MinecraftServer server, UUID citizenId, UUID playerId) {
        AbstractEntityCitizen citizen = findCitizen(server, citizenId);
        // Players resolve only through the player list, so a player who has left ends the follow.
        ServerPlayer player = server.getPlayerList().getPlayer(playerId);
        if (citizen == null || !citizen.isAlive() || player == null || !player.isAlive()) {
            if (citizen != null) {
                citizen.getNavigation().stop();
                // Player follows clear the arbitration entry outright instead of releasing one
                // priority, because they may be held at PLAYER or at AUTONOMOUS.
                CitizenActionArbitrator.clear(citizen.getUUID());
            }
            return false;
        }
        // A player in another dimension ends the follow; no cross-dimension teleport is tried.
        if (citizen.level() != player.level()) {
            citizen.getNavigation().stop();
            CitizenActionArbitrator.clear(citizen.getUUID());
            return false;
        }
        CitizenActionArbitrator.Priority priority =
                CitizenActionArbitrator.ownerOf(citizen.getUUID());
        // Continues only while the citizen is owned at PLAYER or AUTONOMOUS; a SOCIAL owner or no
        // owner ends the follow without touching navigation or the arbitrator.
        if (priority != CitizenActionArbitrator.Priority.PLAYER
                && priority != CitizenActionArbitrator.Priority.AUTONOMOUS) {
            return false;
        }

        double distanceSquared = citizen.distanceToSqr(player);
        if (distanceSquared > MAX_DISTANCE_SQUARED) {
            citizen.getNavigation().stop();
            CitizenActionArbitrator.clear(citizen.getUUID());
            return false;
        }
        if (distanceSquared > TELEPORT_DISTANCE_SQUARED) {
            TeleportHelper.teleportCitizen(
                    citizen, citizen.getCommandSenderWorld(), player.blockPosition());
            return true;
        }
        if (distanceSquared > FOLLOW_DISTANCE_SQUARED) {
            citizen.getNavigation().moveTo(player, FOLLOW_SPEED);
        } else {
            citizen.getNavigation().stop();
        }
        return true;
    }

    /**
     * An entity with this UUID that is not a citizen resolves to null.
     */
    private static AbstractEntityCitizen findCitizen(MinecraftServer server, UUID citizenId) {
        Entity entity = findEntity(server, citizenId);
        return entity instanceof AbstractEntityCitizen citizen ? citizen : null;
    }

    private static Entity findEntity(MinecraftServer server, UUID entityId) {
        // Searches the loaded levels in turn and returns the first hit, so lookups work across
        // dimensions; an entity that is not loaded gives null.
        for (ServerLevel level : server.getAllLevels()) {
            Entity entity = level.getEntity(entityId);
            if (entity != null) {
                return entity;
            }
        }
        return null;
    }


    /**
     * CitizenActionExecutor runs only MOVE_TO, so a FOLLOW action from the parser is not executed
     * there, and its parameters carry no target.
     */
    @Override
    public CitizenActionType getType() {
        return CitizenActionType.FOLLOW;
    }

    @Override
    public Map<String, Object> getParameters() {
        return Map.of();
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public String getDescription() {
        return "Follow a player";
    }
}
