/*
 * Plays synthesized citizen speech through Simple Voice Chat entity audio channels. play checks
 * for WAV audio, decodes it to 48 kHz mono 16-bit PCM on a two-thread pool, then hands off to the
 * server thread to find or create the citizen's channel and start an AudioPlayer.
 * startStreamingPlayback follows the same channel path but pulls frames from a
 * StreamingPcmFrameBuffer. Channels are cached per citizen identity, and the shared
 * LOCAL_PREVIEW_TARGETS map can reroute a citizen's audio to a player's position until that
 * playback stops or fails. Outcomes are reported through optional Boolean callbacks.
 */
package com.daltaren.minecoloniesai.voice.svc;

import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.IColonyManager;
import com.minecolonies.api.entity.citizen.AbstractEntityCitizen;
import com.mojang.logging.LogUtils;
import com.daltaren.minecoloniesai.citizen.CitizenIdentity;
import com.daltaren.minecoloniesai.citizen.CitizenIntegration;
import com.daltaren.minecoloniesai.voice.CitizenVoiceAudioSink;
import com.daltaren.minecoloniesai.voice.CitizenVoiceTranscript;
import com.daltaren.minecoloniesai.voice.StreamingPcmFrameBuffer;
import com.daltaren.minecoloniesai.voice.TtsAudio;
import com.daltaren.minecoloniesai.voice.VoiceProfile;
import com.daltaren.minecoloniesai.voice.VoiceProximityConfig;

import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.audiochannel.AudioPlayer;
import de.maxhenkel.voicechat.api.audiochannel.EntityAudioChannel;
import de.maxhenkel.voicechat.api.opus.OpusEncoder;

import java.io.ByteArrayInputStream;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import org.slf4j.Logger;

/**
 * Plays on an entity channel positioned at the live MineColonies citizen.
 * WAV decoding happens off the server thread; channel setup and playback
 * start run on the Minecraft server thread.
 */
public final class SimpleVoiceChatCitizenAudioSink implements CitizenVoiceAudioSink, AutoCloseable {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Target format for decoding: 48000 Hz, 16-bit, mono, signed, little-endian, which decode then
     * packs into shorts.
     */
    private static final AudioFormat SVC_FORMAT =
            new AudioFormat(48_000.0f, 16, 1, true, false);

    /**
     * Citizens whose playback is positioned on the given player's entity
     * instead of the citizen entity.
     */
    private static final Map<CitizenIdentity, UUID> LOCAL_PREVIEW_TARGETS = new ConcurrentHashMap<>();

    private final MinecraftServer server;
    private final VoicechatServerApi voicechat;
    private final ExecutorService executor;
    /**
     * Holds one channel per citizen, reused across playbacks while it is open; it is filled on the
     * server thread and emptied by close.
     */
    private final Map<CitizenIdentity, EntityAudioChannel> channels = new ConcurrentHashMap<>();

    public SimpleVoiceChatCitizenAudioSink(MinecraftServer server, VoicechatServerApi voicechat) {
        if (server == null || voicechat == null) {
            throw new IllegalArgumentException("server and voice chat API are required");
        }
        this.server = server;
        this.voicechat = voicechat;
        // Two worker threads do the WAV decoding, so at most two decodes run at once and further
        // play calls wait in the queue.
        this.executor = Executors.newFixedThreadPool(2);
        // Registration failures are logged inside register, so construction still succeeds.
        CitizenVoiceVolumeCategory.register(voicechat);
    }

    /**
     * Routes audio for this citizen to the given player's voice-chat entity
     * until the playback ends or the preview is cancelled.
     */
    public static void requestLocalPreview(CitizenIdentity identity, UUID playerUuid) {
        if (identity != null && playerUuid != null) {
            // A later request for the same citizen replaces the earlier player.
            LOCAL_PREVIEW_TARGETS.put(identity, playerUuid);
        }
    }

    public static void cancelLocalPreview(CitizenIdentity identity) {
        if (identity != null) {
            LOCAL_PREVIEW_TARGETS.remove(identity);
        }
    }

    @Override
    public void play(CitizenVoiceTranscript transcript, VoiceProfile profile, TtsAudio audio) {
        play(transcript, profile, audio, null);
    }

