/*
 * Adds the /mcai talk command: a player gives a citizen ID of at least 1 and free text, and the
 * message goes to the asynchronous conversation service. The command resolves the player's colony
 * through playerColony, finds the citizen by ID in that colony, and returns at once after
 * confirming the start. When the future completes, control hops back onto the server thread.
 * There, errors become chat failures, and a finished conversation goes to deliverConversation for
 * text, voice and relationship output.
 */
package com.daltaren.minecoloniesai.mcai;

import com.minecolonies.api.colony.ICitizen;
import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.permissions.Action;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.daltaren.minecoloniesai.ai.CitizenResponseProcessor;
import com.daltaren.minecoloniesai.ai.CitizenResponseText;
import com.daltaren.minecoloniesai.ai.SpeechData;
import com.daltaren.minecoloniesai.citizen.CitizenIntegration;
import com.daltaren.minecoloniesai.citizen.PlayerCitizenConversation;
import com.daltaren.minecoloniesai.citizen.PlayerCitizenConversationAsyncService;
import com.daltaren.minecoloniesai.voice.SpeechPriority;
import com.daltaren.minecoloniesai.voice.svc.SimpleVoiceChatRuntime;

import java.util.Optional;
import java.util.concurrent.CompletionException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * {@code /mcai talk <id> <message...>} — talk to a citizen and hear their spoken reply.
 */
@EventBusSubscriber
public final class McaiTalkCommand {

    private McaiTalkCommand() {}

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        // The greedy string argument takes the rest of the input, spaces included, so nothing can
        // follow it. integer(1) makes Brigadier reject IDs of 0 or below before talkToCitizen
        // runs.
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("mcai")
                .then(Commands.literal("talk")
                        .then(Commands.argument("id", IntegerArgumentType.integer(1))
                                .then(Commands.argument("message", StringArgumentType.greedyString())
                                        .executes(McaiTalkCommand::talkToCitizen))));
        event.getDispatcher().register(root);
    }

    /**
     * Returns the Brigadier result: 1 when the conversation was started, and 0 when the sender is
     * not a player, has no colony, or the ID matches no citizen. The citizen's reply arrives later
     * through the future, not through this return value.
     */
    private static int talkToCitizen(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        ServerPlayer player;
        try {
            player = source.getPlayerOrException();
        } catch (Exception issue) {
            source.sendFailure(Component.literal("Only a player can start a conversation with a citizen."));
            return 0;
        }

        int citizenId = IntegerArgumentType.getInteger(context, "id");
        String message = StringArgumentType.getString(context, "message");

        // playerColony sends its own failure message, so a null here just ends the command.
        IColony colony = playerColony(source);
        if (colony == null) {
            return 0;
        }
        // Only the colony chosen by playerColony is searched, so a citizen with this ID in another
        // colony is reported as missing.
        Optional<ICitizenData> citizen = CitizenIntegration.citizensIn(colony).stream()
                .filter(value -> value.getId() == citizenId)
                .findFirst();
        if (citizen.isEmpty()) {
            source.sendFailure(Component.literal("No citizen with ID #" + citizenId
                    + " exists in '" + colony.getName() + "'."));
            return 0;
        }
        ICitizenData citizenData = citizen.get();

        PlayerCitizenConversationAsyncService.talkAsync(
                        player.serverLevel(), player, citizenData, message)
                .whenComplete((conversation, error) -> player.server.execute(() -> {
                    if (error != null) {
                        Throwable cause = error;
                        // Unwraps nested CompletionException layers to reach the underlying
                        // failure. The loop stops at the first cause that is not a
                        // CompletionException, or at a wrapper with no cause, so
                        // CompletionException(CompletionException(X)) yields X.
                        while (cause.getCause() != null
                                && cause instanceof CompletionException) {
                            cause = cause.getCause();
                        }
                        // A stale conversation is dropped silently, without telling the sender.
                        if (cause.getClass().getSimpleName().equals("StaleConversationException")) {
                            return;
                        }
                        // Falls back to a generic text when the unwrapped cause carries no
                        // message.
                        source.sendFailure(Component.literal(
                                cause.getMessage() == null
                                        ? "Citizen conversation failed."
                                        : cause.getMessage()));
                        return;
                    }
                    deliverConversation(source, player, citizenData, conversation);
                }));

        // Sent as soon as the request is handed off, regardless of how the conversation ends;
        // failures are reported separately through the callback.
        source.sendSuccess(() -> Component.literal(
                "Conversation started with " + citizenData.getName() + "."), false);
        return 1;
    }

    /**
     * Shows the processed reply in chat, then asks the voice runtime to speak at PLAYER_DIRECTED
     * priority. The text line is sent even when voice is unavailable.
     */
    private static void deliverConversation(
            CommandSourceStack source, ServerPlayer player,
            ICitizenData citizen, PlayerCitizenConversation conversation) {

        // Display text and speech data both come from the same raw response: the chat line uses
        // the processed form and the voice uses SpeechData.
        CitizenResponseText citizenResponseText = CitizenResponseProcessor.process(conversation.citizenResponse());
        SpeechData speechData = SpeechData.from(conversation.citizenResponse());

        source.sendSuccess(
                () -> Component.literal(
                        citizen.getName() + ": \"" + citizenResponseText.displayText() + "\""),
                false);

        // A false result from speak adds a failure line after the chat text has already gone out.
        if (!SimpleVoiceChatRuntime.speak(
                player, citizen, speechData, SpeechPriority.PLAYER_DIRECTED, null)) {
            source.sendFailure(Component.literal(
                    "Citizen voice is unavailable because Simple Voice Chat is not ready "
                            + "or the citizen is unloaded."));
        }
        // A zero change prints nothing. Positive values get an explicit plus sign, so 3 shows as
        // +3 and -2 as -2.
        if (conversation.relationshipChange() != 0) {
            source.sendSuccess(() -> Component.literal(
                    "Relationship change: "
                            + (conversation.relationshipChange() > 0 ? "+" : "")
                            + conversation.relationshipChange()), false);
        }
    }

    /**
     * Returns the first colony, among those of citizens found in the player's level, where the
     * player holds ACCESS_HUTS permission; when several match, stream order decides. Null means a
     * failure message has already been sent.
     */
    private static IColony playerColony(CommandSourceStack source) {
        ServerPlayer player;
        try {
            player = source.getPlayerOrException();
        } catch (Exception issue) {
            source.sendFailure(Component.literal("Only a player can use /mcai talk."));
            return null;
        }
        // Colonies are reached through their citizens, so a colony with no citizen in this list is
        // not found. Null colonies are skipped before the permission check.
        return CitizenIntegration.citizensInColonies(player.serverLevel()).stream()
                .map(ICitizen::getColony)
                .filter(colony -> colony != null)
                .filter(colony -> colony.getPermissions().hasPermission(player, Action.ACCESS_HUTS))
                .findFirst()
                .orElseGet(() -> {
                    source.sendFailure(Component.literal(
                            "You must be associated with a colony to talk to its citizens."));
                    return null;
                });
    }
}
