package com.daltaren.minecoloniesai.mcai.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

/**
 * Client-side view of the local player's operator status, used only to decide which sections to
 * show. The server still checks permission level 2 on every operator-only payload.
 */
final class McaiClientPermissions {
    private McaiClientPermissions() {
    }

    /** True when the local player has permission level 2; false with no player. */
    static boolean isOperator() {
        LocalPlayer player = Minecraft.getInstance().player;
        return player != null && player.hasPermissions(2);
    }
}
