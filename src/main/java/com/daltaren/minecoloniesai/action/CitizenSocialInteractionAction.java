/*
 * Wraps one target string as a social-interaction action that exposes it under the parameter key
 * "target"; it is valid only when the target is non-null and not blank.
 */
package com.daltaren.minecoloniesai.action;

import java.util.Map;

/**
 * Action for citizens to perform social interactions with other entities.
 */
public class CitizenSocialInteractionAction implements CitizenAction {
    private final String target;

    public CitizenSocialInteractionAction(String target) {
        this.target = target;
    }

    @Override
    public CitizenActionType getType() {
        return CitizenActionType.SOCIAL_INTERACTION;
    }

    @Override
    public Map<String, Object> getParameters() {
        // Map.of throws a NullPointerException for a null target, a case that isValid reports as
        // false.
        return Map.of("target", target);
    }

    @Override
    public boolean isValid() {
        return target != null && !target.trim().isEmpty();
    }

    @Override
    public String getDescription() {
        return "Perform social interaction with: " + target;
    }
}
