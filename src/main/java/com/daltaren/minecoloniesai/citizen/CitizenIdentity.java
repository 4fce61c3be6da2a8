/*
 * Identifies a citizen by dimension, colony id and citizen id, flattening them into one
 * colon-joined string that keys emotion cooldowns and logs.
 */
package com.daltaren.minecoloniesai.citizen;

import com.minecolonies.api.colony.ICitizen;

public record CitizenIdentity(String dimensionId, int colonyId, int citizenId) {
    public static CitizenIdentity from(ICitizen citizen) {
        return new CitizenIdentity(citizen.getColony().getDimension().location().toString(),
                citizen.getColony().getID(), citizen.getId());
    }

    public String serialized() {
        // Dimension "minecraft:overworld", colony 3, citizen 17 gives "minecraft:overworld:3:17".
        return dimensionId + ":" + colonyId + ":" + citizenId;
    }
}
