/*
 * Holds the mod's server-side settings in one NeoForge ModConfigSpec, built once in a static
 * initializer. The settings cover the remote chat model, speech-to-text, text-to-speech and voice
 * conversion, voice ranges and segmentation, and the social, gossip, colony, mind, emotion, goal
 * and relationship systems. The builder's push/pop calls and dotted keys decide where each setting
 * sits in the file. Private static final handles are bound in that block, and public getters read
 * the live value through them on each call. Package-private *Default methods return the value
 * built into the spec, so the class keeps no state of its own beyond the handles.
 */
package com.daltaren.minecoloniesai.config;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * The private constructor leaves only static access. The static block runs the first time any
 * member is touched, which is when every handle below is created.
 */
public final class MineColoniesAIServerConfig {
    /**
     * This is the only public field, and it is assigned last in the static block once every
     * setting has been defined. All handles stay private behind getters.
     */
    public static final ModConfigSpec SPEC;
    /**
     * These are the on/off switches for the three remote services. Declaring several finals on one
     * line compiles only because the static block assigns each of them exactly once.
     */
    private static final ModConfigSpec.BooleanValue AI_ENABLED, STT_ENABLED, RVC_ENABLED;
    /**
     * These text settings for the remote services are made with plain define. The spec therefore
     * checks only that the stored value is a string and applies no pattern or list of allowed
     * values.
     */
    private static final ModConfigSpec.ConfigValue<String> AI_ENDPOINT, AI_TOKEN, AI_MODEL, AI_FALLBACK_MODEL, STT_ENDPOINT, STT_TOKEN, STT_MODEL, STT_LANGUAGE, RVC_ENDPOINT, RVC_TOKEN, RVC_DEFAULT_VOICE, RVC_F0_METHOD;
    /**
     * Every one of these is created with defineInRange, so each carries inclusive bounds. The two
     * voice ranges are stored as ints but handed out as doubles by their getters.
     */
    private static final ModConfigSpec.IntValue AI_TIMEOUT, STT_TIMEOUT, RVC_TIMEOUT, LISTENING_RANGE, HEARING_RANGE, SILENCE_MILLIS, MAX_SEGMENT_SECONDS, MAX_PCM_SAMPLES, COOLDOWN_MILLIS, MAX_CONCURRENT_STT, RVC_PITCH;
    /**
     * These are double settings with inclusive bounds: one distance in blocks (0..256) and two
     * voice-conversion fractions held to 0.0..1.0.
     */
    private static final ModConfigSpec.DoubleValue FULL_VOLUME_DISTANCE, RVC_INDEX_RATE, RVC_PROTECT;
    /**
     * The provider selector comes first, then endpoint, token and model for the http backend, then
     * endpoint, token and default voice for the cosyvoice backend.
     */
    private static final ModConfigSpec.ConfigValue<String> TTS_PROVIDER, TTS_HTTP_ENDPOINT, TTS_HTTP_TOKEN, TTS_HTTP_MODEL, TTS_COSYVOICE_ENDPOINT, TTS_COSYVOICE_TOKEN, TTS_COSYVOICE_DEFAULT_VOICE;
    /**
     * Both backend timeouts are bounded 1..300 seconds. That is wider than the 1..120 allowed for
     * the chat and speech-to-text timeouts.
     */
    private static final ModConfigSpec.IntValue TTS_HTTP_TIMEOUT, TTS_COSYVOICE_TIMEOUT;
    private static final ModConfigSpec.BooleanValue TTS_COSYVOICE_STREAMING;
    /**
     * Of these seven social switches, transcriptMemoryExtraction, allowChildren and debugLogging
     * default to false, and the other four default to true.
     */
    private static final ModConfigSpec.BooleanValue SOCIAL_ENABLED, SOCIAL_WALKING_ENABLED, SOCIAL_TRANSCRIPT_MEMORY_EXTRACTION, SOCIAL_ALLOW_CHILDREN, SOCIAL_DEBUG_LOGGING, SOCIAL_RECORD_WORK_KNOWLEDGE, SOCIAL_SHARED_NEED_COORDINATION;
    /**
     * These are the social counts and tick values. Every interval here is in server ticks, while
     * the conversation lifetime is held separately in seconds, so keep the units apart when using
     * them.
     */
    private static final ModConfigSpec.IntValue SOCIAL_SCAN_INTERVAL_TICKS, SOCIAL_INITIATORS_PER_SCAN, SOCIAL_MAX_CONCURRENT, SOCIAL_MAX_TURNS, SOCIAL_MAX_DURATION_SECONDS, SOCIAL_MIN_TURN_GAP_TICKS, SOCIAL_PAIR_COOLDOWN_TICKS;
    /**
     * There are two distances in blocks (radius 1..16, pair distance 2..32) and two probabilities
     * bounded 0.0..1.0.
     */
    private static final ModConfigSpec.DoubleValue SOCIAL_INITIATION_RADIUS, SOCIAL_BASE_INITIATION_CHANCE, SOCIAL_MAX_PAIR_DISTANCE, SOCIAL_WALKING_PROBABILITY;
    private static final ModConfigSpec.BooleanValue GOSSIP_ENABLED, GOSSIP_DEBUG_LOGGING;
    /**
     * The gossip limits are small bounded integers. The facts-per-conversation limit alone accepts
     * 0; the other three have a minimum of at least 1.
     */
    private static final ModConfigSpec.IntValue GOSSIP_MAX_HOPS, GOSSIP_MAX_FACTS_PER_CONVERSATION, GOSSIP_MIN_IMPORTANCE, GOSSIP_REFRESH_INTERVAL_TICKS;
    /**
     * The colony switches default to on for enabled, off for debugLogging, and off for
     * influenceIntentions.
     */
    private static final ModConfigSpec.BooleanValue COLONY_ENABLED, COLONY_DEBUG_LOGGING, COLONY_INFLUENCE_INTENTIONS;
    private static final ModConfigSpec.IntValue COLONY_REFRESH_INTERVAL_TICKS;
    /**
     * Of these ten mind switches, only enabled and debugLogging default to false; the other eight
     * default to true.
     */
    private static final ModConfigSpec.BooleanValue MIND_ENABLED, MIND_DEBUG_LOGGING, MIND_EXPANDED_ACTIONS, MIND_GROUNDED_LOCATIONS, MIND_COLONY_REALITY, MIND_DIALOGUE_REALITY_CHECK, MIND_RECORD_DECISION_EXPERIENCES, MIND_RECALL_RELEVANT_EXPERIENCES, MIND_FORM_SHORT_TERM_INTENT, MIND_PLAYER_COMMANDS_ENABLED;
    private static final ModConfigSpec.IntValue MIND_SWEEP_INTERVAL_TICKS, MIND_COOLDOWN_TICKS, MIND_CITIZENS_PER_SWEEP;
    private static final ModConfigSpec.BooleanValue EMOTION_ENABLED, EMOTION_INFLUENCE_INTENTIONS, EMOTION_DEBUG_LOGGING;
    /**
     * The emotion values bound the size of each event and its cooldown, the settle cadence, and
     * one half-life per emotion. All timing is in ticks.
     */
    private static final ModConfigSpec.IntValue EMOTION_MAX_EVENT_DELTA, EMOTION_EVENT_COOLDOWN_TICKS, EMOTION_SETTLE_INTERVAL_TICKS, EMOTION_HALF_LIFE_ANGER, EMOTION_HALF_LIFE_FEAR, EMOTION_HALF_LIFE_HAPPINESS, EMOTION_HALF_LIFE_STRESS;
    private static final ModConfigSpec.BooleanValue GOALS_ENABLED, GOALS_INFLUENCE_INTENTIONS, GOALS_DEBUG_LOGGING;
    /**
     * Only a single goal tunable exists: the XP total that counts as completing the work goal.
     */
    private static final ModConfigSpec.IntValue GOALS_IMPROVE_AT_WORK_XP_TARGET;
    private static final ModConfigSpec.BooleanValue RELATIONSHIPS_ENABLED, RELATIONSHIPS_DEBUG_LOGGING;
    /**
     * These mirror the emotion tunables for relationships, but with only two decaying dimensions
     * and a far higher half-life ceiling.
     */
    private static final ModConfigSpec.IntValue RELATIONSHIPS_MAX_EVENT_DELTA, RELATIONSHIPS_EVENT_COOLDOWN_TICKS, RELATIONSHIPS_SETTLE_INTERVAL_TICKS, RELATIONSHIPS_HALF_LIFE_AFFINITY, RELATIONSHIPS_HALF_LIFE_TRUST;
    static {
        // One builder collects every setting. Each b.comment(...) attaches to the very next define
        // or push, which is why every comment call is chained directly in front of the call it
        // documents.
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();
        // Until the first push the builder is at the root. It splits a key on its dots, so
        // "ai.enabled" becomes key enabled inside an ai table. The ai, tts, stt, rvc and voice
        // groups are all formed this way rather than with push/pop.
        AI_ENABLED = b.comment("Enable remote Ollama citizen dialogue.").define("ai.enabled", true);
        AI_ENDPOINT = b.comment("Remote Ollama endpoint.").define("ai.endpoint", "http://127.0.0.1:11434");
        AI_TOKEN = b.comment("Sensitive server-only API token. Leave empty when authentication is not required.").define("ai.apiToken", "");
        AI_MODEL = b.comment("Remote Ollama model name.").define("ai.model", "qwen3:4b");
        // The fallback name is stored exactly as typed, and aiFallbackModel() returns it as is.
        // Any comparison with ai.model, or any check of the failing status, has to be done by the
        // code that reads it.
        AI_FALLBACK_MODEL = b.comment("Optional Gemini fallback model, tried once when ai.model is a Gemini model and a request to it fails with a transient/quota/model-availability error (HTTP 429 rate-limit, 503 service-unavailable, or 404 model-not-found). Reuses the SAME ai.endpoint and ai.apiToken as the primary model - no second API key or project is needed, and only the model name in the request changes. Not used at all for a non-Gemini ai.endpoint/ai.model (e.g. Ollama). Leave blank to disable model-level fallback (the provider then behaves exactly as with a single configured Gemini model). If this equals ai.model, it is treated as blank so the same request is never made twice.").define("ai.fallbackModel", "");
        // The bounds passed to defineInRange are inclusive, so both 1 and 120 are legal. A value
        // stored outside them fails the spec's range check.
        AI_TIMEOUT = b.comment("Remote Ollama timeout in seconds.").defineInRange("ai.timeoutSeconds", 20, 1, 120);
        // No validator limits this string to cosyvoice or http, so any text passes the spec. What
        // an unknown provider name does is decided by whoever reads ttsProvider().
        TTS_PROVIDER = b.comment("TTS backend: 'cosyvoice' (the default base voice generator - requires tts.cosyvoice.endpoint to be configured; see that setting - citizens are silent until it is), or 'http' (remote/self-hosted TTS server, required on a Linux host such as most dedicated server hosts). RVC (see rvc.*) is an optional voice-conversion layer applied on top of whichever provider is selected here, never a replacement for it.").define("tts.provider", "cosyvoice");
        TTS_HTTP_ENDPOINT = b.comment("HTTP TTS endpoint (only used when tts.provider=http). Accepts a JSON POST {\"input\":..., \"voice\":..., \"speed\":...} and returns WAV audio (raw bytes, or JSON {\"output_base64\":...} - the same shape rvc.endpoint already uses). Blank disables HTTP TTS.").define("tts.http.endpoint", "");
        TTS_HTTP_TOKEN = b.comment("Sensitive server-only bearer token for HTTP TTS.").define("tts.http.apiToken", "");
        TTS_HTTP_MODEL = b.comment("Optional model field sent to the HTTP TTS service; left out of the request entirely when blank.").define("tts.http.model", "");
        // The default of 30 seconds sits inside 1..300. The same default and bounds are repeated
        // for the cosyvoice timeout below, so change both if they must stay aligned.
        TTS_HTTP_TIMEOUT = b.comment("HTTP TTS timeout in seconds.").defineInRange("tts.http.timeoutSeconds", 30, 1, 300);
        TTS_COSYVOICE_ENDPOINT = b.comment("CosyVoice TTS endpoint (only used when tts.provider=cosyvoice). Points at a locally-hosted CosyVoice HTTP server (e.g. http://127.0.0.1:8124/v1/tts/synthesize). Blank disables CosyVoice.").define("tts.cosyvoice.endpoint", "");
        TTS_COSYVOICE_TOKEN = b.comment("Sensitive server-only bearer token for CosyVoice.").define("tts.cosyvoice.apiToken", "");
        TTS_COSYVOICE_TIMEOUT = b.comment("CosyVoice timeout in seconds.").defineInRange("tts.cosyvoice.timeoutSeconds", 30, 1, 300);
        TTS_COSYVOICE_DEFAULT_VOICE = b.comment("Last-resort fallback CosyVoice reference/voice id, used only when a citizen's voice profile has neither an explicit referenceVoiceId (custom or from the gender/age defaults.json category, e.g. male_base/female_base) nor a backend voice configured. Blank means no voice/reference_voice is sent at all - never invented.").define("tts.cosyvoice.defaultVoice", "");
        // Only the boolean is stored here. The conditions in its description, such as the provider
        // choice and whether a voice has a conversion model, are not checked by this class.
        TTS_COSYVOICE_STREAMING = b.comment("Phase 3B: stream CosyVoice audio to Simple Voice Chat as it is generated (lower time-to-first-audio) instead of waiting for the complete WAV, for citizens whose voice has no RVC model configured (RVC always uses the existing complete-buffer path regardless of this setting). Only used when tts.provider=cosyvoice and the CosyVoice server supports POST <endpoint>/stream. Default false: enable only after validating streaming works correctly in your environment - existing installs are completely unaffected until this is turned on.").define("tts.cosyvoice.streaming", false);
        STT_ENABLED = b.comment("Enable remote STT for Simple Voice Chat input.").define("stt.enabled", true);
        STT_ENDPOINT = b.comment("Whisper-compatible POST /v1/audio/transcriptions endpoint. Blank disables STT (see SimpleVoiceChatRuntime) until a real endpoint is configured here.").define("stt.endpoint", "");
        STT_TOKEN = b.comment("Sensitive server-only bearer token for STT. Never share this file with clients.").define("stt.apiToken", "");
        STT_MODEL = b.comment("Model field sent to the Whisper-compatible service.").define("stt.model", "whisper-1");
        STT_LANGUAGE = b.comment("Optional STT language code; leave empty for auto-detection.").define("stt.language", "");
        STT_TIMEOUT = b.comment("Remote STT timeout in seconds.").defineInRange("stt.timeoutSeconds", 20, 1, 120);
        // Of the three service switches this is the only one that defaults to false; ai.enabled
        // and stt.enabled both default to true.
        RVC_ENABLED = b.comment("Enable a remote RVC provider when one is configured.").define("rvc.enabled", false);
        RVC_ENDPOINT = b.comment("Remote RVC endpoint. The mod does not bundle RVC models.").define("rvc.endpoint", "");
        RVC_TOKEN = b.comment("Sensitive server-only bearer token for RVC.").define("rvc.apiToken", "");
        RVC_TIMEOUT = b.comment("Remote RVC timeout in seconds.").defineInRange("rvc.timeoutSeconds", 30, 1, 300);
        RVC_DEFAULT_VOICE = b.comment("Logical remote RVC voice ID, never a Minecraft file path.").define("rvc.defaultVoice", "");
        // This is the only signed range in the whole spec: -24..24, with default 0 in the middle.
        // Every other numeric bound starts at zero or above.
        RVC_PITCH = b.comment("Default RVC pitch shift.").defineInRange("rvc.defaultPitch", 0, -24, 24);
        // Index rate and protect are both fractions held to 0.0..1.0, with defaults of 0.75 and
        // 0.33.
        RVC_INDEX_RATE = b.comment("Default RVC index rate.").defineInRange("rvc.defaultIndexRate", 0.75, 0.0, 1.0);
        RVC_PROTECT = b.comment("Default RVC consonant protect value.").defineInRange("rvc.defaultProtect", 0.33, 0.0, 1.0);
        RVC_F0_METHOD = b.comment("Default RVC F0 method.").define("rvc.defaultF0Method", "rmvpe");
        // Both ranges allow 0..256 blocks with default 24. Note the naming: listeningRange() reads
        // voice.playerListeningRange, and hearingRange() reads voice.citizenHearingRange.
        LISTENING_RANGE = b.comment("Citizen listening range in blocks.").defineInRange("voice.playerListeningRange", 24, 0, 256);
        HEARING_RANGE = b.comment("Citizen speaking range in blocks.").defineInRange("voice.citizenHearingRange", 24, 0, 256);
        // The default of 4.0 lies inside the default 24-block ranges above. Each value is bounded
        // on its own, though, so nothing here stops a config from setting the full-volume distance
        // beyond the hearing range.
        FULL_VOLUME_DISTANCE = b.comment("Full citizen voice volume distance in blocks.").defineInRange("voice.fullVolumeDistance", 4.0D, 0.0D, 256.0D);
        // This is measured in milliseconds (50..5,000), not ticks. The default of 300 ms ends a
        // segment after less than a third of a second of silence.
        SILENCE_MILLIS = b.comment("Silence duration that ends one STT segment.").defineInRange("voice.segmentationSilenceMillis", 300, 50, 5_000);
        MAX_SEGMENT_SECONDS = b.comment("Maximum STT segment duration.").defineInRange("voice.maxSegmentSeconds", 10, 1, 60);
        // At the defaults, 480,000 samples over the 10-second segment limit is 48,000 samples per
        // second of segment. The 2,880,000 ceiling equals 48,000 × 60, matching the 60-second top
        // of maxSegmentSeconds, so the two bounds are proportional.
        MAX_PCM_SAMPLES = b.comment("Maximum mono PCM samples buffered per voice segment.").defineInRange("voice.maxBufferedPcmSamples", 480_000, 4_800, 2_880_000);
        // This is in milliseconds (0..30,000). Zero is allowed, which removes the pause between
        // voice interactions.
        COOLDOWN_MILLIS = b.comment("Cooldown after a completed voice interaction.").defineInRange("voice.interactionCooldownMillis", 500, 0, 30_000);
        // At least one request is required (1..32). Zero is not allowed, so the setting cannot
        // switch speech-to-text off; stt.enabled does that.
        MAX_CONCURRENT_STT = b.comment("Maximum remote STT requests.").defineInRange("voice.maxConcurrentStt", 2, 1, 32);
        // push("social") makes every following key relative. For example, "enabled" becomes
        // social.enabled and "maxTurns" becomes social.maxTurns, until the matching pop. The
        // comment chained here documents the social table itself.
        b.comment("Automatic citizen-to-citizen conversations (idle colonists notice each other and talk, using the existing AI/TTS/RVC/Simple Voice Chat pipeline). All LLM work runs on a bounded worker thread, never the server thread.").push("social");
        SOCIAL_ENABLED = b.comment("Master switch. When true, the legacy text-only citizen conversation tracker is disabled in favour of this voiced system, and new colonies default to on.").define("enabled", true);
        // At Minecraft's 20 ticks per second, the default of 200 ticks means one scan every 10
        // seconds. The range 40..12,000 spans 2 seconds to 10 minutes.
        SOCIAL_SCAN_INTERVAL_TICKS = b.comment("How often (server ticks) to look for a new conversation.").defineInRange("scanIntervalTicks", 200, 40, 12_000);
        SOCIAL_INITIATORS_PER_SCAN = b.comment("Citizens considered as conversation initiators per colony per scan; a rotating window, so cost stays flat regardless of colony size.").defineInRange("initiatorsPerScan", 6, 1, 64);
        // The default start radius of 5 blocks against the default maxPairDistance of 6 leaves a
        // one-block margin before a started pair counts as drifting. The two are bounded
        // separately, so a config can set the radius above the pair distance.
        SOCIAL_INITIATION_RADIUS = b.comment("Maximum distance in blocks for a conversation to START. Enforced deterministically; the LLM never decides this.").defineInRange("initiationRadius", 5.0D, 1.0D, 16.0D);
        SOCIAL_BASE_INITIATION_CHANCE = b.comment("Base per-scan chance an eligible citizen starts talking, before personality/leisure/work multipliers.").defineInRange("baseInitiationChance", 0.5D, 0.0D, 1.0D);
        SOCIAL_MAX_CONCURRENT = b.comment("Maximum simultaneous automatic conversations server-wide.").defineInRange("maxConcurrent", 2, 1, 16);
        SOCIAL_MAX_TURNS = b.comment("Maximum alternating turns before a conversation winds down.").defineInRange("maxTurns", 6, 2, 20);
        // This is in seconds, unlike the tick values around it. The default of 45 seconds equals
        // 900 ticks, and the bounds 10..300 seconds equal 200..6,000 ticks.
        SOCIAL_MAX_DURATION_SECONDS = b.comment("Hard lifetime of a conversation in seconds.").defineInRange("maxDurationSeconds", 45, 10, 300);
        // At 20 ticks per second, the default of 30 ticks is 1.5 seconds. The range 10..200 covers
        // half a second to 10 seconds.
        SOCIAL_MIN_TURN_GAP_TICKS = b.comment("Minimum ticks between the end of one spoken line and the request for the next, so audio turns never overlap.").defineInRange("minTurnGapTicks", 30, 10, 200);
        SOCIAL_MAX_PAIR_DISTANCE = b.comment("If the two citizens drift further apart than this (blocks) for too long, the conversation ends.").defineInRange("maxPairDistance", 6.0D, 2.0D, 32.0D);
        // The default of 12,000 ticks is 10 minutes at 20 ticks per second. The 400,000-tick
        // ceiling is about 5.6 hours, and the 200-tick floor is 10 seconds.
        SOCIAL_PAIR_COOLDOWN_TICKS = b.comment("Ticks before the same pair may converse again.").defineInRange("pairCooldownTicks", 12_000, 200, 400_000);
        SOCIAL_WALKING_ENABLED = b.comment("Allow walking conversations (one citizen leads, the other follows) as well as stationary ones.").define("walkingEnabled", true);
        // This is stored independently of walkingEnabled. The bounded 0.0..1.0 value is kept even
        // when walking is off, and the getter returns it either way.
        SOCIAL_WALKING_PROBABILITY = b.comment("Chance a new conversation is a walking one rather than stationary (only when walkingEnabled).").defineInRange("walkingProbability", 0.35D, 0.0D, 1.0D);
        SOCIAL_TRANSCRIPT_MEMORY_EXTRACTION = b.comment("Also run the finished transcript through the existing asynchronous MemoryExtractionService worker. Off by default: the basic conversation records a short gist memory without this extra LLM call.").define("transcriptMemoryExtraction", false);
        SOCIAL_RECORD_WORK_KNOWLEDGE = b.comment("When two citizens finish a conversation and one of them authoritatively owns an active MineColonies work order, write a citizen-keyed note into the other's memory recording it as THAT speaker's project. This is the only mechanism by which one citizen learns another's project: presence, occupation and colony state never establish it. The note can never read as the learner's own work. On by default.").define("recordWorkKnowledge", true);
        SOCIAL_SHARED_NEED_COORDINATION = b.comment("Phase Action: when two citizens finish a conversation and BOTH authoritatively share a need right now (e.g. both hungry), record a low-importance 'we agreed to sort it out together' memory for each and nudge each to reconsider on the next mind sweep. Each citizen then forms and validates its own intention independently - there is no shared controller and nothing bypasses validation or execution. On by default; inert unless mind.enabled.").define("sharedNeedCoordination", true);
        SOCIAL_ALLOW_CHILDREN = b.comment("Allow child citizens to take part. Off for the initial implementation to reduce edge cases.").define("allowChildren", false);
        SOCIAL_DEBUG_LOGGING = b.comment("Verbose [SOCIAL DEBUG] tracing of the automatic conversation scanner and every session (scan trigger, colony/citizen counts, chosen initiators, exact pair distances, eligibility rejections, initiation chance and roll, session creation, turn requests, LLM result outcome, termination reason). No AI tokens or full responses are logged. Off by default - enable only when diagnosing why conversations do or do not start.").define("debugLogging", false);

        // This push happens while "social" is still open, so the gossip keys nest under it. The
        // full path of "maxHops" is social.gossip.maxHops, and gossip's "enabled" is
        // social.gossip.enabled.
        b.comment("Colony Social Intelligence (Phase 11). A deterministic aggregation/propagation layer on top of the existing social conversations: colony-level social-graph analytics, a colony-scoped aggregate reputation for players/citizens, and gossip that spreads durable facts between colonists through the EXISTING citizen-to-citizen conversations and the EXISTING memory system. The LLM only ever phrases a gossip line; whether gossip spreads, to whom, how far, and what it does to reputation are all deterministic. Gossip requires social.enabled; it is never a gameplay mechanic and never a world fact.").push("gossip");
        GOSSIP_ENABLED = b.comment("Master switch for gossip and the colony social-graph / reputation refresh. Also requires social.enabled. When off, no gossip memories are created and no colony social context is added to any prompt.").define("enabled", true);
        // The default is 2 within 1..4, so a fact can be retold at least once. The confidence step
        // described above can stop it sooner than the hop limit.
        GOSSIP_MAX_HOPS = b.comment("How many times a single fact may be retold before it stops spreading. Each retelling appends a '- heard from <name>' provenance note and drops the memory's confidence one step, so a fact also stops once its confidence would fall past UNCERTAIN.").defineInRange("maxHops", 2, 1, 4);
        GOSSIP_MAX_FACTS_PER_CONVERSATION = b.comment("The most facts one citizen may pass to the other in a single finished conversation (per direction).").defineInRange("maxFactsPerConversation", 2, 0, 8);
        GOSSIP_MIN_IMPORTANCE = b.comment("A memory's age-decayed importance must be at least this for it to be worth repeating. Keeps trivial small-talk from spreading.").defineInRange("minImportance", 30, 1, 100);
        // The default of 1,200 ticks is one minute. The bounds 200..24,000 span 10 seconds to 20
        // minutes.
        GOSSIP_REFRESH_INTERVAL_TICKS = b.comment("How often (server ticks) the colony social-graph and reputation snapshots are rebuilt from the current citizen profiles. Low-frequency: there is no per-tick or per-citizen loop.").defineInRange("refreshIntervalTicks", 1200, 200, 24_000);
        GOSSIP_DEBUG_LOGGING = b.comment("Verbose [GOSSIP DEBUG] tracing of each gossip plan (which facts were passed, hop counts, confidence downgrades) and each colony snapshot refresh. No prompts or model output are logged. Off by default.").define("debugLogging", false);
        // The first pop closes gossip and the second closes social, returning the builder to the
        // root. Dropping either pop would nest the colony table and everything after it one level
        // deeper.
        b.pop();
        b.pop();

        // This table opens at the root, so its keys are colony.enabled,
        // colony.refreshIntervalTicks and so on. The intention-influence switch therefore lives at
        // colony.influenceIntentions, even though it concerns the mind prompt.
        b.comment("Colony Intelligence (Phase 12). A read-only deterministic analytics layer over authoritative MineColonies colony state (population, jobs, housing, construction, defense, wellbeing, logistics) plus the Phase 11 derived colony social snapshot. It computes a colony snapshot, graded needs/opportunities with evidence, a 0-100 pressure score, and a short posture phrase, and exposes them read-only through the /mcai Colony -> Colony Intelligence screen. There is NO LLM, no autonomous colony action, no colony command, and no persistence of any derived colony state. MineColonies remains authoritative for all colony gameplay.").push("colony");
        COLONY_ENABLED = b.comment("Master switch for Colony Intelligence. When off, no colony snapshots are built and the /mcai Colony Intelligence screen reports the feature is disabled.").define("enabled", true);
        // The default of 2,400 ticks is two minutes. The floor of 600 ticks is 30 seconds, and the
        // ceiling of 24,000 is 20 minutes.
        COLONY_REFRESH_INTERVAL_TICKS = b.comment("How often (server ticks) each colony's operational snapshot + assessment is rebuilt from live MineColonies state. Low-frequency: there is no per-tick or per-citizen loop. The minimum is 600 ticks so this can never approach a per-tick scan; the GUI additionally builds a fresh snapshot on demand.").defineInRange("refreshIntervalTicks", 2400, 600, 24_000);
        COLONY_DEBUG_LOGGING = b.comment("Verbose [COLONY DEBUG] tracing of each colony snapshot refresh (how many colonies were refreshed). No prompts or model output are logged. Off by default.").define("debugLogging", false);
        COLONY_INFLUENCE_INTENTIONS = b.comment("Colony Priority Signal (Phase 13). When true, a small, bounded, DERIVED read of what the colony currently needs (a per-category pressure reduction of the Phase 12 assessment) is added to the autonomous intention prompt for an idle citizen. It is context only: it may bias WHICH of the allowed intentions the model proposes, but it is never Ground Truth, never a world fact, and never decides whether an intention passes deterministic validation. Also requires mind.enabled. There is no autonomous colony action and nothing is persisted. Off by default.").define("influenceIntentions", false);
        b.pop();

        // The keys here become mind.*. The "mind.enabled" referred to in the social and colony
        // descriptions is this table's "enabled".
        b.comment("Autonomous Citizen Mind (Phase 7). A conservative, low-frequency loop: at a decision opportunity it builds the same grounded Unified Citizen Context used for dialogue, asks the model for one structured intention (off the server thread), deterministically validates it against live MineColonies state, and only then lets the EXISTING execution systems act. MineColonies stays authoritative for needs, sickness, raids, fleeing, sleep, mourning, jobs and navigation; the mind never interrupts a higher-priority MineColonies state.").push("mind");
        MIND_ENABLED = b.comment("Master switch for autonomous citizen decisions. OFF by default - turn on only when you want citizens to act on their own between MineColonies tasks.").define("enabled", false);
        MIND_PLAYER_COMMANDS_ENABLED = b.comment("Master switch for PLAYER-DIRECTED natural-language commands (e.g. a player telling a citizen \"go to the tavern\"), independent of mind.enabled above. mind.enabled only gates autonomous, idle-time citizen decisions; a command a player explicitly typed/spoke to a specific citizen is already player-authorized and should work even when autonomous behaviour is off. ON by default.").define("playerCommandsEnabled", true);
        // The default of 600 ticks is 30 seconds. Against the default per-citizen cooldown of
        // 2,400 ticks, one citizen's cooldown spans four sweep intervals (2,400 / 600).
        MIND_SWEEP_INTERVAL_TICKS = b.comment("How often (server ticks) to look for citizens with a decision opportunity. The model is never called every tick; a sweep only considers idle citizens that are off cooldown and have no decision already in flight.").defineInRange("decisionSweepIntervalTicks", 600, 100, 24_000);
        MIND_COOLDOWN_TICKS = b.comment("Minimum ticks between autonomous decisions for the same citizen. Prevents decision spam; the cooldown starts when generation begins.").defineInRange("perCitizenCooldownTicks", 2400, 200, 400_000);
        // This caps how many decisions may start per colony per sweep, from 1 to 64. At the
        // defaults that is at most 4 starts per colony every 30 seconds.
        MIND_CITIZENS_PER_SWEEP = b.comment("Maximum citizens per colony that may START a decision in a single sweep - a rotating window, so cost stays flat regardless of colony size.").defineInRange("citizensPerSweep", 4, 1, 64);
        MIND_DEBUG_LOGGING = b.comment("Verbose [MIND DEBUG] tracing of each autonomous decision (opportunity, generated intention type, validation result, execution result). No prompts or model responses are logged. Off by default.").define("debugLogging", false);
        MIND_EXPANDED_ACTIONS = b.comment("Phase Action: offer the full intention vocabulary (GET_FOOD, MOVE_TO, VISIT, RETURN_TO_WORK, FOLLOW_CITIZEN, HELP_CITIZEN, activity invites, ...) in the autonomous intention prompt. Every one is still deterministically validated against live MineColonies state and executed only through existing mechanisms; unsupported ones fail closed. On by default.").define("expandedActions", true);
        MIND_GROUNDED_LOCATIONS = b.comment("Phase Action: give the AI a bounded whitelist of the colony's real, currently-built buildings (name, kind, and a location token). The AI may only name or navigate to a place on this list; anything else must be spoken about generally. On by default.").define("groundedLocations", true);
        MIND_COLONY_REALITY = b.comment("Colony Reality Snapshot: before each dialogue/intention, build an authoritative view of the colony's real buildings (with verified semantic capabilities - e.g. only a Restaurant supports eating, never a Tavern) and each citizen's real occupation and assigned workplace, and render a '=== COLONY REALITY - AUTHORITATIVE ===' section. This is what stops a citizen inventing 'my Builder's Hut' from a hut merely existing. Refreshed every time (never cached as a relationship). On by default.").define("colonyReality", true);
        MIND_DIALOGUE_REALITY_CHECK = b.comment("Also scan each generated dialogue line for an unsupported first-person work/ownership claim (\"my hut\", \"I work at the farm\", \"I've been mining\") that the speaker's authoritative reality does not support, and log it ([REALITY CHECK]). Advisory only - it never edits or blocks the spoken line or the voice pipeline; natural-language claim validation is not reliable enough to gate on. On by default.").define("dialogueRealityCheck", true);
        MIND_RECORD_DECISION_EXPERIENCES = b.comment("Phase 19: after each autonomous decision, record ONE bounded, deterministic 'experience' memory of what the decision produced (the proposed intention plus the recorded outcome - never an invented cause). The existing memory dedup collapses repeated identical outcomes into one reinforced entry. Grounded, low-importance, persisted like any other citizen memory, and rendered only as historical context. Only active while mind.enabled. Model/infrastructure outcomes are never recorded.").define("recordDecisionExperiences", true);
        MIND_RECALL_RELEVANT_EXPERIENCES = b.comment("Phase 19: when building an autonomous decision prompt, select the citizen's memories most relevant to its current situation (job plus the previous decision) and fill the rest of the bounded budget with the most recent memories, instead of using pure recency. Reuses the existing relevance ranking; when nothing is relevant it degrades to the previous recency window. Only affects mind.enabled prompts.").define("recallRelevantExperiences", true);
        MIND_FORM_SHORT_TERM_INTENT = b.comment("Phase 20: add a deterministic, grounded SHORT-TERM INTENT section to the autonomous intention prompt - a small ordered list of candidate 'focus' statements (continue current work, address an urgent need, respond to the nearby colonist, deal with the immediate threat, ...) synthesised only from facts already in the prompt (WORLD STATE, the situation assessment, the previous decision, the colony pressure read, and memories made relevant by current presence). It never invents a goal, project, event or request, assigns no numeric priorities, chooses nothing, and does not affect deterministic validation. Only affects mind.enabled prompts.").define("formShortTermIntent", true);
        b.pop();

        // The keys here become emotion.*. Dotted keys inside the table nest again, so
        // "halfLife.anger" is stored at emotion.halfLife.anger.
        b.comment("Emotional State (Phase 8). Each citizen carries a temporary, deterministic feeling (happiness / anger / fear / stress, 0-100, baseline 0) that rises on known game events and decays exponentially back toward baseline. It is READ-ONLY context for the AI - it colours dialogue and can bias which intention the model proposes, but it is never Ground Truth, the LLM never writes it, and it never affects whether an intention passes deterministic validation. Decay is lazy (computed on read, O(1)); there is no per-tick emotion loop.").push("emotion");
        EMOTION_ENABLED = b.comment("Master switch. When off, no emotion events are applied and no mood text is added to any prompt (citizens read as calm).").define("enabled", true);
        EMOTION_INFLUENCE_INTENTIONS = b.comment("Also add the citizen's mood as context to the autonomous intention prompt. Purely contextual - it can influence which intention the model chooses, never whether that intention is valid.").define("influenceIntentions", true);
        // With the default cap of 20, at least five capped events are needed to move an emotion
        // from its baseline of 0 to 100.
        EMOTION_MAX_EVENT_DELTA = b.comment("The largest amount any single event may move one emotion (after personality scaling). Keeps a burst of events from jumping a citizen straight to 100.").defineInRange("maxEventDelta", 20, 1, 100);
        // The default of 1,200 ticks is one minute, and 0 is accepted. Unlike the relationship
        // cooldown, this one is on by default.
        EMOTION_EVENT_COOLDOWN_TICKS = b.comment("Minimum server ticks between two applications of the same event kind to the same citizen. Prevents emotion spam from repeated identical events.").defineInRange("eventCooldownTicks", 1200, 0, 400_000);
        EMOTION_SETTLE_INTERVAL_TICKS = b.comment("How often the existing periodic citizen sweep also flushes lazy decay to the stored value, so a citizen who never speaks still has an accurate saved mood. A write only happens when the coarse intensity band actually changed. 0 disables this settle pass entirely (decay is still applied on every read).").defineInRange("settleIntervalTicks", 1200, 0, 24_000);
        // The default half-lives double in turn: anger 6,000, fear 12,000, happiness 24,000,
        // stress 48,000 ticks. For example, anger at 80 falls to 40 after 6,000 ticks (5 minutes)
        // and to 20 after 12,000. Stress at 80 takes 48,000 ticks (40 minutes) just to reach 40.
        EMOTION_HALF_LIFE_ANGER = b.comment("Anger half-life in ticks (time for the distance from baseline to halve). Anger cools the fastest.").defineInRange("halfLife.anger", 6_000, 1, 2_400_000);
        EMOTION_HALF_LIFE_FEAR = b.comment("Fear half-life in ticks.").defineInRange("halfLife.fear", 12_000, 1, 2_400_000);
        EMOTION_HALF_LIFE_HAPPINESS = b.comment("Happiness half-life in ticks.").defineInRange("halfLife.happiness", 24_000, 1, 2_400_000);
        EMOTION_HALF_LIFE_STRESS = b.comment("Stress half-life in ticks. Stress recovers the slowest.").defineInRange("halfLife.stress", 48_000, 1, 2_400_000);
        EMOTION_DEBUG_LOGGING = b.comment("Verbose [EMOTION DEBUG] tracing of each applied event (citizen, event, resulting bands). No prompts or model output are logged. Off by default.").define("debugLogging", false);
        b.pop();

        // The keys here become goals.*. The table holds only four settings.
        b.comment("Personal Goals (Phase 9). Each citizen carries up to one persistent, deterministic goal per type - improve at their current job, and settle into a routine of sleeping at home. Goals are created and evaluated from live MineColonies state on the existing ~1200-tick citizen sweep (there is no per-tick loop) and are READ-ONLY context for the AI: they can colour dialogue and bias WHICH intention the model proposes, but they are never Ground Truth, the LLM never writes them, and they never affect whether an intention passes deterministic validation. A goal existing never causes an action to execute.").push("goals");
        GOALS_ENABLED = b.comment("Master switch. When off, no goals are created, evaluated, persisted, or added to any prompt, and no goal-related emotion events fire.").define("enabled", true);
        GOALS_INFLUENCE_INTENTIONS = b.comment("Also add the citizen's active goals as context to the autonomous intention prompt. Purely contextual - it can influence which intention the model chooses, never whether that intention is valid.").define("influenceIntentions", true);
        // As an example of the progress value, 100 XP gained against the default target of 250
        // gives 100 / 250 = 40. At 250 or more the goal counts as complete. The floor of 1 keeps
        // the divisor above zero.
        GOALS_IMPROVE_AT_WORK_XP_TARGET = b.comment("Total MineColonies skill XP a citizen must gain since taking up (or last changing) their job for the 'improve at work' goal to count as complete. Progress is (xp gained / this) as 0-100.").defineInRange("improveAtWorkXpTarget", 250, 1, 100_000_000);
        GOALS_DEBUG_LOGGING = b.comment("Verbose [GOAL DEBUG] tracing of each goal creation, completion, failure and prune. No prompts or model output are logged. Off by default.").define("debugLogging", false);
        b.pop();

        // The keys here become relationships.*. Dotted half-life keys nest, giving
        // relationships.halfLife.affinity and relationships.halfLife.trust.
        b.comment("Advanced Relationships (Phase 10). Each citizen holds a directed, structured relationship toward every player and citizen it has interacted with: affinity (liking, -100..100), familiarity (how well it knows them, 0..100), and trust (-100..100). Affinity and trust drift slowly back toward 0 over in-game DAYS; familiarity never decays. The existing conversation affinity deltas are unchanged - familiarity and trust are additive. Relationships are READ-ONLY social context for the AI (never Ground Truth, never LLM-writable, never affect intention validation or execution). Evaluated lazily on read plus a low-frequency settle on the existing citizen sweep; there is no per-tick loop and no personality-based scaling.").push("relationships");
        RELATIONSHIPS_ENABLED = b.comment("Master switch for the advanced model (familiarity, trust, decay, labels, richer prompt context). When off, the classified affinity delta is still applied (legacy behaviour preserved) but no familiarity/trust movement, no decay, and no relationship summary in prompts.").define("enabled", true);
        // The default of 8 is above the ±5 classifier deltas, so a single default-sized affinity
        // delta is not clipped by this cap.
        RELATIONSHIPS_MAX_EVENT_DELTA = b.comment("The largest amount any single interaction may move one relationship dimension. Affinity deltas from the classifiers are -5..+5, so this is headroom.").defineInRange("maxEventDelta", 8, 1, 100);
        // Here 0 is the default rather than just an allowed value. This is the only cooldown in
        // the spec that is off unless it is configured.
        RELATIONSHIPS_EVENT_COOLDOWN_TICKS = b.comment("Minimum server ticks between two applications of the same interaction to the same (subject, target). 0 (the default) leaves relationship updates unthrottled, matching pre-Phase-10 behaviour; the existing conversation systems already pace themselves.").defineInRange("eventCooldownTicks", 0, 0, 400_000);
        RELATIONSHIPS_SETTLE_INTERVAL_TICKS = b.comment("How often the existing periodic citizen sweep folds lazy affinity/trust decay into the stored value. A write only happens when the derived relationship label or a coarse band actually changed. 0 disables this settle pass (decay is still applied on every read).").defineInRange("settleIntervalTicks", 1200, 0, 24_000);
        // As an example, affinity at 60 falls to 30 after 240,000 ticks and to 15 after 480,000.
        // The 24,000,000-tick ceiling is ten times the emotion half-life ceiling of 2,400,000.
        RELATIONSHIPS_HALF_LIFE_AFFINITY = b.comment("Affinity decay half-life in ticks (time for the distance from 0 to halve). Default 240000 ticks is about 10 in-game days - far slower than any emotion half-life.").defineInRange("halfLife.affinity", 240_000, 1, 24_000_000);
        // Trust's default half-life is 1.4 times affinity's (336,000 / 240,000). Trust at 60
        // therefore still sits above 30 when affinity at 60 has already halved.
        RELATIONSHIPS_HALF_LIFE_TRUST = b.comment("Trust decay half-life in ticks. Default 336000 ticks is about 14 in-game days; trust recovers the slowest.").defineInRange("halfLife.trust", 336_000, 1, 24_000_000);
        RELATIONSHIPS_DEBUG_LOGGING = b.comment("Verbose [RELATIONSHIP DEBUG] tracing of each applied interaction and label change. No prompts or model output are logged. Off by default.").define("debugLogging", false);
        b.pop();

        // build() turns everything collected into the spec. It runs after the last pop, so every
        // table is closed, and SPEC holds no value until this line has run.
        SPEC = b.build();
    }
    /**
     * The class is never instantiated; it serves only as a holder for static handles and getters.
     */
    private MineColoniesAIServerConfig() {}
    /**
     * Each getter reads the loaded config's current value on every call; nothing is cached in this
     * class.
     */
    public static boolean aiEnabled() { return AI_ENABLED.get(); }
    /**
     * The string getters return the stored text unchanged. No trimming or blank check happens
     * here, so callers see whitespace and empty values exactly as written in the file.
     */
    public static String aiEndpoint() { return AI_ENDPOINT.get(); }
    public static String aiToken() { return AI_TOKEN.get(); }
    public static String aiModel() { return AI_MODEL.get(); }
    public static String aiFallbackModel() { return AI_FALLBACK_MODEL.get(); }
    /**
     * Timeouts come back as whole seconds in int form. Any conversion to milliseconds or a
     * Duration is left to the caller.
     */
    public static int aiTimeoutSeconds() { return AI_TIMEOUT.get(); }
    public static String ttsProvider() { return TTS_PROVIDER.get(); }
    public static String ttsHttpEndpoint() { return TTS_HTTP_ENDPOINT.get(); }
    public static String ttsHttpToken() { return TTS_HTTP_TOKEN.get(); }
    public static String ttsHttpModel() { return TTS_HTTP_MODEL.get(); }
    public static int ttsHttpTimeoutSeconds() { return TTS_HTTP_TIMEOUT.get(); }
    public static String ttsCosyVoiceEndpoint() { return TTS_COSYVOICE_ENDPOINT.get(); }
    public static String ttsCosyVoiceToken() { return TTS_COSYVOICE_TOKEN.get(); }
    public static int ttsCosyVoiceTimeoutSeconds() { return TTS_COSYVOICE_TIMEOUT.get(); }
    public static String ttsCosyVoiceDefaultVoice() { return TTS_COSYVOICE_DEFAULT_VOICE.get(); }
    public static boolean ttsCosyVoiceStreamingEnabled() { return TTS_COSYVOICE_STREAMING.get(); }
    public static boolean sttEnabled() { return STT_ENABLED.get(); }
    public static String sttEndpoint() { return STT_ENDPOINT.get(); }
    public static String sttToken() { return STT_TOKEN.get(); }
    public static String sttModel() { return STT_MODEL.get(); }
    public static String sttLanguage() { return STT_LANGUAGE.get(); }
    public static int sttTimeoutSeconds() { return STT_TIMEOUT.get(); }
    public static boolean rvcEnabled() { return RVC_ENABLED.get(); }
    public static String rvcEndpoint() { return RVC_ENDPOINT.get(); }
    public static String rvcToken() { return RVC_TOKEN.get(); }
    public static int rvcTimeoutSeconds() { return RVC_TIMEOUT.get(); }
    public static String rvcDefaultVoice() { return RVC_DEFAULT_VOICE.get(); }
    /**
     * The pitch returns an int within -24..24. Index rate and protect below come back as doubles
     * within 0.0..1.0.
     */
    public static int rvcPitch() { return RVC_PITCH.get(); }
    public static double rvcIndexRate() { return RVC_INDEX_RATE.get(); }
    public static double rvcProtect() { return RVC_PROTECT.get(); }
    public static String rvcF0Method() { return RVC_F0_METHOD.get(); }
    /**
     * Both range getters widen the stored int to double, so callers compare distances in double
     * arithmetic without casting.
     */
    public static double listeningRange() { return LISTENING_RANGE.get(); }
    public static double hearingRange() { return HEARING_RANGE.get(); }
    public static double fullVolumeDistance() { return FULL_VOLUME_DISTANCE.get(); }
    /**
     * The segment getters mix units: silence and cooldown are in milliseconds, segment length is
     * in seconds, and the buffer cap is a sample count.
     */
    public static int silenceMillis() { return SILENCE_MILLIS.get(); }
    public static int maxSegmentSeconds() { return MAX_SEGMENT_SECONDS.get(); }
    public static int maxPcmSamples() { return MAX_PCM_SAMPLES.get(); }
    public static int interactionCooldownMillis() { return COOLDOWN_MILLIS.get(); }
    public static int maxConcurrentStt() { return MAX_CONCURRENT_STT.get(); }

