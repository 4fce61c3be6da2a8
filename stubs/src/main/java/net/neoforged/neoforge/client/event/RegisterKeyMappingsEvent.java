// Stand-in for NeoForge's RegisterKeyMappingsEvent: registered mappings go to the stand-in client's key list (see README).
package net.neoforged.neoforge.client.event;

import net.minecraft.client.KeyMapping;
import net.neoforged.bus.api.Event;
import standin.StandInClient;

public class RegisterKeyMappingsEvent extends Event {
    public void register(KeyMapping mapping) {
        StandInClient.KEY_MAPPINGS.add(mapping);
    }
}
