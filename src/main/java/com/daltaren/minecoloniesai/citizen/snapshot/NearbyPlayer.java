package com.daltaren.minecoloniesai.citizen.snapshot;

import java.util.UUID;

/** A player near the citizen. Sensory only. */
public record NearbyPlayer(String name, UUID uuid, double distance) {
}
