/*
 * Handles the two Force Values requests for a citizen on the server: handleRequest loads the
 * current set for the editor, and handleSet validates and replaces it. Both run on the main thread
 * and authorize through McaiPermissions.canManageColony, combining the OP level 2 check with the
 * colony's own management check. Both then resolve the citizen by colony and citizen id and reply
 * with a result or failure payload. The set path separates decide, which is Minecraft-free and
 * orders the permission, colony, citizen and validation checks, from the step that writes the
 * profile and re-offers the citizen a decision.
 */
package com.daltaren.minecoloniesai.mcai;

import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.api.colony.IColony;
import com.mojang.logging.LogUtils;
import com.daltaren.minecoloniesai.citizen.CitizenIdentity;
import com.daltaren.minecoloniesai.citizen.CitizenIntegration;
import com.daltaren.minecoloniesai.citizen.CitizenProfile;
import com.daltaren.minecoloniesai.citizen.CitizenProfileRepository;
import com.daltaren.minecoloniesai.citizen.ForceValue;
import com.daltaren.minecoloniesai.mind.CitizenMind;
import com.daltaren.minecoloniesai.mind.DecisionOpportunity;

import java.util.List;
import java.util.Optional;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.slf4j.Logger;

public final class McaiCitizenForceValuesService {

    private static final Logger LOGGER = LogUtils.getLogger();

    private McaiCitizenForceValuesService() {
    }

