/*
 * Builds the text context block a language model reads for one citizen, from a CitizenAIContext
 * that carries a UnifiedCitizenContext. render appends its sections in a fixed order to one
 * StringBuilder: ground truth rules, world state, work knowledge, nearby surroundings, operational
 * state, previous decision, force values, memories, relationships and addressee, with colony
 * reality and grounded locations written between them by other classes. The situation assessment
 * and personality sections are added only in verbose mode. Each helper writes a header, a short
 * framing sentence and bullet lines, and most free text passes through oneLine. Helpers that have
 * nothing to show return without writing anything. Callers check canRender first, because render
 * throws when the unified context is absent.
 */
package com.daltaren.minecoloniesai.ai;

import com.daltaren.minecoloniesai.citizen.CitizenMemory;
import com.daltaren.minecoloniesai.citizen.CitizenOperationalContext;
import com.daltaren.minecoloniesai.citizen.ForceValue;
import com.daltaren.minecoloniesai.citizen.PersonalityTrait;
import com.daltaren.minecoloniesai.citizen.snapshot.Activity;
import com.daltaren.minecoloniesai.citizen.snapshot.Bio;
import com.daltaren.minecoloniesai.citizen.snapshot.CitizenWorkFacts;
import com.daltaren.minecoloniesai.citizen.snapshot.CitizenWorldSnapshot;
import com.daltaren.minecoloniesai.citizen.snapshot.ColonyInfo;
import com.daltaren.minecoloniesai.citizen.snapshot.Coord;
import com.daltaren.minecoloniesai.citizen.snapshot.Environment;
import com.daltaren.minecoloniesai.citizen.snapshot.Location;
import com.daltaren.minecoloniesai.citizen.snapshot.NearbyCitizen;
import com.daltaren.minecoloniesai.citizen.snapshot.NearbyPlayer;
import com.daltaren.minecoloniesai.citizen.snapshot.Occupation;
import com.daltaren.minecoloniesai.citizen.snapshot.Surroundings;
import com.daltaren.minecoloniesai.citizen.snapshot.Threat;
import com.daltaren.minecoloniesai.citizen.snapshot.Vitals;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

/**
 * Renders a {@link UnifiedCitizenContext} into the authoritative context the AI reads.
 *
 * <h2>Section order</h2>
 * World Snapshot (AUTHORITATIVE CURRENT FACTS) -> Force Values -> Personality ->
 * Memories -> Relationships -> AI Interpretation. Project ownership and nearby work are emitted as
 * scoped sections so one citizen's work is never blended into another citizen's identity.
 *
 * <p>One line per item, capped at {@link #MAX_TEXT}.
 */
final class GroundedContextRenderer {
    /** Per-item text cap. */
    private static final int MAX_TEXT = 280;
    /** Maximum number of force values rendered. */
    private static final int MAX_FORCE_VALUES = 12;
    /** Maximum number of memories rendered. */
    private static final int MAX_MEMORIES = 8;

    /**
     * Private so the class cannot be instantiated; every member is static and reached through
     * canRender and render.
     */
    private GroundedContextRenderer() {
    }

    /** True when this request should render through the grounded path. */
    static boolean canRender(final CitizenAIContext context) {
        // Guards both failure paths of render: a null context would throw on its first
        // dereference, and a context without unified data makes render throw
        // IllegalArgumentException.
        return context != null && context.hasUnifiedContext();
    }

    /**
     * Renders the grounded context for {@code context} with full narration.
     *
     * @throws IllegalArgumentException if the context carries no {@link UnifiedCitizenContext}
     */
    static String render(final CitizenAIContext context) {
        // Full narration is the default, so this overload includes the situation assessment, the
        // personality section and the long addressee warning.
        return render(context, true);
    }

