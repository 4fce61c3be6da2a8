/*
 * Answers a client's AI status request on the server. handleRequest checks that the sender is a
 * live server player who passes the GUI permission check. snapshot then reads the current provider
 * and four config values, map folds them into a state payload, and reply sends that payload or a
 * failure to that one player. Config reads go through the configBool, configInt and configString
 * wrappers, so a config that is not loaded yields false, 0 or "" instead of aborting the snapshot.
 */
package com.daltaren.minecoloniesai.mcai;

import com.mojang.logging.LogUtils;
import com.daltaren.minecoloniesai.ai.CitizenAIProvider;
import com.daltaren.minecoloniesai.ai.CitizenAIService;
import com.daltaren.minecoloniesai.config.MineColoniesAIServerConfig;

import java.util.Optional;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.slf4j.Logger;

/**
 * Server-side AI status service.
 *
 * <p>Config values that cannot be read because the config is not loaded fall back to disabled,
 * zero or empty defaults; any other failure while building the snapshot is answered with a failure
 * response instead of taking down the payload handler.
 */
public final class McaiAiStatusService {

    private static final Logger LOGGER = LogUtils.getLogger();

    private McaiAiStatusService() {
    }

    public static void handleRequest(RequestMcaiAiStatusPayload payload, IPayloadContext context) {
        // enqueueWork defers the body to the game's main thread, so player state and config are
        // read there rather than on the network thread that delivered the packet.
        context.enqueueWork(() -> {
            Player rawPlayer = context.player();
            // Senders that are not server players, or are dead, get no reply at all, not even a
            // failure.
            if (!(rawPlayer instanceof ServerPlayer player) || !player.isAlive()) {
                return;
            }

            // The permission-level check is reduced to a boolean before it reaches
            // McaiPermissions.canOpenGui. The refusal text is derived by permissionRefusal, which
            // needs no player object.
            Optional<String> refusal = permissionRefusal(McaiPermissions.canOpenGui(player.hasPermissions(McaiPermissions.GUI_PERMISSION_LEVEL)));
            if (refusal.isPresent()) {
                reply(player, McaiAiStatusResultPayload.failure(refusal.get()));
                return;
            }

            // Only RuntimeException is caught. It is logged, and the player receives a fixed
            // generic message rather than the exception text.
            try {
                reply(player, snapshot());
            } catch (RuntimeException exception) {
                LOGGER.warn("[mcai] AI status snapshot failed", exception);
                reply(player, McaiAiStatusResultPayload.failure("Could not read AI status."));
            }
        });
    }

    /**
     * This check is package-private and Minecraft-free: true yields empty, and false yields the
     * fixed refusal text.
     */
    static Optional<String> permissionRefusal(boolean mayOpenGui) {
        return mayOpenGui ? Optional.empty() : Optional.of("You do not have permission to view AI status.");
    }

    /**
     * A null provider name or model becomes "". Only what McaiEndpointRedaction.hostOnly returns
     * is sent. endpointConfigured is just whether that result is non-empty, so an endpoint that
     * hostOnly reduces to "" counts as unconfigured.
     */
    static McaiAiStatusResultPayload map(
            boolean enabled,
            String providerName,
            boolean providerAvailable,
            String model,
            int timeoutSeconds,
            String rawEndpoint) {
        String safeHost = McaiEndpointRedaction.hostOnly(rawEndpoint);
        boolean endpointConfigured = !safeHost.isEmpty();
        return McaiAiStatusResultPayload.state(
                enabled,
                providerName == null ? "" : providerName,
                providerAvailable,
                model == null ? "" : model,
                timeoutSeconds,
                endpointConfigured,
                safeHost);
    }

    private static McaiAiStatusResultPayload snapshot() {
        CitizenAIProvider provider = CitizenAIService.provider();
        // A null provider and a null provider name both yield "", and availability is false when
        // there is no provider, so map never receives a null name from here.
        String providerName = provider == null || provider.providerName() == null ? "" : provider.providerName();
        boolean providerAvailable = provider != null && provider.isAvailable();
        return map(
                configBool(MineColoniesAIServerConfig::aiEnabled),
                providerName,
                providerAvailable,
                configString(MineColoniesAIServerConfig::aiModel),
                configInt(MineColoniesAIServerConfig::aiTimeoutSeconds),
                configString(MineColoniesAIServerConfig::aiEndpoint));
    }

    /**
     * IllegalStateException is treated as "config not loaded". Any other exception propagates to
     * the catch in handleRequest, which sends a failure.
     */
    private static boolean configBool(BooleanSupplier supplier) {
        try {
            return supplier.getAsBoolean();
        } catch (IllegalStateException configNotLoaded) {
            return false;
        }
    }

    private static int configInt(IntSupplier supplier) {
        try {
            return supplier.getAsInt();
        } catch (IllegalStateException configNotLoaded) {
            return 0;
        }
    }

    private static String configString(Supplier<String> supplier) {
        try {
            String value = supplier.get();
            return value == null ? "" : value;
        } catch (IllegalStateException configNotLoaded) {
            return "";
        }
    }

    private static void reply(ServerPlayer player, McaiAiStatusResultPayload payload) {
        PacketDistributor.sendToPlayer(player, payload);
    }
}
