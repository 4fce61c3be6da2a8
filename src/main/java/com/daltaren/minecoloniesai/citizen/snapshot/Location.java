package com.daltaren.minecoloniesai.citizen.snapshot;

import java.util.Optional;

/**
 * Position info. {@code position}/{@code homePosition}/{@code workPosition} are empty when
 * unreadable. {@code positionStale == true} means {@code position} is an unsure last-known anchor
 * (citizen physically absent), not an observed location.
 *
 * <p>{@code workPosition} is the citizen's assigned work-building position, so advisory logic can
 * reference workstations by exact coordinates (e.g. "smelter at X, Y, Z") instead of guessing.
 */
public record Location(
        boolean entityLoaded,
        Optional<Coord> position,
        boolean positionStale,
        Optional<Coord> homePosition,
        Optional<Coord> workPosition) {
}
