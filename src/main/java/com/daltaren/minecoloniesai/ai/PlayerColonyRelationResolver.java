package com.daltaren.minecoloniesai.ai;

import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.IColonyManager;
import com.minecolonies.api.colony.permissions.Rank;

import java.util.Locale;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Resolves the player's rank in the citizen's OWN MineColonies colony. Resolved live per call and
 * every MineColonies access is guarded; an unresolvable rank is omitted rather than false.
 */
public final class PlayerColonyRelationResolver {

    private PlayerColonyRelationResolver() {
    }

    /**
     * The player's colony rank as a lowercase token ("owner", "officer", "friend",
     * "neutral", "hostile", or another rank's own name). Empty when the player is offline,
     * the colony is gone, or the permission system refuses a read.
     *
     * @param context the citizen context carrying the player and the citizen's colony
     */
    public static String resolve(final CitizenAIContext context) {
        // Both the player id and the citizen identity are required to pick a colony.
        if (context == null || context.playerId() == null || context.identity() == null) {
            return "";
        }
        try {
            final MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            if (server == null) {
                return "";
            }
            // Only online players resolve; an offline player yields "".
            final ServerPlayer player = server.getPlayerList().getPlayer(context.playerId());
            if (player == null) {
                return "";
            }
            // A colony must match both the numeric id and the dimension string. The first match
            // decides the result, even when it is "".
            for (final IColony colony : IColonyManager.getInstance().getAllColonies()) {
                if (colony == null || colony.getID() != context.identity().colonyId()
                        || !colony.getDimension().location().toString().equals(context.identity().dimensionId())) {
                    continue;
                }
                return resolve(colony, player);
            }
        } catch (final RuntimeException | LinkageError unavailable) {
            // Soft dependency: an unresolvable rank is omitted, never guessed.
        }
        return "";
    }

    /**
     * Variant of {@link #resolve(CitizenAIContext)} with the colony and player already in hand.
     */
    static String resolve(final IColony colony, final ServerPlayer player) {
        if (colony == null || player == null || colony.getPermissions() == null) {
            return "";
        }
        try {
            final Rank rank = colony.getPermissions().getRank(player);
            // The token comes from the rank's toString(), not from a stable id.
            return rank == null ? "" : formatRank(rank.toString());
        } catch (final RuntimeException | LinkageError unavailable) {
            // Soft dependency: an unresolvable rank is omitted, never guessed.
            return "";
        }
    }

    /** Maps the known MineColonies rank strings to stable tokens; other ranks pass through normalized. */
    static String formatRank(final String rawRank) {
        if (rawRank == null || rawRank.isBlank()) {
            return "";
        }
        final String normalized = rawRank.trim().toLowerCase(Locale.ROOT);
        return switch (normalized) {
            case "owner", "officer", "friend", "neutral", "hostile" -> normalized;
            // Unknown ranks are lowercased with underscores turned into spaces, so "CUSTOM_RANK"
            // becomes "custom rank".
            default -> normalized.replace('_', ' ');
        };
    }
}
