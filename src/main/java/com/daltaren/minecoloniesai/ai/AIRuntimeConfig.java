/*
 * Declares the mod's AI settings as a NeoForge config spec and hands them to the Ollama client as
 * one immutable snapshot. The static block defines every value and then builds SPEC once, when the
 * class is first loaded. SPEC has to be registered and loaded by the mod before settings() is
 * called, because settings() reads the live config values. Out-of-range numbers are bounded by the
 * spec, and blank strings are replaced by the record's defaults.
 */
package com.daltaren.minecoloniesai.ai;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class AIRuntimeConfig {
    public static final ModConfigSpec SPEC;

    private static final ModConfigSpec.ConfigValue<String> ENDPOINT;
    private static final ModConfigSpec.ConfigValue<String> MODEL;
    private static final ModConfigSpec.DoubleValue TEMPERATURE;
    private static final ModConfigSpec.DoubleValue TOP_P;
    private static final ModConfigSpec.IntValue TOP_K;
    private static final ModConfigSpec.DoubleValue REPEAT_PENALTY;
    private static final ModConfigSpec.IntValue MAX_TOKENS;
    private static final ModConfigSpec.IntValue CONTEXT_TOKENS;
    private static final ModConfigSpec.IntValue GPU_LAYERS;
    private static final ModConfigSpec.ConfigValue<String> KEEP_ALIVE;
    private static final ModConfigSpec.IntValue TIMEOUT_SECONDS;

    static {
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        ENDPOINT = builder.comment("Local Ollama endpoint.").define("ai.endpoint", "http://127.0.0.1:11434");
        MODEL = builder.comment("Ollama model. qwen3:4b is the balanced lightweight default.").define("ai.model", "qwen3:4b");
        TEMPERATURE = builder.comment("Citizen response creativity.").defineInRange("ai.temperature", 0.85, 0.0, 2.0);
        TOP_P = builder.comment("Nucleus sampling.").defineInRange("ai.topP", 0.90, 0.0, 1.0);
        TOP_K = builder.comment("Top-K sampling.").defineInRange("ai.topK", 40, 0, 100);
        REPEAT_PENALTY = builder.comment("Repeat penalty.").defineInRange("ai.repeatPenalty", 1.12, 1.0, 2.0);
        MAX_TOKENS = builder.comment("Maximum generated tokens per citizen reply.").defineInRange("ai.maxTokens", 96, 16, 512);
        CONTEXT_TOKENS = builder.comment("Ollama context window; smaller values reduce VRAM use.").defineInRange("ai.contextTokens", 4096, 512, 32768);
        // -1 is both the lower bound and the value that leaves layer placement to Ollama.
        GPU_LAYERS = builder.comment("Ollama num_gpu override. -1 leaves Ollama's placement automatic; 0 uses CPU.").defineInRange("ai.gpuLayers", -1, -1, 200);
        KEEP_ALIVE = builder.comment("How long Ollama keeps the model loaded.").define("ai.keepAlive", "5m");
        TIMEOUT_SECONDS = builder.comment("Ollama response timeout.").defineInRange("ai.timeoutSeconds", 20, 1, 120);
        // Build must come after all define calls; a value defined later would not belong to SPEC.
        SPEC = builder.build();
    }

    private AIRuntimeConfig() {
    }

    /**
     * Each call reads the current values into a new record, so a config reload shows up on the
     * next call while snapshots already taken keep the old values.
     */
    public static OllamaSettings settings() {
        return new OllamaSettings(ENDPOINT.get(), MODEL.get(), TEMPERATURE.get(), TOP_P.get(), TOP_K.get(), REPEAT_PENALTY.get(), MAX_TOKENS.get(), CONTEXT_TOKENS.get(), GPU_LAYERS.get(), KEEP_ALIVE.get(), TIMEOUT_SECONDS.get());
    }

    public record OllamaSettings(String endpoint, String model, double temperature, double topP, int topK,
                                 double repeatPenalty, int maxTokens, int contextTokens, int gpuLayers,
                                 String keepAlive, int timeoutSeconds) {
        /**
         * Repeats the spec's string defaults for null or blank input and trims the rest; numeric
         * fields are not range-checked here, so a record built directly skips the spec's bounds.
         */
        public OllamaSettings {
            endpoint = endpoint == null || endpoint.isBlank() ? "http://127.0.0.1:11434" : endpoint.trim();
            model = model == null || model.isBlank() ? "qwen3:4b" : model.trim();
            keepAlive = keepAlive == null || keepAlive.isBlank() ? "5m" : keepAlive.trim();
        }
    }
}
