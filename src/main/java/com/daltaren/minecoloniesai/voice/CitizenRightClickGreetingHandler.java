/*
 * Turns a plain right-click on a colony citizen into an AI-generated spoken greeting. A click must
 * use the main hand with nothing held, without sneaking and without being already canceled. It is
 * then gated on the voice chat mod being loaded and active and rate-limited per player and
 * citizen. An accepted click cancels the normal interaction and starts an asynchronous
 * conversation turn with a fixed trigger line. The reply is handed back to the server thread,
 * spoken through the voice runtime and shown as a speech bubble tied to playback.
 */
package com.daltaren.minecoloniesai.voice;

import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.api.entity.citizen.AbstractEntityCitizen;
import com.mojang.logging.LogUtils;
import com.daltaren.minecoloniesai.ai.CitizenResponseProcessor;
import com.daltaren.minecoloniesai.ai.CitizenResponseText;
import com.daltaren.minecoloniesai.ai.SpeechData;
import com.daltaren.minecoloniesai.citizen.CitizenIdentity;
import com.daltaren.minecoloniesai.citizen.PlayerCitizenConversation;
import com.daltaren.minecoloniesai.citizen.PlayerCitizenConversationAsyncService;
import com.daltaren.minecoloniesai.social.CitizenSpeechBubbleLinger;
import com.daltaren.minecoloniesai.voice.svc.SimpleVoiceChatRuntime;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import org.slf4j.Logger;

@EventBusSubscriber(modid = "minecoloniesai")
public final class CitizenRightClickGreetingHandler {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String VOICECHAT_MOD_ID = "voicechat";
    /**
     * Sent as the player's turn, so the citizen opens the conversation instead of answering
     * something the player said.
     */
    private static final String GREETING_TRIGGER_MESSAGE = "*The player has just walked up to you and is looking at you, waiting for you to speak first.*";
    /**
     * Keyed by player and citizen identity, so greeting one citizen does not hold back a greeting
     * to another; values are System.nanoTime readings.
     */
    private static final Map<CooldownKey, Long> lastGreetingNanoByKey = new ConcurrentHashMap<>();

    private CitizenRightClickGreetingHandler() {
    }

    /**
     * At LOW priority, handlers at higher priority run first; if one of them cancels the event,
     * isEligibleClick rejects the click.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onCitizenRightClick(PlayerInteractEvent.EntityInteract event) {
        if (!isEligibleClick(
                event.isCanceled(),
                event.getHand(),
                event.getItemStack().isEmpty(),
                event.getEntity().isShiftKeyDown()
        )) {
            return;
        }
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !(event.getTarget() instanceof AbstractEntityCitizen citizenEntity)) {
            return;
        }
        ICitizenData citizen = citizenEntity.getCitizenData();
        if (citizen == null) {
            return;
        }
        // Without an active voice pipeline the click is not consumed and falls through to normal
        // handling.
        if (!voicePipelineActive()) {
            return;
        }

        CooldownKey key = new CooldownKey(player.getUUID(), CitizenIdentity.from(citizen));
        long now = System.nanoTime();
        Long last = lastGreetingNanoByKey.get(key);
        if (isWithinCooldown(last, now, VoiceRuntimeConfig.interactionCooldownMillis())) {
            return;
        }
        // The timestamp is stored before the request starts, so a greeting that later fails still
        // blocks retries until the cooldown passes.
        lastGreetingNanoByKey.put(key, now);

        // Canceling with SUCCESS keeps the click from reaching lower-priority handlers and the
        // entity's own interaction.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);

        try {
            PlayerCitizenConversationAsyncService.talkAsync(
                    player.serverLevel(),
                    player,
                    citizen,
                    GREETING_TRIGGER_MESSAGE
            ).thenAccept(conversation ->
                    player.getServer().execute(() -> deliver(player, citizen, conversation))
            ).exceptionally(error -> {
                LOGGER.warn("Right-click AI greeting failed for citizen {}", CitizenIdentity.from(citizen).serialized(), error);
                return null;
            });
        } catch (RuntimeException exception) {
            LOGGER.warn("Could not start right-click AI greeting for citizen {}", CitizenIdentity.from(citizen).serialized(), exception);
        }
    }

    private static void deliver(
            ServerPlayer player,
            ICitizenData citizen,
            PlayerCitizenConversation conversation
    ) {
        // The display text and the spoken text are both derived from the same citizen response.
        CitizenResponseText responseText = CitizenResponseProcessor.process(conversation.citizenResponse());
        SpeechData speechData = SpeechData.from(conversation.citizenResponse());
        CompletableFuture<Boolean> playbackCompletion = SimpleVoiceChatRuntime.speakAsync(
                player,
                citizen,
                speechData,
                SpeechPriority.PLAYER_DIRECTED,
                null
        );
        // Playback that fails or returns false is only logged; the speech bubble is still shown.
        playbackCompletion.whenComplete((played, error) -> {
            if (!Boolean.TRUE.equals(played)) {
                LOGGER.warn("Citizen voice playback is unavailable for {}", CitizenIdentity.from(citizen).serialized());
            }
        });
        // If the citizen's entity is no longer present, null is passed as the entity.
        CitizenSpeechBubbleLinger.showThenLingerAfterPlayback(
                player.getServer(),
                citizen.getEntity().orElse(null),
                responseText.displayText(),
                playbackCompletion
        );
    }

    static boolean isEligibleClick(boolean alreadyCanceled, InteractionHand hand, boolean itemEmpty, boolean sneaking) {
        return !alreadyCanceled && hand == InteractionHand.MAIN_HAND && itemEmpty && !sneaking;
    }

    /**
     * A null timestamp means no earlier greeting. With a 3000 ms cooldown and a greeting 2.5 s
     * ago, 2.5e9 < 3e9 ns, so the click is ignored. Subtracting the readings before comparing
     * keeps the check correct even if nanoTime wraps.
     */
    static boolean isWithinCooldown(Long lastGreetingNano, long now, int cooldownMillis) {
        return lastGreetingNano != null
                && now - lastGreetingNano < TimeUnit.MILLISECONDS.toNanos(cooldownMillis);
    }

    static boolean voicePipelineActive() {
        try {
            // The mod check comes first, so SimpleVoiceChatRuntime is not touched when voice chat
            // is absent; LinkageError covers its classes failing to load.
            return ModList.get().isLoaded(VOICECHAT_MOD_ID) && SimpleVoiceChatRuntime.isActive();
        } catch (LinkageError | RuntimeException unavailable) {
            return false;
        }
    }

    private record CooldownKey(UUID playerId, CitizenIdentity citizen) {
    }
}