    /** Loads a citizen's current Force Values for the editor. Gated on colony-management/OP. */
    public static void handleRequest(RequestMcaiCitizenForceValuesPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // Senders that are not server players, or are dead, are ignored without any reply.
            if (!(context.player() instanceof ServerPlayer player) || !player.isAlive()) {
                return;
            }
            ServerLevel level = player.serverLevel();
            // A colony that cannot be found contributes false for the colony-management check
            // rather than failing the lookup.
            boolean authorized = McaiPermissions.canManageColony(player.hasPermissions(2),
                    CitizenIntegration.colonyById(level, payload.colonyId()).map(c -> CitizenIntegration.canManageColony(c, player)).orElse(false));
            if (!authorized) {
                PacketDistributor.sendToPlayer(player, McaiCitizenForceValuesResultPayload.failure(
                        payload.colonyId(), payload.citizenId(), "You do not have permission to view citizen Force Values."));
                return;
            }

            // The colony is looked up again here. A vanished colony and a missing citizen id both
            // produce the same "no longer exists" reply.
            Optional<ICitizenData> citizen = resolveCitizen(level, payload.colonyId(), payload.citizenId());
            if (citizen.isEmpty()) {
                PacketDistributor.sendToPlayer(player, McaiCitizenForceValuesResultPayload.failure(
                        payload.colonyId(), payload.citizenId(), "That citizen no longer exists."));
                return;
            }

            try {
                // The citizen's name is passed on so currentEntries can build a temporary profile
                // when none is stored.
                CitizenIdentity identity = CitizenIdentity.from(citizen.get());
                PacketDistributor.sendToPlayer(player, McaiCitizenForceValuesResultPayload.state(
                        payload.colonyId(), payload.citizenId(),
                        currentEntries(level, identity, citizen.get().getName())));
            } catch (RuntimeException ex) {
                LOGGER.warn("[mcai] force-values load failed for colony {} citizen {}",
                        payload.colonyId(), payload.citizenId(), ex);
                PacketDistributor.sendToPlayer(player, McaiCitizenForceValuesResultPayload.failure(
                        payload.colonyId(), payload.citizenId(), "Could not read this citizen's Force Values."));
            }
        });
    }

    /**
     * Validates then replaces a citizen's entire Force-Value set. Reuses the pure validator so blank
     * rows are ignored, strengths are 0-100, at most 32 entries, no duplicate IDs, no colour markers or
     * control characters, and stores the result on the citizen's profile. Gated on
     * colony-management/OP.
     */
    public static void handleSet(SetMcaiCitizenForceValuesPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player) || !player.isAlive()) {
                return;
            }
            ServerLevel level = player.serverLevel();

            boolean authorized = McaiPermissions.canManageColony(player.hasPermissions(2),
                    CitizenIntegration.colonyById(level, payload.colonyId()).map(c -> CitizenIntegration.canManageColony(c, player)).orElse(false));
            // Unauthorized players skip the citizen lookup; decide refuses them on permission
            // before citizen existence matters.
            Optional<ICitizenData> citizen = authorized
                    ? resolveCitizen(level, payload.colonyId(), payload.citizenId())
                    : Optional.empty();

            // colonyExists is short-circuited on authorized in the same way. decide checks in
            // order, so an authorized request for a missing colony gets "That colony no longer
            // exists." even though the citizen is also absent.
            Outcome outcome = decide(authorized, authorized && colonyExists(level, payload.colonyId()),
                    citizen.isPresent(), payload.entries());
            if (!outcome.apply()) {
                PacketDistributor.sendToPlayer(player, McaiCitizenForceValuesResultPayload.failure(
                        payload.colonyId(), payload.citizenId(), outcome.message()));
                return;
            }

            try {
                // orElseThrow does not fail here, because decide only accepts when citizenExists
                // was true.
                ICitizenData resolved = citizen.orElseThrow();
                CitizenIdentity identity = CitizenIdentity.from(resolved);
                // Unlike the read path, this uses getOrCreate, so applying values to a citizen
                // with no stored profile creates one.
                CitizenProfile profile = CitizenProfileRepository.get(level).getOrCreate(identity, resolved.getName());
                // The validated, trimmed entries replace the whole set, so rows left out of the
                // request are dropped and blank template rows never reach the profile.
                profile.replaceForceValues(toForceValues(outcome.entries()));
                // Give the citizen's mind a chance to decide again under the new Force Values.
                CitizenMind.offerOpportunity(identity, DecisionOpportunity.EXTERNAL_HOOK);
                // The confirmation echoes profile.forceValues() read back after the replace, not
                // the request, so the client sees what the profile holds.
                PacketDistributor.sendToPlayer(player, McaiCitizenForceValuesResultPayload.success(
                        payload.colonyId(), payload.citizenId(), "Force Values updated.",
                        toWire(profile.forceValues())));
            } catch (RuntimeException ex) {
                // If this is reached after replaceForceValues has run, for example when
                // offerOpportunity throws, the profile already holds the new values even though
                // the player is told the change failed.
                LOGGER.warn("[mcai] force-values update failed for colony {} citizen {}",
                        payload.colonyId(), payload.citizenId(), ex);
                PacketDistributor.sendToPlayer(player, McaiCitizenForceValuesResultPayload.failure(
                        payload.colonyId(), payload.citizenId(), "Could not change Force Values: internal error."));
            }
        });
    }

    /** Pure decision for the apply handler, free of Minecraft types. */
    static Outcome decide(
            boolean authorized,
            boolean colonyExists,
            boolean citizenExists,
            List<McaiForceValueEntry> requested) {
        // The first failing check decides the message. Validation errors are prefixed, so a
        // repeated ID "x" yields "Could not change Force Values: Duplicate Force Value ID: 'x'."
        if (!authorized) {
            return Outcome.refuse("You do not have permission to edit citizen Force Values.");
        }
        if (!colonyExists) {
            return Outcome.refuse("That colony no longer exists.");
        }
        if (!citizenExists) {
            return Outcome.refuse("That citizen no longer exists.");
        }
        McaiCitizenForceValues.Result validation = McaiCitizenForceValues.validate(requested);
        if (!validation.valid()) {
            return Outcome.refuse("Could not change Force Values: " + validation.error());
        }
        return Outcome.accept(validation.entries());
    }

    private static List<ForceValue> toForceValues(List<McaiForceValueEntry> entries) {
        return entries.stream().map(e -> new ForceValue(e.id(), e.value(), e.strength())).toList();
    }

    private static List<McaiForceValueEntry> toWire(List<ForceValue> forceValues) {
        return forceValues.stream().map(f -> new McaiForceValueEntry(f.id(), f.value(), f.strength())).toList();
    }

    /** A citizen's stored Force Values, or those of a fresh, unsaved profile when none is stored yet. */
    private static List<McaiForceValueEntry> currentEntries(ServerLevel level, CitizenIdentity identity, String name) {
        CitizenProfileRepository repository = CitizenProfileRepository.get(level);
        // A citizen with no stored profile gets a temporary CitizenProfile with a no-op callback,
        // whose default Force Values are shown. Viewing therefore does not go through getOrCreate.
        CitizenProfile profile = repository.existing(identity).orElseGet(() -> new CitizenProfile(identity, name, NO_OP));
        return toWire(profile.forceValues());
    }

    /**
     * Callback given to the temporary profile in currentEntries; it does nothing.
     */
    private static final Runnable NO_OP = () -> {
    };

    private static boolean colonyExists(ServerLevel level, int colonyId) {
        return CitizenIntegration.colonyById(level, colonyId).isPresent();
    }

    private static Optional<ICitizenData> resolveCitizen(ServerLevel level, int colonyId, int citizenId) {
        Optional<IColony> colony = CitizenIntegration.colonyById(level, colonyId);
        if (colony.isEmpty()) {
            return Optional.empty();
        }
        return CitizenIntegration.findCitizenData(colony.get(), citizenId);
    }

    /**
     * Result of decide. When apply is false, it carries a refusal message and no entries. When
     * apply is true, it carries a copy of the normalized entries and a fixed message, though
     * handleSet sends its own success text.
     */
    record Outcome(boolean apply, List<McaiForceValueEntry> entries, String message) {

        static Outcome refuse(String message) {
            return new Outcome(false, List.of(), message);
        }

        static Outcome accept(List<McaiForceValueEntry> entries) {
            return new Outcome(true, List.copyOf(entries), "Force Values updated.");
        }
    }
}
