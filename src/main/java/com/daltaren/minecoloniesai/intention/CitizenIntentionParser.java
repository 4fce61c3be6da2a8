package com.daltaren.minecoloniesai.intention;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.daltaren.minecoloniesai.location.GroundedLocation;
import com.daltaren.minecoloniesai.location.GroundedLocations;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses raw model output into a structured, validated {@link IntentionParseResult}.
 *
 * <p>Behavior models may wrap a reply in markdown fences, prepend thinking tags,
 * or emit light natural-language framing. The parser does <em>not</em> demand
 * that the enclosing text be pure JSON: only the first balanced {@code {..}}
 * object is extracted and validated. A {@code target} may be an exact target
 * token or a semantic location name, which is resolved against the caller's
 * grounded locations.
 *
 * <p>Problems in the model output become a structured
 * {@link IntentionParseResult.Rejection} carrying no intention.
 *
 * <p>It runs two ordered passes:
 * <ol>
 *   <li><b>Structural</b> — sanitise (bound length, strip {@code <think>} blocks
 *       and code fences), locate the first balanced {@code {..}} object, then
 *       parse it as JSON and require an {@code "intention"} field.</li>
 *   <li><b>Semantic</b> — resolve {@code intention} to a known type, resolve any
 *       {@code target} token to a grounded target, coerce and clamp
 *       {@code priority}, and reject a missing required target.</li>
 * </ol>
 *
 * <p>It never executes an action: a parsed intention is a request only.
 */
public final class CitizenIntentionParser {

    /** Inputs are bounded so a runaway model reply cannot blow up the parser. */
    private static final int MAX_INPUT_CHARS = 8_000;

    /**
     * The lazy match removes each closed think block separately. An unclosed <think> is left in
     * the text.
     */
    private static final Pattern THINK_BLOCK =
            Pattern.compile("<think>[\\s\\S]*?</think>", Pattern.CASE_INSENSITIVE);
    /**
     * The "json" tag is optional and matched case-insensitively. The lazy body ends at the first
     * closing fence.
     */
    private static final Pattern CODE_FENCE =
            Pattern.compile("```(?:json)?\\s*([\\s\\S]*?)\\s*```", Pattern.CASE_INSENSITIVE);
    /**
     * Shape a numeric priority string must have: an optional minus sign, digits,
     * and an optional decimal part. An empty or non-numeric string is rejected
     * rather than silently treated as zero.
     */
    private static final Pattern NUMERIC =
            Pattern.compile("-?\\d+(?:\\.\\d+)?");

    private CitizenIntentionParser() {
    }

    /** Parses {@code rawModelOutput} without grounded semantic-location lookup. */
    public static IntentionParseResult parse(String rawModelOutput) {
        return parse(rawModelOutput, GroundedLocations.EMPTY, "");
    }

