/*
 * Once a minute of server ticks, walks every MineColonies colony and each of its citizens and
 * updates that citizen's stored profile. Per citizen it records lifecycle, job and health, fires
 * emotion events for job changes, health drops, raids, sleep and eating, then settles emotions and
 * relationships, evaluates goals and makes sure the citizen has a voice. Game time and day are
 * read once per pass, and raid status once per colony.
 */
package com.daltaren.minecoloniesai.citizen;

import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.IColonyManager;

import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber
public final class CitizenProfileTracker {
    /**
     * 20 ticks per second times 60 gives 1200 ticks.
     */
    private static final int OBSERVATION_INTERVAL_TICKS = 20 * 60;

    private CitizenProfileTracker() {
    }

    @SubscribeEvent
    public static void observeCitizens(ServerTickEvent.Post event) {
        // Runs only on ticks 0, 1200, 2400 and so on.
        if (event.getServer().getTickCount() % OBSERVATION_INTERVAL_TICKS != 0) {
            return;
        }

        CitizenProfileRepository repository = CitizenProfileRepository.get(event.getServer().overworld());
        // Read the level and time once so every citizen in this pass sees a consistent time-of-day.
        net.minecraft.server.level.ServerLevel level = event.getServer().overworld();
        long gameTime = level.getGameTime();
        // With 24000 ticks per day, a gameTime of 50000 gives day 2.
        long day = gameTime / 24000L;

        IColonyManager.getInstance().getAllColonies().forEach(colony -> {
            // Colony-level context computed once per pass, not per citizen.
            boolean raided = CitizenIntegration.colonyRaided(colony);
            CitizenIntegration.citizensIn(colony).forEach(citizen ->
                    observeCitizen(repository, level, colony, citizen, raided, gameTime, day));
        });
    }

    private static void observeCitizen(CitizenProfileRepository repository, net.minecraft.server.level.ServerLevel level,
                                       IColony colony, ICitizenData citizen, boolean raided,
                                       long gameTime, long day) {
        // Also refreshes the stored name from MineColonies.
        var profile = repository.getOrCreate(CitizenIdentity.from(citizen), citizen.getName());

        CitizenObserver.observeLifecycle(profile, citizen.isChild(), colony.getName(), gameTime, day);

        // Capture the prior job key BEFORE observeJob mutates it.
        String previousJobKey = profile.lastKnownJob();
        String currentJobKey = CitizenIntegration.jobKeyOf(citizen);
        CitizenObserver.observeJob(profile, currentJobKey, gameTime, day);
        // An empty previous key is skipped: "" to "farmer" gives false, "farmer" to "miner" gives
        // true.
        boolean jobChanged = !previousJobKey.isEmpty() && !profile.lastKnownJob().equals(previousJobKey);
        if (jobChanged) {
            CitizenEmotionEvents.onJobChanged(profile, gameTime);
        }
        // Unlike jobChanged, this also counts the first job assignment (previous key empty).
        boolean realJobTransition = !profile.lastKnownJob().equals(previousJobKey);
        // observeHealth returns true when it judges the drop significant.
        if (CitizenObserver.observeHealth(profile, CitizenIntegration.healthRatioOf(citizen), gameTime)) {
            CitizenEmotionEvents.onSignificantHealthDrop(profile, gameTime);
        }

        // Ambient event triggers sensed from MineColonies state.
        if (raided) {
            CitizenEmotionEvents.onRaidActive(profile, gameTime);
        }
        if (CitizenIntegration.citizenAsleep(citizen)) {
            CitizenEmotionEvents.onRested(profile, gameTime);
        }
        if (CitizenIntegration.citizenEating(citizen)) {
            CitizenEmotionEvents.onAteFood(profile, gameTime);
        }

        // Settle emotional states, then relationship drift.
        CitizenEmotionEvents.settle(profile, gameTime);
        // Runs after this pass's emotion triggers so their effects are included before drift and
        // goals.
        CitizenRelationshipEvents.settle(profile, gameTime);

        // getDayTime modulo 24000 is the time of day within 0 to 23999; for example 30000 gives
        // 6000.
        CitizenGoalEvents.evaluate(profile, CitizenIntegration.goalEvalInputFor(citizen, currentJobKey,
                realJobTransition, level.getDayTime() % 24000L), gameTime);

        CitizenIntegration.ensureDefaultVoice(level, citizen);
    }
}
