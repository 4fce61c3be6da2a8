package com.daltaren.minecoloniesai.citizen;

import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.IColonyManager;
import com.minecolonies.api.colony.jobs.IJob;
import com.minecolonies.api.colony.permissions.Action;
import com.minecolonies.api.entity.citizen.AbstractEntityCitizen;
import com.minecolonies.api.entity.citizen.VisibleCitizenStatus;
import com.minecolonies.core.entity.citizen.EntityCitizen;
import com.daltaren.minecoloniesai.voice.VoiceProfile;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalDouble;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;

/**
 * Read access to MineColonies citizen and colony state, plus profile lookup
 * for MineColonies citizens.
 */
public final class CitizenIntegration {
    private CitizenIntegration() {
    }

    public static Optional<IColony> colonyAt(ServerLevel level, BlockPos position) {
        // A null from the colony manager becomes an empty Optional.
        return Optional.ofNullable(IColonyManager.getInstance().getColonyByPosFromWorld(level, position));
    }

    public static Optional<IColony> colonyById(ServerLevel level, int colonyId) {
        return Optional.ofNullable(IColonyManager.getInstance().getColonyByWorld(colonyId, level));
    }

    public static List<ICitizenData> citizensIn(IColony colony) {
        // List.copyOf gives an unmodifiable snapshot that later colony changes do not affect. It
        // throws if the manager returns a null element.
        return List.copyOf(colony.getCitizenManager().getCitizens());
    }

    /**
     * Returns the citizen data currently resident in MineColonies colonies for
     * the target level.
     */
    public static List<ICitizenData> citizensInColonies(ServerLevel level) {
        if (level == null) {
            return List.of();
        }
        return IColonyManager.getInstance().getAllColonies().stream()
                .filter(colony -> colony.getWorld() == level)
                .flatMap(colony -> citizensIn(colony).stream())
                .toList();
    }

    public static Optional<CitizenSnapshot> findCitizen(IColony colony, int citizenId) {
        return findCitizenData(colony, citizenId).map(CitizenIntegration::snapshot);
    }

    public static Optional<ICitizenData> findCitizenData(IColony colony, int citizenId) {
        // Each lookup copies the citizen list and scans it linearly; the first matching id wins.
        return citizensIn(colony).stream().filter(citizen -> citizen.getId() == citizenId).findFirst();
    }

    public static CitizenSnapshot snapshot(ICitizenData citizen) {
        return new CitizenSnapshot(citizen.getId(), citizen.getName(), citizen.getColony().getName(),
                citizen.isChild(), citizen.isPaused(), citizen.isAsleep(), citizen.getSaturation(),
                citizen.getCitizenHappinessHandler().getHappiness(citizen.getColony(), citizen),
                citizen.getCitizenSkillHandler().getTotalXP(), citizen.getLastPosition());
    }

    public static CitizenProfile profile(ServerLevel level, ICitizenData citizen) {
        CitizenProfile profile = CitizenProfileRepository.get(level).getOrCreate(
                CitizenIdentity.from(citizen), citizen.getName());
        // The colony name is refreshed on every lookup, so a renamed colony reaches the profile.
        profile.updateColonyName(citizen.getColony().getName());
        ensureDefaultVoice(level, citizen);
        return profile;
    }

    public static void ensureDefaultVoice(ServerLevel level, ICitizenData citizen) {
        try {
            CitizenProfileRepository repository = CitizenProfileRepository.get(level);
            CitizenIdentity identity = CitizenIdentity.from(citizen);
            repository.ensureVoiceDefault(identity, citizen.isFemale(), citizen.isChild());

            // Repair a custom mapping that has an RVC model but no reference voice
            // by filling in the category default's reference voice.
            VoiceProfile voice = repository.resolve(identity);
            // Repair only proceeds when assignmentType is "custom" (in any case), an RVC model is
            // set and the reference voice is blank. Any other combination returns here.
            if (!"custom".equalsIgnoreCase(voice.settings().getOrDefault("assignmentType", "")) ||
                    voice.rvcModelId().isBlank() || !voice.referenceVoiceId().isBlank()) {
                return;
            }
            String category = CitizenDefaults.categoryFor(citizen.isFemale(), citizen.isChild());
            // A category default with no reference voice, or a blank one, leaves the mapping
            // untouched.
            repository.defaults().voiceDefault(category)
                    .map(CitizenDefaults.VoiceDefault::referenceVoiceId)
                    .filter(reference -> !reference.isBlank())
                    .ifPresent(reference -> {
                        // The settings are copied into a new map before the replacement
                        // VoiceProfile is built.
                        Map<String, String> settings = new HashMap<>(voice.settings());
                        repository.put(new VoiceProfile(identity, voice.backendId(), voice.voiceModelId(),
                                voice.speakerId(), voice.rvcModelId(), reference, settings));
                    });
        } catch (RuntimeException ignored) {
            // Defaults are convenience state and must not block interaction.
        }
    }