    /**
     * Parses and validates structured model output without performing any action.
     *
     * <p>Natural prose around the JSON object is tolerated. A target that is
     * neither a valid token nor resolvable against {@code groundedLocations} is
     * rejected. When a location target is required but absent, it may be
     * resolved from {@code requestText}.
     */
    public static IntentionParseResult parse(
            String rawModelOutput, GroundedLocations groundedLocations, String requestText) {
        if (rawModelOutput == null) {
            return IntentionParseResult.rejected(IntentionParseResult.Rejection.EMPTY_OUTPUT);
        }

        // The reply is cut before anything is stripped. A reply of 9,000 characters keeps only its
        // first 8,000, so an object crossing that point is usually rejected as MALFORMED_JSON.
        String text = rawModelOutput.length() > MAX_INPUT_CHARS
                ? rawModelOutput.substring(0, MAX_INPUT_CHARS)
                : rawModelOutput;

        // Strip reasoning blocks and prefer fence content over the surrounding prose.
        text = THINK_BLOCK.matcher(text).replaceAll(" ");
        Matcher fence = CODE_FENCE.matcher(text);
        // Only the first fence is kept. Any text or object outside it is discarded.
        if (fence.find()) {
            text = fence.group(1);
        }
        text = text.strip();
        if (text.isEmpty()) {
            return IntentionParseResult.rejected(IntentionParseResult.Rejection.EMPTY_OUTPUT);
        }

        // Extract the first balanced {..} object; prose before and after it is ignored.
        String json = firstJsonObject(text);
        if (json == null) {
            return IntentionParseResult.rejected(IntentionParseResult.Rejection.MALFORMED_JSON);
        }

        JsonObject obj;
        try {
            JsonElement parsed = JsonParser.parseString(json);
            if (!parsed.isJsonObject()) {
                return IntentionParseResult.rejected(IntentionParseResult.Rejection.MALFORMED_JSON);
            }
            obj = parsed.getAsJsonObject();
        } catch (JsonParseException | IllegalStateException malformed) {
            return IntentionParseResult.rejected(IntentionParseResult.Rejection.MALFORMED_JSON);
        }

        // A number, array or object here gives MISSING_INTENTION, not UNKNOWN_INTENTION.
        JsonElement intentionEl = obj.get("intention");
        if (intentionEl == null || intentionEl.isJsonNull()
                || !intentionEl.isJsonPrimitive() || !intentionEl.getAsJsonPrimitive().isString()) {
            return IntentionParseResult.rejected(IntentionParseResult.Rejection.MISSING_INTENTION);
        }
        // Matching is case-insensitive, so "move_to" resolves to MOVE_TO.
        Optional<CitizenIntentionType> maybeType = CitizenIntentionType.fromName(intentionEl.getAsString());
        if (maybeType.isEmpty()) {
            // Unknown intention names are rejected.
            return IntentionParseResult.rejected(IntentionParseResult.Rejection.UNKNOWN_INTENTION);
        }
        CitizenIntentionType type = maybeType.get();

        // --- Resolve the optional target ---
        Optional<IntentionTarget> target = Optional.empty();
        JsonElement targetEl = obj.get("target");
        // A null or blank target string counts as absent. Any other non-string value is
        // INVALID_TARGET. A string is tried first as a target token, then as a grounded location
        // name.
        if (targetEl != null && !targetEl.isJsonNull()) {
            if (!targetEl.isJsonPrimitive() || !targetEl.getAsJsonPrimitive().isString()) {
                return RejectionForTarget.INVALID_TARGET.result();
            }
            String targetRaw = targetEl.getAsString().strip();
            if (!targetRaw.isEmpty()) {
                target = IntentionTarget.parse(targetRaw);
                if (target.isEmpty()) {
                    // Not a target token: try it as a grounded location name.
                    target = semanticLocationTarget(targetRaw, groundedLocations);
                    if (target.isEmpty()) {
                        return RejectionForTarget.INVALID_TARGET.result();
                    }
                }
            }
        }
        // Only a required LOCATION target can be filled from requestText; missing player or
        // citizen targets are rejected. A kind mismatch is also reported as
        // MISSING_REQUIRED_TARGET, not INVALID_TARGET.
        if (type.requiresTarget()) {
            if (target.isEmpty()
                    && type.requiredTargetKind().orElse(null) == IntentionTarget.Kind.LOCATION) {
                target = semanticLocationTarget(requestText, groundedLocations);
            }
            if (target.isEmpty()) {
                return IntentionParseResult.rejected(IntentionParseResult.Rejection.MISSING_REQUIRED_TARGET);
            }
            if (type.requiredTargetKind().isPresent()
                    && target.get().kind() != type.requiredTargetKind().get()) {
                return IntentionParseResult.rejected(IntentionParseResult.Rejection.MISSING_REQUIRED_TARGET);
            }
        }

        // --- Coerce and clamp the optional priority ---
        int priority = CitizenIntention.DEFAULT_PRIORITY;
        JsonElement priorityEl = obj.get("priority");
        if (priorityEl != null && !priorityEl.isJsonNull()) {
            Optional<Double> numeric = asNumber(priorityEl);
            if (numeric.isEmpty()) {
                return IntentionParseResult.rejected(IntentionParseResult.Rejection.INVALID_PRIORITY);
            }
            // Rounds half up, then clamps: 49.5 gives 50, -3 gives 0, 250 gives 100. Math.round
            // returns a long, so very large values clamp without int overflow.
            long rounded = Math.round(numeric.get());
            priority = (int) Math.max(CitizenIntention.MIN_PRIORITY,
                    Math.min(CitizenIntention.MAX_PRIORITY, rounded));
        }

        try {
            return IntentionParseResult.ok(new CitizenIntention(type, target, priority));
        } catch (IllegalArgumentException stillInvalid) {
            // Defensive: every invariant the constructor checks should have been
            // caught above, but a parser result must never throw.
            return IntentionParseResult.rejected(IntentionParseResult.Rejection.MALFORMED_JSON);
        }
    }

