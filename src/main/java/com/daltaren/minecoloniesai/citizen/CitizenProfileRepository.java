package com.daltaren.minecoloniesai.citizen;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;
import com.daltaren.minecoloniesai.voice.CitizenVoiceProfileStore;
import com.daltaren.minecoloniesai.voice.VoiceProfile;
import com.daltaren.minecoloniesai.voice.VoiceProfileResolver;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.Logger;

/**
 * Central manager for per-citizen persistent data. One file per citizen at
 * {@code <world>/data/minecoloniesai/citizens/<colonyId>/<citizenId>.json} (outside the
 * overworld under a folder for the dimension), holding that citizen's voice assignment and
 * personality together.
 *
 * <p>Also owns the shared {@code defaults.json} file and the per-colony
 * {@code animalese.json}, {@code social.json} and {@code critter.json} settings files.
 */
public final class CitizenProfileRepository implements VoiceProfileResolver {

    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String BASE_DIR_NAME = "minecoloniesai";
    private static final String CITIZENS_DIR_NAME = "citizens";
    private static final String DEFAULTS_FILE_NAME = "defaults.json";
    private static final String ANIMALESE_FILE_NAME = "animalese.json";
    private static final String SOCIAL_FILE_NAME = "social.json";
    private static final String CRITTER_FILE_NAME = "critter.json";
    private static final String MIGRATION_MARKER_NAME = "migration-state.json";
    /**
     * Exact, lower-case names; voiceFromJson replaces anything else with "rmvpe".
     */
    private static final Set<String> VALID_F0_METHODS = Set.of("harvest", "crepe", "rmvpe", "pm");

    private static final Gson GSON = new GsonBuilder()
            .setPrettyPrinting()
            .disableHtmlEscaping()
            .create();

    /**
     * One repository per running server instance. Entries leave only through shutdown.
     */
    private static final Map<MinecraftServer, CitizenProfileRepository> ACTIVE = new ConcurrentHashMap<>();

    private final Path baseDir;
    private final Path citizensDir;
    private final CitizenSkinStorage skinStorage;
    private final Path defaultsFile;
    private final Path animaleseFile;
    private final Path socialFile;
    private final Path critterFile;
    private final Path migrationMarkerFile;

    private final Map<CitizenIdentity, Entry> entries = new ConcurrentHashMap<>();
    /**
     * Pitch rolls draw from this generator; passing a seeded Random makes them repeatable.
     */
    private final Random pitchRandom;
    /**
     * These settings objects are only ever replaced by reassignment in this class, never changed
     * in place here. Volatile makes each new object visible to other threads.
     */
    private volatile CitizenDefaults defaults = CitizenDefaults.builtIn();
    private volatile ColonyAnimaleseSettings animaleseSettings = ColonyAnimaleseSettings.empty();
    private volatile ColonySocialSettings socialSettings = ColonySocialSettings.empty();
    private volatile ColonyCritterSettings critterSettings = ColonyCritterSettings.empty();

    /**
     * Double-checked lookup. The class lock ensures a server gets exactly one repository, and the
     * first caller's level drives loading and any migration.
     */
    public static CitizenProfileRepository get(ServerLevel level) {
        MinecraftServer server = level.getServer();
        CitizenProfileRepository existing = ACTIVE.get(server);
        if (existing != null) {
            return existing;
        }
        synchronized (CitizenProfileRepository.class) {
            existing = ACTIVE.get(server);
            if (existing != null) {
                return existing;
            }
            // Resolved from the server root, not this level.
            Path baseDir = server.getWorldPath(LevelResource.ROOT)
                    .resolve("data")
                    .resolve(BASE_DIR_NAME);
            CitizenProfileRepository repository = new CitizenProfileRepository(baseDir);
            repository.loadOrMigrate(level);
            // The repository is published only after loading finishes, so the lock-free path above
            // never returns a half-loaded one.
            ACTIVE.put(server, repository);
            return repository;
        }
    }

    public static void shutdown(MinecraftServer server) {
        // It is removed before flushing, so a later get for the same server builds a new
        // repository that re-reads disk.
        CitizenProfileRepository repository = ACTIVE.remove(server);
        if (repository != null) {
            repository.flush(true);
        }
    }

    /** Flushes any active store for {@code server} without deactivating it; a no-op when none is active. */
    public static void flushIfActive(MinecraftServer server) {
        CitizenProfileRepository repository = ACTIVE.get(server);
        if (repository != null) {
            repository.flush(false);
        }
    }

    CitizenProfileRepository(Path baseDir) {
        this(baseDir, new Random());
    }

    CitizenProfileRepository(Path baseDir, Random pitchRandom) {
        this.baseDir = baseDir;
        this.citizensDir = baseDir.resolve(CITIZENS_DIR_NAME);
        this.skinStorage = new CitizenSkinStorage(citizensDir);
        this.defaultsFile = baseDir.resolve(DEFAULTS_FILE_NAME);
        this.animaleseFile = baseDir.resolve(ANIMALESE_FILE_NAME);
        this.socialFile = baseDir.resolve(SOCIAL_FILE_NAME);
        this.critterFile = baseDir.resolve(CRITTER_FILE_NAME);
        this.migrationMarkerFile = baseDir.resolve(MIGRATION_MARKER_NAME);
        this.pitchRandom = pitchRandom;
    }

    private void loadOrMigrate(ServerLevel level) {
        ensureDirectories();
        loadDefaults();
        loadAnimaleseSettings();
        loadSocialSettings();
        loadCritterSettings();

        // Settings files are loaded before this branch, so they are in place on both the migration
        // path and the normal path.
        if (Files.exists(migrationMarkerFile)) {
            // The directory is authoritative; never run the legacy migration
            // again, and never re-point at the old NBT store.
            List<String> errors = new ArrayList<>();
            walkAndLoad(errors);
            if (!errors.isEmpty()) {
                LOGGER.warn("MineColoniesAI: {} citizen file(s) failed to load at startup: {}",
                        errors.size(), String.join("; ", errors));
            }
            return;
        }

        // First boot without a marker: pull everything out of the old NBT
        // stores once, write the directory, then drop the marker so the
        // NBT is never consulted again.
        LOGGER.info("MineColoniesAI: no JSON migration marker found; migrating legacy NBT citizen data from {}", baseDir);
        Map<CitizenIdentity, CitizenProfile> legacyProfiles = CitizenProfileStore.get(level).allForMigration();
        Map<CitizenIdentity, VoiceProfile> legacyVoices = CitizenVoiceProfileStore.get(level).allForMigration();
        int migrated = migrateFromLegacy(legacyProfiles, legacyVoices);
        // Dirty entries are written before the marker. If the process stops between the two steps,
        // no marker exists, and the next boot migrates from the NBT stores again.
        flush(true);
        // Only the marker's existence is checked at startup; its counts and timestamp are
        // informational.
        writeMigrationMarker(migrated);
        LOGGER.info("MineColoniesAI: migrated {} legacy citizen profile(s) to {}", migrated, citizensDir);
    }

    private void ensureDirectories() {
        try {
            Files.createDirectories(citizensDir);
        } catch (IOException e) {
            LOGGER.error("MineColoniesAI: could not create data directory {}", baseDir, e);
        }
    }

    // ---- citizen profile access ----

    /**
     * Returns the existing profile for a citizen or creates a new one, and
     * syncs the citizen's current name into the profile; an existing entry is
     * only marked dirty when the name actually changed.
     */
    public CitizenProfile getOrCreate(CitizenIdentity identity, String citizenName) {
        // A new entry is created with the given name, so updateName then reports no change, and
        // the entry is already dirty anyway.
        Entry entry = entries.computeIfAbsent(identity, id -> newEntry(id, citizenName));
        if (entry.profile.updateName(citizenName)) {
            entry.dirty = true;
        }
        return entry.profile;
    }

    /** Returns the existing profile for a citizen or empty; never creates anything. */
    public Optional<CitizenProfile> existing(CitizenIdentity identity) {
        Entry entry = entries.get(identity);
        return entry == null ? Optional.empty() : Optional.of(entry.profile);
    }

    public CitizenSkinStorage skinStorage() {
        return skinStorage;
    }

    // ---- voice profile access ----

    @Override
    public VoiceProfile resolve(CitizenIdentity identity) {
        // Resolving a citizen that has no entry creates one with a blank name. Because a new entry
        // is dirty, the next flush writes a file for it.
        Entry entry = entries.computeIfAbsent(identity, id -> newEntry(id, ""));
        return entry.voice;
    }

    /**
     * Stores a voice profile keyed by {@code profile.citizen()} and marks its
     * entry dirty so the next autosave or {@link #flush} writes it out.
     */
    public void put(VoiceProfile profile) {
        // The map key comes from profile.citizen(); putting a profile for another identity never
        // touches this one.
        Entry entry = entries.computeIfAbsent(profile.citizen(), id -> newEntry(id, ""));
        entry.voice = profile;
        entry.dirty = true;
    }

