package com.daltaren.minecoloniesai.citizen;

import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;

/**
 * Per-colony setting for the animalese effect.
 *
 * <p>Stored as colony id -> enabled. In-memory wrapper over {@code animalese.json}; no Minecraft
 * dependencies.
 */
public final class ColonyAnimaleseSettings
{
    private static final Logger LOGGER = LogUtils.getLogger();

    private static final String COLONIES_KEY = "colonies";

    /** Unmodifiable copy; instances are immutable. */
    private final Map<Integer, Boolean> enabledByColonyId;

    private ColonyAnimaleseSettings(Map<Integer, Boolean> enabledByColonyId)
    {
        // Map.copyOf rejects null keys and values, so every stored value is a real Boolean and
        // isEnabled never unboxes null.
        this.enabledByColonyId = Map.copyOf(enabledByColonyId);
    }

    /** No colonies configured — everything off. */
    public static ColonyAnimaleseSettings empty()
    {
        return new ColonyAnimaleseSettings(Map.of());
    }

    /** A colony absent from the map is treated as disabled. */
    public boolean isEnabled(int colonyId)
    {
        // An absent colony and an explicit false give the same answer here, but toJson still
        // writes explicit false entries.
        return enabledByColonyId.getOrDefault(colonyId, Boolean.FALSE);
    }

    /** Returns a copy with {@code colonyId} set to {@code enabled}. */
    public ColonyAnimaleseSettings withColony(int colonyId, boolean enabled)
    {
        final Map<Integer, Boolean> updated = new HashMap<>(enabledByColonyId);
        updated.put(colonyId, enabled);
        return new ColonyAnimaleseSettings(updated);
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

    public static ColonyAnimaleseSettings fromJson(JsonObject root)
    {
        // A null root, or a missing or non-object "colonies" section, yields empty settings
        // instead of an exception.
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
                LOGGER.warn("MineColoniesAI: ignoring malformed animalese.json entry '{}': {}", key, malformed.getMessage());
            }
        }
        return new ColonyAnimaleseSettings(parsed);
    }
}