    /** Builds the rejection for an invalid target. */
    private enum RejectionForTarget {
        INVALID_TARGET;

        IntentionParseResult result() {
            return IntentionParseResult.rejected(IntentionParseResult.Rejection.INVALID_TARGET);
        }
    }

    /** Resolves a natural-language reference to a target via the grounded locations. */
    private static Optional<IntentionTarget> semanticLocationTarget(
            String reference, GroundedLocations groundedLocations) {
        // With no locations or no reference there is nothing to resolve, so the result is empty.
        if (groundedLocations == null || groundedLocations.isEmpty()
                || reference == null || reference.isBlank()) {
            return Optional.empty();
        }
        // A resolved location is turned back into its token and parsed again. A token that
        // IntentionTarget cannot parse yields empty.
        return groundedLocations.resolveNaturalLanguage(reference)
                .map(GroundedLocation::token)
                .flatMap(IntentionTarget::parse);
    }

    /**
     * Coerces a priority to a number for {@code [MIN..MAX]} clamping.
     *
     * <p>Accepts a JSON number or a numeric string. An empty or otherwise
     * non-numeric string returns empty rather than coercing to {@code 0}, and
     * {@code NaN}/infinite values are rejected.
     */
    private static Optional<Double> asNumber(JsonElement element) {
        if (!element.isJsonPrimitive()) {
            return Optional.empty();
        }
        JsonPrimitive primitive = element.getAsJsonPrimitive();
        // JSON numbers go through their string form. Numeric strings must match NUMERIC after
        // stripping: " 75.4 " passes, while "", "high" and the string "1e3" are rejected, though
        // 1e3 as a JSON number is accepted.
        String raw = null;
        if (primitive.isNumber()) {
            raw = primitive.getAsString();
        } else if (primitive.isString()
                && NUMERIC.matcher(primitive.getAsString().strip()).matches()) {
            raw = primitive.getAsString().strip();
        }
        if (raw == null) {
            return Optional.empty();
        }
        try {
            double value = Double.parseDouble(raw);
            // A JSON number such as 1e400 parses to infinity and is rejected here rather than
            // clamped.
            if (Double.isNaN(value) || Double.isInfinite(value)) {
                return Optional.empty();
            }
            return Optional.of(value);
        } catch (NumberFormatException notANumber) {
            return Optional.empty();
        }
    }

    /**
     * Returns the first balanced {@code {..}} substring, ignoring braces that
     * appear inside JSON string literals, or {@code null} if none is found.
     */
    private static String firstJsonObject(String text) {
        // Scanning starts at the first '{'; quotes before it are not tracked.
        int start = text.indexOf('{');
        if (start < 0) {
            return null;
        }
        int depth = 0;
        boolean inString = false;
        boolean escaped = false;
        // Depth counts only braces outside string literals, and an escaped quote does not close a
        // string. So {"a":"}"} is returned whole. An object that never closes returns null.
        for (int i = start; i < text.length(); i++) {
            char c = text.charAt(i);
            if (inString) {
                if (escaped) {
                    escaped = false;
                } else if (c == '\\') {
                    escaped = true;
                } else if (c == '"') {
                    inString = false;
                }
                continue;
            }
            if (c == '"') {
                inString = true;
            } else if (c == '{') {
                depth++;
            } else if (c == '}') {
                depth--;
                if (depth == 0) {
                    return text.substring(start, i + 1);
                }
            }
        }
        return null;
    }

    /** Comma-separated names of every intention type the parser accepts. */
    public static String supportedIntentionNames() {
        StringBuilder names = new StringBuilder();
        // Names follow declaration order.
        for (CitizenIntentionType type : CitizenIntentionType.values()) {
            if (names.length() > 0) {
                names.append(", ");
            }
            names.append(type.name());
        }
        return names.toString();
    }
}
