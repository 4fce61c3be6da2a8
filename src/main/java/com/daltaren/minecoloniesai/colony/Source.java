package com.daltaren.minecoloniesai.colony;

/**
 * How a fact was obtained: {@link #AUTHORITATIVE} facts are read directly, {@link #DERIVED} facts
 * are inferred.
 */
public enum Source {
    AUTHORITATIVE,
    DERIVED
}
