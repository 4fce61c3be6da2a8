// Stand-in for Brigadier's DoubleArgumentType: doubles with bounds.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/**
 * Checks a whole token and throws with no input or cursor, whereas Brigadier reads from a
 * StringReader and marks the failing position.
 */
public class DoubleArgumentType implements ArgumentType<Double> {
    private final double min;
    private final double max;

    private DoubleArgumentType(double min, double max) {
        this.min = min;
        this.max = max;
    }

    public static DoubleArgumentType doubleArg(double min, double max) {
        return new DoubleArgumentType(min, max);
    }

    public static double getDouble(CommandContext<?> context, String name) {
        return context.getArgument(name, Double.class);
    }

    @Override
    public Double parse(String token) throws CommandSyntaxException {
        if (!token.matches("-?([0-9]+\\.?[0-9]*|\\.[0-9]+)")) {
            throw CommandSyntaxException.of(token.isEmpty() ? "Expected double" : "Invalid double '" + token + "'");
        }
        double value = Double.parseDouble(token);
        if (value < min) {
            throw CommandSyntaxException.of("Double must not be less than " + min + ", found " + value);
        }
        if (value > max) {
            throw CommandSyntaxException.of("Double must not be more than " + max + ", found " + value);
        }
        return value;
    }
}