    @Override
    public void play(
            CitizenVoiceTranscript transcript,
            VoiceProfile profile,
            TtsAudio audio,
            Consumer<Boolean> onFinished) {
        // Only audio labelled wav is accepted, matching what decode hands to AudioSystem; a
        // rejection signals false on the calling thread rather than the server thread.
        if (transcript == null || profile == null || audio == null || !"wav".equalsIgnoreCase(audio.format())) {
            LOGGER.warn("SVC citizen playback rejected because the transcript, profile, or WAV audio was invalid");
            signal(onFinished, false);
            return;
        }
        LOGGER.info("[RVC] SVC sink accepted {} bytes of WAV for {}",
                audio.data().length, transcript.citizen().serialized());
        // Decoding runs on the pool so the server thread is not held up; results go back through
        // server.execute because channel setup and playback start run on the server thread.
        executor.submit(() -> {
            Optional<short[]> pcm = decode(audio);
            if (pcm.isEmpty()) {
                LOGGER.error("[RVC] SVC WAV decode failed for {}", transcript.citizen().serialized());
                server.execute(() -> {
                    // A failed decode also drops any pending preview, so a later playback of this
                    // citizen is not routed to the player.
                    cancelLocalPreview(transcript.citizen());
                    signal(onFinished, false);
                });
                return;
            }
            server.execute(() -> playOnServer(transcript, pcm.get(), onFinished));
        });
    }

    private void playOnServer(CitizenVoiceTranscript transcript, short[] pcm, Consumer<Boolean> onFinished) {
        CitizenIdentity identity = transcript.citizen();
        // The preview target is read once here so the stop and error handlers remove exactly this
        // mapping, leaving in place any newer one put there meanwhile.
        UUID previewTarget = LOCAL_PREVIEW_TARGETS.get(identity);
        Optional<EntityAudioChannel> channel = findOrCreateChannel(identity);
        if (channel.isEmpty()) {
            LOGGER.warn("SVC citizen playback skipped because no live entity channel exists for {}", identity.serialized());
            cancelLocalPreview(identity);
            signal(onFinished, false);
            return;
        }
        try {
            if (previewTarget != null) {
                // The preview player must still be online and alive; otherwise the preview is
                // dropped and playback reports false rather than falling back to the citizen.
                ServerPlayer playerEntity = server.getPlayerList().getPlayer(previewTarget);
                if (playerEntity == null || !playerEntity.isAlive()) {
                    cancelLocalPreview(identity);
                    signal(onFinished, false);
                    return;
                }
                channel.get().updateEntity(voicechat.fromEntity(playerEntity));
                LOGGER.debug("SVC local citizen voice preview positioned on player {} for {}",
                        previewTarget, identity.serialized());
            }
            LOGGER.info("[RVC] SVC PCM ready for {}: {} samples, 48000 Hz, mono, signed 16-bit little-endian",
                    identity.serialized(), pcm.length);
            // Each playback gets its own encoder, which is closed when the player stops or when no
            // player could be created.
            OpusEncoder encoder = voicechat.createEncoder();
            AudioPlayer player = voicechat.createAudioPlayer(channel.get(), encoder, pcm);
            if (player == null) {
                encoder.close();
                cancelLocalPreview(identity);
                signal(onFinished, false);
                return;
            }
            // Registered before startPlaying so the handler is in place when playback ends; it
            // closes the encoder, clears this preview mapping and reports true.
            player.setOnStopped(() -> {
                encoder.close();
                if (previewTarget != null) {
                    LOCAL_PREVIEW_TARGETS.remove(identity, previewTarget);
                }
                LOGGER.debug("SVC citizen audio playback ended for {}", identity.serialized());
                signal(onFinished, true);
            });
            player.startPlaying();
            LOGGER.info("[RVC] SVC audio playback started for {}{}",
                    identity.serialized(), previewTarget == null ? "" : " (local preview)");
        } catch (RuntimeException exception) {
            if (previewTarget != null) {
                LOCAL_PREVIEW_TARGETS.remove(identity, previewTarget);
            }
            LOGGER.error("[RVC] SVC playback failed for {}", identity.serialized(), exception);
            signal(onFinished, false);
        }
    }

