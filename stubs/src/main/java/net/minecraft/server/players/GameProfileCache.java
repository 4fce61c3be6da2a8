// Stand-in for Minecraft's GameProfileCache: the profiles of players who joined this server; no sign-in service for others (see README).
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

public class GameProfileCache {
    private final List<GameProfile> profiles = new CopyOnWriteArrayList<>();

    public void add(GameProfile profile) { profiles.add(profile); }

    public Optional<GameProfile> get(UUID uuid) { return profiles.stream().filter(p -> p.getId().equals(uuid)).findFirst(); }

    public CompletableFuture<Optional<GameProfile>> getAsync(String name) {
        return CompletableFuture.completedFuture(profiles.stream().filter(p -> p.getName().toLowerCase(Locale.ROOT).equals(name.toLowerCase(Locale.ROOT))).findFirst());
    }
}
