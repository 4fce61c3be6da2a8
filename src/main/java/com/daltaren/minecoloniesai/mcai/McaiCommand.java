/*
 * Builds the Brigadier tree for /mcai and adds it to the server dispatcher when commands are
 * registered. Each branch reads the command source, acts on it, and reports back: 1 on success and
 * 0 on refusal, with a failure message. The bare command sends the player a packet that opens the
 * screen client-side. The reset branches call the engagement or recovery services. Any other text
 * is re-run through the same dispatcher under the minecoloniesai root, using the caller's own
 * source.
 */
package com.daltaren.minecoloniesai.mcai;

import com.minecolonies.api.entity.citizen.AbstractEntityCitizen;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.daltaren.minecoloniesai.citizen.CitizenRecoveryService;
import com.daltaren.minecoloniesai.voice.CitizenEngagementService;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The {@code /mcai} root command: the bare form opens the in-game Citizen AI GUI for players,
 * {@code /mcai reset} resets the calling player's voice engagement, {@code /mcai reset citizen}
 * resets one citizen's state, and any other argument text is forwarded to the legacy
 * {@code /minecoloniesai} command tree.
 *
 * <p>Registered via {@link EventBusSubscriber} on the NeoForge event bus because
 * {@link RegisterCommandsEvent} is a game event. The tree itself is built by the static
 * {@link #register(CommandDispatcher)} / {@link #node()} methods.</p>
 */
@EventBusSubscriber
public final class McaiCommand {

    private McaiCommand() {
    }

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        // Delegates to the overload that takes a dispatcher directly, so the same tree can be
        // registered on any dispatcher.
        register(event.getDispatcher());
    }

    static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(node());
    }

    static LiteralArgumentBuilder<CommandSourceStack> node() {
        return Commands
                .literal("mcai")
                .requires(src -> src.getEntity() instanceof ServerPlayer || src.hasPermission(2))
                .then(Commands
                        .literal("reset")
                        .executes(ctx -> resetPlayer(ctx.getSource()))
                        .then(Commands
                                .literal("citizen")
                                .then(Commands
                                        .argument("target", EntityArgument.entity())
                                        .executes(McaiCommand::resetCitizen))))
                .then(Commands
                        .argument("legacyCommand", StringArgumentType.greedyString())
                        .executes(McaiCommand::forwardLegacyCommand))
                .executes(ctx -> openGui(ctx.getSource()));
    }

    private static int openGui(CommandSourceStack source) {
        final ServerPlayer player;
        try {
            // Throws when the source is not a ServerPlayer, for example the console; the catch
            // turns that into a failure message and a 0 result.
            player = source.getPlayerOrException();
        } catch (Exception e) {
            source.sendFailure(Component.literal("Only a player can open the MineColoniesAI GUI."));
            return 0;
        }
        PacketDistributor.sendToPlayer(player, new OpenMcaiScreenPayload());
        return 1;
    }

    private static int resetPlayer(CommandSourceStack source) {
        final ServerPlayer player;
        try {
            player = source.getPlayerOrException();
        } catch (Exception e) {
            source.sendFailure(Component.literal("Only a player can reset MineColoniesAI voice state."));
            return 0;
        }

        // Resets the engagement first and only then confirms to the player, so the message never
        // appears for a failed reset.
        CitizenEngagementService.resetPlayer(player);
        player.sendSystemMessage(Component.literal("MineColoniesAI voice engagement reset. Press R while looking at a citizen to engage again."));
        return 1;
    }

    private static int resetCitizen(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        // Throws a CommandSyntaxException when the selector matches no entity, and that surfaces
        // as a normal command error.
        Entity target = EntityArgument.getEntity(context, "target");
        if (!(target instanceof AbstractEntityCitizen citizen)) {
            context.getSource().sendFailure(Component.literal("That entity is not a MineColonies citizen."));
            return 0;
        }
        if (!citizen.isAlive()) {
            context.getSource().sendFailure(Component.literal("That citizen is not alive."));
            return 0;
        }

        // The reset works on the citizen's MineColonies data, reached through the live entity.
        CitizenRecoveryService.reset(citizen.getCitizenData());
        // The false flag keeps the success line from being broadcast to other operators; the
        // supplier builds the text only if it is shown.
        context.getSource().sendSuccess(
                () -> Component.literal("Reset MineColoniesAI state for citizen " + citizen.getName().getString() + "."),
                false);
        return 1;
    }

    private static int forwardLegacyCommand(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        // Greedy text that is only spaces trims to empty and returns 0 without a message.
        String legacyCommand = StringArgumentType.getString(context, "legacyCommand").trim();
        if (legacyCommand.isEmpty()) {
            return 0;
        }
        // Only the exact word "mcai" or text starting with "mcai " is refused, so "mcaistatus"
        // still gets forwarded.
        if (legacyCommand.equals("mcai") || legacyCommand.startsWith("mcai ")) {
            throw new SimpleCommandExceptionType(Component.literal("Do not nest /mcai inside /mcai.")).create();
        }

        // For example, "/mcai  status " becomes "minecoloniesai status". It runs with the caller's
        // source, so the legacy tree's own requirements apply, and its result count or parse error
        // becomes this command's outcome.
        String forwarded = "minecoloniesai " + legacyCommand;
        return context.getSource().getServer().getCommands().getDispatcher().execute(forwarded, context.getSource());
    }
}
