package com.daltaren.minecoloniesai.citizen.snapshot;

import java.util.OptionalDouble;

/** Curated physical/social readings. Unknowns stay unknown. */
public record Vitals(boolean entityLoaded,
                     OptionalDouble healthRatio,
                     OptionalDouble saturation,
                     int maxSaturation,
                     String nourishment,
                     OptionalDouble happiness,
                     boolean sick,
                     boolean hurt,
                     boolean mourning,
                     boolean asleep) {}
