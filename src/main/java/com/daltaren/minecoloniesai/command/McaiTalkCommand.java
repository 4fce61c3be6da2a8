/*
 * Handles "/mcai talk <id> <message>". It checks the server config, then the calling player, then
 * the colony at the player's position, then a citizen with that id in the colony. It then starts
 * an asynchronous conversation and returns at once. When the reply arrives, deliver voices it,
 * shows a speech bubble that stays until playback ends, and reports any relationship change. Chat
 * replies produced inside future callbacks are posted back to the server thread through
 * server.execute.
 */
package com.daltaren.minecoloniesai.command;

import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.api.colony.IColony;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.daltaren.minecoloniesai.ai.CitizenResponseProcessor;
import com.daltaren.minecoloniesai.ai.CitizenResponseText;
import com.daltaren.minecoloniesai.ai.SpeechData;
import com.daltaren.minecoloniesai.citizen.CitizenIntegration;
import com.daltaren.minecoloniesai.citizen.PlayerCitizenConversation;
import com.daltaren.minecoloniesai.citizen.PlayerCitizenConversationAsyncService;
import com.daltaren.minecoloniesai.config.MineColoniesAIServerConfig;
import com.daltaren.minecoloniesai.social.CitizenSpeechBubbleLinger;
import com.daltaren.minecoloniesai.voice.SpeechPriority;
import com.daltaren.minecoloniesai.voice.svc.SimpleVoiceChatRuntime;

import java.util.concurrent.CompletableFuture;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

@EventBusSubscriber
public final class McaiTalkCommand {
    private McaiTalkCommand() {
    }

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        // A console or command block with permission level 2 passes this check, but execute still
        // rejects it because it has no player.
        event.getDispatcher().register(Commands.literal("mcai")
                .requires(src -> src.getEntity() instanceof ServerPlayer || src.hasPermission(2))
                .then(Commands.literal("talk")
                        .then(Commands.argument("id", IntegerArgumentType.integer(1))
                                .then(Commands.argument("message", StringArgumentType.greedyString())
                                        .executes(context -> execute(
                                                context.getSource(),
                                                IntegerArgumentType.getInteger(context, "id"),
                                                StringArgumentType.getString(context, "message")))))));
    }

    /**
     * Returns 1 once the request is dispatched and 0 on every early rejection. A result of 1 does
     * not mean the conversation succeeded, because its outcome arrives later.
     */
    static int execute(CommandSourceStack source, int citizenId, String message) {
        if (!MineColoniesAIServerConfig.mindPlayerCommandsEnabled()) {
            source.sendFailure(Component.literal("Player-directed citizen commands are disabled in the server configuration."));
            return 0;
        }
        ServerPlayer player;
        try {
            // getPlayerOrException throws for a source that has no player entity, which is why the
            // catch turns that into a user-facing failure.
            player = source.getPlayerOrException();
        } catch (Exception ignored) {
            source.sendFailure(Component.literal("Only a player can start a conversation with a citizen."));
            return 0;
        }
        // The colony is looked up at the player's current block position. A player standing
        // outside any colony is rejected here.
        IColony colony = CitizenIntegration.colonyAt(player.serverLevel(), player.blockPosition()).orElse(null);
        if (colony == null) {
            source.sendFailure(Component.literal("You must be associated with a colony to talk to a citizen."));
            return 0;
        }
        // Ids are matched only among this colony's citizens, so the same id in another colony is
        // never found.
        ICitizenData citizen = CitizenIntegration.citizensIn(colony).stream()
                .filter(value -> value.getId() == citizenId)
                .findFirst()
                .orElse(null);
        if (citizen == null) {
            source.sendFailure(Component.literal("No citizen with ID #" + citizenId + " exists in '" + colony.getName() + "'."));
            return 0;
        }
        // exceptionally is chained after thenAccept, so it catches failures from talkAsync and
        // also any exception thrown inside deliver.
        PlayerCitizenConversationAsyncService.talkAsync(player.serverLevel(), player, citizen, message)
                .thenAccept(conversation -> deliver(source, player, citizen, conversation))
                .exceptionally(error -> {
                    player.server.execute(() ->
                            source.sendFailure(Component.literal("The citizen could not complete the conversation right now.")));
                    return null;
                });
        // This is sent immediately, before any reply exists. The false argument keeps it from
        // being broadcast to operators.
        source.sendSuccess(() -> Component.literal("Conversation request sent to " + citizen.getName() + "."), false);
        return 1;
    }

    private static void deliver(
            CommandSourceStack source,
            ServerPlayer player,
            ICitizenData citizen,
            PlayerCitizenConversation conversation
    ) {
        CitizenResponseText responseText = CitizenResponseProcessor.process(conversation.citizenResponse());
        // The display text and the speech data are both derived from the same raw citizen
        // response.
        SpeechData speechData = SpeechData.from(conversation.citizenResponse());
        CompletableFuture<Boolean> playbackCompletion = SimpleVoiceChatRuntime.speakAsync(
                player, citizen, speechData, SpeechPriority.PLAYER_DIRECTED, null);
        // The citizen entity may be null when unloaded. The bubble is tied to playbackCompletion,
        // so it lingers until playback finishes.
        CitizenSpeechBubbleLinger.showThenLingerAfterPlayback(player.getServer(),
                citizen.getEntity().orElse(null),
                responseText.displayText(), playbackCompletion);
        playbackCompletion.thenAccept(played -> {
            // Boolean.TRUE.equals treats a null result the same as false, so both report the voice
            // as unavailable.
            if (!Boolean.TRUE.equals(played)) {
                player.server.execute(() -> source.sendFailure(Component.literal("Citizen voice is unavailable because Simple Voice Chat is not ready or the citizen is unloaded.")));
            }
        });
        // A zero change is not reported. Positive values get an explicit "+" and negative values
        // already carry "-", so 3 prints "+3" and -2 prints "-2".
        if (conversation.relationshipChange() != 0) {
            player.server.execute(() -> source.sendSuccess(() -> Component.literal(
                    "Relationship change: " + (conversation.relationshipChange() > 0 ? "+" : "") + conversation.relationshipChange()), false));
        }
    }
}
