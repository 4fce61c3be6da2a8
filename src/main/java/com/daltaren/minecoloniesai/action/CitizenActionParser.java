/*
 * Recognises a few fixed English command phrases in chat text and maps the first match to a new
 * action object; anything else gives an empty result. The two-argument form keeps a match only if
 * it has the wanted type. getActionType reduces the result to a type, with UNKNOWN when nothing
 * matched.
 */
package com.daltaren.minecoloniesai.action;

import java.util.Locale;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses player commands into structured citizen actions.
 */
public final class CitizenActionParser {

    private static final Pattern FOLLOW_PATTERN =
            Pattern.compile("follow\\s+(?:me|player|user)", Pattern.CASE_INSENSITIVE);
    private static final Pattern WORK_PATTERN =
            Pattern.compile("\\b(?:work|go to work|start working)\\b", Pattern.CASE_INSENSITIVE);
    private static final Pattern REST_PATTERN =
            Pattern.compile("\\b(?:rest|take a break|sleep|relax)\\b", Pattern.CASE_INSENSITIVE);
    /**
     * Needs three whitespace-separated integers after the verb, each optionally negative, as in
     * "go to 10 64 -5".
     */
    private static final Pattern MOVE_TO_PATTERN =
            Pattern.compile("(?:move to|go to)\\s+(-?\\d+)\\s+(-?\\d+)\\s+(-?\\d+)", Pattern.CASE_INSENSITIVE);

    private CitizenActionParser() {
        // Utility class
    }

    /**
     * Patterns are tried in order follow, work, rest, move, and the first match wins. find()
     * matches anywhere in the command, so "go to work 1 2 3" parses as a work action.
     */
    public static Optional<CitizenAction> parseCommand(String command) {
        // Null, empty or blank commands give an empty result before any pattern runs.
        if (command == null || command.trim().isEmpty()) {
            return Optional.empty();
        }
        String lowerCommand = command.trim().toLowerCase(Locale.ROOT);

        if (FOLLOW_PATTERN.matcher(lowerCommand).find()) {
            return Optional.of(new CitizenFollowAction());
        }

        if (WORK_PATTERN.matcher(lowerCommand).find()) {
            return Optional.of(new CitizenWorkAction());
        }

        if (REST_PATTERN.matcher(lowerCommand).find()) {
            return Optional.of(new CitizenRestAction());
        }

        Matcher moveToMatcher = MOVE_TO_PATTERN.matcher(lowerCommand);
        if (moveToMatcher.find()) {
            try {
                int x = Integer.parseInt(moveToMatcher.group(1));
                int y = Integer.parseInt(moveToMatcher.group(2));
                int z = Integer.parseInt(moveToMatcher.group(3));
                return Optional.of(new CitizenMoveToAction(x, y, z));
            } catch (NumberFormatException ignored) {
                return Optional.empty();
            }
        }

        return Optional.empty();
    }

    public static Optional<CitizenAction> parseCommand(String command, CitizenActionType actionType) {
        if (actionType == null) {
            return Optional.empty();
        }
        // A command that matches a different type yields empty; "follow me" asked for as REST
        // gives empty.
        return parseCommand(command).filter(action -> action.getType() == actionType);
    }

    public static CitizenActionType getActionType(String command) {
        // Blank or unmatched commands map to UNKNOWN.
        return parseCommand(command)
                .map(CitizenAction::getType)
                .orElse(CitizenActionType.UNKNOWN);
    }
}
