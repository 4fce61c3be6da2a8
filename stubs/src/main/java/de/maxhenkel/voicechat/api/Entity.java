// Stand-in for Simple Voice Chat's Entity wrapper: holds the game entity (see README).
package de.maxhenkel.voicechat.api;

public class Entity {
    private final Object entity;

    public Entity(Object entity) {
        this.entity = entity;
    }

    public Object getEntity() {
        return entity;
    }
}
