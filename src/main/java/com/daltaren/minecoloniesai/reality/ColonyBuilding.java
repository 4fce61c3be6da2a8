package com.daltaren.minecoloniesai.reality;

import java.util.List;
import java.util.Set;

/**
 * One built colony structure: id, location, level, capabilities and the
 * citizens assigned to it.
 */
public record ColonyBuilding(
        String registryId,
        String displayName,
        int x,
        int y,
        int z,
        int level,
        Set<BuildingCapability> capabilities,
        List<Integer> assignedCitizenIds
) {
    public ColonyBuilding {
        registryId = registryId == null ? "" : registryId.strip();
        displayName = displayName == null || displayName.isBlank()
                ? registryId
                : displayName.replaceAll("\\s+", " ").strip();
        // Immutable copies, so later changes to the caller's collections do not leak in; null
        // elements make copyOf throw.
        capabilities = capabilities == null ? Set.of() : Set.copyOf(capabilities);
        assignedCitizenIds = assignedCitizenIds == null ? List.of() : List.copyOf(assignedCitizenIds);
    }

    public boolean has(final BuildingCapability capability) {
        return capabilities.contains(capability);
    }

    /** Stable handle built from the building's coordinates. */
    public String token() {
        return "location:" + x + "," + y + "," + z;
    }

    /** Squared distance, for choosing the nearest building without an
     *  expensive path query. */
    long distanceSqTo(final int fromX, final int fromY, final int fromZ) {
        // Squares and their sum are taken in long. From (0,0,0) to (3,4,0) gives 25.
        final long dx = x - fromX;
        final long dy = y - fromY;
        final long dz = z - fromZ;
        return dx * dx + dy * dy + dz * dz;
    }
}
