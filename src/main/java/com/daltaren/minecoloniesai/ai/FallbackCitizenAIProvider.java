package com.daltaren.minecoloniesai.ai;

import com.mojang.logging.LogUtils;

import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;

/**
 * Tries a {@linkplain
 * CitizenAIProvider primary} provider and falls back to {@code fallback} when the
 * primary does not produce a usable response.
 *
 * Unavailable primaries, primaries that throw, and blank primary responses
 * fall through to the fallback.
 */
public final class FallbackCitizenAIProvider implements CitizenAIProvider, IntentionModelClient {

    private static final Logger LOGGER = LogUtils.getLogger();

    private final CitizenAIProvider primary;
    private final CitizenAIProvider fallback;

    public FallbackCitizenAIProvider(CitizenAIProvider primary, CitizenAIProvider fallback) {
        this.primary = Objects.requireNonNull(primary, "primary provider is required");
        Objects.requireNonNull(fallback, "fallback provider is required");
        // The stored fallback may differ from the argument, and providerName() reports the stored
        // one.
        this.fallback = independentFallback(primary, fallback);
    }

    private static CitizenAIProvider independentFallback(
            CitizenAIProvider primary, CitizenAIProvider fallback) {
        // Behind a Gemini primary, an Ollama fallback is replaced by a fresh local default instance.
        if (primary instanceof GeminiCitizenAIProvider
                && fallback instanceof OllamaCitizenAIProvider) {
            // The supplied fallback instance is discarded, along with its endpoint and model
            // settings.
            return new OllamaCitizenAIProvider(OllamaCitizenAIProvider.DEFAULT_ENDPOINT, OllamaCitizenAIProvider.DEFAULT_MODEL);
        }
        return fallback;
    }

    @Override
    public String providerName() {
        return primary.providerName() + " -> " + fallback.providerName();
    }

    @Override
    public boolean isAvailable() {
        // Available when either provider is, so callers may reach the fallback alone.
        return primary.isAvailable() || fallback.isAvailable();
    }

    @Override
    public Optional<CitizenAIResponse> generateResponse(CitizenAIContext context) {
        // An unavailable primary is skipped without being called.
        if (primary.isAvailable()) {
            try {
                // A blank text counts as no response, so it falls through like an empty result.
                Optional<CitizenAIResponse> response = primary.generateResponse(context)
                        .filter(candidate -> !candidate.text().isBlank());
                if (response.isPresent()) {
                    return response;
                }
            } catch (RuntimeException ignored) {
                // Fall through to the fallback.
            }
        }
        try {
            Optional<CitizenAIResponse> fallbackResponse = fallback.generateResponse(context)
                    .filter(candidate -> !candidate.text().isBlank());
            if (fallbackResponse.isPresent()) {
                // Logged only when the fallback actually produced text. A primary success or a
                // total failure logs nothing.
                LOGGER.info("CitizenAI: primary provider '{}' produced nothing usable; serving '{}' fallback dialogue",
                        primary.providerName(), fallback.providerName());
            }
            return fallbackResponse;
        } catch (RuntimeException ignored) {
            // Fallback exceptions become an empty result, so callers never see provider
            // exceptions.
            return Optional.empty();
        }
    }

    /**
     * Asks the primary, then the fallback, for the citizen's next intention; the first non-blank
     * answer wins, otherwise the result is empty. Providers without intention support contribute
     * nothing.
     */
    @Override
    public Optional<String> requestIntention(CitizenAIContext context) {
        // The primary is asked only if it both supports intentions and is available.
        if (primary instanceof IntentionModelClient intentionCapablePrimary && primary.isAvailable()) {
            try {
                Optional<String> result = intentionCapablePrimary.requestIntention(context)
                        .filter(value -> !value.isBlank());
                if (result.isPresent()) {
                    return result;
                }
            } catch (RuntimeException ignored) {
                // The fallback gets its turn.
            }
        }
        if (fallback instanceof IntentionModelClient intentionCapableFallback && fallback.isAvailable()) {
            try {
                // Blank fallback answers are filtered the same way as the primary's.
                return intentionCapableFallback.requestIntention(context).filter(value -> !value.isBlank());
            } catch (RuntimeException ignored) {
                // No intention available.
            }
        }
        return Optional.empty();
    }
}