    /**
     * Social getters keep each setting's unit. Interval, gap and cooldown values are in ticks,
     * only socialMaxDurationSeconds() is in seconds, and distances are in blocks.
     */
    public static boolean socialEnabled() { return SOCIAL_ENABLED.get(); }
    public static int socialScanIntervalTicks() { return SOCIAL_SCAN_INTERVAL_TICKS.get(); }
    public static int socialInitiatorsPerScan() { return SOCIAL_INITIATORS_PER_SCAN.get(); }
    public static double socialInitiationRadius() { return SOCIAL_INITIATION_RADIUS.get(); }
    public static double socialBaseInitiationChance() { return SOCIAL_BASE_INITIATION_CHANCE.get(); }
    public static int socialMaxConcurrent() { return SOCIAL_MAX_CONCURRENT.get(); }
    public static int socialMaxTurns() { return SOCIAL_MAX_TURNS.get(); }
    public static int socialMaxDurationSeconds() { return SOCIAL_MAX_DURATION_SECONDS.get(); }
    public static int socialMinTurnGapTicks() { return SOCIAL_MIN_TURN_GAP_TICKS.get(); }
    public static double socialMaxPairDistance() { return SOCIAL_MAX_PAIR_DISTANCE.get(); }
    public static int socialPairCooldownTicks() { return SOCIAL_PAIR_COOLDOWN_TICKS.get(); }
    public static boolean socialWalkingEnabled() { return SOCIAL_WALKING_ENABLED.get(); }
    public static double socialWalkingProbability() { return SOCIAL_WALKING_PROBABILITY.get(); }
    public static boolean socialTranscriptMemoryExtraction() { return SOCIAL_TRANSCRIPT_MEMORY_EXTRACTION.get(); }
    public static boolean socialRecordWorkKnowledge() { return SOCIAL_RECORD_WORK_KNOWLEDGE.get(); }
    public static boolean socialSharedNeedCoordination() { return SOCIAL_SHARED_NEED_COORDINATION.get(); }
    public static boolean socialAllowChildren() { return SOCIAL_ALLOW_CHILDREN.get(); }
    public static boolean socialDebugLogging() { return SOCIAL_DEBUG_LOGGING.get(); }