    /**
     * Applies the category default voice for a citizen whose female/child
     * category is known. Assigns a default only when:
     * <ul>
     *   <li>no assignment has been made yet ({@code assignmentType} is missing
     *       and no RVC model is set), OR</li>
     *   <li>the assignment type is {@code default} and the stored
     *       {@code defaultCategory} no longer matches the current category.</li>
     * </ul>
     * A profile with an RVC model but no {@code assignmentType} first gets its
     * assignment metadata backfilled (see {@link #backfillLegacyAssignmentMetadata}).
     * A {@code custom} assignment type is never overwritten. When the default
     * category still matches, only a blank reference voice is backfilled.
     */
    public void ensureVoiceDefault(CitizenIdentity identity, boolean female, boolean child) {
        Entry entry = entries.computeIfAbsent(identity, id -> newEntry(id, ""));
        String currentCategory = CitizenDefaults.categoryFor(female, child);
        // Settings keys are case-sensitive; only the exact key "assignmentType" is read.
        String assignmentType = entry.voice.settings().get("assignmentType");

        if (assignmentType == null) {
            if (entry.voice.rvcModelId().isBlank()) {
                assignDefaultVoice(entry, identity, currentCategory);
                return;
            }
            // A pre-existing profile with no assignment metadata: attributed
            // to a default only if it matches one this server still
            // configures; otherwise it is treated as the user's own voice
            // work and protected.
            assignmentType = backfillLegacyAssignmentMetadata(entry, identity);
        }

        // The comparison ignores case, so "Default" also counts as managed. Any other value,
        // including "custom" or an unknown word, leaves the voice untouched.
        if (!"default".equalsIgnoreCase(assignmentType)) {
            return;
        }
        // A missing defaultCategory reads as "". This never matches a real category, so such a
        // profile is always reassigned.
        String assignedCategory = entry.voice.settings().getOrDefault("defaultCategory", "");
        if (assignedCategory.equalsIgnoreCase(currentCategory)) {
            backfillReferenceVoiceIfBlank(entry, identity, currentCategory);
            return;
        }
        LOGGER.info("MineColoniesAI: {} default voice category changed ({} -> {}); reassigning the {} default",
                identity.serialized(), assignedCategory, currentCategory, currentCategory);
        assignDefaultVoice(entry, identity, currentCategory);
    }

    /** Sets a custom CosyVoice reference voice and marks the assignment custom. */
    public void assignCustomReferenceVoice(CitizenIdentity identity, String referenceVoiceId) {
        Entry entry = entries.computeIfAbsent(identity, id -> newEntry(id, ""));
        Map<String, String> settings = new HashMap<>(entry.voice.settings());
        settings.put("assignmentType", "custom");
        settings.remove("defaultCategory");
        entry.voice = new VoiceProfile(identity, entry.voice.backendId(), entry.voice.voiceModelId(),
                entry.voice.speakerId(), entry.voice.rvcModelId(), referenceVoiceId, settings);
        entry.dirty = true;
        LOGGER.info("MineColoniesAI: assigned custom CosyVoice reference voice '{}' to {}",
                referenceVoiceId, identity.serialized());
    }

    /**
     * Reverts the CosyVoice {@code referenceVoice} to its current category
     * default, leaving the RVC model selection and the voice settings as they are.
     */
    public void revertReferenceVoiceToCategoryDefault(CitizenIdentity identity, boolean female, boolean child) {
        Entry entry = entries.computeIfAbsent(identity, id -> newEntry(id, ""));
        // Without an RVC model selection, the whole voice assignment is
        // cleared (assignmentType and defaultCategory stripped, RVC model and
        // reference voice blanked) and ensureVoiceDefault reassigns it from
        // the citizen's current female/child category.
        //
        // With an RVC model selection, only the reference voice changes: it
        // takes the category's default referenceVoiceId, or becomes blank if
        // the category has none configured.
        if (entry.voice.rvcModelId().isBlank()) {
            Map<String, String> settings = new HashMap<>(entry.voice.settings());
            settings.remove("assignmentType");
            settings.remove("defaultCategory");
            // The RVC model and reference voice are blanked, and both assignment keys are removed,
            // so that ensureVoiceDefault takes its unassigned path and calls assignDefaultVoice.
            // If the category has no usable default, the citizen keeps both fields blank.
            entry.voice = new VoiceProfile(identity, entry.voice.backendId(), entry.voice.voiceModelId(),
                    entry.voice.speakerId(), "", "", settings);
            entry.dirty = true;
            ensureVoiceDefault(identity, female, child);
            return;
        }
        String category = CitizenDefaults.categoryFor(female, child);
        String categoryReferenceVoiceId = defaults.voiceDefault(category)
                .map(CitizenDefaults.VoiceDefault::referenceVoiceId)
                .orElse("");
        entry.voice = new VoiceProfile(identity, entry.voice.backendId(), entry.voice.voiceModelId(),
                entry.voice.speakerId(), entry.voice.rvcModelId(), categoryReferenceVoiceId, entry.voice.settings());
        entry.dirty = true;
        LOGGER.info("MineColoniesAI: reverted CosyVoice reference voice to category default '{}' for {} (RVC model '{}' left untouched)",
                categoryReferenceVoiceId, identity.serialized(), entry.voice.rvcModelId());
    }

    /**
     * Reverts the RVC {@code voiceModelId} selection to its current category
     * default with a freshly rolled pitch from the category's pitch range,
     * leaving the saved CosyVoice {@code referenceVoice} untouched.
     */
    public void revertRvcModelToCategoryDefault(CitizenIdentity identity, boolean female, boolean child) {
        Entry entry = entries.computeIfAbsent(identity, id -> newEntry(id, ""));
        // Without a CosyVoice reference voice, the whole voice assignment is
        // cleared and ensureVoiceDefault reassigns it from the citizen's
        // current female/child category.
        if (entry.voice.referenceVoiceId().isBlank()) {
            // Same reset as revertReferenceVoiceToCategoryDefault. A custom assignment is
            // discarded here even when an RVC model is set.
            Map<String, String> settings = new HashMap<>(entry.voice.settings());
            settings.remove("assignmentType");
            settings.remove("defaultCategory");
            entry.voice = new VoiceProfile(identity, entry.voice.backendId(), entry.voice.voiceModelId(),
                    entry.voice.speakerId(), "", "", settings);
            entry.dirty = true;
            ensureVoiceDefault(identity, female, child);
            return;
        }
        String category = CitizenDefaults.categoryFor(female, child);
        Optional<CitizenDefaults.VoiceDefault> configured = defaults.voiceDefault(category);
        // With no usable default, nothing changes and the entry is not marked dirty. The current
        // model and pitch stay as they are.
        if (configured.isEmpty() || configured.get().voiceModelId().isBlank()) {
            LOGGER.warn("MineColoniesAI: no usable defaults.json voice entry for category '{}'; "
                    + "{} keeps its current RVC model until one is configured and reloaded", category, identity.serialized());
            return;
        }
        CitizenDefaults.VoiceDefault def = configured.get();
        int pitch = randomPitchInclusive(def.pitchMin(), def.pitchMax());
        Map<String, String> settings = new HashMap<>(entry.voice.settings());
        settings.put("pitch", Integer.toString(pitch));
        entry.voice = new VoiceProfile(identity, entry.voice.backendId(), entry.voice.voiceModelId(),
                entry.voice.speakerId(), def.voiceModelId(), entry.voice.referenceVoiceId(), settings);
        entry.dirty = true;
        LOGGER.info("MineColoniesAI: reverted RVC model to category default '{}' (pitch {}) for {} (CosyVoice reference voice '{}' left untouched)",
                def.voiceModelId(), pitch, identity.serialized(), entry.voice.referenceVoiceId());
    }

    /**
     * Backfills assignment metadata for a pre-existing profile with no
     * {@code assignmentType} recorded: when its RVC model matches a currently
     * configured default, it is recorded as that category's {@code default};
     * anything else is stamped {@code custom} (protected from future
     * automatic changes). The entry is updated and marked dirty in place.
     *
     * @return the assignment type that is now recorded ({@code "default"} or
     *         {@code "custom"})
     */
    private String backfillLegacyAssignmentMetadata(Entry entry, CitizenIdentity identity) {
        // Only the RVC model id is compared against the configured defaults. The reference voice
        // plays no part in deciding between default and custom.
        Optional<String> matchedCategory = defaults.categoryMatchingVoiceModelId(entry.voice.rvcModelId());
        Map<String, String> settings = new HashMap<>(entry.voice.settings());
        if (matchedCategory.isEmpty()) {
            settings.put("assignmentType", "custom");
            entry.voice = withSettings(entry.voice, settings);
            entry.dirty = true;
            LOGGER.info("MineColoniesAI: {} has a pre-existing voice with no assignment metadata and it does not"
                    + " match a currently configured default; marking it custom (protected from now on)", identity.serialized());
            return "custom";
        }
        settings.put("assignmentType", "default");
        settings.put("defaultCategory", matchedCategory.get());
        entry.voice = withSettings(entry.voice, settings);
        entry.dirty = true;
        LOGGER.info("MineColoniesAI: {} has a pre-existing voice matching the configured '{}' default;"
                + " backfilling assignment metadata", identity.serialized(), matchedCategory.get());
        return "default";
    }