    /**
     * Starts playback that pulls PCM frames from the
     * {@link StreamingPcmFrameBuffer} on demand. {@code onPlaybackStarted}
     * reports whether playback began; {@code onFinished} is called when it stops.
     */
    void startStreamingPlayback(
            CitizenVoiceTranscript transcript,
            StreamingPcmFrameBuffer buffer,
            Consumer<Boolean> onPlaybackStarted,
            Consumer<Boolean> onFinished) {
        // All work, including the channel lookup, runs later on the server thread, so callers
        // learn the outcome only through onPlaybackStarted and onFinished.
        server.execute(() -> {
            CitizenIdentity identity = transcript.citizen();
            UUID previewTarget = LOCAL_PREVIEW_TARGETS.get(identity);
            Optional<EntityAudioChannel> channel = findOrCreateChannel(identity);
            if (channel.isEmpty()) {
                LOGGER.warn("SVC streaming playback skipped: no live entity channel exists for {}",
                        identity.serialized());
                cancelLocalPreview(identity);
                // Failures before playback begins are reported through onPlaybackStarted only;
                // onFinished is called only from the stop handler, with true.
                signal(onPlaybackStarted, false);
                return;
            }
            try {
                if (previewTarget != null) {
                    ServerPlayer playerEntity = server.getPlayerList().getPlayer(previewTarget);
                    if (playerEntity == null || !playerEntity.isAlive()) {
                        cancelLocalPreview(identity);
                        signal(onPlaybackStarted, false);
                        return;
                    }
                    channel.get().updateEntity(voicechat.fromEntity(playerEntity));
                }
                OpusEncoder encoder = voicechat.createEncoder();
                // The player pulls each frame from buffer.nextFrame as it plays, instead of
                // reading a fully decoded array as playOnServer does.
                AudioPlayer player = voicechat.createAudioPlayer(channel.get(), encoder, buffer::nextFrame);
                if (player == null) {
                    encoder.close();
                    cancelLocalPreview(identity);
                    signal(onPlaybackStarted, false);
                    return;
                }
                player.setOnStopped(() -> {
                    encoder.close();
                    if (previewTarget != null) {
                        LOCAL_PREVIEW_TARGETS.remove(identity, previewTarget);
                    }
                    LOGGER.debug("SVC streaming playback ended for {}", identity.serialized());
                    signal(onFinished, true);
                });
                player.startPlaying();
                LOGGER.info("[STREAM] SVC streaming playback started for {}{}",
                        identity.serialized(), previewTarget == null ? "" : " (local preview)");
                // Success is reported only after startPlaying returns without throwing.
                signal(onPlaybackStarted, true);
            } catch (RuntimeException exception) {
                if (previewTarget != null) {
                    LOCAL_PREVIEW_TARGETS.remove(identity, previewTarget);
                }
                LOGGER.error("[STREAM] SVC streaming playback failed for {}", identity.serialized(), exception);
                signal(onPlaybackStarted, false);
            }
        });
    }

    /**
     * Null callbacks are allowed, and exceptions thrown by a callback are swallowed so they cannot
     * break the server-thread task or the stop handler that called it.
     */
    private static void signal(Consumer<Boolean> onFinished, boolean finished) {
        if (onFinished != null) {
            try { onFinished.accept(finished); } catch (RuntimeException ignored) {}
        }
    }

    private Optional<EntityAudioChannel> findOrCreateChannel(CitizenIdentity identity) {
        // Lookup order: reuse an open cached channel, then resolve the colony by id in each level,
        // then scan every colony's citizens in each level for a matching identity.
        UUID previewTarget = LOCAL_PREVIEW_TARGETS.get(identity);
        EntityAudioChannel existing = channels.get(identity);
        // A closed cached channel is ignored; the search below replaces its map entry.
        if (existing != null && !existing.isClosed()) {
            // For a preview, the cached channel is moved to the player and its range reset; if
            // that player is gone, the channel is still returned unchanged.
            if (previewTarget != null) {
                ServerPlayer playerEntity = server.getPlayerList().getPlayer(previewTarget);
                if (playerEntity != null && playerEntity.isAlive()) {
                    existing.updateEntity(voicechat.fromEntity(playerEntity));
                    // The hearing range is reapplied on each reuse, taking the current value of
                    // playerHearingRange.
                    existing.setDistance((float) VoiceProximityConfig.playerHearingRange());
                }
            } else if (!refreshChannel(existing, identity)) {
                // The citizen has no live entity, so the channel would speak from a stale place.
                return Optional.empty();
            }
            return Optional.of(existing);
        }

        // First pass resolves the colony by its id in each level; if that citizen has no live
        // entity, the search moves on to the next level.
        for (ServerLevel level : server.getAllLevels()) {
            Optional<IColony> colony = CitizenIntegration.colonyById(level, identity.colonyId());
            if (colony.isEmpty()) continue;
            Optional<ICitizenData> citizen = CitizenIntegration.findCitizenData(colony.get(), identity.citizenId());
            Optional<EntityAudioChannel> created = createChannelForCitizen(identity, citizen);
            if (created.isPresent()) {
                return created;
            }
        }
        // Second pass scans all colonies attached to each level and matches citizens by
        // CitizenIdentity, covering cases the id lookup did not resolve.
        for (ServerLevel level : server.getAllLevels()) {
            Optional<ICitizenData> citizen = findCitizenData(level, identity);
            Optional<EntityAudioChannel> created = createChannelForCitizen(identity, citizen);
            if (created.isPresent()) {
                return created;
            }
        }
        return Optional.empty();
    }