    /**
     * Renders the grounded context for {@code context}. When {@code verboseNarration} is false the
     * situation assessment and personality sections are omitted and the addressee notes are shortened.
     *
     * @throws IllegalArgumentException if the context carries no {@link UnifiedCitizenContext}
     */
    static String render(final CitizenAIContext context, final boolean verboseNarration) {
        // The null check runs before anything is appended, so a failing call never returns partial
        // text, and every later helper can dereference unified.world() without checking it.
        final UnifiedCitizenContext unified = context.unifiedContext();
        if (unified == null) {
            throw new IllegalArgumentException(
                    "render(...) requires a context with a UnifiedCitizenContext");
        }

        // 2048 is only the starting capacity. The builder grows as needed, so a long context is
        // never cut off here.
        final StringBuilder out = new StringBuilder(2048);
        // The rules come first so the model reads the precedence between blocks before any of the
        // facts those rules rank.
        appendGroundTruthRules(out);
        // World state is written before the work, surroundings and character sections. The rule
        // text and the world header both tell the model that nothing below may contradict it.
        appendWorldState(out, unified.world());
        ColonyRealityRenderer.append(out, context.speakerRealityProfile());
        appendWorkKnowledge(out, context, unified);
        OllamaCitizenAIProvider.appendGroundedLocations(out, context);
        appendSurroundings(out, unified.world().surroundings());
        appendOperationalContext(out, context.operationalContext());
        // assess is called only inside this branch, so non-verbose renders skip both the
        // assessment text and the work of computing it.
        if (verboseNarration) {
            appendSituationAssessment(out, CitizenSituationAssessment.assess(context));
        }
        // Decision continuity, force values, memories, relationships and addressee are written in
        // both modes. Only the assessment above and the personality below depend on
        // verboseNarration.
        appendDecisionContinuity(out, context.decisionContinuity());
        appendForceValues(out, unified.forceValues());
        if (verboseNarration) {
            appendPersonality(out, unified.personality());
        }
        appendMemories(out, unified.memories());
        appendRelationships(out, context, unified);
        appendAddressee(out, context, unified, verboseNarration);
        return out.toString();
    }

    // ---- Ground Truth Hierarchy ------------------------------------------------

    /**
     * Tells the model, in authored order, how to weight the blocks below.
     */
    private static void appendGroundTruthRules(final StringBuilder out) {
        out.append("=== GROUND TRUTH RULES ===\n");
        out.append("These decide which facts win when the information below disagrees with itself, most authoritative first:\n");
        // Tiers are listed in the order of GroundTruthRules.HIERARCHY, and the header line tells
        // the model that this order runs from most to least authoritative. Each tier's label comes
        // from sectionLabel, so the names match the section headers below.
        for (final GroundTruthTier tier : GroundTruthRules.HIERARCHY) {
            out.append("- ").append(sectionLabel(tier)).append(": ")
                    .append(OllamaCitizenAIProvider.oneLine(tier.rule())).append('\n');
        }
        out.append(OllamaCitizenAIProvider.oneLine(GroundTruthRules.SYSTEM_RULES_NOTE)).append('\n');
        out.append("How to use the context that follows:\n");
        out.append("- Interpret what you are given. Do not invent this citizen's current reality.\n");
        out.append("- Do not claim a current job, task, or activity that differs from WORLD STATE.\n");
        out.append("- A building existing, or being usable for something, does not mean that activity is happening now. A job title does not mean a citizen is doing that job right now. State current activity only where a section below gives an authoritative fact for it; otherwise it is UNKNOWN and you must not invent it.\n");
        out.append("- Do not claim a location, health, or condition that differs from WORLD STATE.\n");
        out.append("- Do not invent events, people, places, possessions, or relationships the context does not support.\n");
        out.append("- If the context does not establish something, do not state it as fact; be vague or say you are not sure.\n");
        out.append("- Memories are past events. Treat them as history that may be stale, never as proof of the present.\n");
        out.append("- Force Values are authoritative about who this citizen is, but never override a physical or current-world fact.\n");
        out.append("- \"Current project\" is UNKNOWN unless the YOUR CURRENT WORK section names one. Never adopt, name, guess, or imply a project that is not stated there. Another citizen's project is theirs, not yours.\n");
        out.append("- A citizen's name is only a label. It carries no abilities, history, job, possessions, relationships, or lore. Never infer any fact from a name.\n");
        out.append("- Keep this citizen's personality in your wording, tone, and reactions.\n");
    }

