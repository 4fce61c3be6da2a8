/*
 * Handles four client requests about one citizen's relationship map: viewing it, setting one
 * entry, removing one entry and clearing them all. Each handler queues its work with enqueueWork
 * and silently drops the request unless the sender is a living ServerPlayer. It then checks
 * permission from operator level 2 together with the colony's own management check, and resolves
 * the citizen inside the requested colony. The outcome goes back to the sender as a result payload
 * carrying either a failure message, or the citizen's serialized identity plus its relationships
 * sorted into labelled views. The permission, existence and validation decisions for changes come
 * from decideSet and mutationRefusal, which work on plain booleans and strings. A RuntimeException
 * during the profile work is logged and turned into a generic failure reply.
 */
package com.daltaren.minecoloniesai.mcai;

import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.quests.IQuestParticipant;
import com.mojang.logging.LogUtils;
import com.daltaren.minecoloniesai.citizen.CitizenIdentity;
import com.daltaren.minecoloniesai.citizen.CitizenIntegration;
import com.daltaren.minecoloniesai.citizen.CitizenProfile;
import com.daltaren.minecoloniesai.citizen.CitizenProfileRepository;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.slf4j.Logger;

/**
 * Holds only static members; the private constructor prevents instances.
 */
public final class McaiCitizenRelationshipsService {

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Change callback for the throwaway CitizenProfile built in currentViews; running it does
     * nothing.
     */
    private static final Runnable NO_OP = () -> {};

    private McaiCitizenRelationshipsService() {
    }

