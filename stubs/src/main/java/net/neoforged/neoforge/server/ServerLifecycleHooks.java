// Stand-in for NeoForge's ServerLifecycleHooks: the one running server, set by the host.
package net.neoforged.neoforge.server;

import net.minecraft.server.MinecraftServer;

public final class ServerLifecycleHooks {
    private static volatile MinecraftServer currentServer;

    private ServerLifecycleHooks() {
    }

    public static MinecraftServer getCurrentServer() { return currentServer; }

    // Host-only.
    public static void setCurrentServer(MinecraftServer server) { currentServer = server; }
}