    private static void appendWorkKnowledge(final StringBuilder out,
                                            final CitizenAIContext context,
                                            final UnifiedCitizenContext unified) {
        // ownFacts is null when the job carries no work facts. permit receives it together with
        // memories and gossip, and decides what this citizen may state about its own work and
        // other citizens' work.
        final CitizenWorkFacts ownFacts = unified.world().job().workFacts().orElse(null);
        CitizenKnowledgeGate.PermittedWorkKnowledge permitted =
                CitizenKnowledgeGate.permit(ownFacts, unified.memories(), context.gossipSnippets());
        // The permitted knowledge is rebuilt against the projects of citizens currently seen
        // nearby. The value statuses switched on below are read from this refreshed result.
        permitted = permitted.refreshedWith(liveProjectsByName(unified.world().surroundings()));
        final CitizenKnowledgeGate.PermittedWorkKnowledge.OwnWork own = permitted.ownWork();

        out.append("\n=== YOUR CURRENT WORK — AUTHORITATIVE ===\n");
        out.append("Read your occupation and project from here only. If Current project is UNKNOWN you have no project: do not name, invent, adopt, or imply one.\n");
        // A blank occupation is written as "none", so the line is never empty.
        out.append("- Occupation: ").append(own.occupation().isBlank()
                ? "none" : OllamaCitizenAIProvider.oneLine(own.occupation())).append('\n');
        // The ownership line always matches the project line. A project gives "YOUR ACTIVE ...
        // WORK ORDER", and no project gives UNKNOWN plus "NO ACTIVE WORK ORDER", so the model
        // never sees a project without an owner statement.
        if (own.hasProject()) {
            out.append("- Current project: ").append(OllamaCitizenAIProvider.oneLine(own.project()));
            // The stage is written in parentheses only when it is non-blank. For example, project
            // Mill at stage framing renders "Mill (framing)".
            if (!own.projectStage().isBlank()) {
                out.append(" (").append(OllamaCitizenAIProvider.oneLine(own.projectStage())).append(')');
            }
            out.append('\n');
            out.append("- Ownership: THIS IS YOUR ACTIVE MINECOLONIES WORK ORDER\n");
        } else {
            out.append("- Current project: UNKNOWN\n");
            out.append("- Ownership: NO ACTIVE WORK ORDER ASSIGNED TO YOU\n");
        }

        final List<CitizenKnowledgeGate.PermittedWorkKnowledge.OtherWork> others =
                permitted.knownOtherWork();
        // When the gate permits nothing about other citizens, the whole OTHER CITIZENS' WORK
        // section, header included, is left out.
        if (others.isEmpty()) {
            return;
        }

        out.append("\n=== OTHER CITIZENS' WORK — WHAT YOU HAVE BEEN TOLD; NOT YOURS ===\n");
        out.append("Each line is another citizen's project. It belongs to them. You may ask "
                + "them about it or refer to it as theirs; you must never speak of it as your own work.\n");
        for (final CitizenKnowledgeGate.PermittedWorkKnowledge.OtherWork other : others) {
            out.append("- ").append(OllamaCitizenAIProvider.oneLine(other.citizenName())).append(" — ");
            // Each status produces a different sentence. For example, UPDATED_CURRENT with project
            // Mill and remembered Bakery for citizen A renders "- A — current project: Mill (their
            // active work order; you had earlier heard Bakery)". Any other status writes nothing
            // after the dash, and the line still ends with a newline.
            switch (other.valueStatus()) {
                case CONFIRMED_CURRENT ->
                        out.append("current project: ").append(OllamaCitizenAIProvider.oneLine(other.project()))
                                .append(" — their active work order");
                case UPDATED_CURRENT ->
                        out.append("current project: ").append(OllamaCitizenAIProvider.oneLine(other.project()))
                                .append(" (their active work order; you had earlier heard ")
                                .append(OllamaCitizenAIProvider.oneLine(other.rememberedProject())).append(')');
                case REMEMBERED -> {
                    out.append("current project: ")
                            .append(OllamaCitizenAIProvider.oneLine(other.rememberedProject()))
                            .append(" — their project as you last heard it");
                    // The second-hand note is added only for REMEMBERED entries whose source is
                    // GOSSIP. The "may be out of date" clause follows in every REMEMBERED case.
                    if (other.source()
                            == CitizenKnowledgeGate.PermittedWorkKnowledge.KnowledgeSource.GOSSIP) {
                        out.append(" (heard second-hand)");
                    }
                    out.append(", may be out of date");
                }
                // NO_LONGER_ACTIVE keeps the remembered project but says plainly that no work
                // order is held now, so the model does not present old work as current.
                case NO_LONGER_ACTIVE ->
                        out.append("you were told they were working on ")
                                .append(OllamaCitizenAIProvider.oneLine(other.rememberedProject()))
                                .append(", but they hold no active work order now");
                default -> {
                }
            }
            out.append('\n');
        }
    }

