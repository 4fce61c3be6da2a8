package com.daltaren.minecoloniesai.citizen.snapshot;

import java.util.OptionalDouble;
import java.util.OptionalInt;

/** Context-only colony facts. {@code raidInfoAvailable} is false when the MineColonies raid API could not be read. */
public record ColonyInfo(
        int id,
        String name,
        String dimensionId,
        OptionalInt day,
        OptionalDouble overallHappiness,
        boolean raidInfoAvailable,
        boolean raided,
        OptionalInt raidLevel,
        OptionalInt nightsSinceLastRaid) {
}
