/*
 * Builds a Surroundings snapshot of what lies around one citizen's entity: other living citizens,
 * living players, and living monsters grouped by type. capture resolves the entity and builds one
 * box, then passes it to three scanners. Each scanner sorts nearest first and cuts its list to its
 * own cap. A runtime or linkage failure that reaches capture yields Surroundings.EMPTY rather than
 * a partial snapshot. Name, job, profile and family lookups fall back to placeholders or blanks,
 * so one unreadable record does not end the scan.
 */
package com.daltaren.minecoloniesai.citizen.snapshot;

import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.api.entity.citizen.AbstractEntityCitizen;
import com.minecolonies.api.util.Tuple;
import com.daltaren.minecoloniesai.citizen.CitizenIdentity;
import com.daltaren.minecoloniesai.citizen.CitizenIntegration;
import com.daltaren.minecoloniesai.citizen.CitizenObserver;
import com.daltaren.minecoloniesai.citizen.CitizenProfile;
import com.daltaren.minecoloniesai.citizen.CitizenProfileRepository;
import com.daltaren.minecoloniesai.citizen.RelationshipDecay;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

/** Bounded, failure-isolated nearby-world scan for one citizen. */
public final class SurroundingsCollector {
    /**
     * Added to every side of the subject's one-block box, so the scan covers a 33-block cube.
     * Distances are straight-line, so an entity near a corner can report more than 16 (up to about
     * 28.6).
     */
    public static final double RADIUS = 16.0;
    /**
     * Caps applied after sorting, so each list keeps only the closest entries.
     */
    private static final int MAX_CITIZENS = 6;
    private static final int MAX_PLAYERS = 4;
    private static final int MAX_THREATS = 6;

    private SurroundingsCollector() {}

    public static Surroundings capture(ServerLevel level, ICitizenData citizen) {
        if (level == null || citizen == null) return Surroundings.EMPTY;
        Optional<AbstractEntityCitizen> subject = safeEntity(citizen);
        if (subject.isEmpty()) return Surroundings.EMPTY;
        AbstractEntityCitizen entity = subject.get();
        BlockPos origin = entity.blockPosition();
        // For a citizen at block (10, 64, 10), the box spans -6 to 27 on x and z and 48 to 81 on
        // y.
        AABB box = new AABB(origin).inflate(RADIUS);
        try {
            return new Surroundings(true,
                    nearbyCitizens(level, entity, box, citizen),
                    nearbyPlayers(level, box, origin),
                    nearbyThreats(level, box, origin));
        } catch (RuntimeException | LinkageError ignored) {
            return Surroundings.EMPTY;
        }
    }

    private static List<NearbyCitizen> nearbyCitizens(ServerLevel level, AbstractEntityCitizen subject, AABB box, ICitizenData subjectData) {
        // The current game time is passed to the relationship lookup so that decay is measured up
        // to now.
        long now = level.getGameTime();
        // Loaded once for all neighbours. When it is null, every neighbour's affinity is 0.
        CitizenProfile profile = existingProfile(level, subjectData);
        List<NearbyCitizen> found = new ArrayList<>();
        // The predicate drops the subject by identity, so a citizen never lists itself.
        for (AbstractEntityCitizen other : level.getEntitiesOfClass(AbstractEntityCitizen.class, box, e -> e.isAlive() && e != subject)) {
            ICitizenData data;
            try {
                data = other.getCitizenData();
            } catch (RuntimeException | LinkageError ignored) {
                // Only this one lookup is guarded per neighbour. A failure in CitizenIdentity.from
                // or the work-facts collector propagates and makes capture return EMPTY.
                continue;  // skip citizens whose data can't be read
            }
            if (data == null) continue;
            // Measured between the two entities, not from the origin block centre that players and
            // threats use.
            double distance = Math.sqrt(subject.distanceToSqr(other));
            String name = safeName(data);
            String jobKey = safeJob(data);
            // A blank key skips the display lookup and leaves the job empty.
            String job = jobKey.isBlank() ? "" : CitizenObserver.displayJob(jobKey);
            int affinity = profile == null ? 0
                    : profile.relationshipAt(CitizenIdentity.from(data).serialized(), now, RelationshipDecay.defaults()).affinity();
            String family = familyRelation(subjectData, data);
            CitizenWorkFacts work = CitizenWorkFactsCollector.fromJob(data);
            found.add(new NearbyCitizen(
                    name,
                    job.isBlank() ? Optional.empty() : Optional.of(job),
                    affinity,
                    family.isBlank() ? Optional.empty() : Optional.of(family),
                    distance,
                    optional(work.workstation()),
                    optional(work.activeProject()),
                    optional(work.projectStage())));
        }
        // Equal distances are ordered by name, ignoring case, so the cut at MAX_CITIZENS is
        // deterministic.
        found.sort(Comparator.comparingDouble(NearbyCitizen::distance).thenComparing(NearbyCitizen::name, String.CASE_INSENSITIVE_ORDER));
        // Both branches return an unmodifiable copy. Eight neighbours become the nearest six.
        return found.size() <= MAX_CITIZENS ? List.copyOf(found) : List.copyOf(found.subList(0, MAX_CITIZENS));
    }

