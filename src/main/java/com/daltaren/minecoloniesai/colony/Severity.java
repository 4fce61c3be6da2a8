/*
 * Ordered severity levels, each with a pressure weight that grows with severity.
 */
package com.daltaren.minecoloniesai.colony;

/** Severity buckets, each carrying a pressure weight. */
public enum Severity {
    NONE(0),
    LOW(4),
    MEDIUM(10),
    HIGH(22),
    CRITICAL(40);

    private final int pressureWeight;

    Severity(final int pressureWeight) {
        this.pressureWeight = pressureWeight;
    }

    public int pressureWeight() {
        return pressureWeight;
    }

    /**
     * Compares by declaration order; a null argument always gives false.
     */
    public boolean atLeast(Severity other) {
        return other != null && this.ordinal() >= other.ordinal();
    }
}
