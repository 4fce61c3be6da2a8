package com.daltaren.minecoloniesai.citizen.snapshot;

/** A world block coordinate. */
public record Coord(int x, int y, int z) {
}
