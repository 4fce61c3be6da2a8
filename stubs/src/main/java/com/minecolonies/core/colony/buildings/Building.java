// Stand-in for a MineColonies building: type, position, level, built flag from the world file (see README).
package com.minecolonies.core.colony.buildings;

import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.api.colony.buildings.IBuilding;
import com.minecolonies.api.colony.buildings.registry.BuildingEntry;
import com.minecolonies.api.colony.requestsystem.request.IRequest;
import com.minecolonies.api.colony.requestsystem.request.RequestState;
import com.minecolonies.api.colony.requestsystem.token.IToken;
import com.minecolonies.core.colony.Colony;
import java.util.LinkedHashSet;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

public class Building implements IBuilding {
    public static final int MAX_LEVEL = 5;
    protected final Colony colony;
    private final BuildingEntry type;
    private final BlockPos position;
    private final String displayName;
    private final int level;
    private final boolean built;

    public Building(Colony colony, String type, BlockPos position, String displayName, int level, boolean built) {
        this.colony = colony;
        this.type = new BuildingEntry(ResourceLocation.fromNamespaceAndPath("minecolonies", type));
        this.position = position;
        this.displayName = displayName;
        this.level = level;
        this.built = built;
    }

    /** Beds at the current level, or at the highest level when {@code potential}. */
    public int beds(boolean potential) {
        String path = type.getRegistryName().getPath();
        int lvl = potential ? MAX_LEVEL : built ? level : 0;
        if (path.equals("tavern")) return lvl > 0 ? 4 : 0;
        return path.equals("residence") || path.equals("citizenhut") || path.equals("home") ? lvl : 0;
    }

    public BuildingEntry getBuildingType() { return type; }

    public BlockPos getPosition() { return position; }

    public String getBuildingDisplayName() { return displayName; }

    public int getBuildingLevel() { return level; }

    public boolean isBuilt() { return built; }

    public Set<ICitizenData> getAllAssignedCitizen() {
        Set<ICitizenData> out = new LinkedHashSet<>();
        for (ICitizenData c : colony.citizens) {
            if (c.getHomeBuilding() == this || c.getWorkBuilding() == this) out.add(c);
        }
        return out;
    }

    public boolean hasWorkerOpenRequests(int citizenId) {
        for (ICitizenData c : colony.citizens) {
            if (c.getId() != citizenId || c.getJob() == null || c.getWorkBuilding() != this) continue;
            for (IToken<?> token : c.getJob().getAsyncRequests()) {
                IRequest<?> r = colony.getRequestForToken(token);
                if (r != null && switch (r.getState()) {
                    case RESOLVED, COMPLETED, CANCELLED, OVERRULED -> false;
                    default -> true;
                }) return true;
            }
        }
        return false;
    }
}
