/*
 * Registers the operator-only /mcai voice_test and /mcai voice_test_tts commands, which check the
 * two voice paths. voice_test sends a short silent WAV straight to the calling player as a
 * VoiceAudioPayload. voice_test_tts finds a citizen by ID in the colony where the player is
 * standing. It then asks Simple Voice Chat to speak a fixed line for that player as a local
 * preview. The public helpers sendTransportTest and speakCitizenTtsTest hold the logic, so code
 * outside the command tree can run the same checks.
 */
package com.daltaren.minecoloniesai.voice;

import com.minecolonies.api.colony.ICitizenData;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.daltaren.minecoloniesai.MineColoniesAI;
import com.daltaren.minecoloniesai.citizen.CitizenIdentity;
import com.daltaren.minecoloniesai.citizen.CitizenIntegration;
import com.daltaren.minecoloniesai.voice.svc.SimpleVoiceChatCitizenAudioSink;
import com.daltaren.minecoloniesai.voice.svc.SimpleVoiceChatRuntime;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber
public final class VoiceDebugCommand {

    private VoiceDebugCommand() {
    }

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
        dispatcher.register(Commands.literal("mcai")
                .then(Commands.literal("voice_test")
                        .requires(source -> source.hasPermission(2))
                        .executes(context -> sendTestAudio(context.getSource())))
                .then(Commands.literal("voice_test_tts")
                        .requires(source -> source.hasPermission(2))
                        .then(Commands.argument("citizen", IntegerArgumentType.integer(1))
                                .executes(context -> sendTestTts(
                                        context.getSource(),
                                        IntegerArgumentType.getInteger(context, "citizen"))))));
    }

    /**
     * Returns true once the packet is handed to the network layer, not when the client plays it.
     * The payload uses a fixed overworld identity with 0 and 0, and the player's own position as
     * the sound origin, so the clip plays where the listener stands. Any RuntimeException while
     * building or sending is logged and reported as false.
     */
    public static boolean sendTransportTest(ServerPlayer player) {
        try {
            VoiceAudioPayload payload = new VoiceAudioPayload(
                    new CitizenIdentity("minecraft:overworld", 0, 0),
                    "wav",
                    silenceWav(),
                    1.0F,
                    player.getX(),
                    player.getY(),
                    player.getZ());
            MineColoniesAI.LOGGER.debug(
                    "Sending direct client WAV transport test: {} bytes",
                    payload.audioData().length
            );
            PacketDistributor.sendToPlayer(player, payload);
            return true;
        } catch (RuntimeException exception) {
            MineColoniesAI.LOGGER.warn("Voice transport test failed", exception);
            return false;
        }
    }

    /**
     * Result of speakCitizenTtsTest. CITIZEN_NOT_LOADED is also returned when the player is null,
     * not only when the citizen is.
     */
    public enum TtsTestOutcome {
        QUEUED,
        CITIZEN_NOT_LOADED,
        SVC_NOT_READY
    }

    public static TtsTestOutcome speakCitizenTtsTest(ServerPlayer player, ICitizenData citizen) {
        if (player == null || citizen == null) {
            return TtsTestOutcome.CITIZEN_NOT_LOADED;
        }
        CitizenIdentity identity = CitizenIdentity.from(citizen);
        // The preview request is registered before speak is called and cancelled if speak returns
        // false. A failed request therefore leaves no pending preview for this citizen.
        SimpleVoiceChatCitizenAudioSink.requestLocalPreview(
                identity,
                player.getUUID());
        if (!SimpleVoiceChatRuntime.speak(
                player,
                citizen,
                "Hello. This is a test of my citizen voice.",
                SpeechPriority.BACKGROUND,
                null)) {
            SimpleVoiceChatCitizenAudioSink.cancelLocalPreview(identity);
            return TtsTestOutcome.SVC_NOT_READY;
        }
        return TtsTestOutcome.QUEUED;
    }

    /**
     * Returns the Brigadier result count, 1 on success and 0 on failure. A non-player source gets
     * the same generic failure message as a failed send.
     */
    private static int sendTestAudio(CommandSourceStack source) {
        final ServerPlayer player;
        try {
            player = source.getPlayerOrException();
        } catch (Exception notAPlayer) {
            source.sendFailure(Component.literal("Voice playback test failed."));
            return 0;
        }
        if (sendTransportTest(player)) {
            source.sendSuccess(() -> Component.literal("Sent direct client WAV transport test."), false);
            return 1;
        }

        source.sendFailure(Component.literal("Voice playback test failed."));
        return 0;
    }

    private static int sendTestTts(CommandSourceStack source, int citizenId) {
        final ServerPlayer player;
        try {
            player = source.getPlayerOrException();
        } catch (Exception exception) {
            source.sendFailure(Component.literal("Only a player can run the voice TTS test."));
            return 0;
        }
        // Only the colony at the player's block position is searched, and the first citizen whose
        // ID matches wins. If there is no colony there or no such citizen, the orElseGet branch
        // sends the "not found" message.
        return CitizenIntegration.colonyAt(player.serverLevel(), player.blockPosition())
                .flatMap(colony -> CitizenIntegration.citizensIn(colony).stream()
                        .filter(citizen -> citizen.getId() == citizenId)
                        .findFirst())
                .map(citizen -> requestTts(player, citizen, source))
                .orElseGet(() -> {
                    source.sendFailure(Component.literal(
                            "No citizen with ID #" + citizenId + " was found in the colony at your position."));
                    return 0;
                });
    }

    /**
     * Turns the test outcome into chat feedback and a command result. The default branch covers
     * QUEUED.
     */
    private static int requestTts(
            ServerPlayer player,
            ICitizenData citizen,
            CommandSourceStack source) {
        switch (speakCitizenTtsTest(player, citizen)) {
            case CITIZEN_NOT_LOADED -> {
                source.sendFailure(Component.literal("That citizen is not currently loaded."));
                return 0;
            }
            case SVC_NOT_READY -> {
                source.sendFailure(Component.literal(
                        "Simple Voice Chat is not ready or the citizen is unloaded."));
                return 0;
            }
            default -> {
                source.sendSuccess(() -> Component.literal(
                                "Queued local SVC TTS voice preview for Citizen #" + citizen.getId() + "."),
                        false);
                return 1;
            }
        }
    }

    /**
     * Builds a 44-byte RIFF header followed by zeroed 16-bit mono PCM at 8000 Hz. 8000 / 5 gives
     * 1600 samples (0.2 s), so dataSize is 3200 bytes, the buffer is 3244 bytes and the RIFF size
     * field is 36 + 3200 = 3236.
     */
    private static byte[] silenceWav() {
        int sampleRate = 8_000;
        int sampleCount = sampleRate / 5;
        int dataSize = sampleCount * 2;
        ByteBuffer wav = ByteBuffer.allocate(44 + dataSize).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + dataSize).put("WAVE".getBytes());
        // fmt chunk: a chunk length of 16, audio format 1 (PCM) and channel count 1.
        wav.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1);
        // The byte rate is sampleRate × 2 = 16000, because each mono 16-bit sample is 2 bytes. The
        // block align of 2 and 16 bits per sample follow from the same layout.
        wav.putInt(sampleRate).putInt(sampleRate * 2).putShort((short) 2).putShort((short) 16);
        wav.put("data".getBytes()).putInt(dataSize);
        // A freshly allocated array is all zeros, which is silence in signed 16-bit PCM.
        wav.put(new byte[dataSize]);
        return wav.array();
    }
}
