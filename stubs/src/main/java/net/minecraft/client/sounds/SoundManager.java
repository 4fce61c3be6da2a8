// Stand-in for Minecraft's SoundManager: posts PlaySoundEvent, then "plays" what is left by printing it (see README).
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;
import net.neoforged.neoforge.common.NeoForge;

public class SoundManager {
    public void play(SoundInstance sound) {
        // A listener may clear the sound, which keeps it from playing.
        SoundInstance playing = NeoForge.EVENT_BUS.post(new PlaySoundEvent(sound)).getSound();
        System.out.println("[sound] " + (playing == null ? sound.getLocation() + " muted" : playing.getLocation() + " played"));
    }
}