    /**
     * Gossip getters read keys under social.gossip.*, because of where that table was pushed.
     */
    public static boolean gossipEnabled() { return GOSSIP_ENABLED.get(); }
    public static int gossipMaxHops() { return GOSSIP_MAX_HOPS.get(); }
    public static int gossipMaxFactsPerConversation() { return GOSSIP_MAX_FACTS_PER_CONVERSATION.get(); }
    public static int gossipMinImportance() { return GOSSIP_MIN_IMPORTANCE.get(); }
    public static int gossipRefreshIntervalTicks() { return GOSSIP_REFRESH_INTERVAL_TICKS.get(); }
    public static boolean gossipDebugLogging() { return GOSSIP_DEBUG_LOGGING.get(); }

    /**
     * These read colony.*. The intention-influence getter below reads colony.influenceIntentions.
     */
    public static boolean colonyIntelligenceEnabled() { return COLONY_ENABLED.get(); }
    public static int colonyRefreshIntervalTicks() { return COLONY_REFRESH_INTERVAL_TICKS.get(); }
    public static boolean colonyDebugLogging() { return COLONY_DEBUG_LOGGING.get(); }

    public static boolean colonyInfluenceIntentions() { return COLONY_INFLUENCE_INTENTIONS.get(); }

    /**
     * Mind getters read mind.*. mindPlayerCommandsEnabled() is stored independently of
     * mindEnabled(), so each can be on while the other is off.
     */
    public static boolean mindEnabled() { return MIND_ENABLED.get(); }
    public static boolean mindPlayerCommandsEnabled() { return MIND_PLAYER_COMMANDS_ENABLED.get(); }
    public static int mindSweepIntervalTicks() { return MIND_SWEEP_INTERVAL_TICKS.get(); }
    public static int mindCooldownTicks() { return MIND_COOLDOWN_TICKS.get(); }
    public static int mindCitizensPerSweep() { return MIND_CITIZENS_PER_SWEEP.get(); }
    public static boolean mindDebugLogging() { return MIND_DEBUG_LOGGING.get(); }
    public static boolean mindExpandedActions() { return MIND_EXPANDED_ACTIONS.get(); }
    public static boolean mindGroundedLocations() { return MIND_GROUNDED_LOCATIONS.get(); }
    public static boolean mindColonyReality() { return MIND_COLONY_REALITY.get(); }
    public static boolean mindDialogueRealityCheck() { return MIND_DIALOGUE_REALITY_CHECK.get(); }
    public static boolean mindRecordDecisionExperiences() { return MIND_RECORD_DECISION_EXPERIENCES.get(); }
    public static boolean mindRecallRelevantExperiences() { return MIND_RECALL_RELEVANT_EXPERIENCES.get(); }
    public static boolean mindFormShortTermIntent() { return MIND_FORM_SHORT_TERM_INTENT.get(); }

