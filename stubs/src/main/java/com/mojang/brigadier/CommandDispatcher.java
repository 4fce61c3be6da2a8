// Stand-in for Brigadier's CommandDispatcher: merges registrations and parses/executes input against the tree.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, s -> true, null);

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        // Returns the node held in the tree, which is the earlier node when the names merge;
        // Brigadier returns the newly built node.
        return root.getChild(node.getName());
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> args = new HashMap<>();
        Command<S> command = parse(root, input, 0, source, args);
        return command.run(new CommandContext<>(source, args));
    }

    // Walks one token per level: a matching usable literal wins; otherwise each usable argument child is tried in turn.
    private Command<S> parse(CommandNode<S> node, String input, int pos, S source, Map<String, Object> args) throws CommandSyntaxException {
        if (pos >= input.length()) {
            if (node.getCommand() == null) {
                throw new CommandSyntaxException(() -> "Unknown or incomplete command", input, pos);
            }
            return node.getCommand();
        }
        int space = input.indexOf(' ', pos);
        String word = input.substring(pos, space < 0 ? input.length() : space);
        CommandNode<S> literal = node.getChild(word);
        List<CommandNode<S>> candidates = literal != null && literal.getType() == null && literal.canUse(source)
                ? List.of(literal)
                : node.getChildren().stream().filter(c -> c.getType() != null && c.canUse(source)).toList();
        CommandSyntaxException failure = null;
        // The first candidate that parses to the end wins, in registration order; Brigadier
        // instead collects every parse and ranks them.
        for (CommandNode<S> child : candidates) {
            String token = child.getType() != null && child.getType().greedy() ? input.substring(pos) : word;
            Map<String, Object> childArgs = new HashMap<>(args);
            try {
                if (child.getType() != null) {
                    childArgs.put(child.getName(), child.getType().parse(token));
                }
                int next = pos + token.length();
                Command<S> command = parse(child, input, next < input.length() ? next + 1 : next, source, childArgs);
                args.putAll(childArgs);
                return command;
            } catch (CommandSyntaxException e) {
                if (failure == null) {
                    failure = e.getInput() != null ? e : new CommandSyntaxException(e.getRawMessage(), input, pos);
                }
            }
        }
        throw failure != null ? failure : new CommandSyntaxException(() -> "Unknown or incomplete command", input, pos);
    }
}
