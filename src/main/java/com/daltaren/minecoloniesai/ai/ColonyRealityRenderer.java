/*
 * Writes a plain-text block into a prompt builder that states what a SpeakerRealityProfile proves
 * about the colony, followed by rules that limit what the model may claim. append is the entry
 * point and does nothing for a null or empty profile. Otherwise it writes, in fixed order: the
 * building list with capability summaries, an eating line, the speaker's own occupation,
 * workplace, work order and activity, the other colonists, an activity section, and finally the
 * grounding rules. Every name from the profile goes through OllamaCitizenAIProvider.oneLine before
 * it is inserted, so a single entry cannot span more than one prompt line. Whether the colony has
 * somewhere to eat is written three times: from the buildings with the EAT capability, and twice
 * from profile.colonyHasEatingBuilding().
 */
package com.daltaren.minecoloniesai.ai;

import com.daltaren.minecoloniesai.intention.CitizenIntentionType;
import com.daltaren.minecoloniesai.reality.BuildingCapability;
import com.daltaren.minecoloniesai.reality.BuildingSemantics;
import com.daltaren.minecoloniesai.reality.CitizenReality;
import com.daltaren.minecoloniesai.reality.ColonyBuilding;
import com.daltaren.minecoloniesai.reality.SpeakerRealityProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Renders the derived {@link SpeakerRealityProfile} for an Ollama dialogue prompt.
 *
 * <p>It states what the colony verifiably contains, what each building can be used for, what the
 * speaker and the other colonists are known to do, and which activities are available as concrete
 * plans, followed by grounding rules that restate those facts.
 */
final class ColonyRealityRenderer {

    /**
     * Limits how many buildings are listed one per line; any buildings past this are summed into a
     * single "more not listed" line.
     */
    private static final int MAX_BUILDING_LINES = 20;

    /**
     * Both headers are package-visible so other code can find these sections in a rendered prompt.
     */
    static final String SECTION_MARKER = "=== COLONY REALITY — AUTHORITATIVE ===";
    static final String ACTIVITY_SECTION_MARKER = "=== ACTION / ACTIVITY REALITY — AUTHORITATIVE ===";

    private ColonyRealityRenderer() {
    }

    /** True when there is anything worth rendering. A null or empty profile adds nothing. */
    static boolean hasContent(SpeakerRealityProfile profile) {
        return profile != null && !profile.isEmpty();
    }

    static void append(StringBuilder out, SpeakerRealityProfile profile) {
        if (!hasContent(profile)) {
            return;
        }
        // The leading newline keeps the header off the end of whatever the builder already holds.
        out.append('\n').append(SECTION_MARKER).append('\n');
        out.append("Everything in this section is established from live MineColonies state, not guessed.\n");

        appendBuildings(out, profile.buildings());
        // This disclaimer comes right after the building list so capability text is never read as
        // a report of current activity.
        out.append(
                "Every building line above states only that the building exists and what it can be used for. It is "
                        + "NOT evidence that any activity is happening there now. Current activity for every building "
                        + "is UNKNOWN unless an authoritative work fact below names it.\n");
        appendEatingReality(out, profile);
        appendSelf(out, profile.self());
        appendOthers(out, profile.others());
        // The activity section is written before the grounding rules, so the rules appear under
        // the activity header even though they also restate the colony facts.
        appendActivityReality(out, profile);

        out.append("Grounding rules (these only restate the facts above):\n");
        out.append("- Building existence does not establish ownership, employment, visitation, or personal experience.\n");
        out.append("- Occupation alone does not establish a specific project, building, crop, resource, or task.\n");
        out.append("- A building's capabilities say only what it CAN be used for. They are NOT evidence that the "
                + "activity is happening now: a Mine does not mean mining is underway, a Guard Tower does not mean "
                + "anyone is on guard or that there is mining nearby, a Farm does not mean farming is happening, a "
                + "Hospital does not mean anyone is being treated.\n");
        out.append("- A citizen's occupation does not tell you what they are doing right now. \"X is a Miner\" does not "
                + "mean \"X is mining now\" or \"there is mining activity\".\n");
        out.append("- Current activity is UNKNOWN unless a \"current activity (authoritative)\" line above names it. "
                + "UNKNOWN means UNKNOWN: do not invent busy, active, bustling, or ongoing activity to make talk "
                + "sound lived-in.\n");
        out.append("- You may still wonder, guess out loud when you clearly mark it as a guess, joke, ask, or say "
                + "what you notice. You may not state unproven current activity as an established fact.\n");
        out.append("- Do not make a first-person work claim (\"my hut\", \"I work there\", \"I just left the farm\", "
                + "\"I've been mining\", \"I repaired the warehouse\") unless YOUR occupation and workplace above, "
                + "or a permitted memory, support it.\n");
        out.append("- A building only supports what is listed for it. A Tavern is for recruiting and lodging; a "
                + "Kitchen only prepares food; neither is a place to eat.\n");
        // The no-eating rule is added only when the profile reports no eating building, so a
        // colony with one gets no ban on mentioning eating.
        if (!profile.colonyHasEatingBuilding()) {
            out.append("- There is nowhere to eat in this colony. You may say you are hungry, but do NOT say you are "
                    + "going somewhere to eat, and do NOT suggest eating at the Tavern, the Kitchen, or anywhere else.\n");
        }
        out.append("- UNKNOWN / NONE is not permission to invent a plausible detail.\n");
        out.append("- You may still speak naturally: \"there's a Builder's Hut over there\", \"Salem is a Builder\", "
                + "\"I'm getting hungry\" are all fine when grounded here.\n");
    }

