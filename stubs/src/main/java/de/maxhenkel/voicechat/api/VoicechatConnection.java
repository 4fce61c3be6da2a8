// Stand-in for Simple Voice Chat's VoicechatConnection: a player connected to the stand-in voice server (see README).
package de.maxhenkel.voicechat.api;

public class VoicechatConnection {
    private final ServerPlayer player;

    public VoicechatConnection(ServerPlayer player) {
        this.player = player;
    }

    public boolean isConnected() {
        return player != null;
    }

    public ServerPlayer getPlayer() {
        return player;
    }
}