    /**
     * Fills in a blank persisted {@code referenceVoice} from the matching
     * category's currently configured default, for an existing default-managed
     * profile. Does not touch the RVC model selection.
     */
    private void backfillReferenceVoiceIfBlank(Entry entry, CitizenIdentity identity, String category) {
        if (!entry.voice.referenceVoiceId().isBlank()) {
            return;
        }
        Optional<CitizenDefaults.VoiceDefault> configured = defaults.voiceDefault(category);
        if (configured.isEmpty() || configured.get().referenceVoiceId().isBlank()) {
            return;
        }
        entry.voice = new VoiceProfile(identity, entry.voice.backendId(), entry.voice.voiceModelId(),
                entry.voice.speakerId(), entry.voice.rvcModelId(), configured.get().referenceVoiceId(), entry.voice.settings());
        entry.dirty = true;
        LOGGER.info("MineColoniesAI: backfilled CosyVoice reference voice '{}' for {} (category {})",
                configured.get().referenceVoiceId(), identity.serialized(), category);
    }

    private void assignDefaultVoice(Entry entry, CitizenIdentity identity, String category) {
        Optional<CitizenDefaults.VoiceDefault> configured = defaults.voiceDefault(category);
        if (configured.isEmpty() || configured.get().voiceModelId().isBlank()) {
            LOGGER.warn("MineColoniesAI: no usable defaults.json voice entry for category '{}'; "
                    + "{} keeps its current voice until one is configured and reloaded",
                    category, identity.serialized());
            return;
        }
        CitizenDefaults.VoiceDefault def = configured.get();
        // The pitch is re-rolled on every assignment, so a category change or reassignment gives a
        // new pitch even when the model is the same.
        int pitch = randomPitchInclusive(def.pitchMin(), def.pitchMax());
        Map<String, String> settings = new HashMap<>(entry.voice.settings());
        settings.put("pitch", Integer.toString(pitch));
        settings.put("assignmentType", "default");
        settings.put("defaultCategory", category);

        // The RVC model always comes from the category default; the CosyVoice
        // reference only when the category configures one, otherwise the
        // current reference voice is kept.
        String referenceVoiceId = def.referenceVoiceId().isBlank() ? entry.voice.referenceVoiceId() : def.referenceVoiceId();

        entry.voice = new VoiceProfile(identity, entry.voice.backendId(), entry.voice.voiceModelId(),
                entry.voice.speakerId(), def.voiceModelId(), referenceVoiceId, settings);
        entry.dirty = true;
        LOGGER.info("MineColoniesAI: assigned default voice '{}' (reference '{}', pitch {}) to {} (category {})",
                def.voiceModelId(), referenceVoiceId, pitch, identity.serialized(), category);
    }

    private static VoiceProfile withSettings(VoiceProfile voice, Map<String, String> settings) {
        return new VoiceProfile(voice.citizen(), voice.backendId(), voice.voiceModelId(),
                voice.speakerId(), voice.rvcModelId(), voice.referenceVoiceId(), settings);
    }

    /**
     * An inclusive range. For example, min -2 and max 3 gives nextInt(6), which is 0..5, which
     * maps to -2..3. An equal or inverted range returns min unchanged: min 4 with max 2 gives 4.
     */
    private int randomPitchInclusive(int min, int max) {
        if (min >= max) {
            return min;
        }
        return min + pitchRandom.nextInt(max - min + 1);
    }

    public CitizenDefaults defaults() {
        return defaults;
    }

    /**
     * Whether a colony's citizens use Animalese playback instead of spoken
     * TTS. False for any colony that hasn't been explicitly enabled.
     */
    public boolean isAnimaleseEnabled(int colonyId) {
        return animaleseSettings.isEnabled(colonyId);
    }

    /** Toggles a colony's Animalese mode and persists it to animalese.json immediately. */
    public void setAnimaleseEnabled(int colonyId, boolean enabled) {
        // The field is changed before the write. If the write fails, it is only logged, so memory
        // and file can differ until the next reload.
        animaleseSettings = animaleseSettings.withColony(colonyId, enabled);
        ensureDirectories();
        writeJsonFile(animaleseFile, animaleseSettings.toJson());
    }

    /** Whether social behaviour is on for a colony, using {@code serverDefault} when it has no override. */
    public boolean isSocialEnabled(int colonyId, boolean serverDefault) {
        return socialSettings.isEnabled(colonyId, serverDefault);
    }

    /** The colony's explicit social setting, or empty when it follows the server default. */
    public Optional<Boolean> socialOverride(int colonyId) {
        return socialSettings.override(colonyId);
    }

    /** Sets a colony's social override and persists it to social.json immediately. */
    public void setSocialEnabled(int colonyId, boolean enabled) {
        socialSettings = socialSettings.withColony(colonyId, enabled);
        ensureDirectories();
        writeJsonFile(socialFile, socialSettings.toJson());
    }

    /** Removes a colony's social override and persists the change to social.json immediately. */
    public void clearSocialOverride(int colonyId) {
        // The file is rewritten without this colony, so it reverts to the server default passed to
        // isSocialEnabled.
        socialSettings = socialSettings.withoutColony(colonyId);
        ensureDirectories();
        writeJsonFile(socialFile, socialSettings.toJson());
    }

    public boolean isCritterColoniesEnabled(int colonyId) {
        return critterSettings.isEnabled(colonyId);
    }

    public Set<Integer> enabledCritterColonyIds() {
        return critterSettings.enabledColonyIds();
    }

    /** Toggles a colony's Critter Colonies mode and persists it to critter.json immediately. */
    public void setCritterColoniesEnabled(int colonyId, boolean enabled) {
        critterSettings = critterSettings.withColony(colonyId, enabled);
        ensureDirectories();
        writeJsonFile(critterFile, critterSettings.toJson());
    }

    // ---- flush mechanics, per-file ----

    private Entry newEntry(CitizenIdentity identity, String name) {
        Entry entry = new Entry();
        // The callback looks up the entry through the map at call time. It therefore marks
        // whichever entry currently holds this identity, not necessarily the one created here, and
        // does nothing once the identity is gone.
        entry.profile = new CitizenProfile(identity, name, () -> markDirty(identity));
        entry.voice = defaultVoiceProfile(identity);
        // The baseline stays -1, so the first flush writes the file even if one already exists for
        // this identity.
        entry.dirty = true; // newly created: not written to disk yet
        return entry;
    }

    private void markDirty(CitizenIdentity identity) {
        Entry entry = entries.get(identity);
        if (entry != null) {
            entry.dirty = true;
        }
    }

    private static VoiceProfile defaultVoiceProfile(CitizenIdentity identity) {
        // floorMod keeps the index in 0..255 even for a negative hashCode. For example, a hash of
        // -5 gives 251, producing "default-voice-251". The same identity always gets the same
        // index.
        int voiceIndex = Math.floorMod(identity.serialized().hashCode(), 256);
        return new VoiceProfile(identity, "default", "default-voice-" + voiceIndex, "", "", "", Map.of());
    }

    /** Counts and errors reported by {@link #reload()}, for a chat summary. */
    public record ReloadResult(int reloadedCount, int skippedCount, List<String> errors) {
        public ReloadResult {
            // A null list becomes empty, and the copy keeps the record unaffected by later changes
            // to the caller's list.
            errors = List.copyOf(errors == null ? List.of() : errors);
        }
    }

    /**
     * Flushes all dirty in-memory data to disk first, then re-reads
     * {@code defaults.json}, the colony settings files and every
     * {@code citizens/<colonyId>/<citizenId>.json} from disk, replacing entries
     * whose file's last-modified time differs from what the server itself last
     * loaded or wrote, so a repeat reload is a cheap near-no-op. A malformed
     * file is skipped and reported in the result, never fatal; entries with no
     * corresponding file on disk are left untouched.
     */
    public ReloadResult reload() {
        // Unsaved changes are written before anything is re-read. An entry whose file was edited
        // outside the server stays dirty here, because flush refuses to write it. The walk below
        // then sees a different mtime and replaces that entry with the on-disk version, so its
        // in-memory changes are dropped in favour of the edit.
        flush(false);
        loadDefaults();
        loadAnimaleseSettings();
        loadSocialSettings();
        loadCritterSettings();
        List<String> errors = new ArrayList<>();
        // counts[0] is the number reloaded and counts[1] the number skipped. Unchanged files
        // appear in neither.
        int[] counts = walkAndLoad(errors);
        return new ReloadResult(counts[0], counts[1], errors);
    }

