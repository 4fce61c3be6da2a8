// Stand-in for the Simple Voice Chat server: loads voice plugins, fires their events, feeds mic WAVs in (see README).
package standin;

import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.audiochannel.AudioPlayer;
import de.maxhenkel.voicechat.api.events.EventRegistration;
import de.maxhenkel.voicechat.api.events.MicrophonePacketEvent;
import de.maxhenkel.voicechat.api.events.VoicechatServerStartedEvent;
import de.maxhenkel.voicechat.api.events.VoicechatServerStoppedEvent;
import de.maxhenkel.voicechat.api.opus.OpusEncoder;
import de.maxhenkel.voicechat.api.packets.MicrophonePacket;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * start builds each plugin through its no-argument constructor, lets it register handlers, then
 * publishes the api and registration and fires the started event; stop clears the registration
 * before stopping audio players and firing the stopped event. mic converts a WAV to 48 kHz 16-bit
 * mono and, on a daemon thread, fires 960-sample encoded frames until the samples run out or the
 * registration changes.
 */
public final class StandInVoiceChat {
    private static final AudioFormat FORMAT = new AudioFormat(48_000F, 16, 1, true, false);
    private static volatile EventRegistration events;
    private static volatile VoicechatServerApi api;

    private StandInVoiceChat() {}

    public static void start(MinecraftServer server, List<Class<?>> pluginClasses) {
        EventRegistration registration = new EventRegistration();
        for (Class<?> type : pluginClasses) {
            try {
                ((VoicechatPlugin) type.getDeclaredConstructor().newInstance()).registerEvents(registration);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot load voice chat plugin " + type.getName(), e);
            }
        }
        api = new VoicechatServerApi(server.getRunDir().resolve("voice-out"));
        events = registration;
        registration.fire(new VoicechatServerStartedEvent(api));
    }

    public static void stop() {
        EventRegistration registration = events;
        if (registration == null) return;
        events = null;
        try {
            AudioPlayer.stopAll();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        registration.fire(new VoicechatServerStoppedEvent());
    }

    /** Speaks a WAV file into voice chat as the player: 20 ms frames, 20 ms apart, on a background thread. */
    public static void mic(ServerPlayer player, Path wav) {
        EventRegistration registration = events;
        if (registration == null) {
            System.out.println("[voice] voice chat is not running");
            return;
        }
        byte[] bytes;
        try (AudioInputStream source = AudioSystem.getAudioInputStream(wav.toFile());
             AudioInputStream converted = AudioSystem.getAudioInputStream(FORMAT, source)) {
            bytes = converted.readAllBytes();
        } catch (Exception e) {
            System.out.println("[voice] cannot read " + wav + ": " + e.getMessage());
            return;
        }
        VoicechatServerApi voicechat = api;
        OpusEncoder encoder = voicechat.createEncoder();
        short[] pcm = voicechat.createDecoder().decode(bytes);
        VoicechatConnection sender = new VoicechatConnection(new de.maxhenkel.voicechat.api.ServerPlayer(player));
        Thread thread = new Thread(() -> {
            long start = System.nanoTime();
            for (int pos = 0, i = 1; pos < pcm.length && events == registration; pos += 960, i++) {
                short[] frame = Arrays.copyOfRange(pcm, pos, pos + 960);
                registration.fire(new MicrophonePacketEvent(sender, new MicrophonePacket(encoder.encode(frame), false), voicechat));
                long wait = start + i * 20_000_000L - System.nanoTime();
                if (wait > 0) {
                    try {
                        Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
            encoder.close();
        }, "voicechat-mic");
        thread.setDaemon(true);
        thread.start();
    }
}
