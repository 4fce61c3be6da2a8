// Stand-in for Minecraft's SoundInstance: just what the mod calls (see README).
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;

public interface SoundInstance {
    ResourceLocation getLocation();
}
