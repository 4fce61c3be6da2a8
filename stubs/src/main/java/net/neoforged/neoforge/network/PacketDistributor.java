// Stand-in for NeoForge's PacketDistributor: loopback network; each payload crosses its real codec to the other side's handler.
package net.neoforged.neoforge.network;

import java.util.concurrent.Executor;
import java.util.function.Supplier;
import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public final class PacketDistributor {
    private PacketDistributor() {
    }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        Player client = Minecraft.getInstance().player;
        if (server == null || client == null) throw new IllegalStateException("Not connected to a server");
        ServerPlayer sender = server.getPlayerList().getPlayer(client.getUUID());
        // Delivery is synchronous here, inside this call; NeoForge sends the payload over the
        // connection.
        send(false, new Context(() -> sender, server::execute), payload, payloads);
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        Minecraft minecraft = Minecraft.getInstance();
        // One client in this process: payloads for any other player have nobody to arrive at.
        if (minecraft.player != null && !minecraft.player.getUUID().equals(player.getUUID())) return;
        send(true, new Context(() -> minecraft.player, minecraft::execute), payload, payloads);
    }

    public static void sendToPlayersTrackingEntityAndSelf(Entity entity, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        for (ServerPlayer player : ServerLifecycleHooks.getCurrentServer().getPlayerList().getPlayers()) {
            // Every player in the entity's level gets it, not only those tracking the entity as in
            // NeoForge.
            if (player.level() == entity.level()) sendToPlayer(player, payload, payloads);
        }
    }

    private static void send(boolean toClient, IPayloadContext context, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        deliver(toClient, context, payload);
        for (CustomPacketPayload next : payloads) deliver(toClient, context, next);
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void deliver(boolean toClient, IPayloadContext context, T payload) {
        var registration = (PayloadRegistrar.Registration<T>) PayloadRegistrar.registration(toClient, payload.type().id());
        if (registration == null) {
            throw new IllegalStateException("Payload " + payload.type().id() + " is not registered to the " + (toClient ? "client" : "server"));
        }
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf();
        registration.codec().encode(buffer, payload);
        T received = registration.codec().decode(buffer);
        if (buffer.readableBytes() > 0) {
            throw new IllegalStateException("Payload " + payload.type().id() + " left " + buffer.readableBytes() + " bytes unread");
        }
        registration.handler().accept(received, context);
    }

    private record Context(Supplier<Player> who, Executor queue) implements IPayloadContext {
        public Player player() { return who.get(); }

        public void enqueueWork(Runnable task) { queue.execute(task); }
    }
}
