/*
 * Answers a client's request for one citizen's status on the server thread. handleRequest resolves
 * the colony and citizen, decides authorization, and passes those three facts to refusal. Only
 * when refusal returns empty does it read the citizen's snapshot, job key and stored profile,
 * which map turns into a status payload sent back through reply. A runtime failure during that
 * read is logged and answered with a generic failure instead of leaving the client without a
 * reply.
 */
package com.daltaren.minecoloniesai.mcai;

import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.api.colony.IColony;
import com.mojang.logging.LogUtils;
import com.daltaren.minecoloniesai.citizen.CitizenIdentity;
import com.daltaren.minecoloniesai.citizen.CitizenIntegration;
import com.daltaren.minecoloniesai.citizen.CitizenProfile;
import com.daltaren.minecoloniesai.citizen.CitizenProfileRepository;
import com.daltaren.minecoloniesai.citizen.CitizenSnapshot;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.slf4j.Logger;

/**
 * Server-side resolver for {@link RequestMcaiCitizenStatusPayload}.
 * Permission and existence are checked before any citizen data is read, and the gather
 * is wrapped so a runtime failure returns a clear failure reply to the player.
 */
public final class McaiCitizenStatusService {

    private static final Logger LOGGER = LogUtils.getLogger();

    private McaiCitizenStatusService() {}

    /** Packet-thread entry point; hops to the server thread before touching any state. */
    public static void handleRequest(RequestMcaiCitizenStatusPayload payload, IPayloadContext context) {
        // Everything inside runs later on the server thread; a sender that is not a live
        // ServerPlayer gets no reply at all.
        context.enqueueWork(() -> {
            Player sender = context.player();
            if (!(sender instanceof ServerPlayer player) || !player.isAlive()) {
                return;
            }
            ServerLevel level = player.serverLevel();
            Optional<IColony> colony = CitizenIntegration.colonyById(level, payload.colonyId());
            // A missing colony passes false for the colony-level grant; the combined decision with
            // the operator level 2 check is left to McaiPermissions.
            boolean authorized = McaiPermissions.canManageColony(
                player.hasPermissions(2),
                colony.map(c -> CitizenIntegration.canManageColony(c, player)).orElse(false));
            // The citizen is looked up only once the player is authorized, so no citizen data is
            // read for a refused request.
            Optional<ICitizenData> citizen = authorized
                ? colony.flatMap(c -> CitizenIntegration.findCitizenData(c, payload.citizenId()))
                : Optional.empty();

            Optional<String> refusal = refusal(authorized, colony.isPresent(), citizen.isPresent());
            if (refusal.isPresent()) {
                reply(player, McaiCitizenStatusResultPayload.failure(payload.colonyId(),
                    payload.citizenId(), refusal.get()));
                return;
            }

            try {
                // Cannot throw here, because refusal has already confirmed that the citizen is
                // present.
                ICitizenData data = citizen.orElseThrow();
                CitizenIdentity identity = CitizenIdentity.from(data);
                CitizenSnapshot snapshot = CitizenIntegration.snapshot(data);
                String job = CitizenIntegration.jobKeyOf(data);
                // Read-only: look up the existing profile, never create one.
                CitizenProfile profile = CitizenProfileRepository.get(level)
                    .existing(identity)
                    .orElseGet(() -> new CitizenProfile(identity, snapshot.name(), NO_OP));
                // The current game time is passed in so the profile can decide whether a player
                // interaction still counts as recent.
                reply(player, map(payload.colonyId(), payload.citizenId(), snapshot, job, profile, level.getGameTime()));
            } catch (RuntimeException e) {
                LOGGER.warn("[mcai] citizen status load failed for colony {} citizen {}",
                    payload.colonyId(), payload.citizenId(), e);
                reply(player, McaiCitizenStatusResultPayload.failure(payload.colonyId(),
                    payload.citizenId(), "Could not read this citizen's status."));
            }
        });
    }

    /**
     * Short-circuit failure message for the permission / existence checks that run
     * before any gather, or empty when every check passes.
     */
    static Optional<String> refusal(boolean authorized, boolean colonyExists, boolean citizenExists) {
        // Order matters: permission is checked first, so an unauthorized player gets the same
        // message whether or not the colony or citizen exists. For example, authorized false with
        // colonyExists false yields the permission message, not the missing-colony one.
        if (!authorized) {
            return Optional.of("You do not have permission to view citizen status.");
        }
        if (!colonyExists) {
            return Optional.of("That colony no longer exists.");
        }
        if (!citizenExists) {
            return Optional.of("That citizen no longer exists.");
        }
        return Optional.empty();
    }

    static McaiCitizenStatusResultPayload map(
        int colonyId, int citizenId, CitizenSnapshot snapshot, String job, CitizenProfile profile, long gameTime) {
        BlockPos position = snapshot.lastKnownPosition();
        // BlockPos.ZERO counts as no position, so a citizen exactly at 0, 0, 0 is reported as
        // unknown. For example, (12, -5, 40) gives hasPosition true, while null or (0, 0, 0) gives
        // false and zero coordinates.
        boolean hasPosition = position != null && !position.equals(BlockPos.ZERO);
        return McaiCitizenStatusResultPayload.state(colonyId, citizenId,
            snapshot.name(), job == null ? "" : job,
            snapshot.child(), snapshot.paused(), snapshot.asleep(),
            snapshot.saturation(), snapshot.happiness(), snapshot.totalSkillXp(),
            hasPosition, hasPosition ? position.getX() : 0, hasPosition ? position.getY() : 0, hasPosition ? position.getZ() : 0,
            profile.lastHealthRatio(), profile.lastInjuryGameTime(), profile.hasRecentPlayerInteraction(gameTime),
            profile.memoryCount(), profile.forceValueCount(), profile.relationshipCount());
    }

    private static void reply(ServerPlayer player, McaiCitizenStatusResultPayload payload) {
        PacketDistributor.sendToPlayer(player, payload);
    }

    /**
     * A Runnable that does nothing, handed to the fallback profile built when no profile is
     * stored.
     */
    private static final Runnable NO_OP = () -> { };
}
