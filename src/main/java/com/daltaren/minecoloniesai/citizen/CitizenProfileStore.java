/*
 * Persists every citizen profile as world saved data kept on the overworld, one profile per
 * CitizenIdentity. get() loads or creates the store through the level's data storage, and
 * getOrCreate hands out live profiles whose change callback is the store's setDirty, so any edit
 * marks the data for saving. save() writes each profile as one compound in a "profiles" list
 * through saveProfile; load() rebuilds identity and name, then loadProfile fills in traits, flags,
 * interactions, memories and relationships. Memory reads accept tags that lack the newer fields.
 */
package com.daltaren.minecoloniesai.citizen;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public final class CitizenProfileStore extends SavedData {
    /**
     * Name under which the data storage files this store; data saved under one name is not found
     * under another.
     */
    private static final String DATA_NAME = "minecoloniesai_citizen_profiles";

    /**
     * One entry per identity; HashMap keeps no order, so the order of the saved list is arbitrary.
     */
    private final Map<CitizenIdentity, CitizenProfile> profiles = new HashMap<>();

    public static CitizenProfileStore get(ServerLevel level) {
        // Whatever level is passed, the overworld's storage is used, so every dimension shares
        // this one store; computeIfAbsent runs load when saved data exists and the no-argument
        // constructor otherwise.
        return level.getServer().overworld().getDataStorage().computeIfAbsent(
                new Factory<>(CitizenProfileStore::new, CitizenProfileStore::load),
                DATA_NAME
        );
    }

    public CitizenProfile getOrCreate(CitizenIdentity identity, String citizenName) {
        CitizenProfile profile = profiles.get(identity);
        if (profile == null) {
            // Passing setDirty as the callback lets the profile's own later changes flag the store
            // for saving.
            profile = new CitizenProfile(identity, citizenName, this::setDirty);
            profiles.put(identity, profile);
            setDirty();
        } else if (profile.updateName(citizenName)) {
            setDirty();
        }
        return profile;
    }

    // Lookup-only - unlike getOrCreate, never inserts a profile.
    public Optional<CitizenProfile> existing(CitizenIdentity identity) {
        return Optional.ofNullable(profiles.get(identity));
    }

    // Immutable snapshot of every stored profile.
    Map<CitizenIdentity, CitizenProfile> allForMigration() {
        // Map.copyOf copies only the map: the values are the same live profiles, so editing one
        // still calls back into this store.
        return Map.copyOf(profiles);
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag savedProfiles = new ListTag();
        // Each map entry becomes one compound, so the list length equals the number of profiles.
        profiles.forEach((identity, profile) -> savedProfiles.add(saveProfile(identity, profile)));
        tag.put("profiles", savedProfiles);
        return tag;
    }

    private static CitizenProfileStore load(CompoundTag tag, HolderLookup.Provider registries) {
        CitizenProfileStore store = new CitizenProfileStore();
        // A missing "profiles" entry reads as an empty list, so a fresh tag yields an empty store.
        ListTag savedProfiles = tag.getList("profiles", Tag.TAG_COMPOUND);

        for (int index = 0; index < savedProfiles.size(); index++) {
            CompoundTag savedProfile = savedProfiles.getCompound(index);
            // Absent keys read as "" for the dimension and 0 for the numbers.
            CitizenIdentity identity = new CitizenIdentity(
                    savedProfile.getString("dimension"),
                    savedProfile.getInt("colony"),
                    savedProfile.getInt("citizen"));
            // The callback is the new store's setDirty, so changes made after loading still mark
            // it for saving.
            CitizenProfile profile = new CitizenProfile(identity, savedProfile.getString("name"), store::setDirty);
            loadProfile(savedProfile, profile);
            store.profiles.put(identity, profile);
        }

        return store;
    }

    // Exposes the deserialization path for tests WITHOUT a live HolderLookup.Provider. load() reads only
    // scalar tags and never touches `registries`, so null is safe here; production goes through get().
    static CitizenProfileStore loadForTest(CompoundTag tag) {
        return load(tag, null);
    }

    /**
     * The keys written here are the ones loadProfile and readMemory read back; renaming one on one
     * side only loses that field.
     */
    static CompoundTag saveProfile(CitizenIdentity identity, CitizenProfile profile) {
        CompoundTag tag = new CompoundTag();
        tag.putString("dimension", identity.dimensionId());
        tag.putInt("colony", identity.colonyId());
        tag.putInt("citizen", identity.citizenId());
        tag.putString("name", profile.lastKnownName());
        tag.putBoolean("joinAnnounced", profile.isJoinAnnounced());
        tag.putBoolean("wasChild", profile.wasChild());
        tag.putString("lastKnownJob", profile.lastKnownJob());
        tag.putFloat("lastHealthRatio", profile.lastHealthRatio());
        tag.putLong("lastInjuryGameTime", profile.lastInjuryGameTime());

        CompoundTag playerInteractions = new CompoundTag();
        // One long per player key, restored key by key in loadProfile.
        profile.playerInteractionsForSave().forEach(playerInteractions::putLong);
        tag.put("playerInteractions", playerInteractions);

        CompoundTag traits = new CompoundTag();
        // Traits are stored under the enum constant's name, so a renamed constant's saved value is
        // skipped on load.
        profile.traits().forEach((trait, value) -> traits.putInt(trait.name(), value));
        tag.put("traits", traits);

        ListTag memories = new ListTag();
        profile.memories().forEach(memory -> {
            CompoundTag savedMemory = new CompoundTag();
            savedMemory.putString("id", memory.id().toString());
            savedMemory.putLong("time", memory.gameTime());
            savedMemory.putString("category", memory.category());
            savedMemory.putString("text", memory.text());
            savedMemory.putString("subject", memory.subject());
            savedMemory.putInt("importance", memory.importance());
            // Confidence is stored by constant name and parsed back with
            // MemoryConfidence.fromString.
            savedMemory.putString("confidence", memory.confidence().name());
            savedMemory.putInt("reinforcement", memory.reinforcementCount());
            savedMemory.putLong("lastReinforced", memory.lastReinforcedGameTime());
            memories.add(savedMemory);
        });
        tag.put("memories", memories);

        CompoundTag relationships = new CompoundTag();
        profile.relationshipsForSave()
                .forEach((key, relationship) -> relationships.putInt(key, relationship.affinity()));
        tag.put("relationships", relationships);

        return tag;
    }

    /**
     * Identity and name are handled by the caller. Absent booleans read as false, absent strings
     * as "", absent compounds and lists as empty.
     */
    static void loadProfile(CompoundTag tag, CitizenProfile profile) {
        CompoundTag traits = tag.getCompound("traits");
        // Walking the enum rather than the tag means unknown saved names are ignored and traits
        // missing from the save keep the profile's values.
        for (PersonalityTrait trait : PersonalityTrait.values()) {
            if (traits.contains(trait.name())) {
                profile.loadTrait(trait, traits.getInt(trait.name()));
            }
        }
        profile.loadJoinAnnounced(tag.getBoolean("joinAnnounced"));
        profile.loadWasChild(tag.getBoolean("wasChild"));
        profile.loadLastKnownJob(tag.getString("lastKnownJob"));
        // The typed contains check leaves the profile's own value in place when the tag is absent,
        // instead of loading 0.
        if (tag.contains("lastHealthRatio", Tag.TAG_FLOAT)) {
            profile.loadLastHealthRatio(tag.getFloat("lastHealthRatio"));
        }
        if (tag.contains("lastInjuryGameTime", Tag.TAG_LONG)) {
            profile.loadLastInjuryGameTime(tag.getLong("lastInjuryGameTime"));
        }
        CompoundTag playerInteractions = tag.getCompound("playerInteractions");
        playerInteractions.getAllKeys()
                .forEach(playerKey -> profile.loadPlayerInteraction(playerKey, playerInteractions.getLong(playerKey)));

        ListTag memories = tag.getList("memories", Tag.TAG_COMPOUND);
        for (int index = 0; index < memories.size(); index++) {
            CompoundTag memory = memories.getCompound(index);
            profile.loadMemory(readMemory(memory));
        }

        CompoundTag relationships = tag.getCompound("relationships");
        // Relationships come back from bare affinity integers, matching what saveProfile writes.
        relationships.getAllKeys()
                .forEach(key -> profile.loadRelationship(key, relationships.getInt(key)));
    }

    // Backward-compatible read: saves may lack the subject/importance/confidence/reinforcement fields and
    // the id. A missing importance is derived from the category; a missing reinforcement time falls back
    // to the memory's own time.
    private static CitizenMemory readMemory(CompoundTag memory) {
        long time = memory.getLong("time");
        String category = memory.getString("category");
        String text = memory.getString("text");
        String subject = memory.contains("subject", Tag.TAG_STRING) ? memory.getString("subject") : "";
        int importance = memory.contains("importance", Tag.TAG_INT)
                ? memory.getInt("importance")
                : MemoryCategory.fromString(category).defaultImportance();
        // A missing confidence becomes OBSERVED and a missing reinforcement count 0; a missing
        // subject became "".
        MemoryConfidence confidence = memory.contains("confidence", Tag.TAG_STRING)
                ? MemoryConfidence.fromString(memory.getString("confidence"))
                : MemoryConfidence.OBSERVED;
        int reinforcement = memory.contains("reinforcement", Tag.TAG_INT)
                ? memory.getInt("reinforcement")
                : 0;
        long lastReinforced = memory.contains("lastReinforced", Tag.TAG_LONG)
                ? memory.getLong("lastReinforced")
                : time;
        return new CitizenMemory(readMemoryId(memory), time, category, text, subject, importance, confidence,
                reinforcement, lastReinforced);
    }

    /**
     * A missing or unparsable id gets a new random UUID on every load until the memory is saved
     * again with that id.
     */
    private static UUID readMemoryId(CompoundTag memory) {
        if (memory.contains("id", Tag.TAG_STRING)) {
            try {
                return UUID.fromString(memory.getString("id"));
            } catch (IllegalArgumentException ignored) {
                // fall through to a fresh id
            }
        }
        return UUID.randomUUID();
    }
}
