/*
 * Stops MineColonies citizen sounds from playing on the client by clearing the sound in the play
 * event.
 */
package com.daltaren.minecoloniesai.voice.client;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;

/**
 * Suppresses MineColonies' built-in citizen voice sounds on the client so
 * they do not play alongside the generated citizen voice.
 */
@EventBusSubscriber(modid = "minecoloniesai", value = Dist.CLIENT)
public final class DefaultCitizenVoiceSuppressor {
    private static final String MINECOLONIES_NAMESPACE = "minecolonies";
    private static final String CITIZEN_VOICE_SOUND_PREFIX = "citizen.";

    private DefaultCitizenVoiceSuppressor() {}

    @SubscribeEvent
    public static void onPlaySound(PlaySoundEvent event) {
        if (shouldSuppress(event.getSound())) {
            // With the sound set to null, the sound engine has nothing to play for this event.
            event.setSound(null);
        }
    }

    static boolean shouldSuppress(SoundInstance sound) {
        return sound != null && isCitizenVoiceSound(sound.getLocation());
    }

    /**
     * Matches on both namespace and path prefix, so minecolonies:citizen.x is suppressed while
     * minecolonies:other or anothermod:citizen.x are not; a null location is never suppressed.
     */
    static boolean isCitizenVoiceSound(ResourceLocation location) {
        return location != null
                && MINECOLONIES_NAMESPACE.equals(location.getNamespace())
                && location.getPath().startsWith(CITIZEN_VOICE_SOUND_PREFIX);
    }
}
