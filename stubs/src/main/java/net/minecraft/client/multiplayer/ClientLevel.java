// Stand-in for Minecraft's ClientLevel: single player, so it shows the server level's own entities and clock (see README).
package net.minecraft.client.multiplayer;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    private final ServerLevel serverLevel;

    /** Host helper: the client view of a server level. */
    public ClientLevel(ServerLevel serverLevel) {
        super(serverLevel.dimension(), true);
        this.serverLevel = serverLevel;
    }

    public Iterable<Entity> entitiesForRendering() {
        return serverLevel.getAllEntities().stream().filter(e -> !e.isRemoved()).toList();
    }

    @Override
    public long getDayTime() { return serverLevel.getDayTime(); }

    @Override
    public long getGameTime() { return serverLevel.getGameTime(); }
}
