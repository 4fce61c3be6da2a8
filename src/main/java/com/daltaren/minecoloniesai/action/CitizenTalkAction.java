/*
 * Wraps one target string as a talk action with the parameter key "target"; isValid rejects null
 * and whitespace-only targets.
 */
package com.daltaren.minecoloniesai.action;

import java.util.Map;

/**
 * Action for citizens to talk to another entity.
 */
public class CitizenTalkAction implements CitizenAction {
    private final String target;

    public CitizenTalkAction(String target) {
        this.target = target;
    }

    @Override
    public CitizenActionType getType() {
        return CitizenActionType.TALK;
    }

    @Override
    public Map<String, Object> getParameters() {
        return Map.of("target", target);
    }

    @Override
    public boolean isValid() {
        // Trimming first makes a target such as "   " invalid.
        return target != null && !target.trim().isEmpty();
    }

    @Override
    public String getDescription() {
        return "Talk to target: " + target;
    }
}
