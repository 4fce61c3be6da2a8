package com.daltaren.minecoloniesai.ai;

import java.util.Optional;

/**
 * A model client that may propose the citizen's intention for the given context.
 */
public interface IntentionModelClient {

    /**
     * Asks the client for an intention for {@code context}; empty when it has none to offer.
     */
    Optional<String> requestIntention(CitizenAIContext context);
}
