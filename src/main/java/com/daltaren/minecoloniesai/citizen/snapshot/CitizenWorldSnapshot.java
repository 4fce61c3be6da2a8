package com.daltaren.minecoloniesai.citizen.snapshot;

import com.daltaren.minecoloniesai.citizen.CitizenIdentity;

/**
 * A point-in-time view of one citizen: identity, bio, colony, job, activity, vitals, location,
 * environment and surroundings, stamped with the game time it was captured at.
 */
public record CitizenWorldSnapshot(
        CitizenIdentity identity,
        Bio bio,
        ColonyInfo colony,
        Occupation job,
        Activity activity,
        Vitals vitals,
        Location location,
        Environment environment,
        Surroundings surroundings,
        long capturedAtGameTime
) {
}