    /**
     * Each emotion half-life getter returns ticks as an int of at least 1, so a caller dividing by
     * it never divides by zero.
     */
    public static boolean emotionEnabled() { return EMOTION_ENABLED.get(); }
    public static boolean emotionInfluenceIntentions() { return EMOTION_INFLUENCE_INTENTIONS.get(); }
    public static int emotionMaxEventDelta() { return EMOTION_MAX_EVENT_DELTA.get(); }
    public static int emotionEventCooldownTicks() { return EMOTION_EVENT_COOLDOWN_TICKS.get(); }
    public static int emotionSettleIntervalTicks() { return EMOTION_SETTLE_INTERVAL_TICKS.get(); }
    public static int emotionHalfLifeAnger() { return EMOTION_HALF_LIFE_ANGER.get(); }
    public static int emotionHalfLifeFear() { return EMOTION_HALF_LIFE_FEAR.get(); }
    public static int emotionHalfLifeHappiness() { return EMOTION_HALF_LIFE_HAPPINESS.get(); }
    public static int emotionHalfLifeStress() { return EMOTION_HALF_LIFE_STRESS.get(); }
    public static boolean emotionDebugLogging() { return EMOTION_DEBUG_LOGGING.get(); }

    /**
     * goalsImproveAtWorkXpTarget() is at least 1, so the progress ratio always has a non-zero
     * divisor.
     */
    public static boolean goalsEnabled() { return GOALS_ENABLED.get(); }
    public static boolean goalsInfluenceIntentions() { return GOALS_INFLUENCE_INTENTIONS.get(); }
    public static int goalsImproveAtWorkXpTarget() { return GOALS_IMPROVE_AT_WORK_XP_TARGET.get(); }
    public static boolean goalsDebugLogging() { return GOALS_DEBUG_LOGGING.get(); }

