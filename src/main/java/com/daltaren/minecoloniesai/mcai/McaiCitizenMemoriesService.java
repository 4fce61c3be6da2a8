/*
 * Serves the four client requests on a citizen's stored memories: read, add, delete and clear.
 * Each handler queues its work with enqueueWork, drops the request silently unless the sender is a
 * living ServerPlayer, and checks permission through McaiPermissions using operator level 2 or the
 * colony's own management check. It then resolves the citizen and replies with a
 * McaiCitizenMemoriesResultPayload. The three mutating handlers share mutationRefusal, so their
 * refusal order and wording match, and add also runs its fields through McaiCitizenMemories
 * validation via decideAdd. Reads never create a profile, while mutations go through getOrCreate,
 * and a RuntimeException is logged and turned into a failure reply.
 */
package com.daltaren.minecoloniesai.mcai;

import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.api.colony.IColony;
import com.mojang.logging.LogUtils;
import com.daltaren.minecoloniesai.citizen.CitizenIdentity;
import com.daltaren.minecoloniesai.citizen.CitizenIntegration;
import com.daltaren.minecoloniesai.citizen.CitizenMemory;
import com.daltaren.minecoloniesai.citizen.CitizenProfile;
import com.daltaren.minecoloniesai.citizen.CitizenProfileRepository;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.slf4j.Logger;

/**
 * Server-side reader/mutator for durable citizen memories.
 */
public final class McaiCitizenMemoriesService {

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Passed as the Runnable argument when currentViews builds a throwaway CitizenProfile that is
     * never stored, so running it has no effect.
     */
    private static final Runnable NO_OP = () -> {
    };

    /**
     * Holds only static handlers and helpers, so it is never instantiated.
     */
    private McaiCitizenMemoriesService() {
    }