    public static String colonyNameOf(ICitizenData citizen) {
        return citizen.getColony().getName();
    }

    /** True when the colony's raider manager reports that the colony is currently raided. */
    public static boolean colonyRaided(IColony colony) {
        try {
            // A null raider manager reads as not raided. LinkageError is caught as well, so an API
            // mismatch at runtime reads as false instead of throwing.
            return colony != null && colony.getRaiderManager() != null
                    && colony.getRaiderManager().isRaided();
        } catch (RuntimeException | LinkageError unavailable) {
            return false;
        }
    }

    /** Whether the citizen is currently asleep. Guarded to MineColonies' own state. */
    public static boolean citizenAsleep(ICitizenData citizen) {
        try {
            return citizen != null && citizen.isAsleep();
        } catch (RuntimeException | LinkageError unavailable) {
            return false;
        }
    }

    /** Whether the citizen is currently eating. Guarded to MineColonies' own status. */
    public static boolean citizenEating(ICitizenData citizen) {
        try {
            return citizen != null && citizen.getStatus() == VisibleCitizenStatus.EAT;
        } catch (RuntimeException | LinkageError unavailable) {
            return false;
        }
    }

    /** The citizen's current total skill XP, or empty when unavailable. Read-only. */
    public static OptionalDouble totalSkillXpOf(ICitizenData citizen) {
        try {
            return OptionalDouble.of(citizen.getCitizenSkillHandler().getTotalXP());
        } catch (RuntimeException | LinkageError unavailable) {
            return OptionalDouble.empty();
        }
    }

    /** The citizen's recorded home {@link BlockPos}, or empty when none is registered. */
    public static Optional<BlockPos> homePositionOf(ICitizenData citizen) {
        try {
            return Optional.ofNullable(citizen.getHomePosition());
        } catch (RuntimeException | LinkageError unavailable) {
            return Optional.empty();
        }
    }

    /**
     * Best-effort "where the citizen most likely is" position.
     * <ul>
     *   <li>Prefers the live entity's block position.</li>
     *   <li>Falls back to {@link ICitizenData#getLastPosition()} when the entity
     *       is not currently loaded.</li>
     *   <li>Returns empty when the lookup fails.</li>
     * </ul>
     * Read-only.
     */
    public static Optional<BlockPos> bestEffortPositionOf(ICitizenData citizen) {
        try {
            // The live entity position is preferred; getLastPosition is only used when no entity
            // is present.
            Optional<BlockPos> live = citizen.getEntity().map(entity -> entity.blockPosition());
            if (live.isPresent()) {
                return live;
            }
            return Optional.ofNullable(citizen.getLastPosition());
        } catch (RuntimeException | LinkageError unavailable) {
            return Optional.empty();
        }
    }

    /** Home-proximity range in blocks for {@code GoalType.SETTLE_AT_HOME}. */
    public static final int GOAL_HOME_RADIUS = 16;

    /**
     * Assemble a {@link GoalEvalInput} from existing primitives. The caller
     * supplies {@code jobKey}, a {@code jobChanged} flag, and the day-time stamp.
     *
     * <p>The at-home flag is true when either signal holds:
     * <ul>
     *   <li>asleep - MineColonies' own {@link ICitizenData#isAsleep()} flag</li>
     *   <li>near home - {@link #bestEffortPositionOf} within
     *       {@link #GOAL_HOME_RADIUS} of {@link ICitizenData#getHomePosition}</li>
     * </ul>
     */
    public static GoalEvalInput goalEvalInputFor(ICitizenData citizen, String jobKey, boolean jobChanged, long dayTimeTicks) {
        // A blank job key counts as unemployed, matching the "" that jobKeyOf returns for no job.
        boolean hasJob = jobKey != null && !jobKey.isBlank();
        OptionalDouble xp = totalSkillXpOf(citizen);
        Optional<BlockPos> home = homePositionOf(citizen);
        boolean atHomeOrAsleep = citizenAsleep(citizen);
        // The position lookup is skipped when the citizen is already asleep or has no home.
        if (!atHomeOrAsleep && home.isPresent()) {
            Optional<BlockPos> pos = bestEffortPositionOf(citizen);
            // Squared distances are compared against 16 × 16 = 256. An offset of (10, 0, 12) gives
            // 244 and counts as home; (12, 0, 12) gives 288 and does not.
            atHomeOrAsleep = pos.isPresent() && pos.get().distSqr(home.get()) <= (double) (GOAL_HOME_RADIUS * GOAL_HOME_RADIUS);
        }
        // homeResolvable is simply whether a home position was recorded.
        return new GoalEvalInput(hasJob, jobChanged, xp, home.isPresent(), atHomeOrAsleep, dayTimeTicks);
    }

