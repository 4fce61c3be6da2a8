package com.daltaren.minecoloniesai.ai;

import java.util.Optional;

/**
 * isAvailable defaults to true, so a provider that does not override it always reports itself
 * available.
 */
public interface CitizenAIProvider {
    /**
     * @return diagnostic name of the provider
     */
    String providerName();

    /**
     * Availability probe; available by default.
     */
    default boolean isAvailable() {
        return true;
    }

    /**
     * Generate one citizen line from the given context, or Optional.empty
     * when no response is available.
     */
    Optional<CitizenAIResponse> generateResponse(CitizenAIContext context);
}