    private static Optional<String> optional(String value) {
        // Treats null and whitespace-only values alike as absent.
        return value == null || value.isBlank() ? Optional.empty() : Optional.of(value);
    }

    private static List<NearbyPlayer> nearbyPlayers(ServerLevel level, AABB box, BlockPos origin) {
        List<NearbyPlayer> found = new ArrayList<>();
        for (Player player : level.getEntitiesOfClass(Player.class, box, LivingEntity::isAlive)) {
            found.add(new NearbyPlayer(
                    player.getGameProfile().getName(),
                    player.getUUID(),
                    Math.sqrt(player.distanceToSqr(origin.getX() + 0.5, origin.getY() + 0.5, origin.getZ() + 0.5))));
        }
        // Ties are broken by the UUID string, because player names alone are not relied on for
        // ordering.
        found.sort(Comparator.comparingDouble(NearbyPlayer::distance).thenComparing(player -> player.uuid().toString()));
        return found.size() <= MAX_PLAYERS ? List.copyOf(found) : List.copyOf(found.subList(0, MAX_PLAYERS));
    }

    private static List<Threat> nearbyThreats(ServerLevel level, AABB box, BlockPos origin) {
        Map<String, ThreatBuilder> threats = new LinkedHashMap<>();
        for (Monster monster : level.getEntitiesOfClass(Monster.class, box, LivingEntity::isAlive)) {
            // The registry id of the entity type, such as minecraft:zombie, becomes the grouping
            // key.
            String type = String.valueOf(monster.getType().builtInRegistryHolder().key().location());
            double distance = Math.sqrt(monster.distanceToSqr(origin.getX() + 0.5, origin.getY() + 0.5, origin.getZ() + 0.5));
            // The builder is seeded with the first distance, and add then counts it. Zombies at
            // 5.0 and 3.0 therefore give nearest 3.0 and count 2.
            threats.computeIfAbsent(type, ignored -> new ThreatBuilder(distance)).add(distance);
        }
        // Sorting happens after grouping, so each type is ranked by its nearest member. Equal
        // distances fall back to the type id.
        List<Threat> result = threats.entrySet().stream()
                .map(entry -> new Threat(entry.getKey(), entry.getValue().nearest, entry.getValue().count))
                .sorted(Comparator.comparingDouble(Threat::distance).thenComparing(Threat::type))
                .toList();
        // The result of toList is already unmodifiable, so it is returned as is when under the
        // cap.
        return result.size() <= MAX_THREATS ? result : List.copyOf(result.subList(0, MAX_THREATS));
    }

    /**
     * Returns null when no profile is found or the lookup throws. Callers treat null as "no
     * relationships".
     */
    private static CitizenProfile existingProfile(ServerLevel level, ICitizenData citizen) {
        try {
            return CitizenProfileRepository.get(level).existing(CitizenIdentity.from(citizen)).orElse(null);
        } catch (RuntimeException | LinkageError ignored) {
            return null;
        }
    }

    private static String familyRelation(ICitizenData subject, ICitizenData other) {
        try {
            ICitizenData partner = subject.getPartner();
            // Partners are matched by citizen id, not by object identity.
            if (partner != null && partner.getId() == other.getId()) return "your partner";
            Tuple<String, String> left = subject.getParents();
            Tuple<String, String> right = other.getParents();
            // Sibling status requires both parent names to be non-blank and equal, ignoring case,
            // in the same positions. The same parents listed in swapped order do not count.
            if (left != null && right != null
                    && sameParent(left.getA(), right.getA())
                    && sameParent(left.getB(), right.getB())) {
                return "your sibling";
            }
            return "";
        } catch (RuntimeException | LinkageError ignored) {
            return "";
        }
    }

    private static boolean sameParent(String left, String right) {
        return left != null && right != null && !left.isBlank() && !right.isBlank()
                && left.equalsIgnoreCase(right);
    }

    private static Optional<AbstractEntityCitizen> safeEntity(ICitizenData citizen) {
        try {
            return citizen.getEntity();
        } catch (RuntimeException | LinkageError ignored) {
            return Optional.empty();
        }
    }

    private static String safeName(ICitizenData citizen) {
        try {
            return citizen.getName();
        } catch (RuntimeException | LinkageError ignored) {
            // A fixed placeholder, so a neighbour still appears when its name cannot be read.
            return "unknown citizen";
        }
    }

    private static String safeJob(ICitizenData citizen) {
        try {
            return CitizenIntegration.jobKeyOf(citizen);
        } catch (RuntimeException | LinkageError ignored) {
            return "";
        }
    }

    /**
     * Accumulates, for one monster type, the smallest distance seen and the number of monsters.
     */
    private static final class ThreatBuilder {
        private double nearest;
        private int count;

        private ThreatBuilder(double first) {
            this.nearest = first;
        }

        /**
         * Keeps the running minimum and increments the count. The constructor does not count, so
         * the first call records the first monster.
         */
        private void add(double distance) {
            this.nearest = Math.min(nearest, distance);
            count++;
        }
    }
}
