// Stand-in host part: builds the colony, its citizens and the player from stubs/world.json (see README).
package standin;

import com.google.gson.Gson;
import com.minecolonies.api.colony.buildings.IBuilding;
import com.minecolonies.api.colony.permissions.Rank;
import com.minecolonies.api.colony.requestsystem.request.RequestState;
import com.minecolonies.api.colony.workorders.IBuilderWorkOrder;
import com.minecolonies.api.entity.ModEntities;
import com.minecolonies.api.entity.citizen.JobStatus;
import com.minecolonies.api.entity.citizen.VisibleCitizenStatus;
import com.minecolonies.api.util.Tuple;
import com.minecolonies.core.colony.CitizenData;
import com.minecolonies.core.colony.Colony;
import com.minecolonies.core.colony.ColonyManager;
import com.minecolonies.core.colony.buildings.AbstractBuildingStructureBuilder;
import com.minecolonies.core.colony.buildings.Building;
import com.minecolonies.core.colony.jobs.Job;
import com.minecolonies.core.entity.citizen.EntityCitizen;
import com.mojang.authlib.GameProfile;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * load parses the world file with Gson and builds a Colony with its ranks, stats, raid state,
 * buildings keyed by position and work orders. For each citizen it then builds a CitizenData with
 * its job, requests, home and family, and an EntityCitizen that it adds to the overworld. Finally
 * it registers the colony with ColonyManager, then creates, places and adds the player.
 */
public final class StandInWorld {
    record WorldFile(ColonyJson colony, PlayerJson player) {}

    record ColonyJson(int id, String name, String owner, int[] center, int radius, List<BuildingJson> buildings, List<CitizenJson> citizens,
                      List<WorkOrderJson> workOrders, Map<String, String> ranks, Map<String, Map<Integer, Integer>> stats,
                      RaidJson raid) {}

    record BuildingJson(String type, String name, int[] pos, int level, boolean built) {}

    record WorkOrderJson(int id, int priority, int[] claimedBy, String name, String file, String stage) {}

    record RaidJson(boolean raided, boolean tonight, int level, int nightsSinceLast, int lostCitizens) {}

    record RequestJson(String state, String text) {}

    record CitizenJson(int id, String name, boolean female, boolean child, String job, int[] work, String jobStatus,
                       int actionsDone, List<RequestJson> requests, int[] home, int[] bed, double[] pos, float health,
                       float maxHealth, double saturation, double happiness, double xp, int partner, List<Integer> children,
                       List<Integer> siblings, String[] parents, boolean asleep, boolean paused, boolean sick,
                       boolean mourning, boolean needsBetterFood, int leisure, String status) {}

    record PlayerJson(String name, String uuid, double[] pos, int permissionLevel, String skin) {}

    private StandInWorld() {}