    /**
     * Keys are stripped citizen names, and values are their current project, with blank projects
     * turned into an empty Optional. An entry therefore means "seen nearby", with or without a
     * project. If two citizens share a name, the later put replaces the earlier value, and the key
     * keeps its first insertion position. The result is an immutable empty map when nothing was
     * scanned or no citizens were seen.
     */
    private static Map<String, Optional<String>> liveProjectsByName(
            final Surroundings surroundings) {
        if (surroundings == null || !surroundings.scanned() || surroundings.citizens().isEmpty()) {
            return Map.of();
        }
        final Map<String, Optional<String>> live = new LinkedHashMap<>();
        for (final NearbyCitizen citizen : surroundings.citizens()) {
            // Null entries and null or blank names are skipped, because such a citizen cannot be
            // matched by name.
            if (citizen == null || citizen.name() == null || citizen.name().isBlank()) {
                continue;
            }
            live.put(citizen.name().strip(),
                    citizen.currentProject().filter(project -> !project.isBlank()));
        }
        return live;
    }

    /** Maps tiers to human section labels the model can key on. */
    private static String sectionLabel(final GroundTruthTier tier) {
        // The switch expression covers every enum constant and has no default, so adding a
        // GroundTruthTier without a case here stops compilation instead of printing an unlabeled
        // tier.
        return switch (tier) {
            case WORLD_SNAPSHOT -> "WORLD STATE";
            case FORCE_VALUES -> "FORCE VALUES";
            case PERSONALITY -> "PERSONALITY";
            case MEMORIES -> "MEMORIES";
            case RELATIONSHIPS -> "RELATIONSHIPS";
            case AI_INTERPRETATION -> "YOUR INTERPRETATION";
        };
    }

    // ---- Sections --------------------------------------------------------------

    private static void appendWorldState(final StringBuilder out, final CitizenWorldSnapshot world) {
        out.append("\n=== WORLD STATE — AUTHORITATIVE CURRENT FACTS ===\n");
        out.append("Read job, activity, health, hunger, position, time and weather from here only. Nothing below may contradict this.\n");

        final Bio bio = world.bio();
        out.append("- Name: ").append(OllamaCitizenAIProvider.oneLine(bio.name())).append('\n');
        // Age is only the child flag: any citizen who is not a child is written as "adult".
        out.append("- Age: ").append(bio.child() ? "child" : "adult").append('\n');

        final ColonyInfo colony = world.colony();
        out.append("- Colony: ").append(OllamaCitizenAIProvider.oneLine(colony.name()));
        // The colony day is appended only when present. For example, colony X on day 12 renders "-
        // Colony: X (day 12)".
        colony.day().ifPresent(day -> out.append(" (day ").append(day).append(')'));
        out.append('\n');

        final Occupation job = world.job();
        out.append("- Current job: ");
        // When hasJob is true, the job line always has a state suffix. working is checked before
        // idleAtJob, so a citizen flagged as both is reported as working.
        if (job.hasJob()) {
            // Blank names count as absent: fall back to the job key, then a neutral placeholder.
            final String name = job.jobDisplayName()
                    .filter(text -> !text.isBlank())
                    .or(() -> job.jobKey().filter(key -> !key.isBlank()))
                    .orElse("has a job (name unavailable)");
            out.append(OllamaCitizenAIProvider.oneLine(name));
            if (job.working()) {
                out.append(" — currently working");
            } else if (job.idleAtJob()) {
                out.append(" — currently idle at work");
            } else {
                out.append(" — not currently working");
            }
        } else {
            out.append("no assigned job");
        }
        out.append('\n');
        // Job status gets its own line only when present and non-blank. Otherwise the line is
        // omitted rather than written empty.
        job.jobStatus().filter(value -> !value.isBlank()).ifPresent(status ->
                out.append("- Job status: ").append(OllamaCitizenAIProvider.oneLine(status)).append('\n'));

        final Activity activity = world.activity();
        // Activity is chosen by precedence: the AI state if it is available and non-blank, else
        // the non-blank visible status, else "unknown". Each get() is reached only after the same
        // filtered Optional was checked for presence.
        if (activity.aiStateAvailable() && activity.aiState().filter(value -> !value.isBlank()).isPresent()) {
            out.append("- Current activity: ")
                    .append(OllamaCitizenAIProvider.oneLine(activity.aiState().get())).append('\n');
        } else if (activity.visibleStatus().filter(value -> !value.isBlank()).isPresent()) {
            out.append("- Current activity: ")
                    .append(OllamaCitizenAIProvider.oneLine(activity.visibleStatus().get())).append('\n');
        } else {
            out.append("- Current activity: unknown\n");
        }

        final Vitals vitals = world.vitals();
        // The ratio is scaled to a whole percentage. For example, 0.456 becomes 45.6, Math.round
        // gives 46, and the output is "46% of maximum". An absent ratio is reported as the entity
        // not being loaded.
        if (vitals.healthRatio().isPresent()) {
            out.append("- Health: ")
                    .append((int) Math.round(vitals.healthRatio().getAsDouble() * 100.0))
                    .append("% of maximum\n");
        } else {
            out.append("- Health: unknown (entity not currently loaded)\n");
        }
        out.append("- Nourishment: ").append(OllamaCitizenAIProvider.oneLine(vitals.nourishment())).append('\n');

        // Conditions are listed in the fixed order sick, hurt, mourning, asleep. A citizen who is
        // hurt and asleep renders "hurt, asleep", and one with no flags renders "nothing notable".
        final List<String> conditions = new ArrayList<>();
        if (vitals.sick()) conditions.add("sick");
        if (vitals.hurt()) conditions.add("hurt");
        if (vitals.mourning()) conditions.add("mourning");
        if (vitals.asleep()) conditions.add("asleep");
        out.append("- Condition: ").append(conditions.isEmpty()
                ? "nothing notable" : String.join(", ", conditions)).append('\n');

        final Location location = world.location();
        if (location.position().isPresent()) {
            final Coord c = location.position().get();
            out.append("- Position: ").append(c.x()).append(", ").append(c.y()).append(", ").append(c.z());
            // The stale note is added only when a position exists. An absent position is simply
            // "unknown", with no stale mark.
            if (location.positionStale()) {
                out.append(" (last known — may be stale)");
            }
            out.append('\n');
        } else {
            out.append("- Position: unknown\n");
        }

        final Environment env = world.environment();
        // Locale.ROOT keeps the lowercased phase name the same on every system locale. The tick is
        // shown against a 24000-tick day, so tick 6000 prints "(tick 6000 of 24000)".
        out.append("- Time: ").append(env.dayPhase().name().toLowerCase(Locale.ROOT))
                .append(" (tick ").append(env.timeOfDayTicks()).append(" of 24000)\n");
        // Thunder is checked before rain, so thundering weather prints "thundering" even when
        // raining is also true.
        out.append("- Weather: ")
                .append(env.thundering() ? "thundering" : (env.raining() ? "raining" : "clear"))
                .append('\n');

        // The raid line appears only when raid information is available, so the model is never
        // told "no active raid" when the state is actually unknown. The level is appended only
        // when present.
        if (colony.raidInfoAvailable()) {
            if (colony.raided()) {
                out.append("- Raid: the colony is under a raid right now");
                colony.raidLevel().ifPresent(level -> out.append(" (level ").append(level).append(')'));
                out.append('\n');
            } else {
                out.append("- Raid: no active raid\n");
            }
        }
    }