    /**
     * Read-only handler that answers with the citizen's current memories and never creates a
     * profile. It has no separate colony check: an operator asking about a missing colony passes
     * the permission check, then gets "That citizen no longer exists." because resolveCitizen
     * comes back empty.
     */
    public static void handleRequest(RequestMcaiCitizenMemoriesPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // Requests from a non-server or dead player get no reply at all, not even a failure.
            if (!(context.player() instanceof ServerPlayer player) || !player.isAlive()) {
                return;
            }
            ServerLevel level = player.serverLevel();
            // A missing colony supplies false for the colony-management half, so only operator
            // level 2 can pass for an unknown colony id.
            if (!McaiPermissions.canManageColony(
                    player.hasPermissions(2),
                    CitizenIntegration.colonyById(level, payload.colonyId())
                            .map(colony -> CitizenIntegration.canManageColony(colony, player))
                            .orElse(false)
            )) {
                reply(player, McaiCitizenMemoriesResultPayload.failure(
                        payload.colonyId(),
                        payload.citizenId(),
                        "You do not have permission to view citizen memories."
                ));
                return;
            }
            // Resolved only after permission passes, so unauthorized players never cause a citizen
            // lookup.
            Optional<ICitizenData> citizen = resolveCitizen(level, payload.colonyId(), payload.citizenId());
            if (citizen.isEmpty()) {
                reply(player, McaiCitizenMemoriesResultPayload.failure(
                        payload.colonyId(),
                        payload.citizenId(),
                        "That citizen no longer exists."
                ));
                return;
            }
            try {
                // Identity building and the profile read sit inside the try, so a failure in
                // either becomes the generic "Could not read" reply instead of an unhandled
                // exception.
                CitizenIdentity identity = CitizenIdentity.from(citizen.get());
                reply(player, McaiCitizenMemoriesResultPayload.state(
                        payload.colonyId(),
                        payload.citizenId(),
                        currentViews(level, identity, citizen.get().getName())
                ));
            } catch (RuntimeException exception) {
                // The trailing exception argument has no placeholder, so SLF4J logs it with its
                // stack trace.
                LOGGER.warn("[mcai] memories load failed for colony {} citizen {}",
                        payload.colonyId(), payload.citizenId(), exception);
                reply(player, McaiCitizenMemoriesResultPayload.failure(
                        payload.colonyId(),
                        payload.citizenId(),
                        "Could not read this citizen's memories."
                ));
            }
        });
    }

    public static void handleAdd(AddMcaiCitizenMemoryPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player) || !player.isAlive()) {
                return;
            }
            ServerLevel level = player.serverLevel();
            boolean authorized = McaiPermissions.canManageColony(
                    player.hasPermissions(2),
                    CitizenIntegration.colonyById(level, payload.colonyId())
                            .map(colony -> CitizenIntegration.canManageColony(colony, player))
                            .orElse(false)
            );
            // The citizen is looked up only when authorized, but decideAdd still reports the
            // permission refusal first, so the empty Optional is never mistaken for a missing
            // citizen.
            Optional<ICitizenData> citizen = authorized
                    ? resolveCitizen(level, payload.colonyId(), payload.citizenId())
                    : Optional.empty();
            // Colony existence is passed as false when unauthorized, which cannot change the
            // outcome because mutationRefusal checks permission before colony.
            AddDecision decision = decideAdd(
                    authorized,
                    authorized && colonyExists(level, payload.colonyId()),
                    citizen.isPresent(),
                    payload.category(),
                    payload.subject(),
                    payload.text(),
                    payload.importance(),
                    payload.confidence()
            );
            // Covers permission, colony and citizen refusals as well as field validation errors,
            // all sent back with the message decideAdd chose.
            if (!decision.apply()) {
                reply(player, McaiCitizenMemoriesResultPayload.failure(
                        payload.colonyId(),
                        payload.citizenId(),
                        decision.message()
                ));
                return;
            }
            try {
                // Cannot be empty here, because decideAdd refuses whenever citizenExists is false.
                ICitizenData data = citizen.orElseThrow();
                CitizenIdentity identity = CitizenIdentity.from(data);
                // Creates the profile on the first added memory, using the citizen's current name.
                CitizenProfile profile = CitizenProfileRepository.get(level)
                        .getOrCreate(identity, data.getName());
                // The validated AddResult fields are learned, not the raw payload values.
                McaiCitizenMemories.AddResult ok = decision.result();
                // The count before learning tells a new memory from one merged into an existing
                // entry. For example, 3 before and 4 after gives "Memory added.", while 3 and 3
                // gives "Reinforced an existing memory."
                int before = profile.memoryCount();
                // Stamped with the level's game time, which viewsNewestFirst later sorts on.
                profile.learn(
                        level.getGameTime(),
                        ok.category(),
                        ok.subject(),
                        ok.text(),
                        ok.importance(),
                        ok.confidence()
                );
                String message = profile.memoryCount() > before
                        ? "Memory added."
                        : "Reinforced an existing memory.";
                reply(player, McaiCitizenMemoriesResultPayload.success(
                        payload.colonyId(),
                        payload.citizenId(),
                        message,
                        viewsNewestFirst(profile.memories())
                ));
            } catch (RuntimeException exception) {
                LOGGER.warn("[mcai] memory add failed for colony {} citizen {}",
                        payload.colonyId(), payload.citizenId(), exception);
                reply(player, McaiCitizenMemoriesResultPayload.failure(
                        payload.colonyId(),
                        payload.citizenId(),
                        "Could not add memory: internal error."
                ));
            }
        });
    }

    /**
     * Removes one memory by id, using the same permission, colony and citizen refusals as add, but
     * with no field validation.
     */
    public static void handleDelete(DeleteMcaiCitizenMemoryPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player) || !player.isAlive()) {
                return;
            }
            ServerLevel level = player.serverLevel();
            boolean authorized = McaiPermissions.canManageColony(
                    player.hasPermissions(2),
                    CitizenIntegration.colonyById(level, payload.colonyId())
                            .map(colony -> CitizenIntegration.canManageColony(colony, player))
                            .orElse(false)
            );
            Optional<ICitizenData> citizen = authorized
                    ? resolveCitizen(level, payload.colonyId(), payload.citizenId())
                    : Optional.empty();
            Optional<String> refusal = mutationRefusal(
                    authorized,
                    authorized && colonyExists(level, payload.colonyId()),
                    citizen.isPresent()
            );
            if (refusal.isPresent()) {
                reply(player, McaiCitizenMemoriesResultPayload.failure(
                        payload.colonyId(),
                        payload.citizenId(),
                        refusal.get()
                ));
                return;
            }
            try {
                // getOrCreate means a delete on a citizen with no profile yet creates an empty one
                // before finding nothing to remove.
                CitizenProfile profile = CitizenProfileRepository.get(level)
                        .getOrCreate(CitizenIdentity.from(citizen.orElseThrow()), citizen.orElseThrow().getName());
                // Short-circuits in order: a null id, or an id with no matching memory, yields
                // false without calling forgetMemory. Either case still replies with success and
                // "That memory was already gone.", so repeating a delete is harmless.
                boolean removed = payload.memoryId() != null
                        && profile.memoryById(payload.memoryId()).isPresent()
                        && profile.forgetMemory(payload.memoryId());
                String message = removed ? "Memory deleted." : "That memory was already gone.";
                reply(player, McaiCitizenMemoriesResultPayload.success(
                        payload.colonyId(),
                        payload.citizenId(),
                        message,
                        viewsNewestFirst(profile.memories())
                ));
            } catch (RuntimeException exception) {
                LOGGER.warn("[mcai] memory delete failed for colony {} citizen {}",
                        payload.colonyId(), payload.citizenId(), exception);
                reply(player, McaiCitizenMemoriesResultPayload.failure(
                        payload.colonyId(),
                        payload.citizenId(),
                        "Could not delete memory: internal error."
                ));
            }
        });
    }

    /**
     * Removes every memory of one citizen after the shared refusal checks.
     */
    public static void handleClear(ClearMcaiCitizenMemoriesPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player) || !player.isAlive()) {
                return;
            }
            ServerLevel level = player.serverLevel();
            boolean authorized = McaiPermissions.canManageColony(
                    player.hasPermissions(2),
                    CitizenIntegration.colonyById(level, payload.colonyId())
                            .map(colony -> CitizenIntegration.canManageColony(colony, player))
                            .orElse(false)
            );
            Optional<ICitizenData> citizen = authorized
                    ? resolveCitizen(level, payload.colonyId(), payload.citizenId())
                    : Optional.empty();
            Optional<String> refusal = mutationRefusal(
                    authorized,
                    authorized && colonyExists(level, payload.colonyId()),
                    citizen.isPresent()
            );
            if (refusal.isPresent()) {
                reply(player, McaiCitizenMemoriesResultPayload.failure(
                        payload.colonyId(),
                        payload.citizenId(),
                        refusal.get()
                ));
                return;
            }
            try {
                CitizenProfile profile = CitizenProfileRepository.get(level)
                        .getOrCreate(CitizenIdentity.from(citizen.orElseThrow()), citizen.orElseThrow().getName());
                // Captured before clearMemories so the reply can report how many entries were
                // removed.
                int cleared = profile.memoryCount();
                profile.clearMemories();
                // Pluralizes from the captured count: 1 gives "Cleared 1 memory.", while 0 or 5
                // give "Cleared 0 memories." and "Cleared 5 memories."
                reply(player, McaiCitizenMemoriesResultPayload.success(
                        payload.colonyId(),
                        payload.citizenId(),
                        "Cleared " + cleared + " " + "memor" + (cleared == 1 ? "y" : "ies") + ".",
                        viewsNewestFirst(profile.memories())
                ));
            } catch (RuntimeException exception) {
                LOGGER.warn("[mcai] memory clear failed for colony {} citizen {}",
                        payload.colonyId(), payload.citizenId(), exception);
                reply(player, McaiCitizenMemoriesResultPayload.failure(
                        payload.colonyId(),
                        payload.citizenId(),
                        "Could not clear memories: internal error."
                ));
            }
        });
    }

    /**
     * result is non-null only when apply is true. On success, handleAdd ignores message and words
     * its own reply from the memory count.
     */
    record AddDecision(boolean apply, McaiCitizenMemories.AddResult result, String message) {
        static AddDecision refuse(String message) {
            return new AddDecision(false, null, message);
        }

        static AddDecision accept(McaiCitizenMemories.AddResult result) {
            return new AddDecision(true, result, "Memory added.");
        }
    }

    /**
     * The add decision, checked in order: permission, then colony, then citizen, then
     * validation. The first failing check is the message the client sees.
     */
    static AddDecision decideAdd(boolean authorized, boolean colonyExists, boolean citizenExists,
                                 String category, String subject, String text, int importance,
                                 String confidence) {
        // Reuses the shared refusal order, so an invalid payload from an unauthorized player gets
        // the permission message, not a validation error.
        Optional<String> refusal = mutationRefusal(authorized, colonyExists, citizenExists);
        if (refusal.isPresent()) {
            return AddDecision.refuse(refusal.get());
        }
        McaiCitizenMemories.AddResult validation = McaiCitizenMemories.validateAdd(
                category, subject, text, importance, confidence);
        if (!validation.valid()) {
            // Prefixes the validator's own error text so the client sees which add failed.
            return AddDecision.refuse("Could not add memory: " + validation.error());
        }
        return AddDecision.accept(validation);
    }

    /** Refusal ordering shared by add/delete/clear: permission, then colony, then citizen. */
    static Optional<String> mutationRefusal(boolean authorized, boolean colonyExists,
                                            boolean citizenExists) {
        // Each later check matters only when the earlier ones pass. For example, authorized with
        // no colony and no citizen returns "That colony no longer exists."
        if (!authorized) {
            return Optional.of("You do not have permission to edit citizen memories.");
        }
        if (!colonyExists) {
            return Optional.of("That colony no longer exists.");
        }
        if (!citizenExists) {
            return Optional.of("That citizen no longer exists.");
        }
        return Optional.empty();
    }

    /** Newest-first views; never sorts the live list in place. */
    static List<McaiMemoryView> viewsNewestFirst(List<CitizenMemory> memories) {
        // Sorts a new stream with a reversed comparator, so larger game times come first: times
        // 10, 30, 20 become 30, 20, 10. Stream.toList returns an unmodifiable list.
        return memories.stream()
                .sorted(Comparator.comparingLong(CitizenMemory::gameTime).reversed())
                .map(McaiMemoryView::of)
                .toList();
    }

    private static List<McaiMemoryView> currentViews(ServerLevel level, CitizenIdentity identity, String name) {
        // Reads an existing profile only; an absent profile reads as a freshly built one would.
        List<CitizenMemory> memories = CitizenProfileRepository.get(level).existing(identity)
                .map(CitizenProfile::memories)
                .orElseGet(() -> new CitizenProfile(identity, name, NO_OP).memories());
        // Falls back to the default memories of a freshly built CitizenProfile when no profile
        // exists.
        return viewsNewestFirst(memories);
    }

    /**
     * Used only by the mutating handlers; handleRequest has no separate colony check.
     */
    private static boolean colonyExists(ServerLevel level, int colonyId) {
        return CitizenIntegration.colonyById(level, colonyId).isPresent();
    }

    /**
     * Empty when either the colony or the citizen inside it is not found.
     */
    private static Optional<ICitizenData> resolveCitizen(ServerLevel level, int colonyId, int citizenId) {
        Optional<IColony> colony = CitizenIntegration.colonyById(level, colonyId);
        return colony.flatMap(value -> CitizenIntegration.findCitizenData(value, citizenId));
    }

    private static void reply(ServerPlayer player, McaiCitizenMemoriesResultPayload payload) {
        PacketDistributor.sendToPlayer(player, payload);
    }
}
