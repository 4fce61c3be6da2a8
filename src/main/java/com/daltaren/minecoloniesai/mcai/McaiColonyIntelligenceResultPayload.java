/*
 * Carries one colony's intelligence view from server to client as a flat record plus two lists of
 * advisory rows. The compact constructors clamp every string and cap both lists. As a result, any
 * instance, whether built on the server or by decode from the network, already fits the limits
 * that encode passes to writeUtf. STREAM_CODEC pairs encode and decode, which must write and read
 * the same fields in the same order; changing one without the other misaligns every later read.
 * The failure and disabled factories fill the numeric fields with placeholders and ship no rows.
 */
package com.daltaren.minecoloniesai.mcai;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Server-&gt;client result for {@link RequestMcaiColonyIntelligencePayload}: one colony's
 * read-only morale / needs / opportunities view, built from the colony snapshot and assessment by
 * {@link McaiColonyIntelligenceService}.
 *
 * <p>All text is length-capped; each advisory row carries its evidence as one
 * "; "-joined string.
 */
public record McaiColonyIntelligenceResultPayload(
        boolean success,
        /** False when Colony Intelligence is disabled on the server. */
        boolean featureEnabled,
        int colonyId,
        String message,
        // identity
        String colonyName,
        int colonyDay,
        String state,
        /** One colonist-language sentence. */
        String posture,
        int pressureScore,
        // population / employment
        int popCurrent,
        int popMax,
        int popPotential,
        int adults,
        int children,
        int employed,
        int unemployed,
        // wellbeing
        double overallHappiness,
        double avgHappiness,
        int sick,
        int hurt,
        int mourning,
        int lowSaturation,
        int deathsRecent,
        int birthsRecent,
        // construction / logistics
        int workOrders,
        int unclaimedWorkOrders,
        int activeBuilders,
        int warehouseCount,
        int foodServedRecent,
        int itemsDeliveredRecent,
        int openRequestSignal,
        // social
        int cliqueCount,
        int isolateCount,
        int averageSentiment,
        String moodPhrase,
        List<Entry> needs,
        List<Entry> opportunities
) implements CustomPacketPayload {
    /**
     * Length caps in characters. Each one is used twice: by clamp in a constructor and by the
     * matching writeUtf/readUtf call. Changing a value here keeps both sides in step.
     */
    public static final int MAX_MESSAGE_LENGTH = 256;
    public static final int MAX_NAME_LENGTH = 64;
    public static final int MAX_STATE_LENGTH = 24;
    public static final int MAX_POSTURE_LENGTH = 96;
    public static final int MAX_MOOD_LENGTH = 96;
    public static final int MAX_KIND_LENGTH = 48;
    public static final int MAX_SEVERITY_LENGTH = 16;
    public static final int MAX_EVIDENCE_LENGTH = 200;
    /**
     * Row caps for the needs and opportunities lists. boundEntries applies them on construction,
     * and writeEntries and readEntries apply them again on the wire.
     */
    public static final int MAX_NEED_ROWS = 16;
    public static final int MAX_OPPORTUNITY_ROWS = 12;

    /** Colonist-facing advisory row. */
    public record Entry(
            String kind,
            String severity,
            String evidence,
            boolean actionable
    ) {
        /**
         * Clamps the three strings so a row always fits the writeUtf limits in writeEntries. Null
         * becomes an empty string, and a 250-character evidence string keeps its first 200
         * characters. actionable is stored as given.
         */
        public Entry {
            kind = clamp(kind, MAX_KIND_LENGTH);
            severity = clamp(severity, MAX_SEVERITY_LENGTH);
            evidence = clamp(evidence, MAX_EVIDENCE_LENGTH);
        }
    }

    /**
     * Channel id this payload is registered under; client and server must use the same id for the
     * packet to be routed to it.
     */
    public static final Type<McaiColonyIntelligenceResultPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("minecoloniesai", "mcai_colony_intelligence_result"));

    /**
     * Codec built from the private encode and decode below. decode returns through the canonical
     * constructor, so received values are clamped again.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, McaiColonyIntelligenceResultPayload> STREAM_CODEC =
            StreamCodec.of(McaiColonyIntelligenceResultPayload::encode, McaiColonyIntelligenceResultPayload::decode);

    /**
     * Normalises arguments before the fields are assigned: nulls become empty strings or empty
     * lists and long strings are cut. Numeric fields other than pressureScore pass through
     * unchanged.
     */
    public McaiColonyIntelligenceResultPayload {
        message = clamp(message, MAX_MESSAGE_LENGTH);
        colonyName = clamp(colonyName, MAX_NAME_LENGTH);
        state = clamp(state, MAX_STATE_LENGTH);
        posture = clamp(posture, MAX_POSTURE_LENGTH);
        moodPhrase = clamp(moodPhrase, MAX_MOOD_LENGTH);
        // Keeps pressureScore within 0..100; for example 140 becomes 100 and -5 becomes 0.
        pressureScore = Math.max(0, Math.min(100, pressureScore));
        // Both lists are copied into unmodifiable lists holding at most their row cap, so 20 needs
        // keep the first 16. List.copyOf rejects null elements, so a list containing null makes
        // construction throw.
        needs = boundEntries(needs, MAX_NEED_ROWS);
        opportunities = boundEntries(opportunities, MAX_OPPORTUNITY_ROWS);
    }

    /** Failure result: {@code success=false}, the reason as message and placeholder values. */
    public static McaiColonyIntelligenceResultPayload failure(String reason) {
        // Not a success. colonyId is 0; counts and happiness are -1; pressureScore and
        // averageSentiment are 0; strings are empty and there are no rows. featureEnabled stays
        // true, which is what separates a plain failure from disabled().
        return new McaiColonyIntelligenceResultPayload(false, true, 0, reason,
                "", -1, "", "", 0, -1, -1, -1, -1, -1, -1, -1, -1.0D, -1.0D, -1, -1, -1, -1, -1, -1,
                -1, -1, -1, -1, -1, -1, -1, -1, -1, 0, "", List.of(), List.of());
    }

    /** Failure result with {@code featureEnabled=false}. */
    public static McaiColonyIntelligenceResultPayload disabled() {
        // Builds the failure form only to reuse its colonyId and message. It then rebuilds with
        // featureEnabled false and the same placeholder values.
        McaiColonyIntelligenceResultPayload base = failure(
                "Colony Intelligence is disabled on this server (colony.enabled = false).");
        return new McaiColonyIntelligenceResultPayload(false, false, base.colonyId(), base.message(),
                "", -1, "", "", 0, -1, -1, -1, -1, -1, -1, -1, -1.0D, -1.0D, -1, -1, -1, -1, -1, -1,
                -1, -1, -1, -1, -1, -1, -1, -1, -1, 0, "", List.of(), List.of());
    }

    @Override
    public Type<McaiColonyIntelligenceResultPayload> type() {
        return TYPE;
    }

    /**
     * Truncates by char count, so a 300-character message keeps its first 256 characters; null
     * becomes "".
     */
    private static String clamp(String raw, int max) {
        String value = raw == null ? "" : raw;
        return value.length() <= max ? value : value.substring(0, max);
    }

    /**
     * Null becomes an empty list. subList is taken only when the list is longer than max, and the
     * result is always an unmodifiable copy.
     */
    private static List<Entry> boundEntries(List<Entry> raw, int max) {
        List<Entry> source = raw == null ? List.of() : raw;
        return List.copyOf(source.size() <= max ? source : source.subList(0, max));
    }

    /**
     * Writes in a fixed order that decode mirrors field for field. Counts go out as VarInts, so
     * the -1 placeholders are still legal. Strings use the same caps the constructor clamped to,
     * so writeUtf accepts them.
     */
    private static void encode(RegistryFriendlyByteBuf buf, McaiColonyIntelligenceResultPayload p) {
        buf.writeBoolean(p.success);
        buf.writeBoolean(p.featureEnabled);
        buf.writeVarInt(p.colonyId);
        buf.writeUtf(p.message, MAX_MESSAGE_LENGTH);
        buf.writeUtf(p.colonyName, MAX_NAME_LENGTH);
        buf.writeVarInt(p.colonyDay);
        buf.writeUtf(p.state, MAX_STATE_LENGTH);
        buf.writeUtf(p.posture, MAX_POSTURE_LENGTH);
        buf.writeVarInt(p.pressureScore);
        buf.writeVarInt(p.popCurrent);
        buf.writeVarInt(p.popMax);
        buf.writeVarInt(p.popPotential);
        buf.writeVarInt(p.adults);
        buf.writeVarInt(p.children);
        buf.writeVarInt(p.employed);
        buf.writeVarInt(p.unemployed);
        buf.writeDouble(p.overallHappiness);
        buf.writeDouble(p.avgHappiness);
        buf.writeVarInt(p.sick);
        buf.writeVarInt(p.hurt);
        buf.writeVarInt(p.mourning);
        buf.writeVarInt(p.lowSaturation);
        buf.writeVarInt(p.deathsRecent);
        buf.writeVarInt(p.birthsRecent);
        buf.writeVarInt(p.workOrders);
        buf.writeVarInt(p.unclaimedWorkOrders);
        buf.writeVarInt(p.activeBuilders);
        buf.writeVarInt(p.warehouseCount);
        buf.writeVarInt(p.foodServedRecent);
        buf.writeVarInt(p.itemsDeliveredRecent);
        buf.writeVarInt(p.openRequestSignal);
        buf.writeVarInt(p.cliqueCount);
        buf.writeVarInt(p.isolateCount);
        buf.writeVarInt(p.averageSentiment);
        buf.writeUtf(p.moodPhrase, MAX_MOOD_LENGTH);
        // The needs list is written before opportunities. Each list is a count followed by its
        // rows.
        writeEntries(buf, p.needs, MAX_NEED_ROWS);
        writeEntries(buf, p.opportunities, MAX_OPPORTUNITY_ROWS);
    }

    /**
     * Reads in exactly the order encode writes. readUtf with the same caps fails with an exception
     * on a string from the stream that is longer than the cap.
     */
    private static McaiColonyIntelligenceResultPayload decode(RegistryFriendlyByteBuf buf) {
        boolean success = buf.readBoolean();
        boolean featureEnabled = buf.readBoolean();
        int colonyId = buf.readVarInt();
        String message = buf.readUtf(MAX_MESSAGE_LENGTH);
        String colonyName = buf.readUtf(MAX_NAME_LENGTH);
        int colonyDay = buf.readVarInt();
        String state = buf.readUtf(MAX_STATE_LENGTH);
        String posture = buf.readUtf(MAX_POSTURE_LENGTH);
        int pressureScore = buf.readVarInt();
        int popCurrent = buf.readVarInt();
        int popMax = buf.readVarInt();
        int popPotential = buf.readVarInt();
        int adults = buf.readVarInt();
        int children = buf.readVarInt();
        int employed = buf.readVarInt();
        int unemployed = buf.readVarInt();
        double overallHappiness = buf.readDouble();
        double avgHappiness = buf.readDouble();
        int sick = buf.readVarInt();
        int hurt = buf.readVarInt();
        int mourning = buf.readVarInt();
        int lowSaturation = buf.readVarInt();
        int deathsRecent = buf.readVarInt();
        int birthsRecent = buf.readVarInt();
        int workOrders = buf.readVarInt();
        int unclaimedWorkOrders = buf.readVarInt();
        int activeBuilders = buf.readVarInt();
        int warehouseCount = buf.readVarInt();
        int foodServedRecent = buf.readVarInt();
        int itemsDeliveredRecent = buf.readVarInt();
        int openRequestSignal = buf.readVarInt();
        int cliqueCount = buf.readVarInt();
        int isolateCount = buf.readVarInt();
        int averageSentiment = buf.readVarInt();
        String moodPhrase = buf.readUtf(MAX_MOOD_LENGTH);
        List<Entry> needs = readEntries(buf, MAX_NEED_ROWS);
        List<Entry> opportunities = readEntries(buf, MAX_OPPORTUNITY_ROWS);
        // Passing through the constructor re-applies the clamps, so a pressureScore outside 0..100
        // from the stream is pulled back into range.
        return new McaiColonyIntelligenceResultPayload(success, featureEnabled, colonyId, message,
                colonyName, colonyDay, state, posture, pressureScore, popCurrent, popMax, popPotential,
                adults, children, employed, unemployed, overallHappiness, avgHappiness, sick, hurt,
                mourning, lowSaturation, deathsRecent, birthsRecent, workOrders, unclaimedWorkOrders,
                activeBuilders, warehouseCount, foodServedRecent, itemsDeliveredRecent, openRequestSignal,
                cliqueCount, isolateCount, averageSentiment, moodPhrase, needs, opportunities);
    }

    /**
     * Writes a VarInt count, then for each row its kind, severity, evidence and actionable flag.
     * readEntries must read the same four fields in this order.
     */
    private static void writeEntries(RegistryFriendlyByteBuf buf, List<Entry> entries, int max) {
        // Caps the count at max, the same cap readEntries applies when it reads the count back.
        int count = Math.min(entries.size(), max);
        buf.writeVarInt(count);
        for (int i = 0; i < count; i++) {
            Entry e = entries.get(i);
            buf.writeUtf(e.kind(), MAX_KIND_LENGTH);
            buf.writeUtf(e.severity(), MAX_SEVERITY_LENGTH);
            buf.writeUtf(e.evidence(), MAX_EVIDENCE_LENGTH);
            buf.writeBoolean(e.actionable());
        }
    }

    private static List<Entry> readEntries(RegistryFriendlyByteBuf buf, int max) {
        // A negative count from the stream becomes 0 and a larger one becomes max. For example, a
        // count of 50 for needs reads only 16 rows, which also bounds the ArrayList allocation
        // below.
        int count = Math.min(Math.max(buf.readVarInt(), 0), max);
        List<Entry> out = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            // Java evaluates arguments left to right, so the four reads happen in the same order
            // writeEntries wrote them.
            out.add(new Entry(buf.readUtf(MAX_KIND_LENGTH), buf.readUtf(MAX_SEVERITY_LENGTH),
                    buf.readUtf(MAX_EVIDENCE_LENGTH), buf.readBoolean()));
        }
        return out;
    }
}
