// Stand-in for Brigadier's StringArgumentType: a single word or the rest of the line.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringArgumentType implements ArgumentType<String> {
    private final boolean greedy;

    private StringArgumentType(boolean greedy) {
        this.greedy = greedy;
    }

    public static StringArgumentType word() {
        return new StringArgumentType(false);
    }

    public static StringArgumentType greedyString() {
        return new StringArgumentType(true);
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public String parse(String token) throws CommandSyntaxException {
        // Rejects the whole token on a bad character, whereas Brigadier's word stops reading at
        // the first such character.
        if (!greedy && !token.matches("[0-9A-Za-z_\\-.+]*")) {
            throw CommandSyntaxException.of("Invalid characters in '" + token + "'");
        }
        return token;
    }

    @Override
    public boolean greedy() {
        return greedy;
    }
}
