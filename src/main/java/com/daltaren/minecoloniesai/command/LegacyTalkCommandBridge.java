/*
 * Registers the alternate command "/minecoloniesai talk <id> <message>" and hands its parsed
 * arguments to McaiTalkCommand.execute, so both command roots share one code path. Unlike the
 * "/mcai" tree, this one adds no requires check, but execute still refuses any source that is not
 * a player.
 */
package com.daltaren.minecoloniesai.command;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import net.minecraft.commands.Commands;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

@EventBusSubscriber
public final class LegacyTalkCommandBridge {
    private LegacyTalkCommandBridge() {
    }

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        // The id must be at least 1, and the greedy string captures the rest of the input as the
        // message, spaces included.
        event.getDispatcher().register(Commands.literal("minecoloniesai")
                .then(Commands.literal("talk")
                        .then(Commands.argument("id", IntegerArgumentType.integer(1))
                                .then(Commands.argument("message", StringArgumentType.greedyString())
                                        .executes(context -> McaiTalkCommand.execute(
                                                context.getSource(),
                                                IntegerArgumentType.getInteger(context, "id"),
                                                StringArgumentType.getString(context, "message")))))));
    }
}