    private static void appendSurroundings(final StringBuilder out, final Surroundings surroundings) {
        // An unscanned snapshot writes no section at all. A scanned snapshot with nobody around
        // still writes "none observed" lines, so "not looked" and "looked, found nothing" stay
        // distinct.
        if (surroundings == null || !surroundings.scanned()) {
            return;
        }
        out.append("\n=== NEARBY SITUATION — CURRENT PHYSICAL PRESENCE ===\n");
        out.append("These are nearby entities observed at snapshot time. They are current physical context, not memories or intentions.\n");
        if (surroundings.citizens().isEmpty()) {
            out.append("- Nearby citizens: none observed\n");
        } else {
            out.append("- Nearby citizens:\n");
            for (final NearbyCitizen citizen : surroundings.citizens()) {
                out.append("  • ").append(OllamaCitizenAIProvider.oneLine(citizen.name()));
                citizen.job().filter(value -> !value.isBlank()).ifPresent(job ->
                        out.append(" (").append(OllamaCitizenAIProvider.oneLine(job)).append(")"));
                citizen.familyRelation().filter(value -> !value.isBlank()).ifPresent(relation ->
                        out.append(" — ").append(OllamaCitizenAIProvider.oneLine(relation)));
                // Distance uses one decimal place with Locale.ROOT, so the separator is always a
                // period. For example, 3.26 prints "3.3 blocks".
                out.append(" — ").append(String.format(Locale.ROOT, "%.1f blocks", citizen.distance()));
                // An affinity of exactly zero is not printed, so a neutral score and no score look
                // the same in the output.
                if (citizen.relationshipScore() != 0) {
                    out.append(", relationship affinity ").append(citizen.relationshipScore());
                }
                out.append('\n');
            }
        }
        if (surroundings.players().isEmpty()) {
            out.append("- Nearby players: none observed\n");
        } else {
            out.append("- Nearby players:\n");
            for (final NearbyPlayer player : surroundings.players()) {
                // The UUID is written next to the display name so that players who share a name
                // can still be told apart.
                out.append("  • ").append(OllamaCitizenAIProvider.oneLine(player.name()))
                        .append(" [UUID ").append(player.uuid()).append("] — ")
                        .append(String.format(Locale.ROOT, "%.1f blocks", player.distance()))
                        .append('\n');
            }
        }
        if (surroundings.threats().isEmpty()) {
            out.append("- Nearby hostile threats: none observed\n");
        } else {
            out.append("- Nearby hostile threats:\n");
            for (final Threat threat : surroundings.threats()) {
                // Threats are grouped by type. For example, type zombie with count 3 and distance
                // 7.04 renders "zombie x3 — nearest 7.0 blocks".
                out.append("  • ").append(OllamaCitizenAIProvider.oneLine(threat.type()))
                        .append(" x").append(threat.count()).append(" — nearest ")
                        .append(String.format(Locale.ROOT, "%.1f blocks", threat.distance()))
                        .append('\n');
            }
        }
    }