    private static void appendActivityReality(StringBuilder out, SpeakerRealityProfile profile) {
        out.append('\n').append(ACTIVITY_SECTION_MARKER).append('\n');
        out.append("A real place, or something that is merely physically possible in Minecraft, does NOT mean an "
                + "activity is available there. An activity is an available concrete plan ONLY when a building "
                + "capability listed above, or a supported MineColoniesAI action, provides it.\n");
        // The eating text here comes from colonyHasEatingBuilding(), but the building names come
        // from each building's EAT capability through eatingBuildingNames.
        if (profile.colonyHasEatingBuilding()) {
            out.append("EATING: the supported way to eat here is to go to ")
                    .append(eatingBuildingNames(profile))
                    .append(". That is the only concrete way to resolve hunger.\n");
        } else {
            out.append("EATING: there is NO supported way for a colonist to eat here right now (no cook / dining "
                    + "hall). There is no foraging, hunting, gathering wild food, or eating-in-the-wilderness action, "
                    + "and no other building serves food. You may say you are hungry or wish there were somewhere to "
                    + "eat, but do NOT propose a concrete way to get food - not a location, not a trip to the woods / "
                    + "a field / another building, not an arbitrary destination. There simply is no available plan "
                    + "for it.\n");
        }
        // Collects, in enum declaration order, every intention type that has no supported
        // execution; these are listed as ideas the model must not offer as plans.
        List<String> frameworkOnly = new ArrayList<>();
        for (CitizenIntentionType type : CitizenIntentionType.values()) {
            if (!type.hasSupportedExecution()) {
                frameworkOnly.add(type.name());
            }
        }
        out.append("NOT AVAILABLE AS CONCRETE PLANS RIGHT NOW: ").append(String.join(", ", frameworkOnly))
                .append(". These are framework ideas with no execution yet - mention them only as wishes or ideas "
                        + "(\"it would be nice if we could ...\"), never as \"let's do it now\" or as something "
                        + "already arranged.\n");
        out.append("You may still imagine, wish, joke, and speak freely. The only limit is this: do not state an "
                + "unsupported activity as an available plan or a settled decision.\n");
    }

    /**
     * Joins the display names of the EAT-capable buildings in profile order with ", ", e.g. two
     * such buildings give "A, B"; with none it returns an empty string.
     */
    private static String eatingBuildingNames(SpeakerRealityProfile profile) {
        StringBuilder names = new StringBuilder();
        for (ColonyBuilding building : profile.buildings()) {
            if (building.has(BuildingCapability.EAT)) {
                if (names.length() > 0) {
                    names.append(", ");
                }
                names.append(OllamaCitizenAIProvider.oneLine(building.displayName()));
            }
        }
        return names.toString();
    }

    /**
     * Builds the same comma-joined names as eatingBuildingNames, but from a filtered list, and
     * with no match it writes an explicit "nowhere to eat" line instead.
     */
    private static void appendEatingReality(StringBuilder out, SpeakerRealityProfile profile) {
        List<ColonyBuilding> eating = profile.buildings().stream()
                .filter(b -> b.has(BuildingCapability.EAT)).toList();
        if (eating.isEmpty()) {
            out.append("EATING: NO EATING-CAPABLE BUILDING IS CURRENTLY PRESENT IN THIS COLONY (no cook / "
                    + "dining hall). There is nowhere for a colonist to go to eat.\n");
            return;
        }
        StringBuilder names = new StringBuilder();
        for (ColonyBuilding building : eating) {
            if (names.length() > 0) {
                names.append(", ");
            }
            names.append(OllamaCitizenAIProvider.oneLine(building.displayName()));
        }
        out.append("EATING: the only place(s) a colonist can go to eat here: ").append(names).append(".\n");
    }