    public static ServerPlayer load(MinecraftServer server, Path worldJson) {
        WorldFile file;
        try {
            file = new Gson().fromJson(Files.readString(worldJson, StandardCharsets.UTF_8), WorldFile.class);
        } catch (IOException e) {
            throw new UncheckedIOException("cannot read " + worldJson, e);
        }
        ServerLevel level = server.overworld();
        PlayerJson p = file.player();
        UUID playerId = UUID.fromString(p.uuid());
        ColonyJson cj = file.colony();
        // The owner's UUID, the player's unless the world file names another.
        UUID owner = cj.owner() == null ? playerId : UUID.fromString(cj.owner());
        Colony colony = new Colony(cj.id(), cj.name(), level, pos(cj.center()), cj.radius(), owner);
        if (cj.ranks() != null) cj.ranks().forEach((uuid, rank) -> colony.ranks.put(UUID.fromString(uuid), rank(rank)));
        if (cj.stats() != null) colony.stats.putAll(cj.stats());
        if (cj.raid() != null) {
            RaidJson r = cj.raid();
            colony.raided = r.raided();
            colony.raidTonight = r.tonight();
            colony.raidLevel = r.level();
            colony.nightsSinceLastRaid = r.nightsSinceLast();
            colony.lostCitizens = r.lostCitizens();
        }
        // Buildings must be added before citizens, because building() finds jobs and homes by
        // position and throws for one that is not there yet.
        for (BuildingJson b : cj.buildings()) {
            BlockPos at = pos(b.pos());
            colony.buildings.put(at, b.type().equals("builder")
                    ? new AbstractBuildingStructureBuilder(colony, b.type(), at, b.name(), b.level(), b.built())
                    : new Building(colony, b.type(), at, b.name(), b.level(), b.built()));
        }
        if (cj.workOrders() != null) {
            for (WorkOrderJson w : cj.workOrders()) {
                colony.workOrders.put(w.id(), new Colony.WorkOrder(w.id(), w.priority(),
                        w.claimedBy() == null ? null : pos(w.claimedBy()), w.name(), w.file(), IBuilderWorkOrder.Stage.valueOf(w.stage())));
            }
        }
        List<String> names = new ArrayList<>();
        for (CitizenJson c : cj.citizens()) {
            CitizenData data = new CitizenData(c.id(), colony, c.name(), c.female(), c.child());
            if (c.job() != null) {
                data.job = new Job(c.job(), building(colony, c.work()), c.actionsDone());
                data.jobStatus = c.jobStatus() == null ? JobStatus.IDLE : JobStatus.valueOf(c.jobStatus());
                if (c.requests() != null) {
                    for (RequestJson r : c.requests()) {
                        Colony.Token token = new Colony.Token(UUID.randomUUID());
                        colony.requests.put(token, new Colony.Request(RequestState.valueOf(r.state()), r.text()));
                        data.job.addRequest(token);
                    }
                }
            }
            data.homeBuilding = building(colony, c.home());
            data.bedPos = c.bed() == null ? null : pos(c.bed());
            data.lastPosition = BlockPos.containing(c.pos()[0], c.pos()[1], c.pos()[2]);
            data.saturation = c.saturation();
            data.happiness = c.happiness();
            data.totalXp = c.xp();
            // A partner id of zero or below becomes -1.
            data.partnerId = c.partner() > 0 ? c.partner() : -1;
            if (c.children() != null) data.children.addAll(c.children());
            if (c.siblings() != null) data.siblings.addAll(c.siblings());
            if (c.parents() != null) data.parents = new Tuple<>(c.parents()[0], c.parents()[1]);
            data.asleep = c.asleep();
            data.paused = c.paused();
            data.sick = c.sick();
            data.mourning = c.mourning();
            data.needsBetterFood = c.needsBetterFood();
            data.leisureTime = c.leisure();
            data.status = c.status() == null ? null : VisibleCitizenStatus.valueOf(c.status());
            colony.citizens.add(data);

            EntityCitizen entity = new EntityCitizen(ModEntities.CITIZEN, level);
            // The UUID is built from the colony and citizen ids, so the same world file gives each
            // citizen the same entity UUID on every load.
            entity.setUUID(UUID.nameUUIDFromBytes(("citizen:" + cj.id() + ":" + c.id()).getBytes(StandardCharsets.UTF_8)));
            entity.setCitizenData(data);
            entity.setCustomName(Component.literal(c.name()));
            entity.setPos(c.pos()[0], c.pos()[1], c.pos()[2]);
            // A maximum health of zero or below falls back to 20, and a health of zero or below
            // falls back to the maximum.
            entity.setMaxHealth(c.maxHealth() > 0 ? c.maxHealth() : 20.0F);
            entity.setHealth(c.health() > 0 ? c.health() : entity.getMaxHealth());
            data.setEntity(entity);
            level.addFreshEntity(entity);
            names.add(c.name());
        }
        ColonyManager.INSTANCE.register(colony);

        ServerPlayer player = new ServerPlayer(server, level,
                new GameProfile(playerId, p.name()).withSkin(p.skin() == null ? null : Path.of(p.skin())));
        player.setPos(p.pos()[0], p.pos()[1], p.pos()[2]);
        player.setPermissionLevel(p.permissionLevel());
        server.getPlayerList().addPlayer(player);
        level.addFreshEntity(player);
        System.out.println("[host] colony " + colony.getID() + " '" + colony.getName() + "' loaded with citizens: "
                + String.join(", ", names));
        return player;
    }

    private static BlockPos pos(int[] xyz) { return new BlockPos(xyz[0], xyz[1], xyz[2]); }

    private static IBuilding building(Colony colony, int[] xyz) {
        if (xyz == null) return null;
        IBuilding b = colony.buildings.get(pos(xyz));
        if (b == null) throw new IllegalArgumentException("world.json: no building at " + pos(xyz));
        return b;
    }

    private static Rank rank(String name) {
        return switch (name.toLowerCase(Locale.ROOT)) {
            case "owner" -> Rank.OWNER;
            case "officer" -> Rank.OFFICER;
            case "friend" -> Rank.FRIEND;
            case "hostile" -> Rank.HOSTILE;
            // Rank names are matched without regard to case, and any unknown name gives NEUTRAL.
            default -> Rank.NEUTRAL;
        };
    }
}
