/*
 * Handles client requests to view or change a citizen's personality traits on the server,
 * answering each with one `McaiCitizenPersonalityResultPayload`. Both handlers run on the server
 * thread via `enqueueWork`, ignore senders that are not a live `ServerPlayer`, and combine the
 * operator-level flag with the colony's own manage check through
 * `McaiPermissions.canManageColony`. A read returns the stored traits, or the defaults of a
 * throwaway profile when none is stored. A write passes through the server-independent `decide`,
 * then writes every trait into the repository's profile and echoes the values read back from it. A
 * RuntimeException while touching the profile is logged and reported as a failure reply.
 */
package com.daltaren.minecoloniesai.mcai;

import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.api.colony.IColony;
import com.mojang.logging.LogUtils;
import com.daltaren.minecoloniesai.citizen.CitizenIdentity;
import com.daltaren.minecoloniesai.citizen.CitizenIntegration;
import com.daltaren.minecoloniesai.citizen.CitizenProfile;
import com.daltaren.minecoloniesai.citizen.CitizenProfileRepository;
import com.daltaren.minecoloniesai.citizen.PersonalityTrait;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.slf4j.Logger;

/**
 * Authorization and application of personality requests. Every request checks that the
 * player may manage the colony before any citizen is read or changed.
 */
public final class McaiCitizenPersonalityService {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Change callback for the default profile built only to read its starting traits in
     * `currentValues`.
     */
    private static final Runnable NO_OP = () -> {};

    private McaiCitizenPersonalityService() {}

