// Stand-in for authlib's MinecraftSessionService: no sign-in service here, so it answers the profiles in the server's profile cache, else "not found" (see README).
package com.mojang.authlib.minecraft;

import com.mojang.authlib.yggdrasil.ProfileResult;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public class MinecraftSessionService {
    public ProfileResult fetchProfile(UUID profileId, boolean requireSecure) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        return server == null ? null : server.getProfileCache().get(profileId).map(ProfileResult::new).orElse(null);
    }
}
