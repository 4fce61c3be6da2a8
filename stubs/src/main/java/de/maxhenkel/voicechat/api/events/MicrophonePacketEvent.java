// Stand-in for Simple Voice Chat's MicrophonePacketEvent: just what the mod calls (see README).
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.packets.MicrophonePacket;

/**
 * A constructible class here; Simple Voice Chat declares its events as interfaces.
 */
public class MicrophonePacketEvent {
    private final VoicechatConnection sender;
    private final MicrophonePacket packet;
    private final VoicechatServerApi api;

    public MicrophonePacketEvent(VoicechatConnection sender, MicrophonePacket packet, VoicechatServerApi api) {
        this.sender = sender;
        this.packet = packet;
        this.api = api;
    }

    public VoicechatConnection getSenderConnection() {
        return sender;
    }

    public MicrophonePacket getPacket() {
        return packet;
    }

    public VoicechatServerApi getVoicechat() {
        return api;
    }
}