    /**
     * Both relationship half-lives are at least 1 tick, and the settle interval may be 0.
     */
    public static boolean relationshipsEnabled() { return RELATIONSHIPS_ENABLED.get(); }
    public static int relationshipsMaxEventDelta() { return RELATIONSHIPS_MAX_EVENT_DELTA.get(); }
    public static int relationshipsEventCooldownTicks() { return RELATIONSHIPS_EVENT_COOLDOWN_TICKS.get(); }
    public static int relationshipsSettleIntervalTicks() { return RELATIONSHIPS_SETTLE_INTERVAL_TICKS.get(); }
    public static int relationshipsHalfLifeAffinity() { return RELATIONSHIPS_HALF_LIFE_AFFINITY.get(); }
    public static int relationshipsHalfLifeTrust() { return RELATIONSHIPS_HALF_LIFE_TRUST.get(); }
    public static boolean relationshipsDebugLogging() { return RELATIONSHIPS_DEBUG_LOGGING.get(); }

    /**
     * These package-private methods return the value passed to define, not the one in the loaded
     * file. Comparing one with its live getter tells whether that setting was changed from the
     * built-in default.
     */
    static String aiEndpointDefault() { return AI_ENDPOINT.getDefault(); }
    static String sttEndpointDefault() { return STT_ENDPOINT.getDefault(); }
    static String rvcEndpointDefault() { return RVC_ENDPOINT.getDefault(); }
    static String rvcDefaultVoiceDefault() { return RVC_DEFAULT_VOICE.getDefault(); }
    static String aiTokenDefault() { return AI_TOKEN.getDefault(); }
    static String aiFallbackModelDefault() { return AI_FALLBACK_MODEL.getDefault(); }
    static String sttTokenDefault() { return STT_TOKEN.getDefault(); }
    static String rvcTokenDefault() { return RVC_TOKEN.getDefault(); }
    static String ttsProviderDefault() { return TTS_PROVIDER.getDefault(); }
    static String ttsHttpEndpointDefault() { return TTS_HTTP_ENDPOINT.getDefault(); }
    static String ttsHttpTokenDefault() { return TTS_HTTP_TOKEN.getDefault(); }
    static String ttsCosyVoiceEndpointDefault() { return TTS_COSYVOICE_ENDPOINT.getDefault(); }
    static String ttsCosyVoiceTokenDefault() { return TTS_COSYVOICE_TOKEN.getDefault(); }
    static String ttsCosyVoiceDefaultVoiceDefault() { return TTS_COSYVOICE_DEFAULT_VOICE.getDefault(); }
    /**
     * Like the others, this returns the built-in false, whatever the file currently says.
     */
    static boolean ttsCosyVoiceStreamingEnabledDefault() { return TTS_COSYVOICE_STREAMING.getDefault(); }