    private static void appendOperationalContext(final StringBuilder out,
                                                 final CitizenOperationalContext operational) {
        // The empty check uses ==, which compares references, so only the exact instance returned
        // by empty() is skipped. Any other instance renders the section.
        if (operational == null || operational == CitizenOperationalContext.empty()) {
            return;
        }
        out.append("\n=== CURRENT WORK SITUATION — MINECOLONIES OPERATIONAL STATE ===\n");
        out.append("This is a read-only observation of MineColonies' existing worker/request "
                + "machinery. It does not give permission to override MineColonies behavior.\n");
        // The posture and request-state enum names are lowercased with Locale.ROOT, the same way
        // as the day phase.
        out.append("- Work posture: ").append(operational.posture().name()
                .toLowerCase(Locale.ROOT)).append('\n');
        if (!operational.jobStatus().isBlank()) {
            out.append("- Job state: ")
                    .append(OllamaCitizenAIProvider.oneLine(operational.jobStatus())).append('\n');
        }
        if (!operational.aiState().isBlank()) {
            out.append("- AI state: ")
                    .append(OllamaCitizenAIProvider.oneLine(operational.aiState())).append('\n');
        }
        out.append("- Work building assigned: ")
                .append(operational.hasWorkBuilding() ? "yes" : "no").append('\n');
        out.append("- Actions completed since MineColonies' last reset: ")
                .append(operational.actionsDone()).append('\n');
        out.append("- Worker request state: ").append(operational.requestPosture().name()
                .toLowerCase(Locale.ROOT)).append('\n');
        // Request descriptions are listed only when the active count is positive. With a count of
        // zero, the descriptions are not printed even if the list has entries.
        if (operational.activeRequestCount() > 0) {
            out.append("- Active worker requests observed: ")
                    .append(operational.activeRequestCount()).append('\n');
            for (final String description : operational.requestDescriptions()) {
                out.append("  • ").append(OllamaCitizenAIProvider.oneLine(description)).append('\n');
            }
        }
        if (!operational.explanation().isBlank()) {
            out.append("- Operational interpretation: ")
                    .append(OllamaCitizenAIProvider.oneLine(operational.explanation())).append('\n');
        }
        // This closing line is written every time the section appears, marking the data as
        // observation only and leaving intention validation as the authority.
        out.append("- Treat this section as current operational context, not as a new action command. "
                + "Existing intention validation remains authoritative.\n");
    }

    private static void appendSituationAssessment(final StringBuilder out,
                                                  final CitizenSituationAssessment.Assessment assessment) {
        // A null or empty assessment writes nothing. Otherwise each of the three sub-lists gets
        // its heading only when it has at least one entry.
        if (assessment == null || assessment.isEmpty()) {
            return;
        }
        out.append("\n=== CURRENT SITUATION ASSESSMENT — FACT-BASED SYNTHESIS ===\n");
        out.append("This section only summarizes facts already observed above. "
                + "It does not infer emotions, assign priorities, or create actions.\n");
        if (!assessment.immediateConcerns().isEmpty()) {
            out.append("- Immediate concerns:\n");
            for (final String concern : assessment.immediateConcerns()) {
                out.append("  • ").append(OllamaCitizenAIProvider.oneLine(concern)).append('\n');
            }
        }
        if (!assessment.currentPressures().isEmpty()) {
            out.append("- Current pressures:\n");
            for (final String pressure : assessment.currentPressures()) {
                out.append("  • ").append(OllamaCitizenAIProvider.oneLine(pressure)).append('\n');
            }
        }
        if (!assessment.socialContext().isEmpty()) {
            out.append("- Relevant social context:\n");
            for (final String social : assessment.socialContext()) {
                out.append("  • ").append(OllamaCitizenAIProvider.oneLine(social)).append('\n');
            }
        }
    }

