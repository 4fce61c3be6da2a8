// Stand-in for Simple Voice Chat's ServerPlayer wrapper: holds the game player (see README).
package de.maxhenkel.voicechat.api;

public class ServerPlayer extends Entity {
    public ServerPlayer(Object player) {
        super(player);
    }

    public Object getPlayer() {
        return getEntity();
    }
}
