/*
 * Carries out a citizen rename requested by a client. The handler queues its work, ignores senders
 * that are not living ServerPlayers, and looks up the colony once, reusing it for the permission
 * check and the citizen lookup. decide then turns those facts and the requested name into either a
 * sanitized name or a refusal. An accepted name is written to the citizen data, mirrored onto the
 * live entity if one exists, and passed to the profile repository. Every refusal or
 * RuntimeException produces a failure reply, and a success reply carries the sanitized name.
 */
package com.daltaren.minecoloniesai.mcai;

import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.api.colony.IColony;
import com.mojang.logging.LogUtils;
import com.daltaren.minecoloniesai.citizen.CitizenIdentity;
import com.daltaren.minecoloniesai.citizen.CitizenIntegration;
import com.daltaren.minecoloniesai.citizen.CitizenProfileRepository;

import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.slf4j.Logger;

/**
 * Server-side authority for citizen renames.
 *
 * <p>Every failure path replies with a result, never a crash.
 */
public final class McaiCitizenNameService {

    private static final Logger LOGGER = LogUtils.getLogger();

    private McaiCitizenNameService() {
    }

    public static void handle(SetMcaiCitizenNamePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player) || !player.isAlive()) {
                return;
            }
            ServerLevel level = player.serverLevel();
            Optional<IColony> colony = CitizenIntegration.colonyById(level, payload.colonyId());
            // Operator level 2 or the colony's management check grants permission; a missing
            // colony counts as false for the colony half.
            boolean authorized = McaiPermissions.canManageColony(
                    player.hasPermissions(2),
                    colony.map(value -> CitizenIntegration.canManageColony(value, player)).orElse(false)
            );
            // The citizen is resolved only when authorized, so an unauthorized request never looks
            // it up.
            Optional<ICitizenData> citizen = authorized
                    ? colony.flatMap(value -> CitizenIntegration.findCitizenData(value, payload.citizenId()))
                    : Optional.empty();
            Outcome outcome = decide(
                    authorized,
                    colony.isPresent(),
                    citizen.isPresent(),
                    payload.requestedName()
            );
            // Any refusal from decide, including an invalid name, is sent back with its message,
            // and nothing is changed.
            if (!outcome.rename()) {
                PacketDistributor.sendToPlayer(player, McaiCitizenNameResultPayload.failure(
                        payload.colonyId(),
                        payload.citizenId(),
                        outcome.message()
                ));
                return;
            }

            try {
                // Cannot be empty here, because decide refuses whenever citizenExists is false.
                ICitizenData data = citizen.orElseThrow();
                // The stored citizen data is renamed first, so a later failure in the entity or
                // profile steps is reported after this change has already been made.
                data.setName(outcome.sanitizedName());
                // Mirror the new name onto the live entity as well.
                refreshEntityName(data, outcome.sanitizedName());
                // Makes sure a profile exists for this citizen, passing the new name to
                // getOrCreate.
                CitizenProfileRepository.get(level)
                        .getOrCreate(CitizenIdentity.from(data), outcome.sanitizedName());

                PacketDistributor.sendToPlayer(player, McaiCitizenNameResultPayload.success(
                        payload.colonyId(),
                        payload.citizenId(),
                        outcome.sanitizedName()
                ));
            } catch (RuntimeException exception) {
                LOGGER.warn("[mcai] citizen rename failed for colony {} citizen {}",
                        payload.colonyId(), payload.citizenId(), exception);
                PacketDistributor.sendToPlayer(player, McaiCitizenNameResultPayload.failure(
                        payload.colonyId(),
                        payload.citizenId(),
                        "Could not change citizen name: internal error."
                ));
            }
        });
    }

    /**
     * Updates the live citizen entity's custom name, if the entity is present.
     */
    static void refreshEntityName(ICitizenData data, String name) {
        // When the citizen has no live entity, only the stored data carries the new name.
        data.getEntity().ifPresent(entity -> entity.setCustomName(Component.literal(name)));
    }

    /** The rename decision: either the sanitized name to apply or a refusal message. */
    record Outcome(boolean rename, String sanitizedName, String message) {

        /**
         * Refusals carry an empty sanitizedName, which the handler never reads because it returns
         * first.
         */
        static Outcome refuse(String message) {
            return new Outcome(false, "", message);
        }

        static Outcome rename(String sanitizedName) {
            return new Outcome(true, sanitizedName, "Name changed successfully.");
        }
    }

    /**
     * Decides the outcome in order: permission, then colony, then citizen, then name validation.
     * The first failing check is the message the client sees.
     */
    static Outcome decide(boolean authorized, boolean colonyExists, boolean citizenExists,
                          String requestedName) {
        // The first failing check wins: authorized, with the colony and citizen present and a
        // requested name of "   ", gives "Could not change citizen name: Name cannot be empty."
        if (!authorized) {
            return Outcome.refuse("You do not have permission to rename citizens.");
        }
        if (!colonyExists) {
            return Outcome.refuse("That colony no longer exists.");
        }
        if (!citizenExists) {
            return Outcome.refuse("That citizen no longer exists.");
        }
        // Validation runs last, so a bad name from an unauthorized player gets the permission
        // message, not a validation error.
        McaiCitizenName.Result name = McaiCitizenName.validate(requestedName);
        if (!name.valid()) {
            return Outcome.refuse("Could not change citizen name: " + name.error());
        }
        return Outcome.rename(name.name());
    }
}
