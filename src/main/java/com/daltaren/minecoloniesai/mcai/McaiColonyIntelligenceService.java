/*
 * Handles a client request for colony intelligence. It resolves the colony at the player's block
 * position, checks permission, then checks for a colony and then the server feature switch, and
 * replies with a result payload. Snapshotting and assessment happen in ColonyIntelligenceManager;
 * buildView only copies their values into the wire record and turns findings into rows. Every
 * branch after the living-player check sends a reply through reply.
 */
package com.daltaren.minecoloniesai.mcai;

import com.minecolonies.api.colony.IColony;
import com.mojang.logging.LogUtils;
import com.daltaren.minecoloniesai.citizen.CitizenIntegration;
import com.daltaren.minecoloniesai.colony.ColonyAssessment;
import com.daltaren.minecoloniesai.colony.ColonyIntelligenceManager;
import com.daltaren.minecoloniesai.colony.ColonySnapshot;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.slf4j.Logger;

/**
 * Answers a {@code RequestMcaiColonyIntelligencePayload}: on the server thread, reads the colony
 * the player stands in and replies with a bounded {@link McaiColonyIntelligenceResultPayload}.
 * Access requires operator level 2 or management rights in that colony. Every failure branch
 * ships a message; the feature-off branch ships {@link McaiColonyIntelligenceResultPayload#disabled()}.
 */
public final class McaiColonyIntelligenceService {
    private static final Logger LOGGER = LogUtils.getLogger();

    private McaiColonyIntelligenceService() {}

    /**
     * Entry point for the request payload. The work is enqueued so it runs on the main server
     * thread rather than the network thread that received the packet.
     */
    public static void handleRequest(RequestMcaiColonyIntelligencePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // A missing, non-server or dead player gets no reply at all.
            if (!(context.player() instanceof ServerPlayer player) || !player.isAlive()) {
                return;
            }
            ServerLevel level = player.serverLevel();
            Optional<IColony> colony = CitizenIntegration.colonyAt(level, player.blockPosition());
            // Decide authorization first; only an authorized player learns whether they stand
            // in a colony.
            boolean authorized = McaiPermissions.canManageColony(
                    player.hasPermissions(2),
                    colony.map(c -> CitizenIntegration.canManageColony(c, player)).orElse(false));
            // With no colony, the management argument above is false, leaving the level-2 operator
            // check as the only input that can differ.
            if (!authorized) {
                reply(player, McaiColonyIntelligenceResultPayload.failure(
                        "You do not have permission to view colony intelligence."));
                return;
            }
            if (colony.isEmpty()) {
                reply(player, McaiColonyIntelligenceResultPayload.failure(
                        "Stand inside a colony to view its intelligence."));
                return;
            }
            // The feature switch is checked only after authorization and colony lookup. A disabled
            // server therefore still answers unauthorized players with the permission message.
            if (!ColonyIntelligenceManager.enabledSafe()) {
                reply(player, McaiColonyIntelligenceResultPayload.disabled());
                return;
            }
            // Any RuntimeException from taking the snapshot or building the view becomes a logged
            // warning and a generic failure reply; Errors are not caught here.
            try {
                ColonyIntelligenceManager.ColonyIntelligence intel =
                        ColonyIntelligenceManager.snapshotNow(level, colony.get());
                reply(player, buildView(intel));
            } catch (RuntimeException failure) {
                // safeId keeps the log call itself from throwing inside the catch block if getID
                // fails.
                LOGGER.warn("[mcai] colony intelligence view failed for colony {}",
                        safeId(colony.get()), failure);
                reply(player, McaiColonyIntelligenceResultPayload.failure(
                        "Could not read colony intelligence."));
            }
        });
    }

    /** Maps the snapshot + assessment to the colonist-facing wire view. */
    static McaiColonyIntelligenceResultPayload buildView(ColonyIntelligenceManager.ColonyIntelligence intel) {
        ColonySnapshot s = intel.snapshot();
        ColonyAssessment a = intel.assessment();
        ColonySnapshot.ColonyIdentity id = s.identity();
        ColonySnapshot.Population p = s.population();
        ColonySnapshot.Employment e = s.employment();
        ColonySnapshot.Wellbeing w = s.wellbeing();
        ColonySnapshot.Construction c = s.construction();
        ColonySnapshot.Logistics l = s.logistics();
        ColonySnapshot.SocialSummary soc = s.social();
        // -101 marks an unavailable sentiment; it is sent as 0
        int sentiment = soc.averageSentiment() == ColonySnapshot.SocialSummary.NO_SENTIMENT
                ? 0 : soc.averageSentiment();
        // Success form: success and featureEnabled are true and the message is empty. The payload
        // constructor then clamps strings, limits pressureScore to 0..100, and trims needs to 16
        // rows and opportunities to 12. Clique and isolate counts below -1 are raised to -1.
        return new McaiColonyIntelligenceResultPayload(true, true, id.colonyId(), "",
                id.name(), id.colonyDay(), id.state(), intel.posture(), a.pressureScore(),
                p.current(), p.max(), p.potentialMax(), p.adults(), p.children(),
                e.employed(), e.unemployedAdults(),
                w.overallHappiness(), w.averageCitizenHappiness(), w.sickCount(), w.hurtCount(),
                w.mourningCount(), w.lowSaturationCount(), w.deathsRecent(), w.birthsRecent(),
                c.totalWorkOrders(), c.unclaimedWorkOrders(), c.activeBuilders(),
                l.warehouseCount(), l.foodServedRecent(), l.itemsDeliveredRecent(), l.openRequestSignal(),
                Math.max(-1, soc.cliqueCount()), Math.max(-1, soc.isolateCount()), sentiment,
                soc.moodPhrase(), rows(a.needs(), true), rows(a.opportunities(), false));
    }

    /**
     * Turns each finding into one row, in list order. Needs keep the severity's name and
     * opportunities send an empty severity. Evidence strings are joined with "; ", so ["low food",
     * "2 sick"] becomes "low food; 2 sick".
     */
    private static List<McaiColonyIntelligenceResultPayload.Entry> rows(
            List<ColonyAssessment.Finding> findings, boolean withSeverity) {
        List<McaiColonyIntelligenceResultPayload.Entry> out = new ArrayList<>();
        for (ColonyAssessment.Finding f : findings) {
            out.add(new McaiColonyIntelligenceResultPayload.Entry(f.kind(),
                    withSeverity ? f.severity().name() : "",
                    String.join("; ", f.evidence()), f.actionable()));
        }
        return out;
    }

    /**
     * Returns -1 when the colony id cannot be read, including on a LinkageError raised by the
     * call.
     */
    private static int safeId(IColony colony) {
        try {
            return colony.getID();
        } catch (RuntimeException | LinkageError ignored) {
            return -1;
        }
    }

    /**
     * Sends the payload only to the requesting player.
     */
    private static void reply(ServerPlayer player, McaiColonyIntelligenceResultPayload payload) {
        PacketDistributor.sendToPlayer(player, payload);
    }
}