    /** Whether the player may manage this colony through MineColonies' own permissions. */
    public static boolean canManageColony(IColony colony, Player player) {
        try {
            // Management rights are tested with MineColonies' MANAGE_HUTS action.
            return colony != null && player != null && colony.getPermissions().hasPermission(player,
                    Action.MANAGE_HUTS);
        } catch (RuntimeException | LinkageError unavailable) {
            return false;
        }
    }

    /** MineColonies' current job registry path, or empty when the citizen has no job. */
    public static String jobKeyOf(ICitizenData citizen) {
        IJob<?> job = citizen.getJob();
        if (job == null) {
            return "";
        }
        var key = job.getJobRegistryEntry().getKey();
        // A job whose registry entry has no key is treated the same as no job.
        return key == null ? "" : key.getPath();
    }

    /**
     * The citizen's current entity health as a 0..1 fraction of its max health, or
     * {@code -1} when the entity is not resident in the world right now or its
     * max health is not positive.
     */
    public static float healthRatioOf(ICitizenData citizen) {
        Optional<AbstractEntityCitizen> entity = citizen.getEntity();
        if (entity.isEmpty()) {
            return -1F;
        }
        AbstractEntityCitizen citizenEntity = entity.get();
        float maxHealth = citizenEntity.getMaxHealth();
        // For example, 5 health of 20 max gives 0.25. The result is clamped to [0, 1], and -1
        // stays a separate "unavailable" sentinel.
        return maxHealth <= 0 ? -1F : Math.clamp(citizenEntity.getHealth() / maxHealth, 0F, 1F);
    }

    /**
     * The server level a colony belongs to, or empty when the colony is
     * unknown or its world is not a server level.
     */
    public static Optional<ServerLevel> colonyServerLevel(IColony colony) {
        try {
            // A colony whose world is not a ServerLevel yields empty.
            return colony != null && colony.getWorld() instanceof ServerLevel level
                    ? Optional.of(level) : Optional.empty();
        } catch (RuntimeException | LinkageError unavailable) {
            return Optional.empty();
        }
    }

    /** Resolve a live colony by id, empty when it no longer exists or access is unavailable. */
    public static Optional<IColony> findColonyById(int colonyId) {
        try {
            // The search ignores dimension; the first colony with a matching id is returned.
            return IColonyManager.getInstance().getAllColonies().stream()
                    .filter(colony -> colony.getID() == colonyId).findFirst();
        } catch (RuntimeException | LinkageError unavailable) {
            return Optional.empty();
        }
    }

    /**
     * The translation key of the citizen's {@link VisibleCitizenStatus}, or empty
     * when unavailable. Read-only.
     */
    public static Optional<String> visibleStatusKeyOf(ICitizenData citizen) {
        try {
            VisibleCitizenStatus status = citizen.getStatus();
            // A null status or a null translation key both give empty.
            return status == null ? Optional.empty() : Optional.ofNullable(status.getTranslationKey());
        } catch (RuntimeException | LinkageError unavailable) {
            return Optional.empty();
        }
    }

    /**
     * MineColonies' current citizen AI state as a string, or empty when the
     * entity is not loaded or is not an {@link EntityCitizen}. Read-only.
     */
    public static Optional<String> bestEffortAiStateOf(ICitizenData citizen) {
        try {
            var entity = citizen.getEntity().orElse(null);
            if (entity instanceof EntityCitizen concrete) {
                // The AI state is rendered with String.valueOf.
                Object state = concrete.getCitizenAI().getState();
                return state == null ? Optional.empty() : Optional.of(String.valueOf(state));
            }
            return Optional.empty();
        } catch (RuntimeException | LinkageError unavailable) {
            return Optional.empty();
        }
    }
}
