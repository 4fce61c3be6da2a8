/*
 * Registers the /minecoloniesai command tree with NeoForge and implements each subcommand as a
 * static handler that reads or changes citizen data through CitizenIntegration and the per-level
 * CitizenProfileRepository. Most handlers first resolve the colony the calling player stands in,
 * through colonyFor, resolvePlayerColony or withAuthorizedColony. They then look the citizen up by
 * ID, act, and report in chat. Each lookup sends its own failure message, so a handler only has to
 * return 0 when a lookup comes back empty. The voice handlers build a replacement VoiceProfile
 * from the resolved one and store it back. Handlers return Brigadier result ints: 0 on failure,
 * otherwise 1 or a count.
 */
package com.daltaren.minecoloniesai.command;

import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.permissions.Action;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.daltaren.minecoloniesai.ai.CitizenResponseProcessor;
import com.daltaren.minecoloniesai.ai.CitizenResponseText;
import com.daltaren.minecoloniesai.ai.SpeechData;
import com.daltaren.minecoloniesai.citizen.CitizenIdentity;
import com.daltaren.minecoloniesai.citizen.CitizenIntegration;
import com.daltaren.minecoloniesai.citizen.CitizenMemory;
import com.daltaren.minecoloniesai.citizen.CitizenProfile;
import com.daltaren.minecoloniesai.citizen.CitizenProfileRepository;
import com.daltaren.minecoloniesai.citizen.CitizenSnapshot;
import com.daltaren.minecoloniesai.citizen.PlayerCitizenConversation;
import com.daltaren.minecoloniesai.citizen.PlayerCitizenConversationService;
import com.daltaren.minecoloniesai.citizen.snapshot.Activity;
import com.daltaren.minecoloniesai.citizen.snapshot.Bio;
import com.daltaren.minecoloniesai.citizen.snapshot.CitizenWorldSnapshot;
import com.daltaren.minecoloniesai.citizen.snapshot.CitizenWorldSnapshotCollector;
import com.daltaren.minecoloniesai.citizen.snapshot.ColonyInfo;
import com.daltaren.minecoloniesai.citizen.snapshot.Coord;
import com.daltaren.minecoloniesai.citizen.snapshot.Environment;
import com.daltaren.minecoloniesai.citizen.snapshot.Location;
import com.daltaren.minecoloniesai.citizen.snapshot.Occupation;
import com.daltaren.minecoloniesai.citizen.snapshot.Surroundings;
import com.daltaren.minecoloniesai.citizen.snapshot.Vitals;
import com.daltaren.minecoloniesai.config.MineColoniesAIServerConfig;
import com.daltaren.minecoloniesai.mcai.McaiCitizenVoice;
import com.daltaren.minecoloniesai.social.SocialConversationManager;
import com.daltaren.minecoloniesai.voice.SpeechPriority;
import com.daltaren.minecoloniesai.voice.VoiceProfile;
import com.daltaren.minecoloniesai.voice.svc.SimpleVoiceChatRuntime;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.OptionalInt;
import java.util.Set;
import java.util.function.ToIntFunction;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

@EventBusSubscriber
public final class CitizenCommands {
    /**
     * Upper bound, in characters, for a stored reminder. normalizeReminder cuts longer input to
     * this length after trimming.
     */
    private static final int MAX_REMINDER_LENGTH = 280;
    /**
     * Shared failure text for the Animalese and social paths. resolvePlayerColony and
     * withAuthorizedColony send it both when the source is not a player and when the player stands
     * outside every colony.
     */
    private static final String NO_COLONY_MESSAGE =
            "You must be associated with a colony to change Animalese settings.";

