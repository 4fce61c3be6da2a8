package com.daltaren.minecoloniesai.mcai;

import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.api.colony.IColony;
import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;
import com.daltaren.minecoloniesai.citizen.CitizenIntegration;
import com.daltaren.minecoloniesai.social.ColonySocialGraph;
import com.daltaren.minecoloniesai.social.ColonySocialManager;
import com.daltaren.minecoloniesai.social.ReputationIndex;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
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
 * Server-side handler for the colony social view: popularity, player
 * reputation, cliques and isolates for the colony the requesting player stands
 * in, built from the {@link ColonySocialManager} snapshot.
 *
 * <p>The sender must be an operator (permission level >= 2) or be allowed to
 * manage the colony at the player's position; this is checked inside the
 * enqueued task.</p>
 */
public final class McaiColonySocialService {
    private static final Logger LOGGER = LogUtils.getLogger();

    private McaiColonySocialService() {
    }

    /**
     * Checks run in the same order as the settings view: permission, then colony presence.
     */
    public static void handleRequest(RequestMcaiColonySocialPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player) || !player.isAlive()) {
                return;
            }
            ServerLevel level = player.serverLevel();
            Optional<IColony> colony = CitizenIntegration.colonyAt(level, player.blockPosition());
            boolean authorized = McaiPermissions.canManageColony(
                    player.hasPermissions(2),
                    colony.map(value -> CitizenIntegration.canManageColony(value, player)).orElse(false));
            if (!authorized) {
                reply(player, McaiColonySocialResultPayload.failure(
                        "You do not have permission to view colony social intelligence."));
                return;
            }
            if (colony.isEmpty()) {
                reply(player, McaiColonySocialResultPayload.failure(
                        "Stand inside a colony to view its social intelligence."));
                return;
            }
            try {
                reply(player, buildView(level, colony.get()));
            } catch (RuntimeException failure) {
                LOGGER.warn("[mcai] colony social view failed for colony {}",
                        colony.get().getID(), failure);
                reply(player, McaiColonySocialResultPayload.failure("Could not read colony social intelligence."));
            }
        });
    }

    /**
     * Popularity and reputation stop at their caps here. Isolates and cliques are left for the
     * payload constructor to cap.
     */
    static McaiColonySocialResultPayload buildView(ServerLevel level, IColony colony) {
        ColonySocialManager.ColonySocialSnapshot snapshot =
                ColonySocialManager.snapshotNow(level, colony);
        ColonySocialGraph graph = snapshot.graph();
        ReputationIndex reputation = snapshot.reputation();
        MinecraftServer server = level.getServer();

        // Names from the popularity rows, used to label isolates, cliques and
        // reputation targets.
        Map<String, String> nameByKey = new LinkedHashMap<>();
        // Filled first because isolates, cliques and reputation targets look names up here. A
        // repeated key keeps the last name seen.
        for (ColonySocialGraph.Popularity row : graph.popularity()) {
            nameByKey.put(row.key(), row.name());
        }

        List<McaiColonySocialResultPayload.Entry> popularity = new ArrayList<>();
        for (ColonySocialGraph.Popularity row : graph.popularity()) {
            if (popularity.size() >= McaiColonySocialResultPayload.MAX_POPULARITY_ROWS) {
                break;
            }
            popularity.add(new McaiColonySocialResultPayload.Entry(
                    displayName(row.name(), row.key()), row.score()));
        }

        List<McaiColonySocialResultPayload.Entry> reputationRows = new ArrayList<>();
        // Keeps ranked() order, so the first 16 ranked targets are shown.
        for (ReputationIndex.TargetReputation row : reputation.ranked()) {
            if (reputationRows.size() >= McaiColonySocialResultPayload.MAX_REPUTATION_ROWS) {
                break;
            }
            reputationRows.add(new McaiColonySocialResultPayload.Entry(
                    resolveTargetLabel(server, level, row.targetKey(), nameByKey), row.score()));
        }

        List<String> isolates = new ArrayList<>();
        for (String key : graph.isolates()) {
            // Keys missing from popularity fall back to the raw key.
            isolates.add(displayName(nameByKey.get(key), key));
        }

        List<String> cliques = new ArrayList<>();
        for (List<String> clique : graph.cliques()) {
            List<String> names = new ArrayList<>();
            for (String key : clique) {
                names.add(displayName(nameByKey.get(key), key));
            }
            // Produces one line per clique, e.g. "A, B, C". The payload cuts each line to 96 chars
            // and keeps 8 lines.
            cliques.add(String.join(", ", names));
        }

        // cliqueCount is the full count, so 10 cliques report 10 while only 8 lines are sent.
        // Math.round rounds halves up: 42.5 gives 43 and -42.5 gives -42.
        return McaiColonySocialResultPayload.state(
                colony.getID(),
                colony.getName(),
                snapshot.mood(),
                (int) Math.round(graph.averageSentiment()),
                graph.citizenCount(),
                graph.cliques().size(),
                popularity,
                reputationRows,
                isolates,
                cliques);
    }

    /**
     * A blank name falls back to the key, and a null key falls back to "?".
     */
    private static String displayName(String name, String key) {
        if (name != null && !name.isBlank()) {
            return name;
        }
        return key == null ? "?" : key;
    }

    /**
     * Human label for a reputation target key. A key known from the graph uses
     * its name; a {@code player:<uuid>} key resolves to the online player, else
     * the profile cache's name, else a short uuid prefix; a key ending in
     * colony id and citizen id resolves to the citizen's name. Anything else
     * is shown as the raw key.
     */
    static String resolveTargetLabel(MinecraftServer server,
                                     ServerLevel level,
                                     String key,
                                     Map<String, String> nameByKey) {
        // Checks run in this order: blank key, graph names, player keys, citizen keys. A graph
        // name wins even over a player: key.
        if (key == null || key.isBlank()) {
            return "?";
        }
        if (nameByKey.containsKey(key)) {
            return nameByKey.get(key);
        }
        if (key.startsWith("player:")) {
            String raw = key.substring("player:".length());
            try {
                // A malformed id throws IllegalArgumentException and is shown as "Player ?". Short
                // forms such as 1-1-1-1-1 still parse, hence the length cap on the prefix below.
                UUID uuid = UUID.fromString(raw);
                // With no server, only the uuid prefix can be shown.
                ServerPlayer online = server == null ? null : server.getPlayerList().getPlayer(uuid);
                if (online != null) {
                    return "Player " + online.getGameProfile().getName();
                }
                if (server != null && server.getProfileCache() != null) {
                    String cached = server.getProfileCache().get(uuid)
                            .map(GameProfile::getName)
                            .orElse(null);
                    if (cached != null && !cached.isBlank()) {
                        return "Player " + cached;
                    }
                }
                // Name unknown: short uuid prefix.
                return "Player " + raw.substring(0, Math.min(8, raw.length()));
            } catch (IllegalArgumentException notAUuid) {
                return "Player ?";
            }
        }
        // Citizen keys end in the colony id and citizen id segments.
        String[] parts = key.split(":");
        // Keys with fewer than three segments skip the lookup. A key ending :3:17 looks up citizen
        // 17 in colony 3.
        if (parts.length >= 3) {
            try {
                // Non-numeric segments throw NumberFormatException and fall back to the raw key.
                int colonyId = Integer.parseInt(parts[parts.length - 2]);
                int citizenId = Integer.parseInt(parts[parts.length - 1]);
                Optional<ICitizenData> citizen = CitizenIntegration.colonyById(level, colonyId)
                        .flatMap(value -> CitizenIntegration.findCitizenData(value, citizenId));
                if (citizen.isPresent()) {
                    return citizen.get().getName();
                }
            } catch (NumberFormatException notACitizenKey) {
                // fall through to the raw key
            }
            // Citizen not found: show the raw key.
            return key;
        }
        // Any other key shape is shown as-is.
        return key;
    }

    private static void reply(ServerPlayer player, McaiColonySocialResultPayload payload) {
        PacketDistributor.sendToPlayer(player, payload);
    }
}
