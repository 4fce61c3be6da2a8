// Stand-in for Simple Voice Chat's AudioChannel: just what the mod calls (see README).
package de.maxhenkel.voicechat.api.audiochannel;

import java.util.UUID;

public class AudioChannel {
    final UUID id;
    String category;

    AudioChannel(UUID id) {
        this.id = id;
    }

    public void setCategory(String category) {
        this.category = category;
    }
}
