/*
 * Receives voice transcripts, finds the addressed citizen in the speaker's dimension and starts an
 * asynchronous conversation with it. Player and colony lookups run on the server thread, the
 * conversation runs off it, and its result is handed back to the server thread for delivery.
 * Delivery sends any relationship change to the player as a chat message, starts voice playback
 * and shows a speech bubble that keeps lingering until that playback finishes.
 */
package com.daltaren.minecoloniesai.voice;

import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.api.colony.IColonyManager;
import com.mojang.logging.LogUtils;
import com.daltaren.minecoloniesai.ai.CitizenResponseProcessor;
import com.daltaren.minecoloniesai.ai.CitizenResponseText;
import com.daltaren.minecoloniesai.ai.SpeechData;
import com.daltaren.minecoloniesai.citizen.CitizenIdentity;
import com.daltaren.minecoloniesai.citizen.CitizenIntegration;
import com.daltaren.minecoloniesai.citizen.PlayerCitizenConversation;
import com.daltaren.minecoloniesai.citizen.PlayerCitizenConversationAsyncService;
import com.daltaren.minecoloniesai.social.CitizenSpeechBubbleLinger;
import com.daltaren.minecoloniesai.voice.svc.SimpleVoiceChatRuntime;

import java.util.concurrent.CompletableFuture;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;

public final class CitizenVoiceAIHandler implements CitizenVoiceInteractionService.CitizenVoiceTranscriptHandler {

    private static final Logger LOGGER = LogUtils.getLogger();

    private final MinecraftServer server;

    public CitizenVoiceAIHandler(MinecraftServer server) {
        if (server == null) {
            throw new IllegalArgumentException("server is required");
        }
        this.server = server;
    }

    @Override
    public void handle(CitizenVoiceTranscript transcript) {
        if (transcript == null || transcript.text().isBlank()) {
            return;
        }

        // Transcripts arrive from the speech-to-text completion thread, so player and colony
        // lookups are deferred to the server thread through execute.
        server.execute(() -> handleOnServer(transcript));
    }

    private void handleOnServer(CitizenVoiceTranscript transcript) {
        ServerPlayer player = server.getPlayerList().getPlayer(transcript.playerId());
        // A player who logged out or died between speaking and transcription gets no reply.
        if (player == null || !player.isAlive()) {
            return;
        }

        // Only colonies in the player's current dimension are searched, and the first citizen
        // whose identity matches is taken; it is dropped if its entity is not loaded, so an
        // unloaded citizen gets no conversation.
        ICitizenData citizen = IColonyManager.getInstance()
            .getAllColonies()
            .stream()
            .filter(colony -> colony.getDimension().equals(player.level().dimension()))
            .flatMap(colony -> CitizenIntegration.citizensIn(colony).stream())
            .filter(candidate -> CitizenIdentity.from(candidate).equals(transcript.citizen()))
            .findFirst()
            .filter(candidate -> candidate.getEntity().isPresent())
            .orElse(null);

        if (citizen == null) {
            return;
        }

        try {
            PlayerCitizenConversationAsyncService.talkAsync(player.serverLevel(), player, citizen, transcript.text())
                .thenAccept(conversation -> server.execute(() -> deliver(player, citizen, transcript, conversation)))
                .exceptionally(error -> {
                    LOGGER.warn("Async citizen voice conversation failed for {}", transcript.citizen().serialized(), error);
                    return null;
                });
        } catch (RuntimeException exception) {
            LOGGER.warn("Could not start async citizen voice conversation for {}", transcript.citizen().serialized(), exception);
        }
    }

    private void deliver(
        ServerPlayer player,
        ICitizenData citizen,
        CitizenVoiceTranscript transcript,
        PlayerCitizenConversation conversation
    ) {
        CitizenResponseText responseText = CitizenResponseProcessor.process(conversation.citizenResponse());
        SpeechData speechData = SpeechData.from(conversation.citizenResponse());
        // A zero change prints nothing; positive values get an explicit plus sign, so 3 prints as
        // "+3" while -2 prints as "-2".
        if (conversation.relationshipChange() != 0) {
            player.sendSystemMessage(Component.literal(
                "Relationship change: " + (conversation.relationshipChange() > 0 ? "+" : "") + conversation.relationshipChange()
            ));
        }

        CompletableFuture<Boolean> playbackCompletion =
            SimpleVoiceChatRuntime.speakAsync(player, citizen, speechData, SpeechPriority.PLAYER_DIRECTED, null);
        // A false result, or an exceptional completion where played is null, is logged as
        // unavailable playback; the bubble below is shown either way.
        playbackCompletion.whenComplete((played, error) -> {
            if (!Boolean.TRUE.equals(played)) {
                LOGGER.warn("Citizen voice playback is unavailable for {}", transcript.citizen().serialized());
            }
        });
        // Passing playbackCompletion makes the bubble linger only after playback ends; a null
        // entity is passed on if the citizen has unloaded since the conversation began.
        CitizenSpeechBubbleLinger.showThenLingerAfterPlayback(
            server,
            citizen.getEntity().orElse(null),
            responseText.displayText(),
            playbackCompletion
        );
    }
}
