package com.daltaren.minecoloniesai.citizen.snapshot;

/** Coarse two-bucket age stage. */
public enum AgeStage {
    CHILD,
    ADULT
}
