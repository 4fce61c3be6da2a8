// Stand-in for Minecraft's ServerPlayer: the logged-in player; chat goes to stdout as "[chat] ..." (see README).
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    private final List<String> chatLog = new ArrayList<>();
    private int permissionLevel;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
    }

    public MinecraftServer getServer() { return server; }
    public ServerLevel serverLevel() { return (ServerLevel) level(); }

    @Override
    public void sendSystemMessage(Component message) {
        String text = message.getString();
        chatLog.add(text);
        System.out.println("[chat] " + text);
    }

    // Host/test helper: every message this player was sent.
    public List<String> chatLog() { return chatLog; }

    /**
     * The level starts at 0 and changes only through setPermissionLevel, while Minecraft derives
     * it from the server's operator list.
     */
    public boolean hasPermissions(int level) { return permissionLevel >= level; }
    public void setPermissionLevel(int level) { permissionLevel = level; }
}
