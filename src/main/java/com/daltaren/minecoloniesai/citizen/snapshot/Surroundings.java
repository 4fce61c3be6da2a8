package com.daltaren.minecoloniesai.citizen.snapshot;

import java.util.List;

/**
 * Surroundings nested into the snapshot: nearby citizens, players and threats. Players and threats
 * are sensory summaries only.
 */
public record Surroundings(
        boolean scanned,
        List<NearbyCitizen> citizens,
        List<NearbyPlayer> players,
        List<Threat> threats) {

    /** The empty/unscanned block: no signal, no invented surroundings. */
    public static final Surroundings EMPTY = new Surroundings(false, List.of(), List.of(), List.of());

    /**
     * List.copyOf makes immutable copies, so later changes to the caller's lists do not show here.
     * A null list or a null element throws NullPointerException.
     */
    public Surroundings {
        citizens = List.copyOf(citizens);
        players = List.copyOf(players);
        threats = List.copyOf(threats);
    }
}
