// Stand-in for Brigadier's CommandSyntaxException: a message plus, when known, the input and cursor.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;

public class CommandSyntaxException extends Exception {
    private final Message message;
    private final String input;
    private final int cursor;

    /**
     * Takes no exception type, unlike Brigadier, whose constructors take a CommandExceptionType
     * first.
     */
    public CommandSyntaxException(Message message) {
        this(message, null, -1);
    }

    public CommandSyntaxException(Message message, String input, int cursor) {
        super(message.getString(), null, false, false);
        this.message = message;
        this.input = input;
        this.cursor = cursor;
    }

    public Message getRawMessage() {
        return message;
    }

    public String getInput() {
        return input;
    }

    @Override
    public String getMessage() {
        if (input == null || cursor < 0) {
            return message.getString();
        }
        int at = Math.min(cursor, input.length());
        String context = (at > 10 ? "..." : "") + input.substring(Math.max(0, at - 10), at);
        return message.getString() + " at position " + at + ": " + context + "<--[HERE]";
    }

    /**
     * No such factory in Brigadier; errors made here carry no input or cursor.
     */
    public static CommandSyntaxException of(String text) {
        return new CommandSyntaxException(() -> text);
    }
}
