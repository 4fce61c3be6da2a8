// Stand-in for Minecraft's SimpleSoundInstance: one playing of a sound event (see README).
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

public class SimpleSoundInstance implements SoundInstance {
    private final ResourceLocation location;

    public SimpleSoundInstance(SoundEvent sound) { this.location = sound.getLocation(); }

    public static SimpleSoundInstance forUI(SoundEvent sound, float pitch) { return new SimpleSoundInstance(sound); }

    @Override
    public ResourceLocation getLocation() { return location; }
}