    /**
     * Read-only path: it looks up an existing profile and never creates one. A missing colony and
     * a missing citizen both produce the same "no longer exists" reply.
     */
    public static void handleRequest(RequestMcaiCitizenRelationshipsPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // No reply is sent when the sender is not a living server player.
            if (!(context.player() instanceof ServerPlayer player) || !player.isAlive()) return;
            ServerLevel level = player.serverLevel();

            // When the colony id matches no colony, the colony half of the check is false and only
            // the operator flag is left to McaiPermissions.
            boolean hasPermission = McaiPermissions.canManageColony(
                player.hasPermissions(2),
                CitizenIntegration.colonyById(level, payload.colonyId())
                    .map(colony -> CitizenIntegration.canManageColony(colony, player))
                    .orElse(false)
            );
            if (!hasPermission) {
                reply(player, McaiCitizenRelationshipsResultPayload.failure(payload.colonyId(), payload.citizenId(),
                    "You do not have permission to view citizen relationships."));
                return;
            }

            // Empty when either the colony or the citizen in it cannot be found.
            Optional<ICitizenData> citizen = resolveCitizen(level, payload.colonyId(), payload.citizenId());
            if (citizen.isEmpty()) {
                reply(player, McaiCitizenRelationshipsResultPayload.failure(payload.colonyId(), payload.citizenId(),
                    "That citizen no longer exists."));
                return;
            }

            // Identity building and the profile store read are covered here; the log line keeps
            // the stack trace, while the client gets only a fixed message.
            try {
                CitizenIdentity identity = CitizenIdentity.from(citizen.get());
                reply(player, McaiCitizenRelationshipsResultPayload.state(payload.colonyId(), payload.citizenId(),
                    identity.serialized(), currentViews(level, identity, citizen.get().getName(), payload.colonyId())));
            } catch (RuntimeException exception) {
                LOGGER.warn("[mcai] relationships load failed for colony {} citizen {}",
                    payload.colonyId(), payload.citizenId(), exception);
                reply(player, McaiCitizenRelationshipsResultPayload.failure(payload.colonyId(), payload.citizenId(),
                    "Could not read this citizen's relationships."));
            }
        });
    }

    /**
     * Unlike the read path, existence is checked as colony and then citizen, so the refusal says
     * which one is gone. A citizen-form key must also name a citizen of the same colony, and the
     * profile is created if the citizen has none yet.
     */
    public static void handleSet(SetMcaiCitizenRelationshipPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player) || !player.isAlive()) return;
            ServerLevel level = player.serverLevel();

            boolean hasPermission = McaiPermissions.canManageColony(
                player.hasPermissions(2),
                CitizenIntegration.colonyById(level, payload.colonyId())
                    .map(colony -> CitizenIntegration.canManageColony(colony, player))
                    .orElse(false)
            );
            // For an unauthorized sender the lookup is skipped. The empty Optional and the false
            // colony flag below still leave the permission refusal first, because mutationRefusal
            // tests authorization before anything else.
            Optional<ICitizenData> citizen = hasPermission
                ? resolveCitizen(level, payload.colonyId(), payload.citizenId())
                : Optional.empty();
            // The empty-string fallback appears only when the citizen is absent, and then
            // decideSet refuses before validateSet ever sees it.
            String subjectKey = citizen.map(data -> CitizenIdentity.from(data).serialized()).orElse("");

            SetDecision decision = decideSet(
                hasPermission,
                hasPermission && colonyExists(level, payload.colonyId()),
                citizen.isPresent(),
                subjectKey,
                payload.key(),
                payload.value()
            );
            // On refusal, decision.message() already holds the text for the client.
            if (!decision.apply()) {
                reply(player, McaiCitizenRelationshipsResultPayload.failure(
                    payload.colonyId(), payload.citizenId(), decision.message()));
                return;
            }

            try {
                // A citizen target must be an existing citizen of the same colony;
                // citizen ids are only meaningful within their colony.
                McaiCitizenRelationships.CitizenKey targetKey =
                    McaiCitizenRelationships.parseCitizenKey(decision.key());
                // parseCitizenKey returns null for keys that are not in citizen form, for example
                // player keys, so those keys skip this colony check.
                if (targetKey != null) {
                    // Example: for a subject in colony 3, a key naming colony 5 is refused here,
                    // and no lookup is made in colony 5.
                    boolean sameColony = targetKey.colonyId() == payload.colonyId();
                    boolean targetExists = sameColony
                        && CitizenIntegration.colonyById(level, targetKey.colonyId())
                            .flatMap(colony -> CitizenIntegration.findCitizenData(colony, targetKey.citizenId()))
                            .isPresent();
                    if (!sameColony || !targetExists) {
                        reply(player, McaiCitizenRelationshipsResultPayload.failure(
                            payload.colonyId(), payload.citizenId(),
                            "That citizen is not in this colony."));
                        return;
                    }
                }

                // orElseThrow cannot throw here, because an applied decision required
                // citizenExists to be true. getOrCreate stores a new profile if the citizen had
                // none.
                CitizenProfile profile = CitizenProfileRepository.get(level)
                    .getOrCreate(CitizenIdentity.from(citizen.orElseThrow()), citizen.orElseThrow().getName());
                // The entry is stored with the level's current game time.
                profile.setRelationship(decision.key(), decision.value(), level.getGameTime());

                // The message and the stored entry both use decision.value(), the value returned
                // by validation, not the raw payload value. The views are rebuilt from the profile
                // after the write.
                reply(player, McaiCitizenRelationshipsResultPayload.success(payload.colonyId(), payload.citizenId(),
                    "Relationship set to " + decision.value() + ".",
                    subjectKey, views(level, payload.colonyId(), profile.relationshipsView())));
            } catch (RuntimeException exception) {
                LOGGER.warn("[mcai] relationship set failed for colony {} citizen {}",
                    payload.colonyId(), payload.citizenId(), exception);
                reply(player, McaiCitizenRelationshipsResultPayload.failure(payload.colonyId(), payload.citizenId(),
                    "Could not set relationship: internal error."));
            }
        });
    }

    /**
     * The key is not validated beyond null or blank. Even a delete that finds nothing goes through
     * getOrCreate, so the citizen may end up with a stored, empty profile.
     */
    public static void handleDelete(DeleteMcaiCitizenRelationshipPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player) || !player.isAlive()) return;
            ServerLevel level = player.serverLevel();

            boolean hasPermission = McaiPermissions.canManageColony(
                player.hasPermissions(2),
                CitizenIntegration.colonyById(level, payload.colonyId())
                    .map(colony -> CitizenIntegration.canManageColony(colony, player))
                    .orElse(false)
            );
            Optional<ICitizenData> citizen = hasPermission
                ? resolveCitizen(level, payload.colonyId(), payload.citizenId())
                : Optional.empty();
            Optional<String> refusal = mutationRefusal(hasPermission,
                hasPermission && colonyExists(level, payload.colonyId()), citizen.isPresent());
            if (refusal.isPresent()) {
                reply(player, McaiCitizenRelationshipsResultPayload.failure(
                    payload.colonyId(), payload.citizenId(), refusal.get()));
                return;
            }

            try {
                CitizenIdentity identity = CitizenIdentity.from(citizen.orElseThrow());
                CitizenProfile profile = CitizenProfileRepository.get(level)
                    .getOrCreate(identity, citizen.orElseThrow().getName());
                // Short-circuits on a null or blank key, so removed stays false and
                // removeRelationship is not called.
                boolean removed = payload.key() != null
                    && !payload.key().isBlank()
                    && profile.removeRelationship(payload.key());

                // Both outcomes count as success; only the message differs.
                reply(player, McaiCitizenRelationshipsResultPayload.success(payload.colonyId(), payload.citizenId(),
                    removed ? "Relationship removed." : "That relationship was already gone.",
                    identity.serialized(), views(level, payload.colonyId(), profile.relationshipsView())));
            } catch (RuntimeException exception) {
                LOGGER.warn("[mcai] relationship delete failed for colony {} citizen {}",
                    payload.colonyId(), payload.citizenId(), exception);
                reply(player, McaiCitizenRelationshipsResultPayload.failure(payload.colonyId(), payload.citizenId(),
                    "Could not remove relationship: internal error."));
            }
        });
    }

    /**
     * Uses the same refusal order as delete, then empties the profile and reports how many entries
     * it held.
     */
    public static void handleClear(ClearMcaiCitizenRelationshipsPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player) || !player.isAlive()) return;
            ServerLevel level = player.serverLevel();

            boolean hasPermission = McaiPermissions.canManageColony(
                player.hasPermissions(2),
                CitizenIntegration.colonyById(level, payload.colonyId())
                    .map(colony -> CitizenIntegration.canManageColony(colony, player))
                    .orElse(false)
            );
            Optional<ICitizenData> citizen = hasPermission
                ? resolveCitizen(level, payload.colonyId(), payload.citizenId())
                : Optional.empty();
            Optional<String> refusal = mutationRefusal(hasPermission,
                hasPermission && colonyExists(level, payload.colonyId()), citizen.isPresent());
            if (refusal.isPresent()) {
                reply(player, McaiCitizenRelationshipsResultPayload.failure(
                    payload.colonyId(), payload.citizenId(), refusal.get()));
                return;
            }

            try {
                CitizenIdentity identity = CitizenIdentity.from(citizen.orElseThrow());
                CitizenProfile profile = CitizenProfileRepository.get(level)
                    .getOrCreate(identity, citizen.orElseThrow().getName());
                // The count is read before clearing so the reply can report what was removed: 1
                // gives "Cleared 1 relationship.", while 0 or 3 take the plural "relationships".
                int cleared = profile.relationshipCount();
                profile.clearRelationships();

                reply(player, McaiCitizenRelationshipsResultPayload.success(payload.colonyId(), payload.citizenId(),
                    "Cleared " + cleared + " relationship" + (cleared == 1 ? "" : "s") + ".",
                    identity.serialized(), views(level, payload.colonyId(), profile.relationshipsView())));
            } catch (RuntimeException exception) {
                LOGGER.warn("[mcai] relationship clear failed for colony {} citizen {}",
                    payload.colonyId(), payload.citizenId(), exception);
                reply(player, McaiCitizenRelationshipsResultPayload.failure(payload.colonyId(), payload.citizenId(),
                    "Could not clear relationships: internal error."));
            }
        });
    }

    /**
     * The outcome of a relationship set, decided without touching a
     * {@link ServerPlayer} or the profile store.
     */
    record SetDecision(boolean apply, String key, int value, String message) {

        /**
         * Key and value are unused when apply is false; handleSet replies and returns before
         * reading them.
         */
        static SetDecision refuse(String message) {
            return new SetDecision(false, "", 0, message);
        }

        /**
         * The message is built from the accepted value, the same wording handleSet sends on
         * success.
         */
        static SetDecision accept(String key, int value) {
            return new SetDecision(true, key, value, "Relationship set to " + value + ".");
        }
    }

    /**
     * Decides a relationship set. Authorization and the colony/citizen-existence
     * checks come first, in the order of {@link #mutationRefusal}; key/value
     * validation runs last, against the already-verified subject.
     */
    static SetDecision decideSet(
        boolean authorized,
        boolean colonyExists,
        boolean citizenExists,
        String subjectKey,
        String key,
        int value
    ) {
        // The first failing check decides the message; for example, an authorized request whose
        // colony is gone gets the colony message even if the citizen is also missing.
        Optional<String> refusal = mutationRefusal(authorized, colonyExists, citizenExists);
        if (refusal.isPresent()) return SetDecision.refuse(refusal.get());
        McaiCitizenRelationships.SetResult validation =
            McaiCitizenRelationships.validateSet(subjectKey, key, value);
        // The validator's error is appended to a fixed prefix, giving text like "Could not set
        // relationship: " followed by that error.
        if (!validation.valid()) return SetDecision.refuse("Could not set relationship: " + validation.error());
        // Key and value are taken from the validation result rather than from the arguments, so
        // what validateSet returns is what gets stored.
        return SetDecision.accept(validation.key(), validation.value());
    }

    /**
     * Checks permission, then colony, then citizen, in that order. Empty when the
     * mutation may proceed.
     */
    static Optional<String> mutationRefusal(boolean authorized, boolean colonyExists, boolean citizenExists) {
        if (!authorized) return Optional.of("You do not have permission to edit citizen relationships.");
        if (!colonyExists) return Optional.of("That colony no longer exists.");
        if (!citizenExists) return Optional.of("That citizen no longer exists.");
        return Optional.empty();
    }

    /**
     * Strongest feelings first, then by label, case-insensitively.
     */
    static List<McaiRelationshipView> sort(List<McaiRelationshipView> views) {
        // Sorting on the negated magnitude puts the largest absolute value first. Example:
        // bob=-80, Ann=50, alice=80 map to -80, -50 and -80. The tie at -80 is broken by
        // lower-cased label, so the order becomes alice, bob, Ann. The returned list comes from
        // Stream.toList and cannot be modified.
        return views.stream()
            .sorted(
                Comparator.<McaiRelationshipView>comparingInt(view -> -Math.abs(view.value()))
                    .thenComparing(view -> view.targetLabel().toLowerCase(Locale.ROOT))
            ).toList();
    }

    /**
     * Builds views for the read path without writing to the profile store, since it uses
     * existing() instead of getOrCreate.
     */
    private static List<McaiRelationshipView> currentViews(
        ServerLevel level,
        CitizenIdentity identity,
        String name,
        int subjectColonyId
    ) {
        // An absent profile is not an error: a throwaway profile that is never
        // stored supplies the empty view.
        Map<String, Integer> relationships = CitizenProfileRepository.get(level)
            .existing(identity)
            .map(CitizenProfile::relationshipsView)
            .orElseGet(() -> new CitizenProfile(identity, name, NO_OP).relationshipsView());
        return views(level, subjectColonyId, relationships);
    }

    /**
     * Maps each entry to a view with its kind, display label and value, then sorts the result. A
     * null map value is shown as 0.
     */
    private static List<McaiRelationshipView> views(
        ServerLevel level,
        int subjectColonyId,
        Map<String, Integer> relationships
    ) {
        // label() tolerates a null server.
        MinecraftServer server = level.getServer();
        return sort(relationships.entrySet().stream().map(entry -> new McaiRelationshipView(
            entry.getKey(),
            McaiCitizenRelationships.kindOf(entry.getKey()),
            label(server, level, entry.getKey()),
            entry.getValue() == null ? 0 : entry.getValue()
        )).toList());
    }

    // Player keys: online name, then the profile cache, then a short UUID prefix.
    // Citizen keys: the citizen's name, or a placeholder with its ids.
    private static String label(MinecraftServer server, ServerLevel level, String key) {
        // Null when the key is not in player form; the code then tries the citizen form.
        UUID playerUuid = McaiCitizenRelationships.parsePlayerUuid(key);
        if (playerUuid != null) {
            // With a null server, the online lookup is skipped and online stays null.
            ServerPlayer online = server == null ? null : server.getPlayerList().getPlayer(playerUuid);
            if (online != null) return "Player " + online.getGameProfile().getName();
            if (server != null && server.getProfileCache() != null) {
                String cached = server.getProfileCache().get(playerUuid).map(profile -> profile.getName()).orElse(null);
                if (cached != null && !cached.isBlank()) return "Player " + cached;
            }
            // Last resort: a short visible id rather than the full UUID.
            return "Player " + playerUuid.toString().substring(0, 8);
        }
        McaiCitizenRelationships.CitizenKey citizenKey = McaiCitizenRelationships.parseCitizenKey(key);
        if (citizenKey != null) {
            // When the colony or citizen cannot be found, the ids are shown instead, for example
            // "(unknown citizen 2:7)" for colony 2, citizen 7.
            return CitizenIntegration.colonyById(level, citizenKey.colonyId())
                .flatMap(colony -> CitizenIntegration.findCitizenData(colony, citizenKey.citizenId()))
                .map(IQuestParticipant::getName)
                .orElse("(unknown citizen " + citizenKey.colonyId() + ":" + citizenKey.citizenId() + ")");
        }
        // A key in neither form is shown unchanged as its own label.
        return key;
    }

    /**
     * Used only to pick between the colony and citizen refusals in the change handlers.
     */
    private static boolean colonyExists(ServerLevel level, int colonyId) {
        return CitizenIntegration.colonyById(level, colonyId).isPresent();
    }

    /**
     * Combines both lookups, so an empty result does not say whether the colony or the citizen was
     * missing.
     */
    private static Optional<ICitizenData> resolveCitizen(ServerLevel level, int colonyId, int citizenId) {
        Optional<IColony> colony = CitizenIntegration.colonyById(level, colonyId);
        return colony.flatMap(value -> CitizenIntegration.findCitizenData(value, citizenId));
    }

    /**
     * Sends the payload to this one player only.
     */
    private static void reply(ServerPlayer player, McaiCitizenRelationshipsResultPayload payload) {
        PacketDistributor.sendToPlayer(player, payload);
    }
}
