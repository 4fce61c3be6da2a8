/*
 * Keeps one voice profile per citizen as saved data on the overworld, so every dimension shares a
 * single store. Looking up an unknown citizen creates a default profile derived from its identity
 * and marks the store for saving. save writes all profiles as an NBT list, and load rebuilds the
 * map from that list.
 */
package com.daltaren.minecoloniesai.voice;

import com.daltaren.minecoloniesai.citizen.CitizenIdentity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public final class CitizenVoiceProfileStore extends SavedData implements VoiceProfileResolver {
    private static final String DATA_NAME = "minecoloniesai_citizen_voice_profiles";

    private final Map<CitizenIdentity, VoiceProfile> profiles = new HashMap<>();

    public static CitizenVoiceProfileStore get(ServerLevel level) {
        // Always goes through the overworld's data storage, whichever level is passed in.
        return level.getServer().overworld().getDataStorage().computeIfAbsent(
            new SavedData.Factory<>(CitizenVoiceProfileStore::new, CitizenVoiceProfileStore::load),
            DATA_NAME
        );
    }

    @Override
    public VoiceProfile resolve(CitizenIdentity citizen) {
        return getOrCreate(citizen);
    }

    /**
     * Creating a default marks the store dirty, so that profile is written on the next save even
     * if it never changes.
     */
    public VoiceProfile getOrCreate(CitizenIdentity citizen) {
        VoiceProfile profile = profiles.get(citizen);
        if (profile != null) {
            return profile;
        }
        profile = defaultProfile(citizen);
        profiles.put(citizen, profile);
        setDirty();
        return profile;
    }

    public void put(VoiceProfile profile) {
        // Replaces any profile already stored for the same citizen.
        profiles.put(profile.citizen(), profile);
        setDirty();
    }

    public Map<CitizenIdentity, VoiceProfile> allForMigration() {
        // Returns an immutable snapshot, so later changes to the store do not show in it.
        return Map.copyOf(profiles);
    }

    private static VoiceProfile defaultProfile(CitizenIdentity citizen) {
        // floorMod keeps the index in 0 to 255 even for negative hash codes, so -3 maps to 253;
        // the same serialized identity gives the same voice on every run.
        int voiceIndex = Math.floorMod(citizen.serialized().hashCode(), 256);
        return new VoiceProfile(citizen, "default", "default-voice-" + voiceIndex, "", "", "", Map.of());
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag savedProfiles = new ListTag();
        profiles.values().forEach(profile -> savedProfiles.add(saveProfile(profile)));
        tag.put("profiles", savedProfiles);
        return tag;
    }

    static CompoundTag saveProfile(VoiceProfile profile) {
        CompoundTag tag = new CompoundTag();
        CitizenIdentity identity = profile.citizen();
        tag.putString("dimension", identity.dimensionId());
        tag.putInt("colony", identity.colonyId());
        tag.putInt("citizen", identity.citizenId());
        tag.putString("backend", profile.backendId());
        tag.putString("voiceModel", profile.voiceModelId());
        tag.putString("speaker", profile.speakerId());
        tag.putString("rvcModel", profile.rvcModelId());
        tag.putString("referenceVoice", profile.referenceVoiceId());
        CompoundTag settings = new CompoundTag();
        // Each setting is written as a string entry under its own key.
        profile.settings().forEach(settings::putString);
        tag.put("settings", settings);
        return tag;
    }

    private static CitizenVoiceProfileStore load(CompoundTag tag, HolderLookup.Provider registries) {
        CitizenVoiceProfileStore store = new CitizenVoiceProfileStore();
        // A missing list reads as empty, so an absent or empty tag loads an empty store.
        ListTag savedProfiles = tag.getList("profiles", Tag.TAG_COMPOUND);
        for (int index = 0; index < savedProfiles.size(); index++) {
            CompoundTag saved = savedProfiles.getCompound(index);
            CitizenIdentity identity = new CitizenIdentity(
                saved.getString("dimension"), saved.getInt("colony"), saved.getInt("citizen"));
            Map<String, String> settings = new HashMap<>();
            CompoundTag savedSettings = saved.getCompound("settings");
            savedSettings.getAllKeys().forEach(key -> settings.put(key, savedSettings.getString(key)));
            store.profiles.put(identity, new VoiceProfile(
                identity,
                saved.getString("backend"),
                saved.getString("voiceModel"),
                saved.getString("speaker"),
                saved.getString("rvcModel"),
                saved.getString("referenceVoice"),
                settings
            ));
        }
        return store;
    }

    /**
     * Loads with no registry provider, which load does not use.
     */
    public static CitizenVoiceProfileStore loadForTest(CompoundTag tag) {
        return load(tag, null);
    }
}
