/*
 * Plays citizen voice clips received from the server on the client. handle logs the payload and
 * defers play to the client's work queue. play scales the payload's volume by a distance falloff
 * from the local player, skips clips that the falloff silences, decodes the WAV bytes into a Clip
 * and starts it. Started clips stay in a shared concurrent set until their STOP event closes them,
 * and activeClipCount reports the size of that set.
 */
package com.daltaren.minecoloniesai.voice;

import com.mojang.logging.LogUtils;

import java.io.ByteArrayInputStream;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.LineEvent;

import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.slf4j.Logger;

public final class ClientVoiceManager
{
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Set<Clip> ACTIVE_CLIPS = ConcurrentHashMap.newKeySet();

    private ClientVoiceManager()
    {
    }

    public static void handle(final VoiceAudioPayload payload, final IPayloadContext context)
    {
        LOGGER.debug(
            "Received direct client WAV payload for citizen {}: {} bytes at ({}, {}, {})",
            payload.citizen().serialized(),
            payload.audioData().length,
            payload.x(),
            payload.y(),
            payload.z());
        // enqueueWork runs play later on the game thread rather than on the network thread that
        // delivered the payload.
        context.enqueueWork(() -> play(payload));
    }

    static void play(final VoiceAudioPayload payload)
    {
        // A falloff of zero or below means the listener is out of range, so no line is opened at
        // all.
        final float falloff = VoiceProximityConfig.volumeAtDistance(distanceToPlayer(payload));
        if (falloff <= 0.0f)
        {
            LOGGER.debug(
                "Direct client WAV playback skipped for {} because it is outside the hearing range",
                payload.citizen().serialized());
            return;
        }

        try (AudioInputStream stream = AudioSystem.getAudioInputStream(new ByteArrayInputStream(payload.audioData())))
        {
            final Clip clip = AudioSystem.getClip();
            clip.open(stream);
            // The payload volume and the distance falloff multiply: for example, 0.8 at a falloff
            // of 0.5 gives 0.4 linear.
            applyVolume(clip, payload.volume() * falloff);
            // The listener frees the line as soon as playback stops, whether the clip ran out or
            // was stopped.
            clip.addLineListener(event ->
            {
                if (event.getType() == LineEvent.Type.STOP)
                {
                    ACTIVE_CLIPS.remove(clip);
                    clip.close();
                    LOGGER.debug("Direct client WAV playback ended for {}", payload.citizen().serialized());
                }
            });
            // The clip is added before start so the STOP handler always finds the clip it removes.
            ACTIVE_CLIPS.add(clip);
            LOGGER.debug(
                "Direct client WAV playback started for {} using {} Hz, {} channel, {}-bit audio",
                payload.citizen().serialized(),
                stream.getFormat().getSampleRate(),
                stream.getFormat().getChannels(),
                stream.getFormat().getSampleSizeInBits());
            clip.start();
        }
        catch (final Exception exception)
        {
            LOGGER.warn("Direct client WAV playback failed for {}", payload.citizen().serialized(), exception);
        }
    }

    private static double distanceToPlayer(final VoiceAudioPayload payload)
    {
        try
        {
            if (Minecraft.getInstance().player == null)
            {
                // With no player, or a failed lookup, the distance counts as zero, as if the sound
                // came from the listener's own position.
                return 0.0;
            }
            return Math.sqrt(Minecraft.getInstance().player.distanceToSqr(payload.x(), payload.y(), payload.z()));
        }
        catch (final RuntimeException exception)
        {
            return 0.0;
        }
    }

    private static void applyVolume(final Clip clip, final float volume)
    {
        if (!clip.isControlSupported(FloatControl.Type.MASTER_GAIN))
        {
            return;
        }

        final FloatControl control = (FloatControl) clip.getControl(FloatControl.Type.MASTER_GAIN);
        if (volume <= 0.0f)
        {
            // log10 of zero is negative infinity, so silent or negative volumes go straight to the
            // control's minimum gain.
            control.setValue(control.getMinimum());
            return;
        }

        // Convert linear volume to decibels.
        final float gain = (float) (20.0 * Math.log10(volume));
        // For example, 0.5 gives about -6.02 dB and 1.0 gives 0 dB, and gains outside what the
        // line supports are clamped to its range.
        control.setValue(Math.clamp(gain, control.getMinimum(), control.getMaximum()));
    }

    static int activeClipCount()
    {
        // Counts clips added for playback whose STOP event has not yet arrived.
        return ACTIVE_CLIPS.size();
    }
}
