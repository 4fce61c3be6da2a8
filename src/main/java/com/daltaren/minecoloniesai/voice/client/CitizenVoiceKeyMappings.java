/*
 * Declares the client key that starts or ends a citizen conversation, defaulting to R, and
 * registers it on the mod event bus under the mod's key category; the tick handler polls it
 * through engageKey.
 */
package com.daltaren.minecoloniesai.voice.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;

import org.lwjgl.glfw.GLFW;

@EventBusSubscriber(modid = "minecoloniesai", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class CitizenVoiceKeyMappings {
    private static final KeyMapping ENGAGE_KEY = new KeyMapping(
            "key.minecoloniesai.engage_citizen",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_R,
            "key.categories.minecoloniesai");

    private CitizenVoiceKeyMappings() {}

    @SubscribeEvent
    public static void register(RegisterKeyMappingsEvent event) {
        event.register(ENGAGE_KEY);
    }

    static KeyMapping engageKey() {
        return ENGAGE_KEY;
    }
}
