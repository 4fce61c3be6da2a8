package com.daltaren.minecoloniesai.citizen;

import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;

/**
 * Per-colony override for the citizen social layer.
 *
 * <p>Stored as colony id -> enabled, where an <em>absent</em> colony means "follow the server
 * default". This makes it a three-state override rather than a bare boolean — a colony with no
 * entry inherits the default instead of being forced off.
 *
 * <p>In-memory wrapper over {@code social.json}; no Minecraft dependencies.
 */
public final class ColonySocialSettings
{
    private static final Logger LOGGER = LogUtils.getLogger();

    private static final String COLONIES_KEY = "colonies";

    /** Unmodifiable copy; instances are immutable. */
    private final Map<Integer, Boolean> overrideByColonyId;

    private ColonySocialSettings(final Map<Integer, Boolean> overrideByColonyId)
    {
        this.overrideByColonyId = Map.copyOf(overrideByColonyId);
    }

    /** No colony overrides — every colony follows the server default. */
    public static ColonySocialSettings empty()
    {
        return new ColonySocialSettings(Map.of());
    }

    /** The explicit override for {@code colonyId}, or empty when it follows the server default. */
    public Optional<Boolean> override(final int colonyId)
    {
        // Empty only for colonies with no entry. An explicit false comes back as
        // Optional.of(false), not as empty.
        return Optional.ofNullable(overrideByColonyId.get(colonyId));
    }

    /** Resolves {@code colonyId} to an on/off decision, falling back to {@code serverDefault}. */
    public boolean isEnabled(final int colonyId, final boolean serverDefault)
    {
        // An override wins in both directions. A stored false turns the layer off even when
        // serverDefault is true.
        return overrideByColonyId.getOrDefault(colonyId, serverDefault);
    }

    /** Returns a copy with {@code colonyId} explicitly set to {@code enabled}. */
    public ColonySocialSettings withColony(final int colonyId, final boolean enabled)
    {
        final Map<Integer, Boolean> updated = new HashMap<>(overrideByColonyId);
        updated.put(colonyId, enabled);
        return new ColonySocialSettings(updated);
    }

    /** Returns a copy with {@code colonyId}'s override removed (back to following the default). */
    public ColonySocialSettings withoutColony(final int colonyId)
    {
        // Returning this is fine because instances are immutable, and it avoids a copy when
        // nothing changes.
        if (!overrideByColonyId.containsKey(colonyId))
        {
            return this;
        }
        final Map<Integer, Boolean> updated = new HashMap<>(overrideByColonyId);
        updated.remove(colonyId);
        return new ColonySocialSettings(updated);
    }

    public JsonObject toJson()
    {
        final JsonObject colonies = new JsonObject();
        // Only overrides are written. A colony cleared with withoutColony is absent from the file
        // and follows the server default after reload.
        overrideByColonyId.forEach((colonyId, enabled) -> colonies.addProperty(String.valueOf(colonyId), enabled));
        final JsonObject root = new JsonObject();
        root.add(COLONIES_KEY, colonies);
        return root;
    }

    public static ColonySocialSettings fromJson(final JsonObject root)
    {
        // A null root, or a missing or non-object "colonies" section, means every colony follows
        // the server default.
        if (root == null || !root.has(COLONIES_KEY) || !root.get(COLONIES_KEY).isJsonObject())
        {
            return empty();
        }
        final JsonObject colonies = root.getAsJsonObject(COLONIES_KEY);
        final Map<Integer, Boolean> parsed = new HashMap<>();
        for (final String key : colonies.keySet())
        {
            try
            {
                // A non-numeric key or a non-boolean value throws, and only that entry is skipped.
                // That colony then follows the server default rather than being forced off.
                parsed.put(Integer.parseInt(key), colonies.get(key).getAsBoolean());
            }
            catch (RuntimeException malformed)
            {
                LOGGER.warn("MineColoniesAI: ignoring malformed social.json entry '{}': {}", key, malformed.getMessage());
            }
        }
        return new ColonySocialSettings(parsed);
    }
}