    public static void handleRequest(RequestMcaiCitizenPersonalityPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // No reply at all is sent here, since there is no live server player to send it to.
            if (!(context.player() instanceof ServerPlayer player) || !player.isAlive()) {
                return;
            }
            ServerLevel level = player.serverLevel();
            // A missing colony maps to false for the colony check, so a caller the permission
            // flags refuse gets the permission message even when the colony is gone.
            if (!McaiPermissions.canManageColony(player.hasPermissions(2),
                    CitizenIntegration.colonyById(level, payload.colonyId())
                            .map(colony -> CitizenIntegration.canManageColony(colony, player))
                            .orElse(false))) {
                PacketDistributor.sendToPlayer(player, failure(payload, "You do not have permission to view citizen personalities."));
                return;
            }
            // A missing colony and a missing citizen both produce the same "no longer exists"
            // reply.
            var citizen = resolveCitizen(level, payload.colonyId(), payload.citizenId());
            if (citizen.isEmpty()) {
                PacketDistributor.sendToPlayer(player, failure(payload, "That citizen no longer exists."));
                return;
            }
            try {
                CitizenIdentity identity = CitizenIdentity.from(citizen.get());
                PacketDistributor.sendToPlayer(player, McaiCitizenPersonalityResultPayload.state(payload.colonyId(),
                        payload.citizenId(), currentValues(level, identity, citizen.get().getName())));
            } catch (RuntimeException exception) {
                LOGGER.warn("[mcai] personality load failed for colony {} citizen {}", payload.colonyId(), payload.citizenId(), exception);
                PacketDistributor.sendToPlayer(player, failure(payload, "Could not read this citizen's personality."));
            }
        });
    }

    public static void handleSet(SetMcaiCitizenPersonalityPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player) || !player.isAlive()) {
                return;
            }
            ServerLevel level = player.serverLevel();
            boolean authorized = McaiPermissions.canManageColony(player.hasPermissions(2),
                    CitizenIntegration.colonyById(level, payload.colonyId())
                            .map(colony -> CitizenIntegration.canManageColony(colony, player))
                            .orElse(false));
            // The citizen and colony are only looked up for an authorized caller, so a
            // refused caller always gets the permission message.
            Optional<ICitizenData> citizen = authorized
                    ? resolveCitizen(level, payload.colonyId(), payload.citizenId())
                    : Optional.empty();
            // Because of the `&&`, the colony is looked up a second time only for an authorized
            // caller.
            Outcome outcome = decide(authorized,
                    authorized && colonyExists(level, payload.colonyId()),
                    citizen.isPresent(),
                    payload.values());
            if (!outcome.apply()) {
                PacketDistributor.sendToPlayer(player, failure(payload, outcome.message()));
                return;
            }
            try {
                // Cannot throw here, because `decide` only accepts when the citizen was found.
                ICitizenData data = citizen.orElseThrow();
                CitizenIdentity identity = CitizenIdentity.from(data);
                // Unlike the read path, this creates a profile when the citizen has none yet.
                CitizenProfile profile = CitizenProfileRepository.get(level).getOrCreate(identity, data.getName());
                // Indexes `TRAITS` and the validated values in step. A validated list shorter than
                // `TRAIT_COUNT` would throw IndexOutOfBoundsException, which the catch below turns
                // into the internal-error reply.
                for (int index = 0; index < McaiCitizenPersonality.TRAIT_COUNT; index++) {
                    profile.setTrait(McaiCitizenPersonality.TRAITS.get(index), outcome.values().get(index));
                }
                // Echoes what the profile now holds, not the request, so the client sees the
                // values actually stored.
                PacketDistributor.sendToPlayer(player, McaiCitizenPersonalityResultPayload.success(payload.colonyId(),
                        payload.citizenId(), "Personality updated.", orderedValues(profile.traits())));
            } catch (RuntimeException exception) {
                LOGGER.warn("[mcai] personality update failed for colony {} citizen {}", payload.colonyId(), payload.citizenId(), exception);
                PacketDistributor.sendToPlayer(player, failure(payload, "Could not change personality: internal error."));
            }
        });
    }

    /**
     * The whole decision without any live server: being refused leaves everything
     * untouched, and accepting carries only values that already passed validation.
     */
    static Outcome decide(boolean authorized, boolean colonyExists, boolean citizenExists,
            List<Integer> requestedValues) {
        // Checks run in a fixed order and the first failure wins. For example, an unauthorized
        // caller asking about a deleted colony gets the permission message, not "colony no longer
        // exists".
        if (!authorized) {
            return Outcome.refuse("You do not have permission to edit citizen personalities.");
        }
        if (!colonyExists) {
            return Outcome.refuse("That colony no longer exists.");
        }
        if (!citizenExists) {
            return Outcome.refuse("That citizen no longer exists.");
        }
        // Range and count rules live in `McaiCitizenPersonality.validate`. Only its returned
        // values are applied, never the raw request list.
        McaiCitizenPersonality.Result validation = McaiCitizenPersonality.validate(requestedValues);
        if (!validation.valid()) {
            return Outcome.refuse("Could not change personality: " + validation.error());
        }
        return Outcome.accept(validation.values());
    }

    /**
     * Uses `existing`, not `getOrCreate`, so viewing a citizen never adds a profile to the
     * repository.
     */
    private static List<Integer> currentValues(ServerLevel level, CitizenIdentity identity, String name) {
        Map<PersonalityTrait, Integer> traits = CitizenProfileRepository.get(level)
                .existing(identity)
                .map(CitizenProfile::traits)
                .orElseGet(() -> new CitizenProfile(identity, name, NO_OP).traits());
        return orderedValues(traits);
    }

    private static List<Integer> orderedValues(Map<PersonalityTrait, Integer> traits) {
        // Output order follows `TRAITS`. A trait absent from the map is reported as 0.
        return McaiCitizenPersonality.TRAITS.stream().map(trait -> traits.getOrDefault(trait, 0)).toList();
    }

    private static boolean colonyExists(ServerLevel level, int colonyId) {
        return CitizenIntegration.colonyById(level, colonyId).isPresent();
    }

    /**
     * Empty when either the colony or the citizen within it cannot be found.
     */
    private static Optional<ICitizenData> resolveCitizen(ServerLevel level, int colonyId, int citizenId) {
        Optional<IColony> colony = CitizenIntegration.colonyById(level, colonyId);
        return colony.flatMap(value -> CitizenIntegration.findCitizenData(value, citizenId));
    }

    private static McaiCitizenPersonalityResultPayload failure(RequestMcaiCitizenPersonalityPayload payload, String message) {
        return McaiCitizenPersonalityResultPayload.failure(payload.colonyId(), payload.citizenId(), message);
    }

    private static McaiCitizenPersonalityResultPayload failure(SetMcaiCitizenPersonalityPayload payload, String message) {
        return McaiCitizenPersonalityResultPayload.failure(payload.colonyId(), payload.citizenId(), message);
    }

    /**
     * A refusal carries an empty value list; an accepted outcome carries an unmodifiable copy of
     * the validated values.
     */
    record Outcome(boolean apply, List<Integer> values, String message) {
        static Outcome refuse(String message) {
            return new Outcome(false, List.of(), message);
        }

        static Outcome accept(List<Integer> values) {
            return new Outcome(true, List.copyOf(values), "Personality updated.");
        }
    }
}
