// Stand-in for Simple Voice Chat's VoicechatServerStoppedEvent (see README).
package de.maxhenkel.voicechat.api.events;

public class VoicechatServerStoppedEvent {
}
