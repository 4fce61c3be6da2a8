// Stand-in for MineColonies' Colony: one colony from the world file; it is also its own managers (see README).
package com.minecolonies.core.colony;

import com.minecolonies.api.colony.ColonyState;
import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.buildings.IBuilding;
import com.minecolonies.api.colony.managers.interfaces.ICitizenManager;
import com.minecolonies.api.colony.managers.interfaces.IRaiderManager;
import com.minecolonies.api.colony.managers.interfaces.IRegisteredStructureManager;
import com.minecolonies.api.colony.managers.interfaces.IStatisticsManager;
import com.minecolonies.api.colony.permissions.Action;
import com.minecolonies.api.colony.permissions.IPermissions;
import com.minecolonies.api.colony.permissions.Rank;
import com.minecolonies.api.colony.requestsystem.manager.IRequestManager;
import com.minecolonies.api.colony.requestsystem.request.IRequest;
import com.minecolonies.api.colony.requestsystem.request.RequestState;
import com.minecolonies.api.colony.requestsystem.token.IToken;
import com.minecolonies.api.colony.workorders.IBuilderWorkOrder;
import com.minecolonies.api.colony.workorders.IWorkManager;
import com.minecolonies.api.colony.workorders.IWorkOrder;
import com.minecolonies.core.colony.buildings.Building;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class Colony implements IColony, ICitizenManager, IRaiderManager, IRegisteredStructureManager,
        IStatisticsManager, IWorkManager, IRequestManager, IPermissions {
    private final int id;
    private final String name;
    private final ServerLevel level;
    private final BlockPos center;
    private final int radius;
    private final UUID owner;
    public final Map<BlockPos, IBuilding> buildings = new LinkedHashMap<>();
    public final List<ICitizenData> citizens = new CopyOnWriteArrayList<>();
    public final Map<UUID, Rank> ranks = new HashMap<>();
    public final Map<Integer, IWorkOrder> workOrders = new LinkedHashMap<>();
    public final Map<IToken<?>, IRequest<?>> requests = new HashMap<>();
    public final Map<String, Map<Integer, Integer>> stats = new HashMap<>();
    public boolean raided, raidTonight;
    public int raidLevel, nightsSinceLastRaid, lostCitizens;

    public Colony(int id, String name, ServerLevel level, BlockPos center, int radius, UUID owner) {
        this.id = id;
        this.name = name;
        this.level = level;
        this.center = center;
        this.radius = radius;
        this.owner = owner;
    }

    public record Token(UUID id) implements IToken<UUID> {}

    public record Request(RequestState state, String text) implements IRequest<Object> {
        public RequestState getState() { return state; }

        public Component getShortDisplayString() { return Component.literal(text); }
    }

    public record WorkOrder(int id, int priority, BlockPos claimedBy, String displayName, String fileName, Stage stage)
            implements IBuilderWorkOrder {
        public int getPriority() { return priority; }

        public boolean isClaimed() { return claimedBy != null; }

        public Component getDisplayName() { return Component.literal(displayName); }

        public String getFileName() { return fileName; }

        public Stage getStage() { return stage; }
    }

    public boolean isCoordInColony(BlockPos pos) {
        long dx = pos.getX() - center.getX(), dz = pos.getZ() - center.getZ();
        return dx * dx + dz * dz <= (long) radius * radius;
    }

    public int getID() { return id; }

    public String getName() { return name; }

    public ResourceKey<Level> getDimension() { return level.dimension(); }

    public Level getWorld() { return level; }

    public int getDay() { return (int) (level.getDayTime() / 24000L); }

    public double getOverallHappiness() {
        return citizens.stream().mapToDouble(c -> c.getCitizenHappinessHandler().getHappiness(this, c)).average().orElse(0);
    }

    public boolean isColonyUnderAttack() { return raided; }

    public boolean isActive() { return getState() == ColonyState.ACTIVE; }

    /**
     * Fixed at ACTIVE in this stub, so isActive is always true. In MineColonies, a colony's state
     * is not fixed.
     */
    public ColonyState getState() { return ColonyState.ACTIVE; }

    public int getLoadedChunkCount() {
        Set<Long> chunks = new HashSet<>();
        // Counts the distinct chunks that hold a building's position, not the chunks the colony
        // has actually loaded.
        for (BlockPos p : buildings.keySet()) chunks.add(((long) (p.getX() >> 4) << 32) ^ (p.getZ() >> 4));
        return chunks.size();
    }

    public ICitizenManager getCitizenManager() { return this; }

    public IRaiderManager getRaiderManager() { return this; }

    public IRegisteredStructureManager getServerBuildingManager() { return this; }

    public IStatisticsManager getStatisticsManager() { return this; }

    public IWorkManager getWorkManager() { return this; }

    public IRequestManager getRequestManager() { return this; }

    public IPermissions getPermissions() { return this; }

    // Citizens
    public List<ICitizenData> getCitizens() { return List.copyOf(citizens); }

    public int getCurrentCitizenCount() { return citizens.size(); }

    public int getMaxCitizens() { return buildings.values().stream().mapToInt(b -> ((Building) b).beds(false)).sum(); }

    public int getPotentialMaxCitizens() { return buildings.values().stream().mapToInt(b -> ((Building) b).beds(true)).sum(); }

    // Raids
    public boolean isRaided() { return raided; }

    public boolean willRaidTonight() { return raidTonight; }

    public int getColonyRaidLevel() { return raidLevel; }

    public int getNightsSinceLastRaid() { return nightsSinceLastRaid; }

    public int getLostCitizen() { return lostCitizens; }

    // Buildings
    public Map<BlockPos, IBuilding> getBuildings() { return Collections.unmodifiableMap(buildings); }

    public IBuilding getHouseWithSpareBed() {
        for (IBuilding b : buildings.values()) {
            Building building = (Building) b;
            long residents = citizens.stream().filter(c -> c.getHomeBuilding() == building).count();
            if (building.beds(false) > residents) return building;
        }
        return null;
    }

    public boolean hasWarehouse() {
        return buildings.values().stream().anyMatch(b -> b.isBuilt() && b.getBuildingType().getRegistryName().getPath().equals("warehouse"));
    }

    // Statistics: id -> day -> count
    public int getStatsInPeriod(String statId, int fromDay, int toDay) {
        Map<Integer, Integer> days = stats.getOrDefault(statId, Map.of());
        int sum = 0;
        for (Map.Entry<Integer, Integer> e : days.entrySet()) {
            if (e.getKey() >= fromDay && e.getKey() <= toDay) sum += e.getValue();
        }
        return sum;
    }

    // Work orders and requests
    public Map<Integer, IWorkOrder> getWorkOrders() { return Collections.unmodifiableMap(workOrders); }

    public IRequest<?> getRequestForToken(IToken<?> token) { return requests.get(token); }

    // Permissions
    public UUID getOwner() { return owner; }

    public Rank getRank(Player player) {
        if (player.getUUID().equals(owner)) return Rank.OWNER;
        return ranks.getOrDefault(player.getUUID(), Rank.NEUTRAL);
    }

    public boolean hasPermission(Player player, Action action) { return getRank(player).actions().contains(action); }
}
