/*
 * A citizen's speech queued with a priority, an optional session id, and a System.nanoTime
 * creation stamp used to measure age. citizen, speechData and priority are required; sessionId may
 * be null.
 */
package com.daltaren.minecoloniesai.voice;

import com.daltaren.minecoloniesai.ai.SpeechData;
import com.daltaren.minecoloniesai.citizen.CitizenIdentity;

public record SpeechRequest(CitizenIdentity citizen, SpeechData speechData, SpeechPriority priority,
        long createdAtNanos, String sessionId) {
    public SpeechRequest(CitizenIdentity citizen, SpeechData speechData, SpeechPriority priority,
            long createdAtNanos, String sessionId) {
        if (citizen == null || speechData == null || priority == null) {
            throw new IllegalArgumentException("citizen, speechData, and priority are required");
        }
        this.citizen = citizen;
        this.speechData = speechData;
        this.priority = priority;
        this.createdAtNanos = createdAtNanos;
        this.sessionId = sessionId;
    }

    public SpeechRequest(CitizenIdentity citizen, SpeechData speechData, SpeechPriority priority, String sessionId) {
        this(citizen, speechData, priority, System.nanoTime(), sessionId);
    }

    /**
     * nanoTime values are comparable only within one JVM run. A request created at 1000 and
     * checked at 5000 is 4000 ns old.
     */
    public long ageNanos() {
        return System.nanoTime() - createdAtNanos;
    }
}
