// Stand-in for Simple Voice Chat's VoicechatServerApi: just what the mod calls (see README).
package de.maxhenkel.voicechat.api;

import de.maxhenkel.voicechat.api.audiochannel.AudioChannel;
import de.maxhenkel.voicechat.api.audiochannel.AudioPlayer;
import de.maxhenkel.voicechat.api.audiochannel.EntityAudioChannel;
import de.maxhenkel.voicechat.api.opus.OpusDecoder;
import de.maxhenkel.voicechat.api.opus.OpusEncoder;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * A class built on an output folder, whereas Simple Voice Chat's VoicechatServerApi is an
 * interface the voice server supplies.
 */
public class VoicechatServerApi {
    private final Path outDir;
    private final Map<String, VolumeCategory> categories = new ConcurrentHashMap<>();

    public VoicechatServerApi(Path outDir) {
        this.outDir = outDir;
    }

    public OpusDecoder createDecoder() {
        return new OpusDecoder();
    }

    public OpusEncoder createEncoder() {
        return new OpusEncoder();
    }

    public VolumeCategory.Builder volumeCategoryBuilder() {
        return new VolumeCategory.Builder();
    }

    public void registerVolumeCategory(VolumeCategory category) {
        categories.put(category.id, category);
    }

    public Entity fromEntity(Object entity) {
        return new Entity(entity);
    }

    public EntityAudioChannel createEntityAudioChannel(UUID id, Entity entity) {
        return new EntityAudioChannel(id, entity);
    }

    public AudioPlayer createAudioPlayer(AudioChannel channel, OpusEncoder encoder, short[] pcm) {
        int[] pos = {0};
        return createAudioPlayer(channel, encoder, () -> pos[0] >= pcm.length ? null : Arrays.copyOfRange(pcm, pos[0], pos[0] += 960));
    }

    public AudioPlayer createAudioPlayer(AudioChannel channel, OpusEncoder encoder, Supplier<short[]> frames) {
        return new AudioPlayer(channel, encoder, frames, outDir);
    }
}