    private static void appendDecisionContinuity(final StringBuilder out,
                                                 final DecisionContinuity continuity) {
        // Only the single previous decision is shown. Each of its three fields is printed only
        // when non-blank, so a partly filled record renders only its filled lines.
        if (continuity == null || continuity.isEmpty()) {
            return;
        }
        out.append("\n=== PREVIOUS AUTONOMOUS DECISION — RECENT OUTCOME ===\n");
        out.append("This is only the immediately previous autonomous decision result. It is historical "
                + "context, not a current world fact and not an instruction.\n");
        if (!continuity.intention().isBlank()) {
            out.append("- Previous proposed intention: ")
                    .append(OllamaCitizenAIProvider.oneLine(continuity.intention())).append('\n');
        }
        if (!continuity.outcome().isBlank()) {
            out.append("- Previous outcome: ")
                    .append(OllamaCitizenAIProvider.oneLine(continuity.outcome())).append('\n');
        }
        if (!continuity.detail().isBlank()) {
            out.append("- Result detail: ")
                    .append(OllamaCitizenAIProvider.oneLine(continuity.detail())).append('\n');
        }
    }

    private static void appendForceValues(final StringBuilder out, final List<ForceValue> forceValues) {
        // An empty list writes no section. Otherwise only the first MAX_FORCE_VALUES entries are
        // shown, in list order, so 20 values render 12. Each value is cut by truncate to MAX_TEXT
        // before oneLine is applied.
        if (forceValues.isEmpty()) {
            return;
        }
        out.append("\n=== FORCE VALUES — AUTHORITATIVE CHARACTER INFORMATION ===\n");
        out.append("Explicit, owner-authored facts about who this citizen is. Authoritative for "
                + "character; they never override the world facts above. When two conflict, favour the stronger one.\n");
        final int count = Math.min(MAX_FORCE_VALUES, forceValues.size());
        for (int i = 0; i < count; i++) {
            final ForceValue value = forceValues.get(i);
            out.append("-[").append(value.strengthLabel()).append("] ")
                    .append(OllamaCitizenAIProvider.oneLine(
                            OllamaCitizenAIProvider.truncate(value.value(), MAX_TEXT)))
                    .append('\n');
        }
    }

    /**
     * Unlike the other character sections, this one always writes its header when called, even for
     * an empty map. The trait bands themselves come from appendPersonalityBands.
     */
    private static void appendPersonality(final StringBuilder out, final Map<PersonalityTrait, Integer> personality) {
        out.append("\n=== PERSONALITY — BEHAVIORAL GUIDANCE ===\n");
        out.append("Long-term tendencies for tone and reaction only. These are not facts about the "
                + "world; show them, do not state or explain them.\n");
        OllamaCitizenAIProvider.appendPersonalityBands(out, personality);
    }

    private static void appendMemories(final StringBuilder out, final List<CitizenMemory> memories) {
        if (memories.isEmpty()) {
            return;
        }
        out.append("\n=== MEMORIES — HISTORICAL CONTEXT; MAY BE STALE ===\n");
        out.append("Things this citizen remembers. They describe the past and can be outdated or "
                + "wrong. Use only when relevant; never treat a memory as proof of the present.\n");
        // Memories are capped at MAX_MEMORIES in list order, so 10 memories render the first 8 and
        // 3 render all 3. Each text is truncated to MAX_TEXT first.
        final int count = Math.min(MAX_MEMORIES, memories.size());
        for (int i = 0; i < count; i++) {
            out.append("- ").append(OllamaCitizenAIProvider.oneLine(
                    OllamaCitizenAIProvider.truncate(memories.get(i).text(), MAX_TEXT))).append('\n');
        }
    }

