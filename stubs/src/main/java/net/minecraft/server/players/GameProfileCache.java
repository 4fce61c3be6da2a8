// Stand-in for Minecraft's GameProfileCache: no sign-in service here, so every lookup answers empty (see README).
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public class GameProfileCache {
    public Optional<GameProfile> get(UUID uuid) { return Optional.empty(); }

    public CompletableFuture<Optional<GameProfile>> getAsync(String name) {
        return CompletableFuture.completedFuture(Optional.empty());
    }
}