    /**
     * The social defaults come from the same handles as the live getters. Changing a default in
     * the static block changes what these return too.
     */
    static boolean socialEnabledDefault() { return SOCIAL_ENABLED.getDefault(); }
    static double socialInitiationRadiusDefault() { return SOCIAL_INITIATION_RADIUS.getDefault(); }
    static int socialMaxConcurrentDefault() { return SOCIAL_MAX_CONCURRENT.getDefault(); }
    static int socialScanIntervalTicksDefault() { return SOCIAL_SCAN_INTERVAL_TICKS.getDefault(); }
    static boolean socialAllowChildrenDefault() { return SOCIAL_ALLOW_CHILDREN.getDefault(); }
    static boolean socialRecordWorkKnowledgeDefault() { return SOCIAL_RECORD_WORK_KNOWLEDGE.getDefault(); }
    static boolean socialSharedNeedCoordinationDefault() { return SOCIAL_SHARED_NEED_COORDINATION.getDefault(); }
    static boolean socialDebugLoggingDefault() { return SOCIAL_DEBUG_LOGGING.getDefault(); }

    /**
     * The gossip defaults read through the social.gossip handles defined inside the nested push.
     */
    static boolean gossipEnabledDefault() { return GOSSIP_ENABLED.getDefault(); }
    static int gossipMaxHopsDefault() { return GOSSIP_MAX_HOPS.getDefault(); }
    static int gossipMaxFactsPerConversationDefault() { return GOSSIP_MAX_FACTS_PER_CONVERSATION.getDefault(); }
    static int gossipMinImportanceDefault() { return GOSSIP_MIN_IMPORTANCE.getDefault(); }
    static int gossipRefreshIntervalTicksDefault() { return GOSSIP_REFRESH_INTERVAL_TICKS.getDefault(); }
    static boolean gossipDebugLoggingDefault() { return GOSSIP_DEBUG_LOGGING.getDefault(); }

