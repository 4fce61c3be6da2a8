package com.daltaren.minecoloniesai.social;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Pure social-structure analyser for one colony, derived on demand from the
 * directed affinity edges its citizens hold toward each other.
 *
 * <p>From those edges it derives: reciprocal-friend cliques, isolates (members
 * with no non-neutral edge), per-member popularity, the mean sentiment across
 * all edges, and asymmetric pairs whose two directions disagree strongly.</p>
 *
 * <p>The graph itself is not stored; {@link ColonySocialManager} rebuilds it from
 * the persisted per-citizen relationships.</p>
 *
 * <p>The definitions of "friend", "rival" and "asymmetric" are carried in the
 * {@link Thresholds} record (defaults in {@link Thresholds#defaults()}).</p>
 *
 * <p>Pure: no Minecraft types; members are identified by key strings.</p>
 */
public final class ColonySocialGraph {

    /**
     * A colony member handed to {@link #build}: their stable key, their display
     * name, and their outbound affinity edges keyed by the other member's key.
     * Edges toward keys that are not members of the roster are dropped.
     */
    public record Input(String key, String name, Map<String, Integer> relationshipsView) {
        /**
         * Missing key and name become "" and are later skipped as blank. Map.copyOf throws
         * NullPointerException on a null key or value, so such a map fails here, before build
         * runs.
         */
        public Input {
            key = key == null ? "" : key;
            name = name == null ? "" : name;
            relationshipsView = relationshipsView == null ? Map.of() : Map.copyOf(relationshipsView);
        }
    }

    /**
     * The tunable definitions of the social facts, in affinity points on the
     * {@code [-100, 100]} scale. {@code friendAffinity} is the inclusive bar for
     * reciprocal-friend cliques and incoming likes (at least 1);
     * {@code rivalAffinity} the inclusive ceiling for incoming dislikes (at most
     * -1); {@code asymmetryGap} the smallest gap between the two directions of one
     * pair that counts as a lopsided relationship (at least 1).
     */
    public record Thresholds(int friendAffinity, int rivalAffinity, int asymmetryGap) {
        public Thresholds {
            // Clamping keeps the bars off the neutral zero, e.g. Thresholds(0, 5, 0) becomes (1,
            // -1, 1). This is what lets a single edge never count as both a like and a dislike.
            friendAffinity = Math.max(1, friendAffinity);
            rivalAffinity = Math.min(-1, rivalAffinity);
            asymmetryGap = Math.max(1, asymmetryGap);
        }

        public static Thresholds defaults() {
            return new Thresholds(20, -20, 40);
        }
    }

    /**
     * One member's standing when judged by everyone who has an edge toward them.
     * {@code incomingLikes} counts incoming edges at or above the friend bar,
     * {@code incomingDislikes} incoming edges at or below the rival ceiling, and
     * {@code score} the rounded mean incoming affinity, the ranking key.
     */
    public record Popularity(String key, String name, int incomingLikes, int incomingDislikes, int score) {
    }

    /**
     * A lopsided relationship: the two directions disagree by at least
     * {@code asymmetryGap}. {@code aKey} is the lexicographically lower of the
     * pair so a pair has one representation; {@code aTowardB}/{@code bTowardA}
     * are the directed affinities in {@code [-100, 100]}.
     */
    public record AsymmetricPair(String aKey, String aName, String bKey, String bName, int aTowardB, int bTowardA) {
    }

    /** A directed edge from one member key to another. */
    private record DirectedKey(String from, String to) {
    }

    /** An undirected pair in canonical ({@code low}, {@code high}) key order. */
    private record KeyPair(String low, String high) {
        static KeyPair of(final String a, final String b) {
            // The <= makes equal keys a valid (a, a) pair. No such pair reaches detectAsymmetry,
            // because self-edges are dropped.
            return a.compareTo(b) <= 0 ? new KeyPair(a, b) : new KeyPair(b, a);
        }
    }

    private final int colonyId;
    private final int citizenCount;
    private final List<List<String>> cliques;
    private final List<String> isolateKeys;
    private final List<Popularity> popularity;
    private final double averageSentiment;
    private final List<AsymmetricPair> asymmetricPairs;

    private ColonySocialGraph(final int colonyId, final int citizenCount, final List<List<String>> cliques,
                              final List<String> isolateKeys, final List<Popularity> popularity,
                              final double averageSentiment, final List<AsymmetricPair> asymmetricPairs) {
        this.colonyId = colonyId;
        this.citizenCount = citizenCount;
        this.cliques = cliques;
        this.isolateKeys = isolateKeys;
        this.popularity = popularity;
        this.averageSentiment = averageSentiment;
        this.asymmetricPairs = asymmetricPairs;
    }

    /** Builds the graph of {@code colonyId} with the default {@link Thresholds}. */
    public static ColonySocialGraph build(final int colonyId, final List<Input> members) {
        return build(colonyId, members, Thresholds.defaults());
    }

    /**
     * Builds the graph of {@code colonyId}'s {@code members}.
     *
     * <p>Edges toward keys not in the roster are dropped, as are self-edges;
     * out-of-range values are clamped to the {@code [-100, 100]} affinity scale.
     * From the surviving directed map it derives reciprocal-friend cliques,
     * isolates, popularity, mean sentiment and asymmetric pairs, every collection
     * deterministically ordered.</p>
     */
    public static ColonySocialGraph build(final int colonyId, final List<Input> members,
                                          final Thresholds thresholds) {
        // A null thresholds argument means the defaults: friend 20, rival -20, gap 40.
        final Thresholds t = thresholds == null ? Thresholds.defaults() : thresholds;

        // Roster: stable key -> name; the first entry for a key wins.
        final Map<String, String> nameByKey = new TreeMap<>();
        // Two passes are needed: edges are filtered against the whole roster, including members
        // listed after the edge's owner. The TreeMap keeps keys sorted, which makes every derived
        // list deterministic.
        if (members != null) {
            for (final Input member : members) {
                if (member == null || member.key().isBlank()) {
                    continue;
                }
                // With duplicate keys only the first name is kept. The second pass still reads
                // every duplicate's edges.
                nameByKey.putIfAbsent(member.key(), member.name());
            }
        }

        // Directed edges toward roster members only.
        final Map<DirectedKey, Integer> directed = new TreeMap<>(
                Comparator.comparing(DirectedKey::from).thenComparing(DirectedKey::to));
        if (members != null) {
            for (final Input member : members) {
                if (member == null || member.key().isBlank()) {
                    continue;
                }
                for (final Map.Entry<String, Integer> edge : member.relationshipsView().entrySet()) {
                    final String toward = edge.getKey();
                    // Self-edges and edges toward keys outside the roster never enter the directed
                    // map.
                    if (toward == null || toward.equals(member.key()) || !nameByKey.containsKey(toward)) {
                        continue;
                    }
                    final int value = edge.getValue() == null ? 0 : edge.getValue();
                    // Values clamp to the scale, e.g. 150 becomes 100 and -130 becomes -100. A
                    // later duplicate member's edge to the same target overwrites the earlier one.
                    directed.put(new DirectedKey(member.key(), toward),
                            Math.max(-100, Math.min(100, value)));
                }
            }
        }

        // The mean is over recorded edges only, with recorded zeros counted and absent pairs not.
        // For example, edges 40, -20 and 0 average to 6.67.
        final double averageSentiment = directed.isEmpty()
                ? 0.0
                : directed.values().stream().mapToInt(Integer::intValue).average().orElse(0.0);

        return new ColonySocialGraph(colonyId, nameByKey.size(),
                detectCliques(nameByKey, directed, t),
                detectIsolates(nameByKey, directed),
                rankPopularity(nameByKey, directed, t),
                averageSentiment,
                detectAsymmetry(nameByKey, directed, t));
    }

    /**
     * An absent edge reads as 0, the same as an explicit neutral edge.
     */
    private static int affinity(final Map<DirectedKey, Integer> directed, final String from, final String to) {
        final Integer value = directed.get(new DirectedKey(from, to));
        return value == null ? 0 : value;
    }

    // === Reciprocal-friend cliques ====================================================

    /** Both directions at/above the friend bar; cliques are the connected components. */
    private static List<List<String>> detectCliques(final Map<String, String> nameByKey,
                                                    final Map<DirectedKey, Integer> directed, final Thresholds t) {
        final Map<String, Set<String>> adjacency = new TreeMap<>();
        for (final String key : nameByKey.keySet()) {
            adjacency.put(key, new HashSet<>());
        }
        for (final String a : nameByKey.keySet()) {
            for (final String b : nameByKey.keySet()) {
                // a < b visits each unordered pair once. An edge is added only when both
                // directions reach the friend bar; one-way liking never links.
                if (a.compareTo(b) < 0
                        && affinity(directed, a, b) >= t.friendAffinity()
                        && affinity(directed, b, a) >= t.friendAffinity()) {
                    adjacency.get(a).add(b);
                    adjacency.get(b).add(a);
                }
            }
        }

        final Set<String> visited = new HashSet<>();
        final List<List<String>> cliques = new ArrayList<>();
        // Groups are connected components, not full cliques. With A-B and B-C reciprocal and A-C
        // not, A, B and C still form one group.
        for (final String start : adjacency.keySet()) {
            if (visited.contains(start) || adjacency.get(start).isEmpty()) {
                continue;
            }
            final List<String> component = new ArrayList<>();
            final List<String> stack = new ArrayList<>();
            stack.add(start);
            visited.add(start);
            while (!stack.isEmpty()) {
                final String key = stack.remove(stack.size() - 1);
                component.add(key);
                for (final String neighbour : adjacency.get(key)) {
                    // Set.add returns true only the first time, so each member is pushed once and
                    // cycles cannot loop.
                    if (visited.add(neighbour)) {
                        stack.add(neighbour);
                    }
                }
            }
            if (component.size() >= 2) { // a clique is a group; a lone member is not one.
                component.sort(Comparator.naturalOrder());
                cliques.add(List.copyOf(component));
            }
        }
        // Largest group first. Ties go to the smallest first key, and each group is already
        // sorted, so get(0) is its lowest key.
        cliques.sort(Comparator.comparingInt((List<String> clique) -> clique.size()).reversed()
                .thenComparing(clique -> clique.get(0)));
        return List.copyOf(cliques);
    }

    // === Isolates =====================================================================

    /** Members with no non-neutral edge in either direction (absent edges score 0). */
    private static List<String> detectIsolates(final Map<String, String> nameByKey,
                                               final Map<DirectedKey, Integer> directed) {
        // A member is connected by any non-zero edge, outgoing or incoming. Isolates come out in
        // roster key order.
        final Set<String> connected = new HashSet<>();
        for (final Map.Entry<DirectedKey, Integer> edge : directed.entrySet()) {
            if (edge.getValue() != 0) { // a recorded 0 is as neutral as absence.
                connected.add(edge.getKey().from());
                connected.add(edge.getKey().to());
            }
        }
        final List<String> isolates = new ArrayList<>();
        for (final String key : nameByKey.keySet()) {
            if (!connected.contains(key)) {
                isolates.add(key);
            }
        }
        return List.copyOf(isolates);
    }

    // === Popularity ===================================================================

    /** Per member: incoming likes, incoming dislikes, and the mean incoming score. */
    private static List<Popularity> rankPopularity(final Map<String, String> nameByKey,
                                                   final Map<DirectedKey, Integer> directed,
                                                   final Thresholds t) {
        final Map<String, int[]> agg = new LinkedHashMap<>(); // [likes, dislikes, sum, incoming]
        for (final String key : nameByKey.keySet()) {
            agg.put(key, new int[] {0, 0, 0, 0});
        }
        for (final Map.Entry<DirectedKey, Integer> edge : directed.entrySet()) {
            final int value = edge.getValue();
            // The row always exists, because directed only holds edges whose target is in the
            // roster.
            final int[] row = agg.get(edge.getKey().to());
            row[2] += value;
            row[3] += 1;
            // Since the friend bar is at least 1 and the rival ceiling at most -1, the branches
            // never overlap. Values strictly between them count in neither.
            if (value >= t.friendAffinity()) {
                row[0] += 1;
            } else if (value <= t.rivalAffinity()) {
                row[1] += 1;
            }
        }
        final List<Popularity> ranked = new ArrayList<>();
        for (final Map.Entry<String, int[]> entry : agg.entrySet()) {
            final int[] row = entry.getValue();
            // Math.round on a float rounds halves up, e.g. sum -5 over 2 edges gives -2.5, which
            // rounds to -2. A member with no incoming edges scores 0, like a neutral one.
            final int score = row[3] == 0 ? 0 : Math.round((float) row[2] / row[3]);
            ranked.add(new Popularity(entry.getKey(), nameByKey.get(entry.getKey()), row[0], row[1], score));
        }
        // Ranking is score descending, then incoming likes descending, then key ascending as the
        // final tie-break.
        ranked.sort(Comparator.comparingInt(Popularity::score).reversed()
                .thenComparing(Comparator.comparingInt(Popularity::incomingLikes).reversed())
                .thenComparing(Popularity::key));
        return List.copyOf(ranked);
    }

    // === Asymmetry ====================================================================

    /** Pairs whose two directions disagree by at least {@code asymmetryGap}. */
    private static List<AsymmetricPair> detectAsymmetry(final Map<String, String> nameByKey,
                                                        final Map<DirectedKey, Integer> directed,
                                                        final Thresholds t) {
        final Set<KeyPair> pairsSeen = new java.util.TreeSet<>(
                Comparator.comparing(KeyPair::low).thenComparing(KeyPair::high));
        // A pair qualifies from either recorded direction, and a missing direction reads 0. With
        // the defaults, a lone one-way edge of 40 gives a gap of exactly 40 and is reported.
        for (final DirectedKey edge : directed.keySet()) {
            pairsSeen.add(KeyPair.of(edge.from(), edge.to()));
        }
        final List<AsymmetricPair> pairs = new ArrayList<>();
        for (final KeyPair pair : pairsSeen) {
            final int lowToHigh = affinity(directed, pair.low(), pair.high());
            final int highToLow = affinity(directed, pair.high(), pair.low());
            if (Math.abs(lowToHigh - highToLow) >= t.asymmetryGap()) {
                pairs.add(new AsymmetricPair(pair.low(), nameByKey.get(pair.low()),
                        pair.high(), nameByKey.get(pair.high()), lowToHigh, highToLow));
            }
        }
        // The negated gap sorts the largest disagreement first. Gaps are at most 200, so negation
        // cannot overflow.
        pairs.sort(Comparator.comparingInt((AsymmetricPair p) -> -Math.abs(p.aTowardB() - p.bTowardA()))
                .thenComparing(AsymmetricPair::aKey).thenComparing(AsymmetricPair::bKey));
        return List.copyOf(pairs);
    }

    // === Accessors ====================================================================

    public int colonyId() {
        return colonyId;
    }

    /** Distinct members (non-blank keys) covered by this graph. */
    public int citizenCount() {
        return citizenCount;
    }

    /** Reciprocal-friend cliques (each at least two keys, sorted), largest first. */
    public List<List<String>> cliques() {
        return cliques;
    }

    public List<String> isolates() {
        return isolateKeys;
    }

    /** Every member, most popular first. */
    public List<Popularity> popularity() {
        return popularity;
    }

    /** Mean of all directed affinities in {@code [-100, 100]}; {@code 0} when none exist. */
    public double averageSentiment() {
        return averageSentiment;
    }

    public List<AsymmetricPair> asymmetricRelationships() {
        return asymmetricPairs;
    }
}
