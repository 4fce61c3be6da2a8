package com.daltaren.minecoloniesai.intention.validation;

import java.util.UUID;

/**
 * Read-only world/colony queries that intention feasibility depends on, kept behind an
 * interface so {@link IntentionValidator} needs no game objects.
 */
public interface IntentionWorldGateway {
    /** @return {@code true} when an entity is currently loaded for the citizen */
    boolean selfEntityLoaded();

    /** @return {@code true} when the colony is currently under a raid */
    boolean colonyUnderRaid();

    /** @return {@code true} when the citizen is currently asleep */
    boolean selfAsleep();

    /** @return {@code true} when the citizen is currently sick */
    boolean selfSick();

    /** @return {@code true} when the citizen is currently mourning */
    boolean selfMourning();

    /** @return {@code true} when the citizen's AI is in a critical state */
    boolean selfInCriticalAiState();

    /** @return {@code true} when the citizen holds a work assignment */
    boolean selfHasWorkAssignment();

    /** @return {@code true} when the citizen needs food */
    boolean selfNeedsFood();

    /** @return {@code true} when the citizen has a known home */
    boolean selfHasHome();

    /** @return {@code true} when the citizen has a known bed */
    boolean selfHasBed();

    /** @return {@code true} when the colony's world time reads as night */
    boolean nightAtColony();

    /** @return {@code true} when the citizen is following a player */
    boolean selfIsFollowingPlayer();

    /** @return {@code true} when the citizen is at home */
    boolean selfIsAtHome();

    /** @return {@code true} when the citizen is already heading home */
    boolean selfIsHeadingHome();

    /** @return {@code true} when the player with {@code playerId} is connected */
    boolean isPlayerConnected(UUID playerId);

    /** @return {@code true} when {@code citizenId} resolves to a citizen of the colony */
    boolean colonyCitizenExists(int citizenId);

    /** @return {@code true} when {@code (x, y, z)} is a real position (LOCATION) */
    default boolean locationIsReal(int x, int y, int z) {
        // With this default false, every MOVE_TO fails as TARGET_NOT_FOUND until an implementation
        // overrides it.
        return false;
    }

    /** @return {@code true} when the colony has a building that can serve food */
    default boolean colonyHasFoodBuilding() {
        // With this default false, GET_FOOD ends in NO_EAT_CAPABLE_BUILDING whenever the citizen
        // needs food and nothing blocks it.
        return false;
    }

    /** @return {@code true} when the citizen's work-building position is known */
    default boolean selfHasWorkBuildingPosition() {
        // With this default false, RETURN_TO_WORK is always MISSING_REQUIRED_CONDITION.
        return false;
    }

    /** @return {@code true} when the citizen is already at its work building or heading there */
    default boolean selfAtOrHeadingToWork() {
        // This is only consulted after selfHasWorkBuildingPosition passes, so it matters only when
        // that method is overridden.
        return false;
    }

    /** @return {@code true} when the citizen has a known position; defaults to existence */
    default boolean colonyCitizenHasPosition(int citizenId) {
        // Because this delegates to existence, VISIT's position check adds nothing beyond its
        // existence check unless an implementation overrides it.
        return colonyCitizenExists(citizenId);
    }

    /** @return {@code true} when the citizen is following another citizen */
    default boolean selfIsFollowingCitizen() {
        // With this default false, STOP_FOLLOWING depends on selfIsFollowingPlayer alone.
        return false;
    }
}