    static boolean colonyIntelligenceEnabledDefault() { return COLONY_ENABLED.getDefault(); }
    static int colonyRefreshIntervalTicksDefault() { return COLONY_REFRESH_INTERVAL_TICKS.getDefault(); }
    static boolean colonyDebugLoggingDefault() { return COLONY_DEBUG_LOGGING.getDefault(); }

    static boolean colonyInfluenceIntentionsDefault() { return COLONY_INFLUENCE_INTENTIONS.getDefault(); }

    /**
     * For the mind group, the defaults cover most switches and the timing values. No default
     * method is given for citizensPerSweep.
     */
    static boolean mindEnabledDefault() { return MIND_ENABLED.getDefault(); }
    static boolean mindPlayerCommandsEnabledDefault() { return MIND_PLAYER_COMMANDS_ENABLED.getDefault(); }
    static int mindSweepIntervalTicksDefault() { return MIND_SWEEP_INTERVAL_TICKS.getDefault(); }
    static int mindCooldownTicksDefault() { return MIND_COOLDOWN_TICKS.getDefault(); }
    static boolean mindDebugLoggingDefault() { return MIND_DEBUG_LOGGING.getDefault(); }
    static boolean mindExpandedActionsDefault() { return MIND_EXPANDED_ACTIONS.getDefault(); }
    static boolean mindGroundedLocationsDefault() { return MIND_GROUNDED_LOCATIONS.getDefault(); }
    static boolean mindColonyRealityDefault() { return MIND_COLONY_REALITY.getDefault(); }
    static boolean mindDialogueRealityCheckDefault() { return MIND_DIALOGUE_REALITY_CHECK.getDefault(); }
    static boolean mindRecordDecisionExperiencesDefault() { return MIND_RECORD_DECISION_EXPERIENCES.getDefault(); }
    static boolean mindRecallRelevantExperiencesDefault() { return MIND_RECALL_RELEVANT_EXPERIENCES.getDefault(); }
    static boolean mindFormShortTermIntentDefault() { return MIND_FORM_SHORT_TERM_INTENT.getDefault(); }

