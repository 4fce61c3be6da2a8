/*
 * Declares a NeoForge config spec for speech-to-text and proximity-voice settings, and exposes
 * static getters that callers use instead of the spec values. Most getters delegate to
 * MineColoniesAIServerConfig, and sttProvider is the only one that reads this class's own spec.
 * The segmentation, buffer, cooldown and concurrency getters catch IllegalStateException from the
 * delegate and fall back to hard-coded values equal to the defaults declared here. The STT, range
 * and volume getters have no fallback, so any exception from the delegate reaches the caller.
 */
package com.daltaren.minecoloniesai.voice;

import com.daltaren.minecoloniesai.config.MineColoniesAIServerConfig;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class VoiceRuntimeConfig {
    /**
     * Assigned last in the static block, after every value has been defined on the builder;
     * defining a key after build() would leave it out of the spec.
     */
    public static final ModConfigSpec SPEC;
    private static final ModConfigSpec.BooleanValue STT_ENABLED;
    private static final ModConfigSpec.ConfigValue<String> STT_ENDPOINT;
    private static final ModConfigSpec.ConfigValue<String> STT_PROVIDER;
    private static final ModConfigSpec.ConfigValue<String> STT_MODEL;
    private static final ModConfigSpec.ConfigValue<String> STT_LANGUAGE;
    private static final ModConfigSpec.IntValue STT_TIMEOUT_SECONDS;
    private static final ModConfigSpec.DoubleValue LISTENING_RANGE;
    private static final ModConfigSpec.DoubleValue HEARING_RANGE;
    private static final ModConfigSpec.DoubleValue FULL_VOLUME_DISTANCE;
    private static final ModConfigSpec.IntValue SILENCE_MILLIS;
    private static final ModConfigSpec.IntValue MAX_SEGMENT_SECONDS;
    private static final ModConfigSpec.IntValue MAX_PCM_SAMPLES;
    private static final ModConfigSpec.IntValue INTERACTION_COOLDOWN_MILLIS;
    private static final ModConfigSpec.IntValue MAX_CONCURRENT_STT;

    static {
        // The dotted keys place entries under "stt" and "voice" sections, and each defineInRange
        // call carries its default value and its inclusive bounds.
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        STT_ENABLED = builder
            .comment("Enable voice microphone to citizen STT processing.")
            .define("stt.enabled", false);
        STT_ENDPOINT = builder
            .comment("Whisper-compatible HTTP endpoint accepting audio/wav and returning {\"text\":\"...\"}.")
            .define("stt.endpoint", "");
        STT_PROVIDER = builder
            .comment("STT request format: openai-compatible or raw-wav.")
            .define("stt.provider", "openai-compatible");
        STT_MODEL = builder
            .comment("Whisper model sent to an OpenAI-compatible STT endpoint.")
            .define("stt.model", "whisper-1");
        STT_LANGUAGE = builder
            .comment("Optional language code sent to an OpenAI-compatible STT endpoint.")
            .define("stt.language", "");
        STT_TIMEOUT_SECONDS = builder
            .comment("HTTP STT request timeout in seconds.")
            .defineInRange("stt.timeoutSeconds", 20, 1, 120);
        LISTENING_RANGE = builder
            .comment("Maximum distance at which a citizen hears a player.")
            .defineInRange("voice.playerListeningRange", 24.0D, 0.0D, 256.0D);
        HEARING_RANGE = builder
            .comment("Maximum distance at which players hear a citizen.")
            .defineInRange("voice.citizenHearingRange", 24.0D, 0.0D, 256.0D);
        FULL_VOLUME_DISTANCE = builder
            .comment("Distance at which citizen playback remains full volume.")
            .defineInRange("voice.fullVolumeDistance", 4.0D, 0.0D, 256.0D);
        SILENCE_MILLIS = builder
            .comment("Silence duration that ends a speech segment.")
            .defineInRange("voice.segmentationSilenceMillis", 300, 50, 5000);
        MAX_SEGMENT_SECONDS = builder
            .comment("Maximum duration of one buffered speech segment.")
            .defineInRange("voice.maxSegmentSeconds", 10, 1, 60);
        // The default of 480_000 is one sixth of the 2_880_000 upper bound, and the 4_800 minimum
        // is one hundredth of the default.
        MAX_PCM_SAMPLES = builder
            .comment("Maximum mono PCM samples buffered per player/citizen stream.")
            .defineInRange("voice.maxBufferedPcmSamples", 480_000, 4_800, 2_880_000);
        INTERACTION_COOLDOWN_MILLIS = builder
            .comment("Cooldown after an STT interaction completes.")
            .defineInRange("voice.interactionCooldownMillis", 500, 0, 30_000);
        MAX_CONCURRENT_STT = builder
            .comment("Maximum concurrent STT requests.")
            .defineInRange("voice.maxConcurrentStt", 2, 1, 32);
        SPEC = builder.build();
    }

    /**
     * Private so the class is only used through its static members.
     */
    private VoiceRuntimeConfig() {
    }

    /**
     * Reads the server config rather than STT_ENABLED, so the value declared in this spec does not
     * affect the result.
     */
    public static boolean sttEnabled() {
        return MineColoniesAIServerConfig.sttEnabled();
    }

    public static String sttEndpoint() {
        return MineColoniesAIServerConfig.sttEndpoint();
    }

    /**
     * Reads STT_PROVIDER directly, so this value comes from this spec rather than from the server
     * config.
     */
    public static String sttProvider() {
        return STT_PROVIDER.get();
    }

    public static String sttModel() {
        return MineColoniesAIServerConfig.sttModel();
    }

    public static String sttLanguage() {
        return MineColoniesAIServerConfig.sttLanguage();
    }

    public static int sttTimeoutSeconds() {
        return MineColoniesAIServerConfig.sttTimeoutSeconds();
    }

    public static double listeningRange() {
        return MineColoniesAIServerConfig.listeningRange();
    }

    public static double hearingRange() {
        return MineColoniesAIServerConfig.hearingRange();
    }

    public static double fullVolumeDistance() {
        return MineColoniesAIServerConfig.fullVolumeDistance();
    }

    /**
     * If the delegate throws IllegalStateException, this returns 300, which equals the
     * segmentationSilenceMillis default. Other exception types are not caught.
     */
    public static int silenceMillis() {
        try {
            return MineColoniesAIServerConfig.silenceMillis();
        } catch (IllegalStateException exception) {
            return 300;
        }
    }

    /**
     * Falls back to 10 seconds, which matches the maxSegmentSeconds default in the range 1 to 60.
     */
    public static int maxSegmentSeconds() {
        try {
            return MineColoniesAIServerConfig.maxSegmentSeconds();
        } catch (IllegalStateException exception) {
            return 10;
        }
    }

    /**
     * Falls back to 480_000 samples, which is the same value as the maxBufferedPcmSamples default.
     */
    public static int maxPcmSamples() {
        try {
            return MineColoniesAIServerConfig.maxPcmSamples();
        } catch (IllegalStateException exception) {
            return 480_000;
        }
    }

    /**
     * Falls back to 500 ms, which matches the default. A configured 0 passes through from the
     * delegate, since 0 is within the allowed range.
     */
    public static int interactionCooldownMillis() {
        try {
            return MineColoniesAIServerConfig.interactionCooldownMillis();
        } catch (IllegalStateException exception) {
            return 500;
        }
    }

    /**
     * Falls back to 2, which matches the default. The declared range keeps this value at 1 or
     * more, so it never allows zero concurrent requests.
     */
    public static int maxConcurrentStt() {
        try {
            return MineColoniesAIServerConfig.maxConcurrentStt();
        } catch (IllegalStateException exception) {
            return 2;
        }
    }
}