    /**
     * Holds only static handlers and is never instantiated.
     */
    private CitizenCommands() {
    }

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        // Builds one literal root with every subcommand as a child. Permission level 2 is set on
        // each child, not on the root. citizens, profile, conversation, remember, memories,
        // forget, citizen, debug, reload and the whole voice branch need it. talk, animalese and
        // social are open to any source and do their own player and colony checks. Every ID
        // argument rejects values below 1 when the command is parsed.
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
        // greedyString arguments consume the rest of the input, so message, text, voice, model and
        // referenceVoiceId must come last and may contain spaces.
        dispatcher.register(Commands.literal("minecoloniesai")
                .then(Commands.literal("citizens")
                        .requires(source -> source.hasPermission(2))
                        .executes(context -> listCitizens(context.getSource())))
                .then(Commands.literal("profile").requires(source -> source.hasPermission(2))
                        .then(Commands.argument("id", IntegerArgumentType.integer(1))
                                .executes(context -> showProfile(context.getSource(), IntegerArgumentType.getInteger(context, "id")))))
                .then(Commands.literal("conversation").requires(source -> source.hasPermission(2))
                        .then(Commands.argument("first", IntegerArgumentType.integer(1))
                                .then(Commands.argument("second", IntegerArgumentType.integer(1))
                                        .executes(context -> startConversation(context.getSource(),
                                                IntegerArgumentType.getInteger(context, "first"),
                                                IntegerArgumentType.getInteger(context, "second"))))))
                .then(Commands.literal("talk")
                        .then(Commands.argument("id", IntegerArgumentType.integer(1))
                                .then(Commands.argument("message", StringArgumentType.greedyString())
                                        .executes(context -> talkToCitizen(context.getSource(), IntegerArgumentType.getInteger(context, "id"),
                                                StringArgumentType.getString(context, "message"))))))
                .then(voiceCommands())
                .then(animaleseCommands())
                .then(socialCommands())
                .then(Commands.literal("remember").requires(source -> source.hasPermission(2))
                        .then(Commands.argument("id", IntegerArgumentType.integer(1))
                        .then(Commands.argument("text", StringArgumentType.greedyString())
                        .executes(context -> rememberForCitizen(context.getSource(),
                                IntegerArgumentType.getInteger(context, "id"),
                                StringArgumentType.getString(context, "text"))))))
                .then(Commands.literal("memories").requires(source -> source.hasPermission(2))
                        .then(Commands.argument("id", IntegerArgumentType.integer(1))
                        .executes(context -> listMemories(context.getSource(),
                                IntegerArgumentType.getInteger(context, "id")))))
                .then(Commands.literal("forget").requires(source -> source.hasPermission(2))
                        .then(Commands.argument("id", IntegerArgumentType.integer(1))
                        .executes(context -> clearMemories(context.getSource(),
                                IntegerArgumentType.getInteger(context, "id")))))
                .then(Commands.literal("citizen").requires(source -> source.hasPermission(2))
                        .then(Commands.argument("id", IntegerArgumentType.integer(1))
                                .executes(context -> showCitizen(context.getSource(), IntegerArgumentType.getInteger(context, "id")))))
                .then(Commands.literal("debug").requires(source -> source.hasPermission(2))
                        .then(Commands.literal("snapshot")
                                .then(Commands.argument("colonyId", IntegerArgumentType.integer(1))
                                        .then(Commands.argument("citizenId", IntegerArgumentType.integer(1))
                                                .executes(context -> debugSnapshot(context.getSource(),
                                                        IntegerArgumentType.getInteger(context, "colonyId"),
                                                        IntegerArgumentType.getInteger(context, "citizenId")))))))
                .then(Commands.literal("reload").requires(source -> source.hasPermission(2))
                        .executes(context -> reload(context.getSource()))));
    }

    /**
     * /minecoloniesai debug snapshot <colonyId> <citizenId>
     * Captures and prints the read-only CitizenWorldSnapshot for one citizen to chat.
     */
    private static int debugSnapshot(CommandSourceStack source, int colonyId, int citizenId) {
        // Finds the colony by its ID rather than by the player's position, so this works from the
        // console or from anywhere in the world. Each failed lookup sends its own message and
        // returns 0.
        Optional<IColony> colony = CitizenIntegration.findColonyById(colonyId);
        if (colony.isEmpty()) {
            source.sendFailure(Component.literal("No loaded colony with ID #" + colonyId + "."));
            return 0;
        }

        Optional<ICitizenData> citizen = CitizenIntegration.findCitizenData(colony.get(), citizenId);
        if (citizen.isEmpty()) {
            source.sendFailure(Component.literal("No citizen with ID #" + citizenId
                    + " in colony #" + colonyId + " ('" + colony.get().getName() + "')."));
            return 0;
        }

        // Prefers the level the colony lives in, so world data comes from the colony's dimension.
        // The command source's level is used only when the colony's level is unavailable.
        ServerLevel level = CitizenIntegration.colonyServerLevel(colony.get())
                .orElse(source.getLevel());
        // The snapshot is captured once and printing reads only from that record, so every printed
        // line comes from a single capture rather than from repeated live reads.
        CitizenWorldSnapshot snapshot = CitizenWorldSnapshotCollector.capture(level, citizen.get());
        printWorldSnapshot(source, snapshot);
        return 1;
    }

    /**
     * Writes one chat line per snapshot section in a fixed order: identity, bio, colony and raid,
     * job, activity, vitals, location, environment, surroundings. Absent optional values are
     * rendered as n/a through opt and coordStr, so a missing value still produces a complete line.
     */
    private static void printWorldSnapshot(CommandSourceStack source, CitizenWorldSnapshot w) {
        CitizenIdentity id = w.identity();

        line(source, "=== Citizen World Snapshot ===");
        // Shows the serialized identity together with its three parts, so the serialized form can
        // be matched against dimension, colony and citizen IDs.
        line(source, "Identity: " + id.serialized()
                + "  (dim=" + id.dimensionId() + " colony=" + id.colonyId() + " citizen=" + id.citizenId() + ")");
        line(source, "Captured at gameTime: " + w.capturedAtGameTime());

        Bio bio = w.bio();
        // Adds the child marker only when child is true, after the age stage.
        line(source, "Bio: " + bio.name() + " | " + (bio.female() ? "female" : "male")
                + " | " + bio.ageStage() + (bio.child() ? " (child)" : ""));

        ColonyInfo colony = w.colony();
        line(source, "Colony: #" + colony.id() + " '" + colony.name() + "' | dim=" + colony.dimensionId()
                + " | day=" + opt(colony.day()) + " | happiness=" + opt(colony.overallHappiness()));
        // Raid figures appear only when raid info is available. Otherwise the whole part reads
        // unavailable instead of showing n/a for each field.
        line(source, "  Raid: " + (colony.raidInfoAvailable()
                ? (colony.raided() ? "RAIDED" : "not raided")
                        + " | level=" + opt(colony.raidLevel())
                        + " | nightsSinceLastRaid=" + opt(colony.nightsSinceLastRaid())
                : "unavailable"));

        Occupation job = w.job();
        // The job label falls back from the display name to the key and then to ?, and reads none
        // when hasJob is false. For example, a job with a key but no display name prints its key.
        line(source, "Job: " + (job.hasJob() ? job.jobDisplayName().orElse(job.jobKey().orElse("?")) : "none")
                + " | key=" + job.jobKey().orElse("-")
                + " | working=" + job.working()
                + " | idleAtJob=" + job.idleAtJob()
                + " | jobStatus=" + job.jobStatus().orElse("n/a")
                + " | leisureTime=" + opt(job.leisureTime()));
        line(source, "  Work building: pos=" + coordStr(job.workBuildingPosition())
                + " | level=" + opt(job.workBuildingLevel()));

        Activity activity = w.activity();
        // When no AI state can be read, it prints as unavailable, and the availability flag is
        // shown beside it.
        line(source, "Activity: visibleStatus=" + activity.visibleStatus().orElse("n/a")
                + " | aiState=" + activity.aiState().orElse("unavailable")
                + " (available=" + activity.aiStateAvailable() + ")");

        Vitals vitals = w.vitals();
        // Health and saturation use Locale.ROOT with two decimals, so 0.756 prints as 0.76 with a
        // dot on any server locale. An absent health ratio is labelled as an unloaded entity
        // rather than as n/a.
        String health = vitals.healthRatio().isPresent()
                ? String.format(Locale.ROOT, "%.2f", vitals.healthRatio().getAsDouble())
                : "unavailable (entity not loaded)";
        String saturation = vitals.saturation().isPresent()
                ? String.format(Locale.ROOT, "%.2f", vitals.saturation().getAsDouble())
                : "n/a";
        line(source, "Vitals: entityLoaded=" + vitals.entityLoaded() + " | health=" + health
                + " | saturation=" + saturation + "/" + vitals.maxSaturation()
                + " | nourishment=" + vitals.nourishment()
                + " | happiness=" + opt(vitals.happiness()));
        line(source, "  sick=" + vitals.sick() + " | hurt=" + vitals.hurt()
                + " | mourning=" + vitals.mourning() + " | asleep=" + vitals.asleep());

        Location loc = w.location();
        // The STALE marker is added only when positionStale is set, so a plain position is the
        // live one.
        line(source, "Location: entityLoaded=" + loc.entityLoaded()
                + " | position=" + coordStr(loc.position())
                + (loc.positionStale() ? " (STALE last-known)" : "")
                + " | home=" + coordStr(loc.homePosition())
                + " | work=" + coordStr(loc.workPosition()));

        Environment env = w.environment();
        line(source, "Environment: timeOfDay=" + env.timeOfDayTicks()
                + " | phase=" + env.dayPhase()
                + " | raining=" + env.raining()
                + " | thundering=" + env.thundering()
                + " | moonPhase=" + env.moonPhase());

        Surroundings sur = w.surroundings();
        // Only the sizes of the citizen, player and threat lists are printed, not their entries.
        line(source, "Surroundings: scanned=" + sur.scanned()
                + " | citizens=" + sur.citizens().size()
                + " | players=" + sur.players().size()
                + " | threats=" + sur.threats().size()
                + "  (milestone 1: surroundings are never scanned)");
    }

    /**
     * Every snapshot line goes through here as a success message with broadcasting to admins
     * turned off.
     */
    private static void line(CommandSourceStack source, String text) {
        source.sendSuccess(() -> Component.literal(text), false);
    }

    /**
     * An empty OptionalInt becomes n/a. For example, a colony day of 12 prints 12.
     */
    private static String opt(OptionalInt value) {
        return value.isPresent() ? Integer.toString(value.getAsInt()) : "n/a";
    }

    /**
     * Uses two decimals with Locale.ROOT, matching the vitals lines. For example, a happiness of
     * 7.5 prints 7.50.
     */
    private static String opt(OptionalDouble value) {
        return value.isPresent() ? String.format(Locale.ROOT, "%.2f", value.getAsDouble()) : "n/a";
    }

    /**
     * Formats a position as (x, y, z), for example (10, 64, -3), or as n/a when no position is
     * known.
     */
    private static String coordStr(Optional<Coord> coord) {
        return coord.map(c -> "(" + c.x() + ", " + c.y() + ", " + c.z() + ")").orElse("n/a");
    }

    private static int reload(CommandSourceStack source) {
        // Reloads the repository obtained for the source's level. The summary counts are sent
        // first, then each error as its own failure line. The reloaded count becomes the command
        // result, so a reload that loads nothing returns 0 even when there are no errors.
        CitizenProfileRepository.ReloadResult result = CitizenProfileRepository.get(source.getLevel()).reload();
        source.sendSuccess(() -> Component.literal(
                "MineColoniesAI reload: " + result.reloadedCount()
                        + " profile(s) reloaded, " + result.skippedCount() + " file(s) skipped."), false);
        result.errors().forEach(error -> source.sendFailure(Component.literal(" - " + error)));
        return result.reloadedCount();
    }

    private static LiteralArgumentBuilder<CommandSourceStack> voiceCommands() {
        // Level 2 on the voice literal covers every child. list, info and status all show the same
        // summary, and set and model both store an RVC model ID through setVoice. Brigadier checks
        // numeric ranges before any handler runs: pitch -24 to 24, index rate 0.0 to 1.0, protect
        // 0.0 to 0.5. Out-of-range input therefore never reaches setSetting. f0-method takes a
        // single word, so it cannot contain spaces.
        return Commands.literal("voice").requires(source -> source.hasPermission(2))
                .then(Commands.literal("list")
                        .then(Commands.argument("id", IntegerArgumentType.integer(1))
                        .executes(context -> showVoice(sourceOf(context), IntegerArgumentType.getInteger(context, "id")))))
                .then(Commands.literal("info")
                        .then(Commands.argument("id", IntegerArgumentType.integer(1))
                        .executes(context -> showVoice(sourceOf(context), IntegerArgumentType.getInteger(context, "id")))))
                .then(Commands.literal("status")
                        .then(Commands.argument("id", IntegerArgumentType.integer(1))
                        .executes(context -> showVoice(sourceOf(context), IntegerArgumentType.getInteger(context, "id")))))
                .then(Commands.literal("set")
                        .then(Commands.argument("id", IntegerArgumentType.integer(1))
                        .then(Commands.argument("voice", StringArgumentType.greedyString())
                        .executes(context -> setVoice(sourceOf(context),
                                IntegerArgumentType.getInteger(context, "id"),
                                StringArgumentType.getString(context, "voice"))))))
                .then(Commands.literal("model")
                        .then(Commands.argument("id", IntegerArgumentType.integer(1))
                        .then(Commands.argument("model", StringArgumentType.greedyString())
                        .executes(context -> setVoice(sourceOf(context),
                                IntegerArgumentType.getInteger(context, "id"),
                                StringArgumentType.getString(context, "model"))))))
                .then(Commands.literal("reference-voice")
                        .then(Commands.argument("id", IntegerArgumentType.integer(1))
                        .then(Commands.argument("referenceVoiceId", StringArgumentType.greedyString())
                        .executes(context -> setReferenceVoice(sourceOf(context),
                                IntegerArgumentType.getInteger(context, "id"),
                                StringArgumentType.getString(context, "referenceVoiceId"))))))
                .then(Commands.literal("pitch")
                        .then(Commands.argument("id", IntegerArgumentType.integer(1))
                        .then(Commands.argument("pitch", IntegerArgumentType.integer(-24, 24))
                        .executes(context -> setPitch(sourceOf(context),
                                IntegerArgumentType.getInteger(context, "id"),
                                IntegerArgumentType.getInteger(context, "pitch"))))))
                .then(Commands.literal("index-rate")
                        .then(Commands.argument("id", IntegerArgumentType.integer(1))
                        .then(Commands.argument("indexRate", DoubleArgumentType.doubleArg(0.0D, 1.0D))
                        .executes(context -> setSetting(sourceOf(context),
                                IntegerArgumentType.getInteger(context, "id"),
                                "indexRate", Double.toString(DoubleArgumentType.getDouble(context, "indexRate")),
                                "index rate")))))
                .then(Commands.literal("protect")
                        .then(Commands.argument("id", IntegerArgumentType.integer(1))
                        .then(Commands.argument("protect", DoubleArgumentType.doubleArg(0.0D, 0.5D))
                        .executes(context -> setSetting(sourceOf(context),
                                IntegerArgumentType.getInteger(context, "id"),
                                "protect", Double.toString(DoubleArgumentType.getDouble(context, "protect")), "protect")))))
                .then(Commands.literal("f0-method")
                        .then(Commands.argument("id", IntegerArgumentType.integer(1))
                        .then(Commands.argument("method", StringArgumentType.word())
                        .executes(context -> setF0Method(sourceOf(context),
                                IntegerArgumentType.getInteger(context, "id"),
                                StringArgumentType.getString(context, "method"))))));
    }

    private static LiteralArgumentBuilder<CommandSourceStack> animaleseCommands() {
        // Plain animalese reports the current state, and on, off and toggle change it. No
        // permission level is set here, because every change goes through withAuthorizedColony.
        return Commands.literal("animalese")
                .executes(context -> showAnimalese(context.getSource()))
                .then(Commands.literal("on")
                        .executes(context -> setAnimalese(context.getSource(), true)))
                .then(Commands.literal("off")
                        .executes(context -> setAnimalese(context.getSource(), false)))
                .then(Commands.literal("toggle")
                        .executes(context -> toggleAnimalese(context.getSource())));
    }

    private static int showAnimalese(CommandSourceStack source) {
        return resolvePlayerColony(source).map(colony -> {
            // Reading the state only needs the player to stand in a colony, not MANAGE_HUTS. The
            // repository stores the flag per colony, keyed by the colony's numeric ID.
            boolean enabled = CitizenProfileRepository.get(source.getLevel()).isAnimaleseEnabled(colony.getID());
            source.sendSuccess(() -> Component.literal("Animalese is currently "
                    + (enabled ? "ON" : "OFF") + " for '" + colony.getName() + "'."), false);
            return 1;
        }).orElse(0);
    }

    private static int setAnimalese(CommandSourceStack source, boolean enabled) {
        return withAuthorizedColony(source, colony -> {
            // Writes the chosen state only after withAuthorizedColony has passed. Choosing ON when
            // the state is already ON still reports ON and returns 1.
            CitizenProfileRepository.get(source.getLevel()).setAnimaleseEnabled(colony.getID(), enabled);
            source.sendSuccess(() -> Component.literal("Animalese is now "
                    + (enabled ? "ON" : "OFF") + " for your colony."), false);
            return 1;
        });
    }

    private static int toggleAnimalese(CommandSourceStack source) {
        return withAuthorizedColony(source, colony -> {
            CitizenProfileRepository store = CitizenProfileRepository.get(source.getLevel());
            // Reads and writes inside one action, so the new state is the inverse of the value
            // stored just before. Two toggles in a row restore the original state.
            boolean newState = !store.isAnimaleseEnabled(colony.getID());
            store.setAnimaleseEnabled(colony.getID(), newState);
            source.sendSuccess(() -> Component.literal("Animalese is now "
                    + (newState ? "ON" : "OFF") + " for your colony."), false);
            return 1;
        });
    }

    private static LiteralArgumentBuilder<CommandSourceStack> socialCommands() {
        // Plain social and social status both report the state. on, off and toggle go through
        // withAuthorizedColony.
        return Commands.literal("social")
                .executes(context -> showSocial(context.getSource()))
                .then(Commands.literal("status")
                        .executes(context -> showSocial(context.getSource())))
                .then(Commands.literal("on")
                        .executes(context -> setSocial(context.getSource(), true)))
                .then(Commands.literal("off")
                        .executes(context -> setSocial(context.getSource(), false)))
                .then(Commands.literal("toggle")
                        .executes(context -> toggleSocial(context.getSource())));
    }

    /**
     * Reads the server-default gate defensively: if the config value is unreadable (IllegalStateException),
     * falls back to true instead of letting the exception propagate out of the command.
     */
    private static boolean socialServerDefault() {
        try {
            // The true fallback also feeds toggleSocial, which flips the effective state computed
            // with it.
            return MineColoniesAIServerConfig.socialEnabled();
        } catch (IllegalStateException ignored) {
            return true;
        }
    }

    private static int showSocial(CommandSourceStack source) {
        return resolvePlayerColony(source).map(colony -> {
            CitizenProfileRepository store = CitizenProfileRepository.get(source.getLevel());
            boolean serverDefault = socialServerDefault();
            // The repository combines the colony's stored choice with the server default passed
            // in. The override text lets a player tell an explicit colony OFF apart from a default
            // OFF.
            boolean effective = store.isSocialEnabled(colony.getID(), serverDefault);
            String override = store.socialOverride(colony.getID())
                    .map(value -> value ? "colony override: ON" : "colony override: OFF")
                    .orElse("no colony override (following server default " + (serverDefault ? "ON" : "OFF") + ")");
            source.sendSuccess(() -> Component.literal("Automatic citizen conversations are "
                    + (effective ? "ON" : "OFF") + " for '" + colony.getName() + "' - " + override + "."), false);
            return 1;
        }).orElse(0);
    }

    private static int setSocial(CommandSourceStack source, boolean enabled) {
        return withAuthorizedColony(source, colony -> {
            CitizenProfileRepository.get(source.getLevel()).setSocialEnabled(colony.getID(), enabled);
            source.sendSuccess(() -> Component.literal("Automatic citizen conversations are now "
                    + (enabled ? "ON" : "OFF") + " for your colony."), false);
            return 1;
        });
    }

    private static int toggleSocial(CommandSourceStack source) {
        return withAuthorizedColony(source, colony -> {
            CitizenProfileRepository store = CitizenProfileRepository.get(source.getLevel());
            // Flips the effective state, which takes the server default into account, so the
            // toggle inverts what showSocial reports. The result is then written for the colony
            // whether or not it matches the default.
            boolean newState = !store.isSocialEnabled(colony.getID(), socialServerDefault());
            store.setSocialEnabled(colony.getID(), newState);
            source.sendSuccess(() -> Component.literal("Automatic citizen conversations are now "
                    + (newState ? "ON" : "OFF") + " for your colony."), false);
            return 1;
        });
    }

    /**
     * Resolves the player's current colony; sends the standard "must be associated with a colony" failure and
     * returns empty otherwise. Used by the status commands.
     */
    private static java.util.Optional<IColony> resolvePlayerColony(CommandSourceStack source) {
        // Resolves the colony like the first half of withAuthorizedColony, but returns the colony
        // instead of running an action and checks no permission. This lets the status commands
        // work for any player standing in a colony.
        ServerPlayer player;
        try {
            // getPlayerOrException throws when the source is not a player, for example the server
            // console. That case gets the same message as standing outside a colony.
            player = source.getPlayerOrException();
        } catch (Exception exception) {
            source.sendFailure(Component.literal(NO_COLONY_MESSAGE));
            return java.util.Optional.empty();
        }
        // The colony is chosen by the player's block position in their current level, not by
        // ownership. A player who belongs to a colony elsewhere still fails here while standing
        // outside it.
        java.util.Optional<IColony> colony = CitizenIntegration.colonyAt(player.serverLevel(), player.blockPosition());
        // The failure text is sent here, so callers only map the empty result to 0.
        if (colony.isEmpty()) {
            source.sendFailure(Component.literal(NO_COLONY_MESSAGE));
        }
        return colony;
    }

    /**
     * Resolves the player's current colony and runs the given action against it. Allowed for server
     * operators, otherwise only with MANAGE_HUTS permission in that colony.
     */
    private static int withAuthorizedColony(CommandSourceStack source, ToIntFunction<IColony> action) {
        // Checks run in the order player, colony at the player's position, permission. Each failed
        // step sends one message and returns 0 without running the action.
        ServerPlayer player;
        try {
            player = source.getPlayerOrException();
        } catch (Exception exception) {
            source.sendFailure(Component.literal(NO_COLONY_MESSAGE));
            return 0;
        }
        java.util.Optional<IColony> colony = CitizenIntegration.colonyAt(player.serverLevel(), player.blockPosition());
        if (colony.isEmpty()) {
            source.sendFailure(Component.literal(NO_COLONY_MESSAGE));
            return 0;
        }

        // Both flags are evaluated before the call, so the colony permission lookup also runs for
        // operators. Operator level 2 is enough on its own; otherwise MANAGE_HUTS in this colony
        // is required.
        if (!canManageColonySettings(source.hasPermission(2), colony.get().getPermissions().hasPermission(player, Action.MANAGE_HUTS))) {
            source.sendFailure(Component.literal("You do not have permission to change colony settings for '"
                    + colony.get().getName() + "'."));
            return 0;
        }
        // The action's int becomes the command result, and every action passed here returns 1.
        return action.applyAsInt(colony.get());
    }

    /**
     * Grants when either flag is true. An operator without MANAGE_HUTS passes, a non-operator with
     * it passes, and only false with false is refused.
     */
    static boolean canManageColonySettings(boolean isServerOperator, boolean hasManageHutsPermission) {
        return isServerOperator || hasManageHutsPermission;
    }

    private static int listCitizens(CommandSourceStack source) {
        // colonyFor has already sent a failure when it returns null, so returning 0 is all that
        // remains.
        IColony colony = colonyFor(source);
        if (colony == null) {
            return 0;
        }
        List<ICitizenData> citizens = CitizenIntegration.citizensIn(colony);
        source.sendSuccess(() -> Component.literal("Colony '" + colony.getName() + "' has " + citizens.size() + " citizens:"), false);
        citizens.forEach(citizen -> source.sendSuccess(() -> Component.literal(" - #" + citizen.getId() + " " + citizen.getName()), false));
        // Returns the citizen count as the command result. An empty colony therefore yields 0,
        // although its header line is still sent as a success.
        return citizens.size();
    }

    /**
     * Helper used throughout the voice subtree in place of context.getSource().
     */
    private static CommandSourceStack sourceOf(CommandContext<CommandSourceStack> context) {
        return context.getSource();
    }

    private static int showVoice(CommandSourceStack source, int citizenId) {
        return voiceCitizen(source, citizenId).map(citizen -> {
            // Runs ensureDefaultVoice before resolving the profile, so a citizen with no stored
            // voice still shows values. The RVC figures come from the profile's effective
            // accessors.
            CitizenIntegration.ensureDefaultVoice(source.getLevel(), citizen);
            var profile = CitizenProfileRepository.get(source.getLevel())
                    .resolve(CitizenIdentity.from(citizen));
            source.sendSuccess(() -> Component.literal("Voice for #" + citizen.getId() + " " + citizen.getName() + ":"), false);
            // A blank reference voice ID is shown as (none).
            source.sendSuccess(() -> Component.literal("  CosyVoice Reference Voice: "
                    + (profile.referenceVoiceId().isBlank() ? "(none)" : profile.referenceVoiceId())), false);
            source.sendSuccess(() -> Component.literal("  RVC Model: " + profile.effectiveRvcModelId()
                    + " | pitch " + profile.effectiveRvcPitch()
                    + " | index rate " + profile.effectiveRvcIndexRate()
                    + " | protect " + profile.effectiveRvcProtect()
                    + " | f0 method " + profile.effectiveRvcF0Method()), false);
            // This line shows the server's RVC config, which is the same for every citizen.
            source.sendSuccess(() -> Component.literal("RVC runtime: enabled=" + MineColoniesAIServerConfig.rvcEnabled()
                    + " | endpoint=" + MineColoniesAIServerConfig.rvcEndpoint()), false);
            return 1;
        }).orElse(0);
    }

    /**
     * Both voice set and voice model end here. For example, voice model 4 elder stores elder,
     * while elder.pth or models/elder is refused before any lookup.
     */
    private static int setVoice(CommandSourceStack source, int citizenId, String voiceId) {
        // The checks run before the citizen lookup, so bad input fails even for an unknown ID. The
        // stored value is trimmed, so " elder " is saved as "elder", and the suffix is checked on
        // the trimmed value.
        if (voiceId == null || voiceId.isBlank()
                || voiceId.contains("/") || voiceId.contains("\\") || voiceId.trim().endsWith(".pth")) {
            source.sendFailure(Component.literal("Provide a non-empty RVC model ID without a path or .pth suffix."));
            return 0;
        }
        return voiceCitizen(source, citizenId).map(citizen -> {
            CitizenProfileRepository store = CitizenProfileRepository.get(source.getLevel());
            var profile = store.resolve(CitizenIdentity.from(citizen));
            // The fifth constructor argument is the RVC model ID, the same position that
            // setSetting fills from rvcModelId(). All other fields, including the settings, are
            // passed through from the resolved profile.
            store.put(new VoiceProfile(profile.citizen(), profile.backendId(), profile.voiceModelId(),
                    profile.speakerId(), voiceId.trim(), profile.referenceVoiceId(), profile.settings()));
            source.sendSuccess(() -> Component.literal("Assigned voice " + voiceId.trim()
                    + " to " + citizen.getName() + "."), false);
            return 1;
        }).orElse(0);
    }

    private static int setReferenceVoice(CommandSourceStack source, int citizenId, String referenceVoiceId) {
        // Validation runs before the citizen lookup, so an invalid value fails even for a citizen
        // that does not exist. The validator's error text is shown unchanged.
        McaiCitizenVoice.ReferenceVoiceResult validation =
                McaiCitizenVoice.validateReferenceVoice(false, referenceVoiceId);
        if (!validation.valid()) {
            source.sendFailure(Component.literal(validation.error()));
            return 0;
        }
        return voiceCitizen(source, citizenId).map(citizen -> {
            CitizenProfileRepository store = CitizenProfileRepository.get(source.getLevel());
            // Stores the ID returned by validation rather than the raw argument, and the success
            // message echoes that same value.
            store.assignCustomReferenceVoice(CitizenIdentity.from(citizen), validation.referenceVoiceId());
            source.sendSuccess(() -> Component.literal("Assigned CosyVoice reference voice "
                    + validation.referenceVoiceId() + " to " + citizen.getName() + "."), false);
            return 1;
        }).orElse(0);
    }

    private static int setPitch(CommandSourceStack source, int citizenId, int pitch) {
        // Brigadier has already limited pitch to -24..24. The value is stored as a string setting,
        // so -5 becomes "-5".
        return setSetting(source, citizenId, "pitch", Integer.toString(pitch), "pitch");
    }

    private static int setF0Method(CommandSourceStack source, int citizenId, String method) {
        // The match is exact and case-sensitive, so rmvpe passes but RMVPE is refused before any
        // citizen lookup.
        if (!Set.of("harvest", "crepe", "rmvpe", "pm").contains(method)) {
            source.sendFailure(Component.literal("Unsupported F0 method. Use harvest, crepe, rmvpe, or pm."));
            return 0;
        }
        return setSetting(source, citizenId, "f0Method", method, "F0 method");
    }

    /**
     * Shared path for pitch, index rate, protect and F0 method. key names the entry in the
     * settings map, and label only appears in the reply. For example, key protect with value 0.33
     * adds or replaces protect=0.33 and leaves other keys as they were.
     */
    private static int setSetting(CommandSourceStack source, int citizenId, String key, String value, String label) {
        return voiceCitizen(source, citizenId).map(citizen -> {
            // As in showVoice: a default assigned after this would replace the setting.
            CitizenIntegration.ensureDefaultVoice(source.getLevel(), citizen);
            CitizenProfileRepository store = CitizenProfileRepository.get(source.getLevel());
            var profile = store.resolve(CitizenIdentity.from(citizen));
            // Copies the settings into a new HashMap before the put, so the resolved profile's own
            // map is never written to. The copy then goes into the replacement profile.
            Map<String, String> settings = new HashMap<>(profile.settings());
            settings.put(key, value);
            // Every other field, including the RVC model ID, is carried over from the resolved
            // profile, so changing one setting never resets the model.
            store.put(new VoiceProfile(profile.citizen(), profile.backendId(), profile.voiceModelId(),
                    profile.speakerId(), profile.rvcModelId(), profile.referenceVoiceId(), settings));
            source.sendSuccess(() -> Component.literal("Set " + citizen.getName() + " " + label + " to " + value + "."), false);
            return 1;
        }).orElse(0);
    }

    /**
     * Resolves the caller's colony, then scans its citizen list for the ID. When the citizen is
     * missing, it sends the failure itself. An empty result therefore means a message was already
     * sent, and voice handlers map it straight to 0.
     */
    private static java.util.Optional<ICitizenData> voiceCitizen(CommandSourceStack source, int citizenId) {
        IColony colony = colonyFor(source);
        if (colony == null) {
            return java.util.Optional.empty();
        }
        java.util.Optional<ICitizenData> citizen = CitizenIntegration.citizensIn(colony).stream()
                .filter(value -> value.getId() == citizenId).findFirst();
        if (citizen.isEmpty()) {
            source.sendFailure(Component.literal("No citizen with ID #" + citizenId
                    + " exists in '" + colony.getName() + "'."));
        }
        return citizen;
    }

    private static int showCitizen(CommandSourceStack source, int citizenId) {
        IColony colony = colonyFor(source);
        // findCitizen yields a CitizenSnapshot, which sendSnapshot renders. A missing ID sends the
        // standard not-found text and returns 0.
        return colony == null ? 0 : CitizenIntegration.findCitizen(colony, citizenId)
                .map(snapshot -> sendSnapshot(source, snapshot))
                .orElseGet(() -> {
                    source.sendFailure(Component.literal("No citizen with ID #" + citizenId
                            + " exists in '" + colony.getName() + "'."));
                    return 0;
                });
    }

    private static int showProfile(CommandSourceStack source, int citizenId) {
        IColony colony = colonyFor(source);
        // Uses the same list scan as voiceCitizen but prints the citizen's stored profile: last
        // known name, traits, and the counts of memories and relationships.
        return colony == null ? 0 : CitizenIntegration.citizensIn(colony).stream()
                .filter(citizen -> citizen.getId() == citizenId).findFirst()
                .map(citizen -> {
                    CitizenProfile profile = CitizenIntegration.profile(source.getLevel(), citizen);
                    source.sendSuccess(() -> Component.literal("Profile for #" + citizen.getId() + " " + profile.lastKnownName()), false);
                    source.sendSuccess(() -> Component.literal("Traits: " + profile.traits()), false);
                    source.sendSuccess(() -> Component.literal("Memories: " + profile.memories().size()
                            + " | Relationships: " + profile.relationshipCount()), false);
                    return 1;
                })
                .orElseGet(() -> {
                    source.sendFailure(Component.literal("No citizen with ID #" + citizenId
                            + " exists in '" + colony.getName() + "'."));
                    return 0;
                });
    }

    /**
     * Rejects equal IDs before looking anything up, then requires both citizens to be in the
     * caller's colony. Whether the conversation can start is decided by SocialConversationManager,
     * and its message is sent on both success and failure.
     */
    private static int startConversation(CommandSourceStack source, int firstId, int secondId) {
        IColony colony = colonyFor(source);
        if (colony == null) {
            return 0;
        }
        if (firstId == secondId) {
            source.sendFailure(Component.literal("Choose two different citizens."));
            return 0;
        }
        List<ICitizenData> citizens = CitizenIntegration.citizensIn(colony);
        // Each ID is found by its own scan of the same list, so either citizen may come first in
        // the colony's order.
        Optional<ICitizenData> first = citizens.stream().filter(citizen -> citizen.getId() == firstId).findFirst();
        Optional<ICitizenData> second = citizens.stream().filter(citizen -> citizen.getId() == secondId).findFirst();
        if (first.isEmpty() || second.isEmpty()) {
            source.sendFailure(Component.literal("Both citizen IDs must exist in '" + colony.getName() + "'."));
            return 0;
        }
        SocialConversationManager.CommandStartResult result =
                SocialConversationManager.startCommandConversation(source.getLevel(), first.get(), second.get());
        if (result.success()) {
            // Passes true as the broadcast flag, unlike the other replies here, so a started
            // conversation is also reported to other operators.
            source.sendSuccess(() -> Component.literal(first.get().getName() + " and " + second.get().getName()
                    + ": " + result.message()), true);
            return 1;
        }
        source.sendFailure(Component.literal(result.message()));
        return 0;
    }

    private static int talkToCitizen(CommandSourceStack source, int citizenId, String message) {
        // Open to any player standing in a colony, with no operator level required.
        IColony colony = colonyFor(source);
        if (colony == null) {
            return 0;
        }
        ServerPlayer player;
        try {
            player = source.getPlayerOrException();
        } catch (Exception exception) {
            source.sendFailure(Component.literal("Only a player can start a conversation with a citizen."));
            return 0;
        }
        return CitizenIntegration.citizensIn(colony).stream()
                .filter(citizen -> citizen.getId() == citizenId).findFirst()
                .map(citizen -> {
                    try {
                        // talk returns the conversation result. The same raw citizen response is
                        // then used twice: once processed into display text for chat and once
                        // turned into SpeechData for audio.
                        PlayerCitizenConversation conversation = PlayerCitizenConversationService.talk(player.serverLevel(), player, citizen, message);
                        CitizenResponseText responseText = CitizenResponseProcessor.process(conversation.citizenResponse());
                        SpeechData speechData = SpeechData.from(conversation.citizenResponse());
                        source.sendSuccess(() -> Component.literal(citizen.getName()
                                + ": \"" + responseText.displayText() + "\""), false);
                        // A voice playback failure sends a warning but still returns 1, because
                        // the text reply has already been shown.
                        if (!SimpleVoiceChatRuntime.speak(player, citizen, speechData,
                                SpeechPriority.PLAYER_DIRECTED, null)) {
                            source.sendFailure(Component.literal(
                                    "Citizen voice is unavailable because Simple Voice Chat is not ready or the citizen is unloaded."));
                        }
                        // The relationship line is skipped for 0. Positive values get an explicit
                        // +, and negative values keep their own sign, so 3 prints +3 and -2 prints
                        // -2.
                        if (conversation.relationshipChange() != 0) {
                            source.sendSuccess(() -> Component.literal("Relationship change: "
                                    + (conversation.relationshipChange() > 0 ? "+" : "")
                                    + conversation.relationshipChange()), false);
                        }
                        return 1;
                    } catch (IllegalArgumentException exception) {
                        source.sendFailure(Component.literal(exception.getMessage()));
                        return 0;
                    }
                })
                .orElseGet(() -> {
                    source.sendFailure(Component.literal("No citizen with ID #" + citizenId
                            + " exists in '" + colony.getName() + "'."));
                    return 0;
                });
    }

    private static int rememberForCitizen(CommandSourceStack source, int citizenId, String text) {
        // Checks run in the order colony, reminder text, player, citizen profile, each failing
        // with its own message.
        IColony colony = colonyFor(source);
        if (colony == null) {
            return 0;
        }
        // Trimming and capping happen before the empty check, so input made only of spaces is
        // refused.
        String reminder = normalizeReminder(text);
        if (reminder.isEmpty()) {
            source.sendFailure(Component.literal("Provide something for the citizen to remember."));
            return 0;
        }
        ServerPlayer player;
        try {
            player = source.getPlayerOrException();
        } catch (Exception exception) {
            source.sendFailure(Component.literal("Only a player can tell a citizen to remember something."));
            return 0;
        }
        return findCitizenProfile(source, colony, citizenId).map(profile -> {
            // The memory is stamped with the level's game time, which listMemories later turns
            // into a day number.
            long gameTime = source.getLevel().getGameTime();
            // Stored under the COMMAND category, with the speaking player's name inside the text.
            profile.remember(gameTime, "COMMAND", "Player " + player.getName().getString()
                    + " told me to remember: '" + reminder + "'");
            source.sendSuccess(() -> Component.literal("Citizen #" + citizenId + " (" + profile.lastKnownName()
                    + ") now remembers: '" + reminder + "' (" + profile.memoryCount() + " memory(ies) total)."), false);
            return 1;
        }).orElse(0);
    }

    private static int listMemories(CommandSourceStack source, int citizenId) {
        IColony colony = colonyFor(source);
        return colony == null ? 0 : findCitizenProfile(source, colony, citizenId).map(profile -> {
            // The result is the memory count, except that an empty list still returns 1 because
            // the profile was found.
            List<CitizenMemory> memories = profile.memories();
            source.sendSuccess(() -> Component.literal("Memories for #" + citizenId + " " + profile.lastKnownName()
                    + " (" + memories.size() + "):"), false);
            if (memories.isEmpty()) {
                source.sendSuccess(() -> Component.literal("None yet. This citizen remembers nothing."), false);
                return 1;
            }
            // Numbering starts at 1 for display. displayIndex is copied into its own variable so
            // each lambda captures a fixed value.
            for (int index = 0; index < memories.size(); index++) {
                CitizenMemory memory = memories.get(index);
                int displayIndex = index + 1;
                // A day is 24000 ticks, and integer division gives whole days counted from 0. For
                // example, game time 50000 shows day 2.
                source.sendSuccess(() -> Component.literal(displayIndex + ". ["
                        + memory.category() + "] " + memory.text()
                        + " (day " + (memory.gameTime() / 24000L) + ")"), false);
            }
            return memories.size();
        }).orElse(0);
    }

    private static int clearMemories(CommandSourceStack source, int citizenId) {
        IColony colony = colonyFor(source);
        return colony == null ? 0 : findCitizenProfile(source, colony, citizenId).map(profile -> {
            // Reads the count before clearMemories runs, so the reply reports what was removed. A
            // count of 1 gives memory and any other number gives memories, so 0 prints Cleared 0
            // memories. The command returns 1 in every found case.
            int cleared = profile.memoryCount();
            profile.clearMemories();
            source.sendSuccess(() -> Component.literal("Cleared " + cleared + " memor"
                    + (cleared == 1 ? "y" : "ies") + " from Citizen #" + citizenId + " "
                    + profile.lastKnownName() + "."), false);
            return 1;
        }).orElse(0);
    }

    private static Optional<CitizenProfile> findCitizenProfile(CommandSourceStack source, IColony colony, int citizenId) {
        // Looks the citizen up through findCitizenData and adds a hint about the citizens command
        // to the not-found text. On success it returns the profile that CitizenIntegration.profile
        // gives for the source's level.
        Optional<ICitizenData> citizen = CitizenIntegration.findCitizenData(colony, citizenId);
        if (citizen.isEmpty()) {
            source.sendFailure(Component.literal("No citizen with ID #" + citizenId
                    + " exists in '" + colony.getName() + "'. Double-check the id with /minecoloniesai citizens."));
            return Optional.empty();
        }
        return Optional.of(CitizenIntegration.profile(source.getLevel(), citizen.get()));
    }

    private static String normalizeReminder(String text) {
        // Trims, then cuts to MAX_REMINDER_LENGTH. For example, a 300-character reminder keeps its
        // first 280 characters.
        String reminder = text.trim();
        return reminder.length() <= MAX_REMINDER_LENGTH ? reminder : reminder.substring(0, MAX_REMINDER_LENGTH);
    }

    private static IColony colonyFor(CommandSourceStack source) {
        // Returns null rather than an Optional. Every failure path sends a message first, so
        // callers treat null as already reported. Non-player sources and players outside a colony
        // receive different messages.
        ServerPlayer player;
        try {
            player = source.getPlayerOrException();
        } catch (Exception exception) {
            source.sendFailure(Component.literal("This command must be run by a player standing inside a colony."));
            return null;
        }
        return CitizenIntegration.colonyAt(player.serverLevel(), player.blockPosition())
                .orElseGet(() -> {
                    source.sendFailure(Component.literal("You are not standing inside a MineColonies colony."));
                    return null;
                });
    }

    private static int sendSnapshot(CommandSourceStack source, CitizenSnapshot citizen) {
        // Prints four lines from a CitizenSnapshot, with saturation, happiness and skill XP shown
        // to two decimals, and always returns 1.
        source.sendSuccess(() -> Component.literal("Citizen #" + citizen.id() + ": " + citizen.name()), false);
        source.sendSuccess(() -> Component.literal("Colony: " + citizen.colonyName()
                + " | Child: " + citizen.child() + " | Paused: " + citizen.paused()
                + " | Asleep: " + citizen.asleep()), false);
        source.sendSuccess(() -> Component.literal(String.format("Saturation: %.2f | Happiness: %.2f | Skill XP: %.2f",
                citizen.saturation(), citizen.happiness(), citizen.totalSkillXp())), false);
        source.sendSuccess(() -> Component.literal("Last known position: " + citizen.lastKnownPosition()), false);
        return 1;
    }
}