    private static void appendRelationships(final StringBuilder out,
                                            final CitizenAIContext context,
                                            final UnifiedCitizenContext unified) {
        final boolean hasRelationshipRecords = !unified.relationships().isEmpty();
        final int addresseeScore;
        final String addresseeLabel;
        // The addressee score comes from the player relationship in a player conversation,
        // otherwise from a named colonist addressee. With neither, there is no label and the score
        // is 0.
        if (unified.isPlayerConversation()) {
            addresseeScore = unified.relationshipWithAddresseePlayer();
            addresseeLabel = "the player you are speaking with";
        } else if (!context.addresseeName().isBlank()) {
            addresseeScore = context.relationshipWithAddressee();
            addresseeLabel = OllamaCitizenAIProvider.oneLine(context.addresseeName());
        } else {
            addresseeScore = 0;
            addresseeLabel = null;
        }

        final String summary = context.relationshipSummary();
        final boolean hasSummary = summary != null && !summary.isBlank();
        // The section is skipped when there are no records, no summary and a zero score. In that
        // case a named addressee with a neutral score gets no relationship line at all.
        if (!hasRelationshipRecords && addresseeScore == 0 && !hasSummary) {
            return;
        }
        out.append("\n=== RELATIONSHIPS — SOCIAL CONTEXT ===\n");
        // The -100 to 100 range is only stated to the model here. Scores are printed as received
        // and are not clamped.
        out.append("How this citizen feels toward others on a -100 (hostile) to 100 (devoted) "
                + "scale. Social colour for tone, not a fact about the world.\n");
        if (addresseeLabel != null) {
            out.append("- Toward ").append(addresseeLabel).append(": ").append(addresseeScore).append('\n');
        }
        if (hasSummary) {
            out.append("- ").append(OllamaCitizenAIProvider.oneLine(summary)).append('\n');
        }
        if (hasRelationshipRecords) {
            // Only the number of retained relationship records is written, never their contents.
            out.append("- Relationship records retained overall: ").append(unified.relationships().size()).append('\n');
        }
    }

    private static void appendAddressee(final StringBuilder out,
                                        final CitizenAIContext context,
                                        final UnifiedCitizenContext unified,
                                        final boolean verboseNarration) {
        out.append("\n=== ADDRESSEE ===\n");
        // In a player conversation, the subject is given as the authoritative identity, and the
        // display name is framed only as a label. A blank display name becomes "unknown".
        if (unified.isPlayerConversation()) {
            out.append("- You are speaking with a player.\n");
            out.append("- Player identity (authoritative): ").append(unified.addresseePlayerSubject()).append('\n');
            final String display = context.playerName().isBlank()
                    ? "unknown" : OllamaCitizenAIProvider.oneLine(context.playerName());
            // Verbose mode adds the long warning that a name implies no rank, history or
            // abilities. Compact mode fits the same rule into one shorter line.
            if (verboseNarration) {
                out.append("- Player preferred/display name (addressing label only — not an identity; different players may share one): ").append(display).append('\n');
                out.append("- This name is how the player wants to be addressed. It is NEVER evidence of "
                        + "the player's real identity, occupation, abilities, history, relationships, "
                        + "rank, possessions, or lore. A name like \"Lord Commander\" means only that - "
                        + "address them that way; never conclude they command anyone, hold military rank, "
                        + "or have any history or abilities because of it.\n");
            } else {
                out.append("- Player preferred name (a label only, not proof of identity, rank, or history): ")
                        .append(display).append('\n');
            }
        } else if (!context.addresseeName().isBlank()) {
            out.append("- You are talking with a fellow colonist: ")
                    .append(OllamaCitizenAIProvider.oneLine(context.addresseeName())).append('\n');
            // Relation, job and manner are optional and each is printed only when non-blank, so a
            // bare colonist addressee gets just the name line.
            if (!context.addresseeFamilyRelation().isBlank()) {
                out.append("- Their relation to you: ")
                        .append(OllamaCitizenAIProvider.oneLine(context.addresseeFamilyRelation())).append('\n');
            }
            if (!context.addresseeJob().isBlank()) {
                out.append("- Their job: ").append(OllamaCitizenAIProvider.oneLine(context.addresseeJob())).append('\n');
            }
            if (!context.addresseePersonalitySummary().isBlank()) {
                out.append("- Their manner: ")
                        .append(OllamaCitizenAIProvider.oneLine(context.addresseePersonalitySummary())).append('\n');
            }
        } else {
            // This fallback means the ADDRESSEE section always ends the output, even when no
            // addressee is known.
            out.append("- You are speaking, but no specific addressee was provided.\n");
        }
    }
}