    /**
     * These emotion defaults include only the anger and stress half-lives, which return 6,000 and
     * 48,000.
     */
    static boolean emotionEnabledDefault() { return EMOTION_ENABLED.getDefault(); }
    static boolean emotionInfluenceIntentionsDefault() { return EMOTION_INFLUENCE_INTENTIONS.getDefault(); }
    static int emotionMaxEventDeltaDefault() { return EMOTION_MAX_EVENT_DELTA.getDefault(); }
    static int emotionEventCooldownTicksDefault() { return EMOTION_EVENT_COOLDOWN_TICKS.getDefault(); }
    static int emotionSettleIntervalTicksDefault() { return EMOTION_SETTLE_INTERVAL_TICKS.getDefault(); }
    static int emotionHalfLifeAngerDefault() { return EMOTION_HALF_LIFE_ANGER.getDefault(); }
    static int emotionHalfLifeStressDefault() { return EMOTION_HALF_LIFE_STRESS.getDefault(); }
    static boolean emotionDebugLoggingDefault() { return EMOTION_DEBUG_LOGGING.getDefault(); }
    static boolean goalsEnabledDefault() { return GOALS_ENABLED.getDefault(); }
    static boolean goalsInfluenceIntentionsDefault() { return GOALS_INFLUENCE_INTENTIONS.getDefault(); }
    static int goalsImproveAtWorkXpTargetDefault() { return GOALS_IMPROVE_AT_WORK_XP_TARGET.getDefault(); }
    static boolean goalsDebugLoggingDefault() { return GOALS_DEBUG_LOGGING.getDefault(); }

    /**
     * The relationship defaults return the built-in 0 cooldown and the 240,000 and 336,000
     * half-lives.
     */
    static boolean relationshipsEnabledDefault() { return RELATIONSHIPS_ENABLED.getDefault(); }
    static int relationshipsMaxEventDeltaDefault() { return RELATIONSHIPS_MAX_EVENT_DELTA.getDefault(); }
    static int relationshipsEventCooldownTicksDefault() { return RELATIONSHIPS_EVENT_COOLDOWN_TICKS.getDefault(); }
    static int relationshipsSettleIntervalTicksDefault() { return RELATIONSHIPS_SETTLE_INTERVAL_TICKS.getDefault(); }
    static int relationshipsHalfLifeAffinityDefault() { return RELATIONSHIPS_HALF_LIFE_AFFINITY.getDefault(); }
    static int relationshipsHalfLifeTrustDefault() { return RELATIONSHIPS_HALF_LIFE_TRUST.getDefault(); }
    static boolean relationshipsDebugLoggingDefault() { return RELATIONSHIPS_DEBUG_LOGGING.getDefault(); }
}
