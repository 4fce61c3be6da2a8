// Stand-in for authlib's GameProfile: a player's id and name, and the skin PNG the host gives it.
package com.mojang.authlib;

import java.nio.file.Path;
import java.util.Objects;
import java.util.UUID;

public class GameProfile {
    private final UUID id;
    private final String name;
    private Path skin;

    public GameProfile(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    public UUID getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** Host helper: the skin PNG of this player (the real profile names it in its "textures" property), or null. */
    public Path skin() {
        return skin;
    }

    /** Host helper: gives this profile a skin PNG. */
    public GameProfile withSkin(Path skin) {
        this.skin = skin;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof GameProfile p && Objects.equals(id, p.id) && Objects.equals(name, p.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name);
    }

    @Override
    public String toString() {
        return "GameProfile[id=" + id + ", name=" + name + "]";
    }
}
