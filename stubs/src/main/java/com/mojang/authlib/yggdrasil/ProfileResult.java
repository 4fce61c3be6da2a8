// Stand-in for authlib's ProfileResult: just what the mod calls (see README).
package com.mojang.authlib.yggdrasil;

import com.mojang.authlib.GameProfile;

public record ProfileResult(GameProfile profile) {
}