    /**
     * Walks {@code citizensDir} and reloads each {@code .json} file whose
     * last-modified time doesn't match what this server already knows about,
     * replacing that citizen's in-memory entry. Returns {@code {reloaded,
     * skipped}} and appends any per-file failures to {@code errors}.
     */
    private int[] walkAndLoad(List<String> errors) {
        int reloaded = 0;
        int skipped = 0;
        // A missing citizens directory is not an error; it yields zero counts and no messages.
        if (!Files.isDirectory(citizensDir)) {
            return new int[]{0, 0};
        }
        // Snapshot the stream's contents first, so the file reads below don't
        // overlap a walk still in progress.
        List<Path> files;
        try (Stream<Path> stream = Files.walk(citizensDir)) {
            files = stream.filter(Files::isRegularFile)
                    .filter(path -> path.getFileName().toString().endsWith(".json"))
                    .toList();
        } catch (IOException e) {
            errors.add(citizensDir + ": " + e.getMessage());
            return new int[]{0, 0};
        }
        // Files are processed in walk order. A failure in one file is counted and reported without
        // stopping the others.
        for (Path file : files) {
            FileOutcome outcome = reloadFile(file, errors);
            switch (outcome) {
                case RELOADED -> reloaded++;
                case SKIPPED_ERROR -> skipped++;
                case UNCHANGED -> {}
            }
        }
        return new int[]{reloaded, skipped};
    }

    private enum FileOutcome { RELOADED, SKIPPED_ERROR, UNCHANGED }

