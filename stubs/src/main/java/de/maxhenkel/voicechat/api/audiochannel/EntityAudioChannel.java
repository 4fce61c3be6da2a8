// Stand-in for Simple Voice Chat's EntityAudioChannel: a channel that follows an entity (see README).
package de.maxhenkel.voicechat.api.audiochannel;

import de.maxhenkel.voicechat.api.Entity;

import java.util.UUID;

public class EntityAudioChannel extends AudioChannel {
    volatile Entity entity;
    float distance = 15F;

    public EntityAudioChannel(UUID id, Entity entity) {
        super(id);
        this.entity = entity;
    }

    public void updateEntity(Entity entity) {
        this.entity = entity;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }

    public boolean isClosed() {
        return entity.getEntity() instanceof net.minecraft.world.entity.Entity e && !e.isAlive();
    }
}
