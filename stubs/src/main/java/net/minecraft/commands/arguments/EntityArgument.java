// Stand-in for Minecraft's EntityArgument: one entity named by its UUID or its numeric entity id (no @-selectors).
package net.minecraft.commands.arguments;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

import java.util.UUID;

public class EntityArgument implements ArgumentType<String> {
    public static EntityArgument entity() {
        return new EntityArgument();
    }

    public static Entity getEntity(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        String token = context.getArgument(name, String.class);
        for (ServerLevel level : context.getSource().getServer().getAllLevels()) {
            // Minecraft takes player names, UUIDs and selectors, reading a bare number as a name;
            // here a dash means UUID, otherwise an entity id.
            Entity found = token.contains("-") ? level.getEntity(UUID.fromString(token)) : level.getEntity(Integer.parseInt(token));
            if (found != null) {
                return found;
            }
        }
        throw CommandSyntaxException.of("No entity was found");
    }

    @Override
    public String parse(String token) throws CommandSyntaxException {
        try {
            if (token.contains("-")) {
                UUID.fromString(token);
            } else {
                Integer.parseInt(token);
            }
        } catch (IllegalArgumentException e) {
            throw CommandSyntaxException.of("Invalid entity '" + token + "' (use an entity UUID or numeric id)");
        }
        return token;
    }
}