    private FileOutcome reloadFile(Path file, List<String> errors) {
        try {
            // The mtime is taken before the file is parsed. If the file changes while it is being
            // read, the stored baseline is older than the file, so the next reload or flush treats
            // it as changed again.
            long mtime = Files.getLastModifiedTime(file).toMillis();
            JsonObject root;
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                root = JsonParser.parseReader(reader).getAsJsonObject();
            }
            CitizenIdentity identity = identityFromJson(root, file);
            Entry existing = entries.get(identity);
            // Only an entry whose recorded baseline equals the file's mtime is skipped. An entry
            // with baseline -1, such as one created in game whose file was placed by hand, is
            // always replaced by the file.
            if (existing != null && existing.lastKnownDiskMtimeMillis == mtime) {
                return FileOutcome.UNCHANGED;
            }
            // Voice fields missing from the file keep the current in-memory values. A citizen not
            // yet in memory starts from the hash-based default voice instead.
            VoiceProfile fallbackVoice = existing != null ? existing.voice : defaultVoiceProfile(identity);
            CitizenProfile profile = profileFromJson(identity, root);
            VoiceProfile voice = voiceFromJson(identity, root, fallbackVoice);
            Entry entry = new Entry();
            entry.profile = profile;
            entry.voice = voice;
            entry.lastKnownDiskMtimeMillis = mtime;
            // The disk version just adopted is the baseline, so nothing is written until the
            // profile changes again.
            entry.dirty = false;
            entries.put(identity, entry);
            return FileOutcome.RELOADED;
        } catch (Exception e) {
            String message = file.getFileName() + ": " + e.getMessage();
            errors.add(message);
            LOGGER.error("MineColoniesAI: failed to load citizen file {}", file, e);
            return FileOutcome.SKIPPED_ERROR;
        }
    }

    private void loadDefaults() {
        // A missing defaults.json is replaced by the built-in values and recreated. This happens
        // on every reload after the file has been deleted.
        if (!Files.exists(defaultsFile)) {
            defaults = CitizenDefaults.builtIn();
            // Written out immediately so a fresh install sees the full file
            // shape right away.
            writeJsonFile(defaultsFile, defaults.toJson());
            return;
        }
        try (Reader reader = Files.newBufferedReader(defaultsFile, StandardCharsets.UTF_8)) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            // A parse failure in fromJson leaves the previous defaults in place, because the field
            // is assigned only on success.
            defaults = CitizenDefaults.fromJson(root);
        } catch (Exception e) {
            // Keep the built-in/last-good defaults.
            LOGGER.error("MineColoniesAI: {} is malformed ({}); keeping the previous/default voice settings",
                    defaultsFile, e.getMessage());
        }
    }

    private void loadAnimaleseSettings() {
        // A missing file resets to empty settings. A malformed file keeps whatever was loaded
        // before. Deleting the file and editing it badly therefore behave differently on reload.
        if (!Files.exists(animaleseFile)) {
            animaleseSettings = ColonyAnimaleseSettings.empty();
            return;
        }
        try (Reader reader = Files.newBufferedReader(animaleseFile, StandardCharsets.UTF_8)) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            animaleseSettings = ColonyAnimaleseSettings.fromJson(root);
        } catch (Exception e) {
            LOGGER.error("MineColoniesAI: {} is malformed ({}); keeping the previous Animalese settings",
                    animaleseFile, e.getMessage());
        }
    }

    private void loadSocialSettings() {
        if (!Files.exists(socialFile)) {
            socialSettings = ColonySocialSettings.empty();
            return;
        }
        try (Reader reader = Files.newBufferedReader(socialFile, StandardCharsets.UTF_8)) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            socialSettings = ColonySocialSettings.fromJson(root);
        } catch (Exception e) {
            LOGGER.error("MineColoniesAI: {} is malformed ({}); keeping the previous social settings",
                    socialFile, e.getMessage());
        }
    }

    private void loadCritterSettings() {
        if (!Files.exists(critterFile)) {
            critterSettings = ColonyCritterSettings.empty();
            return;
        }
        try (Reader reader = Files.newBufferedReader(critterFile, StandardCharsets.UTF_8)) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            critterSettings = ColonyCritterSettings.fromJson(root);
        } catch (Exception e) {
            LOGGER.error("MineColoniesAI: {} is malformed ({}); keeping the previous Critter Colonies settings",
                    critterFile, e.getMessage());
        }
    }

    /**
     * Writes every dirty entry to its file, then marks it flushed.
     * {@code finalFlush} carries no extra behaviour; it only distinguishes
     * the shutdown call site in the log line below.
     */
    void flush(boolean finalFlush) {
        ensureDirectories();
        for (Map.Entry<CitizenIdentity, Entry> mapEntry : entries.entrySet()) {
            CitizenIdentity identity = mapEntry.getKey();
            Entry entry = mapEntry.getValue();
            // Clean entries are skipped, so an autosave with no changes touches no files.
            if (!entry.dirty) {
                continue;
            }
            Path file = fileFor(identity);
            try {
                // A missing file reads as -1.
                long currentMtime = Files.exists(file) ? Files.getLastModifiedTime(file).toMillis() : -1L;
                // An entry with a baseline of -1 has never been loaded from or written to disk, so
                // it is written whatever the file holds. An entry with a baseline is written only
                // when the file's current mtime still equals it. A different mtime means the file
                // changed since this server last touched it.
                if (entry.lastKnownDiskMtimeMillis != -1L
                        && currentMtime != entry.lastKnownDiskMtimeMillis) {
                    // Never silently overwrite a manual edit made while the
                    // server was running. Skipped for this cycle; it resumes
                    // once /minecoloniesai reload (or a restart) re-adopts
                    // the on-disk version first.
                    LOGGER.warn("MineColoniesAI: skipping autosave for citizen {} - {} was modified outside the server; "
                            + "run /minecoloniesai reload to load the manual edit before further automatic saves can resume",
                            identity.serialized(), file);
                    continue;
                }
                writeEntry(file, identity, entry);
                // The mtime is read back after the write and becomes the new baseline. Without
                // this, the next flush would mistake the server's own write for an outside edit
                // and stop saving this citizen.
                entry.lastKnownDiskMtimeMillis = Files.getLastModifiedTime(file).toMillis();
                entry.dirty = false;
            } catch (IOException e) {
                LOGGER.error("MineColoniesAI: failed to save citizen profile {} to {}", identity.serialized(), file, e);
            }
        }
        if (finalFlush) {
            LOGGER.info("MineColoniesAI: citizen profiles flushed on shutdown");
        }
    }

    /**
     * Immediately persists one citizen entry without requiring a full-store
     * flush, using the same per-file last-modified check as autosave so a
     * manual out-of-band edit is not silently overwritten.
     */
    public boolean flushCitizen(CitizenIdentity identity) {
        Entry entry = entries.get(identity);
        if (entry == null) {
            return false;
        }
        ensureDirectories();
        Path file = fileFor(identity);
        try {
            // A clean entry whose file exists needs no write. A clean entry whose file is missing
            // falls through and is written.
            if (!entry.dirty && Files.exists(file)) {
                return true;
            }
            long currentMtime = Files.exists(file) ? Files.getLastModifiedTime(file).toMillis() : -1L;
            if (entry.lastKnownDiskMtimeMillis != -1L
                    && currentMtime != entry.lastKnownDiskMtimeMillis) {
                LOGGER.warn("MineColoniesAI: not writing citizen {} - {} was modified outside the server; "
                        + "run /minecoloniesai reload first",
                        identity.serialized(), file);
                // The entry stays dirty, so a later flush or reload can still deal with it.
                return false;
            }
            writeEntry(file, identity, entry);
            entry.lastKnownDiskMtimeMillis = Files.getLastModifiedTime(file).toMillis();
            entry.dirty = false;
            return true;
        } catch (IOException e) {
            LOGGER.error("MineColoniesAI: failed to save citizen profile {} to {}", identity.serialized(), file, e);
            return false;
        }
    }

    private void writeEntry(Path file, CitizenIdentity identity, Entry entry) throws IOException {
        writeJsonFileChecked(file, toJson(identity, entry.profile, entry.voice));
    }

    private static void writeJsonFile(Path file, JsonObject json) {
        try {
            writeJsonFileChecked(file, json);
        } catch (IOException e) {
            // Errors are logged and swallowed, so callers never see a failed write as an
            // exception.
            LOGGER.error("MineColoniesAI: failed to write {}", file, e);
        }
    }

    private static void writeJsonFileChecked(Path file, JsonObject json) throws IOException {
        Files.createDirectories(file.getParent());
        // The temporary file sits in the same directory, so the move is a rename within one
        // file system. Its ".json.tmp" name keeps it out of the citizen walk, which only takes
        // names ending in ".json".
        Path tmp = file.resolveSibling(file.getFileName().toString() + ".tmp");
        try (Writer writer = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
            GSON.toJson(json, writer);
        }
        try {
            // With an atomic move, a reader sees either the old file or the complete new one.
            // The non-atomic fallback keeps REPLACE_EXISTING so an existing file is still
            // overwritten.
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException notSupported) {
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private Path fileFor(CitizenIdentity identity) {
        // The layout is citizens/<colonyId>/<citizenId>.json, under a folder for the dimension
        // outside the overworld. The dimension is also stored inside the file.
        return CitizenSkinStorage.colonyDir(citizensDir, identity).resolve(identity.citizenId() + ".json");
    }

    /**
     * Converts entries from the two legacy NBT stores into per-citizen entries
     * in memory (the caller flushes them), returning the number migrated.
     * A citizen that only ever had a voice profile gets a new profile named
     * after its serialized identity.
     */
    int migrateFromLegacy(Map<CitizenIdentity, CitizenProfile> legacyProfiles,
                          Map<CitizenIdentity, VoiceProfile> legacyVoices) {
        // The insertion-ordered set merges the two key sets, so a citizen present in both stores
        // is migrated once. Profile-store citizens come first, then voice-only ones.
        Set<CitizenIdentity> allIds = new LinkedHashSet<>();
        allIds.addAll(legacyProfiles.keySet());
        allIds.addAll(legacyVoices.keySet());
        int count = 0;
        for (CitizenIdentity id : allIds) {
            CitizenProfile legacyProfile = legacyProfiles.get(id);
            CitizenProfile profile = legacyProfile == null
                    ? new CitizenProfile(id, id.serialized(), () -> markDirty(id))
                    : rebind(id, legacyProfile);
            VoiceProfile voice = legacyVoices.getOrDefault(id, defaultVoiceProfile(id));
            Entry entry = new Entry();
            entry.profile = profile;
            entry.voice = voice;
            // Each migrated entry keeps baseline -1, so the flush that follows writes it even over
            // an existing file.
            entry.dirty = true;
            entries.put(id, entry);
            count++;
        }
        return count;
    }

    /** Copies a legacy profile's data onto a profile wired to this repository's dirty callback. */
    private CitizenProfile rebind(CitizenIdentity identity, CitizenProfile legacy) {
        // A fresh profile is built because the legacy profile's dirty callback does not lead to
        // this repository's entries. Every field is copied through its load method.
        CitizenProfile fresh = new CitizenProfile(identity, legacy.lastKnownName(),
                () -> markDirty(identity));
        legacy.traits().forEach(fresh::loadTrait);
        if (legacy.isJoinAnnounced()) {
            fresh.loadJoinAnnounced(true);
        }
        fresh.loadWasChild(legacy.wasChild());
        fresh.loadLastKnownJob(legacy.lastKnownJob());
        fresh.loadLastHealthRatio(legacy.lastHealthRatio());
        fresh.loadLastInjuryGameTime(legacy.lastInjuryGameTime());
        legacy.memories().forEach(fresh::loadMemory);
        legacy.relationshipsForSave().forEach(fresh::loadRelationship);
        legacy.playerInteractionsForSave().forEach(fresh::loadPlayerInteraction);
        return fresh;
    }

    private void writeMigrationMarker(int migratedCount) {
        JsonObject marker = new JsonObject();
        marker.addProperty("migratedFromLegacyNbt", true);
        marker.addProperty("migratedAtEpochMillis", System.currentTimeMillis());
        marker.addProperty("citizensMigrated", migratedCount);
        writeJsonFile(migrationMarkerFile, marker);
    }

    // ---- per-citizen JSON shape ----

    private static JsonObject toJson(CitizenIdentity identity, CitizenProfile profile, VoiceProfile voice) {
        JsonObject root = new JsonObject();

        JsonObject identityJson = new JsonObject();
        identityJson.addProperty("dimension", identity.dimensionId());
        identityJson.addProperty("colony", identity.colonyId());
        identityJson.addProperty("citizen", identity.citizenId());
        root.add("identity", identityJson);

        root.addProperty("name", profile.lastKnownName());

        JsonObject personality = new JsonObject();
        // Trait names are written in lower case. profileFromJson looks them up by the same
        // lower-case form, so renaming an enum constant orphans its stored value.
        profile.traits().forEach((trait, value) -> personality.addProperty(trait.name().toLowerCase(Locale.ROOT), value));
        root.add("personality", personality);

        root.add("voice", voiceToJson(voice));

        JsonObject lifecycle = new JsonObject();
        lifecycle.addProperty("joinAnnounced", profile.isJoinAnnounced());
        lifecycle.addProperty("wasChild", profile.wasChild());
        lifecycle.addProperty("lastKnownJob", profile.lastKnownJob());
        lifecycle.addProperty("lastHealthRatio", profile.lastHealthRatio());
        // Long.MIN_VALUE means "no injury recorded yet"; written as JSON null
        // rather than a sentinel number.
        if (profile.lastInjuryGameTime() == Long.MIN_VALUE) {
            // Writing null keeps the key present for hand editing. profileFromJson treats null as
            // "not set" and leaves the profile's own initial value.
            lifecycle.add("lastInjuryGameTime", JsonNull.INSTANCE);
        } else {
            lifecycle.addProperty("lastInjuryGameTime", profile.lastInjuryGameTime());
        }
        root.add("lifecycle", lifecycle);

        EmotionalState emotionState = profile.emotion();
        JsonObject emotion = new JsonObject();
        emotion.addProperty("happiness", emotionState.happiness());
        emotion.addProperty("anger", emotionState.anger());
        emotion.addProperty("fear", emotionState.fear());
        emotion.addProperty("stress", emotionState.stress());
        emotion.addProperty("updatedGameTime", emotionState.updatedGameTime());
        root.add("emotion", emotion);

        JsonArray goals = new JsonArray();
        profile.goalsForSave().forEach(goal -> goals.add(goalToJson(goal)));
        root.add("goals", goals);

        JsonArray memories = new JsonArray();
        profile.memories().forEach(memory -> memories.add(memoryToJson(memory)));
        root.add("memories", memories);

        // With no live force values, a blank template row is written for manual editing.
        JsonArray forceValues = new JsonArray();
        List<ForceValue> liveForceValues = profile.forceValues();
        if (liveForceValues.isEmpty()) {
            // This row has a blank id and value, which isForceValueTemplate recognises on read. It
            // never becomes a live force value.
            forceValues.add(forceValueTemplateJson());
        } else {
            liveForceValues.forEach(value -> forceValues.add(forceValueToJson(value)));
        }
        root.add("forceValues", forceValues);

        // Typed relationship records; legacy bare-int values are only read (see profileFromJson).
        JsonObject relationships = new JsonObject();
        profile.relationshipsForSave()
                .forEach((key, relationship) -> relationships.add(key, relationshipToJson(relationship)));
        root.add("relationships", relationships);

        JsonObject playerInteractions = new JsonObject();
        profile.playerInteractionsForSave().forEach(playerInteractions::addProperty);
        root.add("playerInteractions", playerInteractions);

        // Only present when a custom skin is assigned -- omitting this key
        // entirely is what tells a reader "no custom skin".
        profile.customSkin().ifPresent(skin -> {
            JsonObject skinJson = new JsonObject();
            skinJson.addProperty("source", SkinSource.CUSTOM_PNG.name());
            skinJson.addProperty("sha256", skin.sha256());
            skin.preservedPlayerUuid().ifPresent(uuid -> skinJson.addProperty("playerUuid", uuid.toString()));
            root.add("skin", skinJson);
        });

        return root;
    }

    private CitizenProfile profileFromJson(CitizenIdentity identity, JsonObject root) {
        // A missing name falls back to the serialized identity, the same name migration gives
        // voice-only citizens.
        String name = getString(root, "name", identity.serialized());
        CitizenProfile profile = new CitizenProfile(identity, name, () -> markDirty(identity));

        JsonObject personality = root.has("personality") && root.get("personality").isJsonObject()
                ? root.getAsJsonObject("personality") : null;
        if (personality != null) {
            for (PersonalityTrait trait : PersonalityTrait.values()) {
                String key = trait.name().toLowerCase(Locale.ROOT);
                if (personality.has(key)) {
                    // Per-field tolerance: a bad value for one trait must
                    // not discard the others.
                    try {
                        profile.loadTrait(trait, personality.get(key).getAsInt());
                    } catch (RuntimeException e) {
                        LOGGER.warn("MineColoniesAI: ignoring invalid personality.{} for {}: {}",
                                key, identity.serialized(), e.getMessage());
                    }
                }
            }
        }

        JsonObject lifecycle = root.has("lifecycle") && root.get("lifecycle").isJsonObject()
                ? root.getAsJsonObject("lifecycle") : null;
        if (lifecycle != null) {
            profile.loadJoinAnnounced(getBool(lifecycle, "joinAnnounced", false));
            profile.loadWasChild(getBool(lifecycle, "wasChild", false));
            profile.loadLastKnownJob(getString(lifecycle, "lastKnownJob", ""));
            if (lifecycle.has("lastHealthRatio") && lifecycle.get("lastHealthRatio").isJsonPrimitive()) {
                try {
                    profile.loadLastHealthRatio(lifecycle.get("lastHealthRatio").getAsFloat());
                } catch (RuntimeException ignored) {
                }
            }
            // null means "no injury recorded yet"; a non-numeric value is ignored.
            if (lifecycle.has("lastInjuryGameTime") && !lifecycle.get("lastInjuryGameTime").isJsonNull()) {
                try {
                    profile.loadLastInjuryGameTime(lifecycle.get("lastInjuryGameTime").getAsLong());
                } catch (RuntimeException ignored) {
                }
            }
        }

        try {
            if (root.has("emotion") && root.get("emotion").isJsonObject()) {
                JsonObject emotion = root.getAsJsonObject("emotion");
                // All five fields are required. A missing one makes get() return null and throw,
                // which discards the whole emotion block.
                profile.loadEmotion(new EmotionalState(
                        emotion.get("happiness").getAsInt(),
                        emotion.get("anger").getAsInt(),
                        emotion.get("fear").getAsInt(),
                        emotion.get("stress").getAsInt(),
                        emotion.get("updatedGameTime").getAsLong()));
            }
        } catch (RuntimeException e) {
            // A broken emotion block must not discard the blocks below; the
            // citizen simply starts calm.
            LOGGER.warn("MineColoniesAI: ignoring malformed emotion block for {} ({}); citizen stays calm",
                    identity.serialized(), e.getMessage());
        }

        try {
            if (root.has("goals") && root.get("goals").isJsonArray()) {
                java.util.Set<GoalType> seenGoalTypes = new java.util.LinkedHashSet<>();
                for (JsonElement element : root.getAsJsonArray("goals")) {
                    try {
                        CitizenGoal goal = goalFromJson(element.getAsJsonObject());
                        // Both entries are passed to loadGoal in file order; the warning only
                        // reports the duplicate.
                        if (!seenGoalTypes.add(goal.type())) {
                            LOGGER.warn("MineColoniesAI: duplicate goal type '{}' for {}; the later entry replaces the earlier one",
                                    goal.type(), identity.serialized());
                        }
                        profile.loadGoal(goal);
                    } catch (RuntimeException e) {
                        LOGGER.warn("MineColoniesAI: skipping malformed goal entry for {}: {}", identity.serialized(), e.getMessage());
                    }
                }
            }
        } catch (RuntimeException e) {
            // Same per-block isolation the emotion block gets above.
            LOGGER.warn("MineColoniesAI: ignoring malformed goals block for {} ({}); citizen has no goals",
                    identity.serialized(), e.getMessage());
        }

        try {
            if (root.has("relationships") && root.get("relationships").isJsonObject()) {
                JsonObject relationships = root.getAsJsonObject("relationships");
                for (String key : relationships.keySet()) {
                    // Per-entry tolerance: one malformed value must not
                    // discard the other keys in this map.
                    try {
                        JsonElement element = relationships.get(key);
                        // A plain number is a legacy bare opinion int; an
                        // object is a typed relationship record.
                        if (element != null && element.isJsonPrimitive()
                                && element.getAsJsonPrimitive().isNumber()) {
                            // A bare number is read as a legacy opinion value, but toJson always
                            // writes the object form. A legacy file is therefore upgraded on its
                            // next save.
                            profile.loadRelationship(key, element.getAsInt());
                        } else if (element != null && element.isJsonObject()) {
                            profile.loadRelationship(key, relationshipFromJson(element.getAsJsonObject()));
                        } else {
                            LOGGER.warn("MineColoniesAI: ignoring relationship '{}' for {}: unrecognised shape", key, identity.serialized());
                        }
                    } catch (RuntimeException e) {
                        LOGGER.warn("MineColoniesAI: ignoring invalid relationship '{}' for {}: {}",
                                key, identity.serialized(), e.getMessage());
                    }
                }
            }
        } catch (RuntimeException e) {
            // Same per-block isolation the goals/emotion blocks use.
            LOGGER.warn("MineColoniesAI: ignoring malformed relationships block for {} ({}); citizen has no relationships",
                    identity.serialized(), e.getMessage());
        }
        JsonObject playerInteractions = root.has("playerInteractions") && root.get("playerInteractions").isJsonObject()
                ? root.getAsJsonObject("playerInteractions") : null;
        if (playerInteractions != null) {
            // Per-entry tolerance, same reasoning as relationships above.
            for (String key : playerInteractions.keySet()) {
                try {
                    profile.loadPlayerInteraction(key, playerInteractions.get(key).getAsLong());
                } catch (RuntimeException e) {
                    LOGGER.warn("MineColoniesAI: ignoring invalid playerInteractions.'{}' for {}: {}",
                            key, identity.serialized(), e.getMessage());
                }
            }
        }

        JsonArray memories = root.has("memories") && root.get("memories").isJsonArray()
                ? root.getAsJsonArray("memories") : null;
        if (memories != null) {
            for (JsonElement element : memories) {
                try {
                    profile.loadMemory(memoryFromJson(element.getAsJsonObject()));
                } catch (RuntimeException e) {
                    LOGGER.warn("MineColoniesAI: skipping malformed memory entry for {}: {}", identity.serialized(), e.getMessage());
                }
            }
        }

        JsonArray forceValuesJson = root.has("forceValues") && root.get("forceValues").isJsonArray()
                ? root.getAsJsonArray("forceValues") : null;
        if (forceValuesJson != null) {
            java.util.Set<String> seenForceValueIds = new java.util.LinkedHashSet<>();
            for (JsonElement element : forceValuesJson) {
                try {
                    JsonObject entryJson = element.getAsJsonObject();
                    // The persisted blank template row is for manual editing;
                    // it is skipped silently rather than warned about.
                    if (isForceValueTemplate(entryJson)) {
                        continue;
                    }
                    ForceValue forceValue = forceValueFromJson(entryJson);
                    // Both entries are still passed to loadForceValue in file order; only the
                    // first sighting of an id is recorded.
                    if (!seenForceValueIds.add(forceValue.id())) {
                        LOGGER.warn("MineColoniesAI: duplicate forceValues id '{}' for {}; the later entry replaces the earlier one",
                                forceValue.id(), identity.serialized());
                    }
                    profile.loadForceValue(forceValue);
                } catch (RuntimeException e) {
                    LOGGER.warn("MineColoniesAI: skipping malformed forceValues entry for {}: {}", identity.serialized(), e.getMessage());
                }
            }
        }

        // Whole-block isolation -- any skin block failure leaves the default
        // skin source rather than discarding anything else on this citizen;
        // a bad sha256 (missing, wrong length, or non-hex) is not loaded.
        try {
            if (root.has("skin") && root.get("skin").isJsonObject()) {
                JsonObject skinJson = root.getAsJsonObject("skin");
                // Any source other than CUSTOM_PNG, including an unrecognised name, loads no skin.
                SkinSource source = SkinSource.fromJson(getString(skinJson, "source", "DEFAULT"));
                if (source == SkinSource.CUSTOM_PNG) {
                    java.util.Optional<UUID> preserved = java.util.Optional.empty();
                    String rawPreserved = getString(skinJson, "playerUuid", "");
                    if (!rawPreserved.isBlank()) {
                        try {
                            // A malformed playerUuid is dropped while the skin itself is still
                            // loaded.
                            preserved = java.util.Optional.of(UUID.fromString(rawPreserved));
                        } catch (IllegalArgumentException ignored) {
                        }
                    }
                    java.util.Optional<CustomCitizenSkin> parsed =
                            CustomCitizenSkin.fromParts(
                                    getString(skinJson, "sha256", ""), preserved);
                    if (parsed.isPresent()) {
                        profile.loadSkin(SkinSource.CUSTOM_PNG, parsed.get());
                    } else {
                        LOGGER.warn("MineColoniesAI: ignoring skin.sha256 for {} (missing or not 64 hex chars);"
                                + " citizen stays on the default skin source", identity.serialized());
                    }
                }
            }
        } catch (RuntimeException e) {
            LOGGER.warn("MineColoniesAI: skipping malformed skin metadata for {}: {}", identity.serialized(), e.getMessage());
        }

        return profile;
    }

    /** Settings keys already promoted to first-class fields -- excluded from the flat-settings catch-all in both directions. */
    private static final java.util.Set<String> KNOWN_VOICE_SETTING_KEYS =
            java.util.Set.of("pitch", "indexRate", "protect", "f0Method");

    private static JsonObject voiceToJson(VoiceProfile voice) {
        JsonObject json = new JsonObject();
        // The RVC model and the TTS voice/speaker are kept as separate fields.
        json.addProperty("voiceModelId", voice.rvcModelId());
        json.addProperty("backend", voice.backendId());
        Map<String, String> settings = voice.settings();
        // The known knobs, as plain typed values. Unparsable settings are
        // left out entirely rather than written as nulls.
        if (settings.containsKey("pitch")) {
            // A value stored as "abc" is dropped on write, so it does not survive a
            // save-and-reload round trip.
            putIntIfParsable(json, "pitch", settings.get("pitch"));
        }
        if (settings.containsKey("indexRate")) {
            putDoubleIfParsable(json, "indexRate", settings.get("indexRate"));
        }
        if (settings.containsKey("protect")) {
            putDoubleIfParsable(json, "protect", settings.get("protect"));
        }
        if (settings.containsKey("f0Method")) {
            json.addProperty("f0Method", settings.get("f0Method"));
        }
        if (!voice.voiceModelId().isBlank()) {
            json.addProperty("ttsVoice", voice.voiceModelId());
        }
        if (!voice.speakerId().isBlank()) {
            json.addProperty("speaker", voice.speakerId());
        }
        if (!voice.referenceVoiceId().isBlank()) {
            json.addProperty("referenceVoice", voice.referenceVoiceId());
        }
        // Whatever other settings exist (assignment metadata, other keys)
        // are written as flat string entries.
        settings.forEach((key, value) -> {
            if (!KNOWN_VOICE_SETTING_KEYS.contains(key)) {
                json.addProperty(key, value);
            }
        });
        return json;
    }

    private VoiceProfile voiceFromJson(CitizenIdentity identity, JsonObject root, VoiceProfile fallback) {
        JsonObject voiceJson = root.has("voice") && root.get("voice").isJsonObject()
                ? root.getAsJsonObject("voice") : null;
        if (voiceJson == null) {
            return fallback;
        }
        // "voiceModelId" wins when both keys are present. "voiceId" is read only as a fallback.
        String rvcModelId = getString(voiceJson, "voiceModelId", getString(voiceJson, "voiceId", fallback.rvcModelId())); // `voiceId` also accepted
        // voiceModelId must be a leaf name; a path-like value is rejected
        // with a warning and the fallback model is kept.
        if (rvcModelId.contains("/") || rvcModelId.contains("\\")
                || rvcModelId.toLowerCase(java.util.Locale.ROOT).endsWith(".pth")) {
            LOGGER.warn("MineColoniesAI: rejecting path-like voice.voiceModelId '{}' for {}; keeping the previous voice",
                    rvcModelId, identity.serialized());
            rvcModelId = fallback.rvcModelId();
        }
        String backend = getString(voiceJson, "backend", fallback.backendId());
        String ttsVoice = getString(voiceJson, "ttsVoice", fallback.voiceModelId());
        String speaker = getString(voiceJson, "speaker", fallback.speakerId());
        String referenceVoice = getString(voiceJson, "referenceVoice", fallback.referenceVoiceId());
        // Keys already in memory but absent from the file survive the reload. Removing a key from
        // the file does not remove it from the profile.
        Map<String, String> settings = new HashMap<>(fallback.settings());
        // Each typed key is range-clamped and parsed per-field: one bad value
        // must not discard a valid one beside it.
        if (voiceJson.has("pitch")) {
            try {
                // Out-of-range values are clamped, not rejected: pitch 30 is stored as 24,
                // indexRate -0.5 as 0.0, and protect 0.8 as 0.5. A non-numeric value throws and
                // keeps the previous setting.
                settings.put("pitch", Integer.toString(
                        Math.clamp(voiceJson.get("pitch").getAsInt(), -24, 24)));
            } catch (RuntimeException e) {
                LOGGER.warn("MineColoniesAI: ignoring invalid voice.pitch for {}: {}",
                        identity.serialized(), e.getMessage());
            }
        }
        if (voiceJson.has("indexRate")) {
            try {
                settings.put("indexRate", Double.toString(
                        Math.clamp(voiceJson.get("indexRate").getAsDouble(), 0.0, 1.0)));
            } catch (RuntimeException e) {
                LOGGER.warn("MineColoniesAI: ignoring invalid voice.indexRate for {}: {}",
                        identity.serialized(), e.getMessage());
            }
        }
        if (voiceJson.has("protect")) {
            try {
                settings.put("protect", Double.toString(
                        Math.clamp(voiceJson.get("protect").getAsDouble(), 0.0, 0.5)));
            } catch (RuntimeException e) {
                LOGGER.warn("MineColoniesAI: ignoring invalid voice.protect for {}: {}",
                        identity.serialized(), e.getMessage());
            }
        }
        if (voiceJson.has("f0Method")) {
            // An f0Method outside the known set falls back to rmvpe.
            String method = getString(voiceJson, "f0Method", "rmvpe");
            // The match is case-sensitive, so "RMVPE" and "Crepe" are both stored as "rmvpe".
            settings.put("f0Method", VALID_F0_METHODS.contains(method) ? method : "rmvpe");
        }
        // Any other keys are kept as flat string settings, per field; values
        // that can't be read as a string are skipped.
        for (String key : voiceJson.keySet()) {
            if (!KNOWN_VOICE_SETTING_KEYS.contains(key)
                    && !java.util.Set.of("voiceModelId", "voiceId", "backend", "ttsVoice", "speaker", "referenceVoice").contains(key)) {
                try {
                    // A nested object or array throws from getAsString and is dropped. Numbers and
                    // booleans are kept as their text, for example 3 becomes "3".
                    settings.put(key, voiceJson.get(key).getAsString());
                } catch (RuntimeException ignored) {
                }
            }
        }
        // Argument order follows the constructor: ttsVoice fills voiceModelId, and the JSON
        // "voiceModelId" value fills rvcModelId.
        return new VoiceProfile(identity, backend, ttsVoice, speaker, rvcModelId, referenceVoice, settings);
    }

    private static JsonObject memoryToJson(CitizenMemory memory) {
        JsonObject json = new JsonObject();
        json.addProperty("id", memory.id().toString());
        json.addProperty("time", memory.gameTime());
        json.addProperty("category", memory.category());
        if (!memory.subject().isBlank()) {
            json.addProperty("subject", memory.subject());
        }
        json.addProperty("text", memory.text());
        json.addProperty("importance", memory.importance());
        json.addProperty("confidence", memory.confidence().name());
        json.addProperty("reinforcement", memory.reinforcementCount());
        json.addProperty("lastReinforced", memory.lastReinforcedGameTime());
        // The gossip trail, absent for memories the citizen observed firsthand.
        if (!memory.heardFrom().isBlank()) {
            json.addProperty("heardFrom", memory.heardFrom());
        }
        if (memory.hops() > 0) {
            json.addProperty("hops", memory.hops());
        }
        return json;
    }

    private static CitizenMemory memoryFromJson(JsonObject json) {
        String text = getString(json, "text", "");
        String category = getString(json, "category", "");
        // Throwing here makes the caller skip this entry and keep the others in the array.
        if (text.isBlank() || category.isBlank()) {
            // A memory with no content can't be repaired field by field.
            throw new IllegalArgumentException("a memory entry needs at least \"category\" and \"text\"");
        }
        // A missing or unparsable id gets a new random UUID, so the memory's id changes on every
        // load until it is saved.
        UUID id = parseUuidOrRandom(getString(json, "id", ""));
        long time = json.has("time") ? json.get("time").getAsLong() : 0L;
        String subject = getString(json, "subject", "");
        int importance = json.has("importance")
                ? json.get("importance").getAsInt()
                : MemoryCategory.fromString(category).defaultImportance();
        MemoryConfidence confidence = json.has("confidence")
                ? MemoryConfidence.fromString(getString(json, "confidence", "")) : MemoryConfidence.OBSERVED;
        int reinforcement = json.has("reinforcement") ? json.get("reinforcement").getAsInt() : 0;
        // Without a recorded last-reinforced time, the creation time is used.
        long lastReinforced = json.has("lastReinforced") ? json.get("lastReinforced").getAsLong() : time;
        String heardFrom = getString(json, "heardFrom", "");
        int hops = 0;
        if (json.has("hops") && !json.get("hops").isJsonNull()) {
            try {
                // Negative hops are raised to 0, and a non-numeric value also leaves 0. A memory
                // with 0 hops writes no "hops" key.
                hops = Math.max(0, json.get("hops").getAsInt());
            } catch (RuntimeException ignored) {
            }
        }
        return new CitizenMemory(id, time, category, text, subject, importance, confidence,
                reinforcement, lastReinforced, heardFrom, hops);
    }

    private static JsonObject goalToJson(CitizenGoal goal) {
        JsonObject json = new JsonObject();
        json.addProperty("type", goal.type().name());
        json.addProperty("status", goal.status().name());
        json.addProperty("progress", goal.progress());
        json.addProperty("createdGameTime", goal.createdGameTime());
        json.addProperty("lastEvaluatedGameTime", goal.lastEvaluatedGameTime());
        json.addProperty("anchor", goal.anchor());
        return json;
    }

    private static CitizenGoal goalFromJson(JsonObject json) {
        // An unknown type or status invalidates only its own entry -- the
        // caller skips it and keeps the rest of the array.
        GoalType type = GoalType.fromName(getString(json, "type", "")).orElseThrow(
                () -> new IllegalArgumentException("unknown goal type"));
        GoalStatus status = GoalStatus.fromName(getString(json, "status", "")).orElseThrow(
                () -> new IllegalArgumentException("invalid goal status"));
        int progress = json.has("progress") && !json.get("progress").isJsonNull()
                ? json.get("progress").getAsInt() : 0;
        long created = json.has("createdGameTime") && !json.get("createdGameTime").isJsonNull()
                ? json.get("createdGameTime").getAsLong() : 0L;
        long lastEvaluated = json.has("lastEvaluatedGameTime") && !json.get("lastEvaluatedGameTime").isJsonNull()
                ? json.get("lastEvaluatedGameTime").getAsLong() : created;
        long anchor = json.has("anchor") && !json.get("anchor").isJsonNull()
                ? json.get("anchor").getAsLong() : 0L;
        return new CitizenGoal(type, status, progress, created, lastEvaluated, anchor);
    }

    // ---- typed relationships ----

    private static JsonObject relationshipToJson(CitizenRelationship relationship) {
        JsonObject json = new JsonObject();
        json.addProperty("affinity", relationship.affinity());
        json.addProperty("familiarity", relationship.familiarity());
        json.addProperty("trust", relationship.trust());
        json.addProperty("interactionCount", relationship.interactionCount());
        json.addProperty("lastInteractionGameTime", relationship.lastInteractionGameTime());
        json.addProperty("updatedGameTime", relationship.updatedGameTime());
        return json;
    }

    // Each field falls back to its zero default independently; values are
    // not clamped here.
    private static CitizenRelationship relationshipFromJson(JsonObject json) {
        int affinity = getJsonInt(json, "affinity", 0);
        int familiarity = getJsonInt(json, "familiarity", 0);
        int trust = getJsonInt(json, "trust", 0);
        int interactionCount = getJsonInt(json, "interactionCount", 0);
        long lastInteraction = getJsonLong(json, "lastInteractionGameTime", 0L);
        long updated = getJsonLong(json, "updatedGameTime", 0L);
        return new CitizenRelationship(affinity, familiarity, trust,
                interactionCount, lastInteraction, updated);
    }

    private static int getJsonInt(JsonObject json, String key, int fallback) {
        try {
            return json.has(key) && !json.get(key).isJsonNull()
                    && json.get(key).getAsJsonPrimitive().isNumber()
                            ? json.get(key).getAsInt() : fallback;
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    private static long getJsonLong(JsonObject json, String key, long fallback) {
        try {
            return json.has(key) && !json.get(key).isJsonNull()
                    && json.get(key).getAsJsonPrimitive().isNumber()
                            ? json.get(key).getAsLong() : fallback;
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    // ---- force values ----

    private static JsonObject forceValueToJson(ForceValue value) {
        JsonObject json = new JsonObject();
        json.addProperty("id", value.id());
        json.addProperty("value", value.value());
        json.addProperty("strength", value.strength());
        return json;
    }

    private static JsonObject forceValueTemplateJson() {
        JsonObject json = new JsonObject();
        json.addProperty("id", "");
        json.addProperty("value", "");
        json.addProperty("strength", "");
        return json;
    }

    private static boolean isForceValueTemplate(JsonObject json) {
        // Only id and value are checked. A row with both blank counts as the template whatever its
        // strength says.
        return getString(json, "id", "").isBlank() && getString(json, "value", "").isBlank();
    }

    private static ForceValue forceValueFromJson(JsonObject json) {
        String id = getString(json, "id", "");
        String value = getString(json, "value", "");
        // Strength defaults to 50 when the key is absent, null, or a blank string. A non-numeric
        // string such as "high" throws, and the caller skips the entry.
        int strength = 50;
        if (json.has("strength") && !json.get("strength").isJsonNull() && !isBlankStrengthValue(json)) {
            strength = json.get("strength").getAsInt();
        }
        ForceValue forceValue = new ForceValue(id, value, strength);
        if (!forceValue.isValid()) {
            // Same skip rule as memories: an invalid entry is not kept.
            throw new IllegalArgumentException("a forceValues entry needs at least \"id\" and \"value\"");
        }
        return forceValue;
    }

    private static boolean isBlankStrengthValue(JsonObject json) {
        JsonElement strength = json.get("strength");
        return strength.isJsonPrimitive()
                && strength.getAsJsonPrimitive().isString()
                && strength.getAsString().isBlank();
    }

    /**
     * colony and citizen go through getAsInt, so a numeric string such as "12" is accepted. A
     * missing identity throws, and the whole file is reported as skipped.
     */
    private CitizenIdentity identityFromJson(JsonObject root, Path file) {
        if (root.has("identity") && root.get("identity").isJsonObject()) {
            JsonObject identityJson = root.getAsJsonObject("identity");
            if (identityJson.has("colony") && identityJson.has("citizen")) {
                // A file without a dimension is attributed to the overworld.
                String dimension = getString(identityJson, "dimension", "minecraft:overworld");
                int colony = identityJson.get("colony").getAsInt();
                int citizen = identityJson.get("citizen").getAsInt();
                CitizenIdentity identity = new CitizenIdentity(dimension, colony, citizen);
                warnIfPathMismatch(identity, file);
                return identity;
            }
            throw new IllegalArgumentException("\"identity\" needs \"colony\" and \"citizen\"");
        }
        throw new IllegalArgumentException("missing \"identity\" object");
    }

    /** Compares the identity block against the {@code <colonyId>/<citizenId>.json} path it was read from. */
    private static void warnIfPathMismatch(CitizenIdentity identity, Path file) {
        try {
            // Strip the ".json" suffix before parsing the citizen id.
            String citizenPart = file.getFileName().toString();
            // The walk only passes names ending in ".json", so the suffix is always present here.
            citizenPart = citizenPart.substring(0, citizenPart.length() - ".json".length());
            int citizenFromPath = Integer.parseInt(citizenPart);
            // The colony id comes from the parent directory name, matching the layout fileFor
            // produces.
            int colonyFromPath = Integer.parseInt(file.getParent().getFileName().toString());
            if (colonyFromPath != identity.colonyId() || citizenFromPath != identity.citizenId()) {
                LOGGER.warn("MineColoniesAI: {} identity ({}) does not match its file path; using the identity block",
                        file, identity.serialized());
            }
        } catch (RuntimeException ignored) {
            // A non-numeric file name is not itself a reason to reject the file.
        }
    }

    private static String getString(JsonObject json, String key, String fallback) {
        // A missing, null or wrong-typed value falls back for this field only,
        // never failing the enclosing block.
        try {
            // getAsString also accepts numbers and booleans, returning their text: 5 becomes "5".
            // Only objects and arrays throw and fall back.
            return json.has(key) && !json.get(key).isJsonNull()
                    ? json.get(key).getAsString() : fallback;
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    private static boolean getBool(JsonObject json, String key, boolean fallback) {
        try {
            return json.has(key) && !json.get(key).isJsonNull()
                    ? json.get(key).getAsBoolean() : fallback;
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    private static void putIntIfParsable(JsonObject json, String key, String raw) {
        try {
            json.addProperty(key, Integer.parseInt(raw));
        } catch (RuntimeException ignored) {
            // The key stays absent.
        }
    }

    private static void putDoubleIfParsable(JsonObject json, String key, String raw) {
        try {
            json.addProperty(key, Double.parseDouble(raw));
        } catch (RuntimeException ignored) {
            // Same rule as putIntIfParsable above.
        }
    }

    private static UUID parseUuidOrRandom(String raw) {
        if (raw != null && !raw.isBlank()) {
            try {
                return UUID.fromString(raw);
            } catch (IllegalArgumentException ignored) {
                // A mangled id is not worth discarding the memory over.
            }
        }
        return UUID.randomUUID();
    }

    /**
     * dirty means memory holds changes not yet written. lastKnownDiskMtimeMillis is the conflict
     * baseline that flush and flushCitizen compare against.
     */
    private static final class Entry {
        volatile CitizenProfile profile;
        volatile VoiceProfile voice;
        /** Last-modified time this server last loaded or wrote this file's contents, or -1 when there is no on-disk baseline yet (a citizen created in-game). */
        volatile long lastKnownDiskMtimeMillis = -1L;
        volatile boolean dirty;
    }
}
