// Stand-in for authlib's MinecraftSessionService: no sign-in service here, so every profile lookup answers "not found".
package com.mojang.authlib.minecraft;

import com.mojang.authlib.yggdrasil.ProfileResult;

import java.util.UUID;

public class MinecraftSessionService {
    public ProfileResult fetchProfile(UUID profileId, boolean requireSecure) {
        return null;
    }
}
