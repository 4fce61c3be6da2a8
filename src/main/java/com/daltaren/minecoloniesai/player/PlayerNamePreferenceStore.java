/*
 * Persists name preferences per player UUID as level saved data. `get(ServerLevel)` loads or
 * creates a single instance, the setters replace a player's entry and mark the data dirty, and
 * `save` and `load` convert the map to and from a "players" list of compounds. Players who were
 * never stored read as unset, so they still need the first-login prompt.
 */
package com.daltaren.minecoloniesai.player;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;

public final class PlayerNamePreferenceStore extends SavedData {
    private static final String DATA_NAME = "minecoloniesai_player_name_preferences";

    private final Map<UUID, PlayerNamePreference> preferences = new HashMap<>();

    public static PlayerNamePreferenceStore get(final ServerLevel level) {
        // Always uses the overworld's data storage, so every level shares one instance; if no data
        // exists, a new empty store is created.
        return level.getServer().overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(PlayerNamePreferenceStore::new, PlayerNamePreferenceStore::load),
                DATA_NAME);
    }

    public PlayerNamePreference get(final UUID playerId) {
        // Unknown players get an unset preference that is not stored, so `needsFirstLoginPrompt`
        // stays true until one of the setters runs.
        return preferences.getOrDefault(playerId, PlayerNamePreference.unset(playerId));
    }

    public boolean needsFirstLoginPrompt(final UUID playerId) {
        return get(playerId).needsFirstLoginPrompt();
    }

    public void setCustomName(final UUID playerId, final String sanitizedName) {
        // The name is stored as given, with setup marked complete; no sanitising happens here, and
        // `setDirty` makes the game write the change.
        preferences.put(playerId, PlayerNamePreference.custom(playerId, sanitizedName));
        setDirty();
    }

    public void resetToUsername(final UUID playerId) {
        preferences.put(playerId, PlayerNamePreference.usingUsername(playerId));
        setDirty();
    }

    public String resolveDisplayName(final ServerPlayer player) {
        return get(player.getUUID()).displayName(player.getGameProfile().getName());
    }

    public CompoundTag save(final CompoundTag tag, final HolderLookup.Provider registries) {
        final ListTag saved = new ListTag();
        // Entries are written in the HashMap's iteration order, which is unspecified.
        preferences.values().forEach(preference -> saved.add(savePreference(preference)));
        tag.put("players", saved);
        return tag;
    }

    private static PlayerNamePreferenceStore load(final CompoundTag tag, final HolderLookup.Provider registries) {
        final var store = new PlayerNamePreferenceStore();
        final ListTag saved = tag.getList("players", Tag.TAG_COMPOUND);
        for (int index = 0; index < saved.size(); index++) {
            final PlayerNamePreference preference = loadPreference(saved.getCompound(index));
            // If two entries share a player id, the later one in the list replaces the earlier.
            store.preferences.put(preference.playerId(), preference);
        }
        return store;
    }

    static CompoundTag savePreference(final PlayerNamePreference preference) {
        final CompoundTag tag = new CompoundTag();
        tag.putUUID("playerId", preference.playerId());
        tag.putString("preferredName", preference.preferredName());
        tag.putBoolean("useUsername", preference.useUsername());
        tag.putBoolean("setupCompleted", preference.setupCompleted());
        return tag;
    }

    /**
     * A missing boolean key reads as false, so an entry without "setupCompleted" loads as
     * unfinished and the player is prompted again.
     */
    static PlayerNamePreference loadPreference(final CompoundTag tag) {
        return new PlayerNamePreference(
                tag.getUUID("playerId"),
                tag.getString("preferredName"),
                tag.getBoolean("useUsername"),
                tag.getBoolean("setupCompleted"));
    }

    static PlayerNamePreferenceStore loadForTest(final CompoundTag tag) {
        // Passes null registries, which `load` never reads.
        return load(tag, null);
    }
}