    private static void appendBuildings(StringBuilder out, List<ColonyBuilding> buildings) {
        // With no buildings the colony still gets one explicit line, so the model is told "none"
        // rather than left to guess.
        if (buildings.isEmpty()) {
            out.append("Colony buildings: none built yet.\n");
            return;
        }
        out.append("Colony buildings that actually exist, and what each is verifiably for:\n");
        int shown = 0;
        for (ColonyBuilding building : buildings) {
            // shown++ compares first and increments after, so buildings 1–20 are printed; with 25
            // buildings the 21st pass sees 20, writes "(5 more not listed)" and stops. With
            // exactly 20 buildings no note is written.
            if (shown++ >= MAX_BUILDING_LINES) {
                out.append("  (").append(buildings.size() - MAX_BUILDING_LINES).append(" more not listed)\n");
                break;
            }
            out.append("- ").append(OllamaCitizenAIProvider.oneLine(building.displayName()))
                    .append(" — supports: ").append(BuildingSemantics.capabilitySummary(building.registryId()));
            // A Tavern or Kitchen line is marked as not a place to eat, matching the grounding
            // rule written later.
            if (isTavern(building) || isKitchen(building)) {
                out.append("; NOT a place to eat");
            }
            out.append('\n');
        }
    }

    private static void appendSelf(StringBuilder out, CitizenReality self) {
        // A null record still gives an explicit UNKNOWN occupation line, so the model does not
        // invent one.
        if (self == null) {
            out.append("Your occupation: UNKNOWN (your citizen record is not currently readable)\n");
            return;
        }
        out.append("Your occupation: ").append(self.isUnemployed()
                ? "Unemployed" : OllamaCitizenAIProvider.oneLine(self.occupation())).append('\n');
        out.append("Your workplace: ");
        if (self.hasWorkplace()) {
            // orElseThrow cannot throw here because hasWorkplace() was checked first.
            CitizenReality.WorkplaceRef work = self.workplace().orElseThrow();
            out.append(OllamaCitizenAIProvider.oneLine(work.displayName()));
        } else {
            out.append("NONE");
        }
        out.append('\n');
        // A work order is named only when it is authoritative; otherwise the line says NONE.
        out.append("Your active work order: ").append(self.hasAuthoritativeActiveWork()
                ? OllamaCitizenAIProvider.oneLine(self.workFacts().activeProject()) : "NONE").append('\n');
        // When no current activity is known, the fallback text itself tells the model that
        // occupation and workplace do not reveal activity.
        out.append("Your current activity (authoritative): ").append(
                self.currentActivity()
                        .map(OllamaCitizenAIProvider::oneLine)
                        .orElse("UNKNOWN — your occupation and workplace do not tell you or anyone what you are doing right now"))
                .append('\n');
    }

    private static void appendOthers(StringBuilder out, List<CitizenReality> others) {
        // With no other colonists, neither the header nor any line is written.
        if (others.isEmpty()) {
            return;
        }
        out.append("Other colonists here (authoritative occupation / workplace):\n");
        for (CitizenReality other : others) {
            out.append("- ").append(OllamaCitizenAIProvider.oneLine(other.name())).append(" — ");
            // Unemployed colonists get a fixed phrase and skip the workplace and work-order parts
            // entirely.
            if (other.isUnemployed()) {
                out.append("Unemployed, no workplace");
            } else {
                out.append(OllamaCitizenAIProvider.oneLine(other.occupation()));
                other.workplace().ifPresent(work -> out.append(" at ")
                        .append(OllamaCitizenAIProvider.oneLine(work.displayName())));
                if (other.hasAuthoritativeActiveWork()) {
                    out.append("; active work order: ")
                            .append(OllamaCitizenAIProvider.oneLine(other.workFacts().activeProject()));
                }
            }
            // The current-activity part is written for every colonist, unemployed or not, and is
            // UNKNOWN when absent.
            out.append("; current activity: ").append(
                    other.currentActivity().map(OllamaCitizenAIProvider::oneLine).orElse("UNKNOWN"));
            out.append('\n');
        }
    }

    /**
     * Any building whose registry capabilities include RECRUIT_CITIZENS counts as a Tavern for the
     * "NOT a place to eat" mark.
     */
    private static boolean isTavern(ColonyBuilding building) {
        return BuildingSemantics.capabilities(building.registryId())
                .contains(BuildingCapability.RECRUIT_CITIZENS);
    }

    private static boolean isKitchen(ColonyBuilding building) {
        Set<BuildingCapability> caps = BuildingSemantics.capabilities(building.registryId());
        // A building that both prepares food and has EAT is not counted as a Kitchen, so it is not
        // marked as unable to serve meals.
        return caps.contains(BuildingCapability.FOOD_PREP) && !caps.contains(BuildingCapability.EAT);
    }
}
