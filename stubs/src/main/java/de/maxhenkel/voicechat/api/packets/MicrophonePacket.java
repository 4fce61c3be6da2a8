// Stand-in for Simple Voice Chat's MicrophonePacket: one 20 ms frame from a player's microphone (see README).
package de.maxhenkel.voicechat.api.packets;

public class MicrophonePacket {
    private final byte[] data;
    private final boolean whispering;

    public MicrophonePacket(byte[] data, boolean whispering) {
        this.data = data;
        this.whispering = whispering;
    }

    public byte[] getOpusEncodedData() {
        return data;
    }

    public boolean isWhispering() {
        return whispering;
    }
}
