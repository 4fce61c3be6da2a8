// Stand-in for Simple Voice Chat's AudioPlayer: plays 20 ms frames in real time and writes them to a WAV file (see README).
package de.maxhenkel.voicechat.api.audiochannel;

import de.maxhenkel.voicechat.api.opus.OpusEncoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Date;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

public class AudioPlayer {
    private static final AudioFormat FORMAT = new AudioFormat(48_000F, 16, 1, true, false);
    private static final AtomicInteger COUNT = new AtomicInteger();
    private static final Set<Thread> PLAYING = ConcurrentHashMap.newKeySet();
    private final AudioChannel channel;
    private final OpusEncoder encoder;
    private final Supplier<short[]> frames;
    private final Path outDir;
    private volatile Runnable onStopped;
    private Thread thread;

    public AudioPlayer(AudioChannel channel, OpusEncoder encoder, Supplier<short[]> frames, Path outDir) {
        this.channel = channel;
        this.encoder = encoder;
        this.frames = frames;
        this.outDir = outDir;
    }

    public void setOnStopped(Runnable onStopped) {
        this.onStopped = onStopped;
    }

    public synchronized void startPlaying() {
        if (thread != null) return;
        Object entity = channel instanceof EntityAudioChannel c ? c.entity.getEntity() : null;
        String label = entity instanceof net.minecraft.world.entity.Entity e ? e.getName().getString() : "channel-" + channel.id;
        Path file = outDir.resolve(String.format("%tY%<tm%<td-%<tH%<tM%<tS-%03d-%s.wav",
                new Date(), COUNT.incrementAndGet(), label.replaceAll("[^A-Za-z0-9_-]+", "_")));
        thread = new Thread(() -> play(file), "voicechat-player-" + COUNT.get());
        thread.setDaemon(true);
        PLAYING.add(thread);
        thread.start();
    }

    private void play(Path file) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        long start = System.nanoTime();
        try {
            for (int i = 1; !Thread.currentThread().isInterrupted(); i++) {
                short[] frame = frames.get();
                if (frame == null) break;
                out.writeBytes(encoder.encode(frame));
                long wait = start + i * 20_000_000L - System.nanoTime();
                if (wait > 0) Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
            }
        } catch (InterruptedException ignored) {
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            Thread.interrupted();
            byte[] pcm = out.toByteArray();
            try {
                Files.createDirectories(outDir);
                // Written beside the folder, then moved in, so a reader never sees a half-written file.
                Path part = Files.createTempFile(outDir.getParent(), "voice", ".part");
                AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), FORMAT, pcm.length / 2),
                        AudioFileFormat.Type.WAVE, part.toFile());
                Files.move(part, file, StandardCopyOption.ATOMIC_MOVE);
                System.out.println("[voice] " + file + " (" + pcm.length / 96 + " ms, category " + channel.category + ")");
            } catch (Exception e) {
                e.printStackTrace();
            }
            PLAYING.remove(Thread.currentThread());
            Runnable stopped = onStopped;
            if (stopped != null) stopped.run();
        }
    }

    /**
     * stopAll is not part of Simple Voice Chat's AudioPlayer. It interrupts every playing thread,
     * then waits up to five seconds for each one to finish writing its file.
     */
    public static void stopAll() throws InterruptedException {
        for (Thread t : PLAYING) t.interrupt();
        for (Thread t : PLAYING) t.join(5000);
    }
}