    private Optional<EntityAudioChannel> createChannelForCitizen(
            CitizenIdentity identity, Optional<ICitizenData> citizen) {
        // No channel is created for a missing or dead citizen entity, even during a preview.
        if (citizen.isEmpty() || citizen.get().getEntity().isEmpty()
                || !citizen.get().getEntity().get().isAlive()) return Optional.empty();
        UUID previewTarget = LOCAL_PREVIEW_TARGETS.get(identity);
        AbstractEntityCitizen entity = citizen.get().getEntity().get();
        Entity sourceEntity = entity;
        // In preview mode the channel is created on the player instead of the citizen, and none is
        // created if that player is offline or dead.
        if (previewTarget != null) {
            ServerPlayer playerEntity = server.getPlayerList().getPlayer(previewTarget);
            if (playerEntity == null || !playerEntity.isAlive()) {
                return Optional.empty();
            }
            sourceEntity = playerEntity;
        }
        EntityAudioChannel created = voicechat.createEntityAudioChannel(
                UUID.randomUUID(), voicechat.fromEntity(sourceEntity));
        if (created == null) return Optional.empty();
        // Range and volume category are both set here; reuse refreshes only the range.
        created.setDistance((float) VoiceProximityConfig.playerHearingRange());
        CitizenVoiceVolumeCategory.apply(created);
        // Replaces any closed channel previously cached for this identity.
        channels.put(identity, created);
        return Optional.of(created);
    }

    private boolean refreshChannel(EntityAudioChannel channel, CitizenIdentity identity) {
        // Moves the channel onto the first live entity found for the citizen across levels and
        // reports whether one was found.
        for (ServerLevel level : server.getAllLevels()) {
            Optional<ICitizenData> citizen = findCitizenData(level, identity);
            if (citizen.isPresent() && citizen.get().getEntity().isPresent()
                    && citizen.get().getEntity().get().isAlive()) {
                channel.updateEntity(voicechat.fromEntity(citizen.get().getEntity().get()));
                channel.setDistance((float) VoiceProximityConfig.playerHearingRange());
                return true;
            }
        }
        return false;
    }

    private Optional<ICitizenData> findCitizenData(ServerLevel level, CitizenIdentity identity) {
        // Filters colonies by level using reference equality, then returns the first citizen whose
        // derived identity equals the requested one.
        return IColonyManager.getInstance().getAllColonies().stream()
                .filter(colony -> colony.getWorld() == level)
                .flatMap(colony -> colony.getCitizenManager().getCitizens().stream())
                .filter(citizen -> identity.equals(CitizenIdentity.from(citizen)))
                .findFirst();
    }

    private static Optional<short[]> decode(TtsAudio audio) {
        try (AudioInputStream source = AudioSystem.getAudioInputStream(
                new ByteArrayInputStream(audio.data()));
             AudioInputStream stream = AudioSystem.getAudioInputStream(SVC_FORMAT, source)) {
            byte[] bytes = stream.readAllBytes();
            // An odd byte count means a half sample, so the audio is rejected rather than
            // truncated.
            if ((bytes.length & 1) != 0) return Optional.empty();
            short[] samples = new short[bytes.length / 2];
            for (int index = 0; index < samples.length; index++) {
                // Little-endian packing: the low byte is masked to stay unsigned and the high byte
                // keeps its sign, so bytes 0x34 then 0x12 give 0x1234, which is 4660.
                samples[index] = (short) ((bytes[index * 2] & 0xff) | (bytes[index * 2 + 1] << 8));
            }
            // Empty audio counts as a failure, which makes play signal false.
            return samples.length == 0 ? Optional.empty() : Optional.of(samples);
        } catch (Exception exception) {
            // Any exception, including an unsupported WAV layout or a failed conversion to the
            // target format, gives an empty result instead of propagating to the pool thread.
            LOGGER.error("[RVC] SVC WAV decode exception", exception);
            return Optional.empty();
        }
    }

    @Override
    public void close() {
        // shutdownNow interrupts decodes in progress; channels are only removed from the cache
        // here, and the static preview map is cleared for every sink instance.
        executor.shutdownNow();
        channels.clear();
        LOCAL_PREVIEW_TARGETS.clear();
    }
}
