package com.daltaren.minecoloniesai.citizen;

import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.slf4j.Logger;

/**
 * Per-colony setting for critter chatter.
 *
 * <p>Stored as colony id -> enabled. In-memory wrapper over {@code critter.json}; no Minecraft
 * dependencies.
 */
public final class ColonyCritterSettings
{
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String COLONIES_KEY = "colonies";

    /** Unmodifiable copy; instances are immutable. */
    private final Map<Integer, Boolean> enabledByColonyId;

    private ColonyCritterSettings(Map<Integer, Boolean> enabledByColonyId)
    {
        // Map.copyOf rejects null keys and values, so every stored value is a real Boolean and
        // isEnabled never unboxes null.
        this.enabledByColonyId = Map.copyOf(enabledByColonyId);
    }

    /** No colonies configured — everything off. */
    public static ColonyCritterSettings empty()
    {
        return new ColonyCritterSettings(Map.of());
    }

    /** A colony absent from the map is treated as disabled. */
    public boolean isEnabled(int colonyId)
    {
        return enabledByColonyId.getOrDefault(colonyId, Boolean.FALSE);
    }

    /** All colony ids whose critter chatter is enabled, ascending, as a fresh set. */
    public Set<Integer> enabledColonyIds()
    {
        // TreeSet gives the ascending order. The caller gets its own mutable set, and changing it
        // does not touch this instance.
        final Set<Integer> ids = new TreeSet<>();
        enabledByColonyId.forEach((colonyId, enabled) -> {
            // Explicitly disabled colonies are left out, so the set holds exactly the ids for
            // which isEnabled returns true.
            if (Boolean.TRUE.equals(enabled))
            {
                ids.add(colonyId);
            }
        });
        return ids;
    }

    /** Returns a copy with {@code colonyId} set to {@code enabled}. */
    public ColonyCritterSettings withColony(int colonyId, boolean enabled)
    {
        final Map<Integer, Boolean> updated = new HashMap<>(enabledByColonyId);
        updated.put(colonyId, enabled);
        return new ColonyCritterSettings(updated);
    }

    public JsonObject toJson()
    {
        final JsonObject colonies = new JsonObject();
        // Keys are written as decimal strings so fromJson can read them back with
        // Integer.parseInt.
        enabledByColonyId.forEach((colonyId, enabled) -> colonies.addProperty(String.valueOf(colonyId), enabled));
        final JsonObject root = new JsonObject();
        root.add(COLONIES_KEY, colonies);
        return root;
    }

    public static ColonyCritterSettings fromJson(JsonObject root)
    {
        // A null root, or a missing or non-object "colonies" section, yields empty settings, with
        // every colony off.
        if (root == null || !root.has(COLONIES_KEY) || !root.get(COLONIES_KEY).isJsonObject())
        {
            return empty();
        }
        final JsonObject colonies = root.getAsJsonObject(COLONIES_KEY);
        final Map<Integer, Boolean> parsed = new HashMap<>();
        for (String key : colonies.keySet())
        {
            try
            {
                // A non-numeric key or a non-boolean value throws, and only that entry is skipped.
                // Keys such as "05" and "5" parse to the same id, and whichever is read last wins.
                parsed.put(Integer.parseInt(key), colonies.get(key).getAsBoolean());
            }
            catch (RuntimeException malformed)
            {
                LOGGER.warn("MineColoniesAI: ignoring malformed critter.json entry '{}': {}", key, malformed.getMessage());
            }
        }
        return new ColonyCritterSettings(parsed);
    }
}
