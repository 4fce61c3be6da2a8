/*
 * Registers the mod as a Simple Voice Chat plugin with the id minecoloniesai and wires up three
 * events. Microphone packets go to SimpleVoiceChatMicrophoneBridge.handle. Voice server start
 * passes the current Minecraft server and the voice chat API to SimpleVoiceChatRuntime.start, and
 * voice server stop calls SimpleVoiceChatRuntime.stop.
 */
package com.daltaren.minecoloniesai.voice.svc;

import de.maxhenkel.voicechat.api.ForgeVoicechatPlugin;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.events.EventRegistration;
import de.maxhenkel.voicechat.api.events.MicrophonePacketEvent;
import de.maxhenkel.voicechat.api.events.VoicechatServerStartedEvent;
import de.maxhenkel.voicechat.api.events.VoicechatServerStoppedEvent;

import net.neoforged.neoforge.server.ServerLifecycleHooks;

@ForgeVoicechatPlugin
public final class SimpleVoiceChatPlugin implements VoicechatPlugin {
    @Override
    public String getPluginId() {
        return "minecoloniesai";
    }

    @Override
    public void registerEvents(final EventRegistration registration) {
        registration.registerEvent(MicrophonePacketEvent.class, SimpleVoiceChatMicrophoneBridge::handle);
        // The current server is looked up when the voice chat server starts, not when the events
        // are registered.
        registration.registerEvent(VoicechatServerStartedEvent.class,
            started -> SimpleVoiceChatRuntime.start(ServerLifecycleHooks.getCurrentServer(), started.getVoicechat()));
        registration.registerEvent(VoicechatServerStoppedEvent.class, stopped -> SimpleVoiceChatRuntime.stop());
    }
}
