/*
 * Streams microphone audio from the client to the server. start sets the volatile flag and hands a
 * capture loop to a single background thread. That loop reads 16 kHz mono 16-bit PCM in fixed
 * chunks, wraps each chunk as a standalone WAV and sends it as a voice payload until the flag is
 * cleared. A session counter lets each loop tell, when it ends, whether a later start has replaced
 * it.
 */
package com.daltaren.minecoloniesai.voice;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.TargetDataLine;

import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.network.PacketDistributor;

public final class ClientMicrophoneCapture implements AutoCloseable
{
    private static final AudioFormat FORMAT = new AudioFormat(16000.0f, 16, 1, true, false);

    /**
     * 3200 bytes is 1600 two-byte samples, so each packet carries 0.1 s of audio at 16 kHz.
     */
    private static final int CHUNK_BYTES = 3200;

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private volatile boolean capturing;

    private volatile int session;

    public void start()
    {
        if (capturing)
        {
            return;
        }
        capturing = true;
        // Each start takes a new session number, which its loop compares against the current one
        // on exit.
        int started = ++session;
        executor.submit(() -> captureLoop(started));
    }

    public void stop()
    {
        capturing = false;
    }

    public boolean isCapturing()
    {
        return capturing;
    }

    private void captureLoop(int started)
    {
        try (TargetDataLine line = AudioSystem.getTargetDataLine(FORMAT))
        {
            line.open(FORMAT);
            line.start();
            byte[] pcm = new byte[CHUNK_BYTES];
            // The UUID is read once per loop on the capture thread, so every chunk in one session
            // carries the same speaker.
            UUID speaker = Minecraft.getInstance().player.getUUID();

            while (capturing)
            {
                int read = line.read(pcm, 0, pcm.length);
                // A read that returns no bytes sends nothing and polls again, since the flag is
                // rechecked on each pass.
                if (read <= 0)
                {
                    continue;
                }

                PacketDistributor.sendToServer(new PlayerVoiceAudioPayload(
                    speaker,
                    "wav",
                    wav(pcm, read)));
            }
        }
        catch (Exception ignored)
        {
        }
        finally
        {
            // A loop that a later start replaced leaves the flag to that start's loop.
            if (started == session)
            {
                capturing = false;
            }
        }
    }

    // Wraps raw PCM samples in a 44-byte WAV header.
    private static byte[] wav(byte[] pcm, int dataSize)
    {
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts everything after its own field, which is 36 header bytes plus the
        // data: a full 3200-byte chunk gives 3236 here and a 3244-byte result.
        header.put("RIFF".getBytes()).putInt(36 + dataSize).put("WAVE".getBytes());
        header.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1);
        // Byte rate 32000 is 16000 samples per second times 2 bytes, and block align 2 is one mono
        // 16-bit frame.
        header.putInt(16000).putInt(32000).putShort((short) 2).putShort((short) 16);
        header.put("data".getBytes()).putInt(dataSize);

        ByteArrayOutputStream output = new ByteArrayOutputStream(44 + dataSize);
        output.writeBytes(header.array());
        output.write(pcm, 0, dataSize);
        return output.toByteArray();
    }

    @Override
    public void close()
    {
        stop();
        // After shutdownNow the executor rejects new tasks, so start must not be called on a
        // closed instance.
        executor.shutdownNow();
    }
}
