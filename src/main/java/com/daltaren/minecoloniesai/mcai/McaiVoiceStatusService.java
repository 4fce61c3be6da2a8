/*
 * Answers two client requests on the server thread: a voice status query and a voice debug test.
 * For status, handleStatusRequest checks GUI permission, snapshot reads server config and Simple
 * Voice Chat state, and mapStatus turns these into a McaiVoiceStatusResultPayload with endpoints
 * reduced to hosts. For tests, handleTest gates the request through decideTest. dispatch then
 * either sends a transport test or finds a citizen and queues a TTS test, mapping each outcome to
 * a McaiVoiceTestResultPayload. The decision methods take plain values and touch no server state.
 * Runtime errors are logged and answered with a failure payload.
 */
package com.daltaren.minecoloniesai.mcai;

import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.api.colony.IColony;
import com.mojang.logging.LogUtils;
import com.daltaren.minecoloniesai.citizen.CitizenIntegration;
import com.daltaren.minecoloniesai.config.MineColoniesAIServerConfig;
import com.daltaren.minecoloniesai.voice.VoiceDebugCommand;
import com.daltaren.minecoloniesai.voice.svc.SimpleVoiceChatRuntime;

import java.util.Optional;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.slf4j.Logger;

/**
 * Server handlers and decision logic for voice status requests and voice debug tests.
 */
public final class McaiVoiceStatusService {

    private static final Logger LOGGER = LogUtils.getLogger();

    private McaiVoiceStatusService() {
    }

    /* ------------------------------------------------------------------ */
    /* Status                                                             */
    /* ------------------------------------------------------------------ */

    public static void handleStatusRequest(RequestMcaiVoiceStatusPayload payload, IPayloadContext context) {
        // enqueueWork moves the handling onto the main server thread. A sender that is not a live
        // ServerPlayer gets no reply at all.
        context.enqueueWork(() -> {
            Player contextPlayer = context.player();
            if (!(contextPlayer instanceof ServerPlayer player) || !player.isAlive()) {
                return;
            }
            // The permission level is evaluated here and passed in as a boolean, so
            // permissionRefusal itself needs no player.
            Optional<String> refusal = permissionRefusal(McaiPermissions.canOpenGui(player.hasPermissions(McaiPermissions.GUI_PERMISSION_LEVEL)));
            if (refusal.isPresent()) {
                reply(player, McaiVoiceStatusResultPayload.failure(refusal.get()));
                return;
            }
            // A RuntimeException from reading config or the voice runtime becomes a logged warning
            // and a failure payload, so the client still gets an answer.
            try {
                reply(player, snapshot());
            } catch (RuntimeException exception) {
                LOGGER.warn("[mcai] voice status snapshot failed", exception);
                reply(player, McaiVoiceStatusResultPayload.failure("Could not read voice status."));
            }
        });
    }

    /** Reads the current voice config + SVC runtime state into a wire payload. */
    private static McaiVoiceStatusResultPayload snapshot() {
        // Argument order must match the positional parameters of mapStatus. configString and
        // configBool turn an unloaded config into empty or false, and svcActiveQuietly does the
        // same for the voice runtime.
        return mapStatus(
                configString(MineColoniesAIServerConfig::ttsProvider),
                configString(MineColoniesAIServerConfig::ttsHttpEndpoint),
                configString(MineColoniesAIServerConfig::ttsHttpModel),
                configString(MineColoniesAIServerConfig::ttsCosyVoiceEndpoint),
                configBool(MineColoniesAIServerConfig::sttEnabled),
                configString(MineColoniesAIServerConfig::sttEndpoint),
                configString(MineColoniesAIServerConfig::sttModel),
                configString(MineColoniesAIServerConfig::sttLanguage),
                configBool(MineColoniesAIServerConfig::rvcEnabled),
                configString(MineColoniesAIServerConfig::rvcEndpoint),
                configString(MineColoniesAIServerConfig::rvcDefaultVoice),
                svcActiveQuietly());
    }

    /**
     * Pure config→payload mapping. Each endpoint collapses to a host through
     * {@link McaiEndpointRedaction}.
     */
    static McaiVoiceStatusResultPayload mapStatus(
            String ttsProviderCfg,
            String ttsHttpEndpoint, String ttsHttpModel, String ttsCosyVoiceEndpoint,
            boolean sttEnabled, String sttEndpoint, String sttModel, String sttLanguage,
            boolean rvcEnabled, String rvcEndpoint, String rvcDefaultVoice,
            boolean svcActive) {

        // Provider matching ignores case, so "HTTP" and "http" both select the HTTP branch. Any
        // other value, including empty, gives type Unknown, no host, no model and ttsReady false.
        // Provider "cosyvoice" with a blank CosyVoice endpoint gives type CosyVoice with ttsReady
        // false.
        boolean ttsHttp = "http".equalsIgnoreCase(safe(ttsProviderCfg));
        boolean ttsCosyVoice = "cosyvoice".equalsIgnoreCase(safe(ttsProviderCfg));
        String ttsType = ttsHttp ? "HTTP" : ttsCosyVoice ? "CosyVoice" : "Unknown";
        boolean ttsHttpConfigured = ttsHttp && !safe(ttsHttpEndpoint).isBlank();
        boolean ttsCosyVoiceConfigured = ttsCosyVoice && !safe(ttsCosyVoiceEndpoint).isBlank();
        boolean ttsReady = ttsHttpConfigured || ttsCosyVoiceConfigured;
        // Only the endpoint of the selected provider is reported; the other provider's endpoint is
        // ignored even when it is set.
        String ttsHost = ttsHttp
                ? McaiEndpointRedaction.hostOnly(ttsHttpEndpoint)
                : ttsCosyVoice ? McaiEndpointRedaction.hostOnly(ttsCosyVoiceEndpoint) : "";
        // The model is reported only for the HTTP provider.
        String ttsModel = ttsHttp ? safe(ttsHttpModel) : "";

        boolean sttConfigured = sttEnabled && !safe(sttEndpoint).isBlank();
        // Unlike TTS, the STT and RVC hosts are computed whether or not the feature is enabled, so
        // a disabled service can still show its host.
        String sttHost = McaiEndpointRedaction.hostOnly(sttEndpoint);
        boolean rvcConfigured = rvcEnabled && !safe(rvcEndpoint).isBlank();
        String rvcHost = McaiEndpointRedaction.hostOnly(rvcEndpoint);

        // Each shown flag is true exactly when redaction produced a non-empty host. svcActive
        // fills both the svcActive and citizenVoicesAvailable fields.
        return new McaiVoiceStatusResultPayload(
                true, "", svcActive,
                ttsType, ttsReady, !ttsHost.isEmpty(), ttsHost, ttsModel,
                sttEnabled, sttConfigured, !sttHost.isEmpty(), sttHost, safe(sttModel), safe(sttLanguage),
                rvcEnabled, rvcConfigured, !rvcHost.isEmpty(), rvcHost, safe(rvcDefaultVoice),
                svcActive);
    }

    /* ------------------------------------------------------------------ */
    /* Debug tests                                                        */
    /* ------------------------------------------------------------------ */

    public static void handleTest(McaiVoiceTestPayload payload, IPayloadContext context) {
        // Runs on the server thread and ignores senders that are not a live ServerPlayer. Refusals
        // from decideTest go back with the requested test type and the refusal text.
        context.enqueueWork(() -> {
            Player contextPlayer = context.player();
            if (!(contextPlayer instanceof ServerPlayer player) || !player.isAlive()) {
                return;
            }
            // The GUI permission check also serves as the permission for voice tests.
            boolean operator = McaiPermissions.canOpenGui(player.hasPermissions(McaiPermissions.GUI_PERMISSION_LEVEL));
            TestDecision decision = decideTest(
                    operator,
                    payload.testType(),
                    payload.citizenId());
            if (!decision.proceed()) {
                reply(player, McaiVoiceTestResultPayload.of(false, payload.testType(), decision.message()));
                return;
            }
            // A RuntimeException inside dispatch is logged with the test type and reported as a
            // generic failure.
            try {
                reply(player, dispatch(player, payload));
            } catch (RuntimeException exception) {
                LOGGER.warn("[mcai] voice test {} failed", payload.testType(), exception);
                reply(player, McaiVoiceTestResultPayload.of(false, payload.testType(), "Voice test failed."));
            }
        });
    }

    /**
     * Transport tests go straight to VoiceDebugCommand. Any other type reaching this point is
     * treated as the citizen voice test, since decideTest has already rejected unknown types.
     */
    private static McaiVoiceTestResultPayload dispatch(ServerPlayer player, McaiVoiceTestPayload payload) {
        if (payload.testType() == McaiVoiceTestPayload.TEST_TRANSPORT) {
            boolean sent = VoiceDebugCommand.sendTransportTest(player);
            return McaiVoiceTestResultPayload.of(sent, payload.testType(),
                    sent ? "Voice transport test succeeded." : "Voice transport test failed.");
        }
        Optional<ICitizenData> citizen;
        // A positive colony ID selects that colony explicitly and requires either permission level
        // 2 or colony management rights. Zero, which the two-argument payload constructor sets, or
        // a negative ID falls back to the colony at the player's position.
        if (payload.colonyId() > 0) {
            Optional<IColony> colony = CitizenIntegration.colonyById(player.serverLevel(), payload.colonyId());
            if (colony.isEmpty()) {
                return McaiVoiceTestResultPayload.of(false, payload.testType(),
                        "The selected colony is not currently loaded.");
            }
            boolean authorized = McaiPermissions.canManageColony(
                    player.hasPermissions(2),
                    CitizenIntegration.canManageColony(colony.get(), player));
            if (!authorized) {
                return McaiVoiceTestResultPayload.of(false, payload.testType(),
                        "You do not have permission to test this citizen's voice.");
            }
            citizen = CitizenIntegration.findCitizenData(colony.get(), payload.citizenId());
        } else {
            // If no colony is found at the player's block position, or that colony has no citizen
            // with this ID, the result is empty and the not-found reply follows.
            citizen = CitizenIntegration.colonyAt(player.serverLevel(), player.blockPosition())
                    .flatMap(found -> CitizenIntegration.findCitizenData(found, payload.citizenId()));
        }
        if (citizen.isEmpty()) {
            return McaiVoiceTestResultPayload.of(false, payload.testType(),
                    "The selected citizen could not be found.");
        }
        // The switch expression over the speak result has no default, so every constant of that
        // result type needs a case here. Each outcome maps to a success flag and a player-facing
        // message.
        return switch (VoiceDebugCommand.speakCitizenTtsTest(player, citizen.get())) {
            case QUEUED -> McaiVoiceTestResultPayload.of(true, payload.testType(),
                    "Citizen voice test started - listen in-game.");
            case CITIZEN_NOT_LOADED -> McaiVoiceTestResultPayload.of(false, payload.testType(),
                    "That citizen is not currently loaded.");
            case SVC_NOT_READY -> McaiVoiceTestResultPayload.of(false, payload.testType(),
                    "Simple Voice Chat is not ready.");
        };
    }

    /* ------------------------------------------------------------------ */
    /* Decision logic (pure)                                              */
    /* ------------------------------------------------------------------ */

    /** The voice-status request gate: a refusal reason for a player without GUI access. */
    static Optional<String> permissionRefusal(boolean isOperator) {
        // An empty Optional means proceed; handleStatusRequest sends a present string as the
        // failure message.
        return isOperator ? Optional.empty() : Optional.of("You do not have permission to view voice status.");
    }

    /**
     * Outcome of decideTest: either proceed with an empty message, or refuse with the text sent
     * back to the player.
     */
    record TestDecision(boolean proceed, String message) {
        static TestDecision refuse(String message) {
            return new TestDecision(false, message);
        }

        static TestDecision go() {
            return new TestDecision(true, "");
        }
    }

    /**
     * The voice-test gate: checks permission, the test id and, for citizen tests, a selected citizen.
     */
    static TestDecision decideTest(boolean isOperator, int testType, int citizenId) {
        // Checks run in order, and the first failing rule decides the message. decideTest(false,
        // 5, 0) reports missing permission rather than an unknown test, and decideTest(true, 1, 0)
        // asks for a citizen. A transport test (type 0) ignores citizenId.
        if (!isOperator) {
            return TestDecision.refuse("You do not have permission to run voice tests.");
        }
        if (!McaiVoiceTestPayload.isKnownTest(testType)) {
            return TestDecision.refuse("Unknown voice test.");
        }
        if (testType == McaiVoiceTestPayload.TEST_CITIZEN_VOICE && citizenId < 1) {
            return TestDecision.refuse("Select a citizen for the voice test.");
        }
        return TestDecision.go();
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }

    /** Reports SVC as inactive when the runtime check throws. */
    private static boolean svcActiveQuietly() {
        // Any RuntimeException from the runtime check counts as inactive, so the status snapshot
        // still completes.
        try {
            return SimpleVoiceChatRuntime.isActive();
        } catch (RuntimeException notReady) {
            return false;
        }
    }

    /**
     * An IllegalStateException from the config getter is read as false. Other exceptions propagate
     * to handleStatusRequest, which answers with a failure payload.
     */
    private static boolean configBool(BooleanSupplier supplier) {
        try {
            return supplier.getAsBoolean();
        } catch (IllegalStateException configNotLoaded) {
            return false;
        }
    }

    /**
     * Same fallback as configBool, giving an empty string; a null config value also becomes empty
     * through safe.
     */
    private static String configString(Supplier<String> supplier) {
        try {
            return safe(supplier.get());
        } catch (IllegalStateException configNotLoaded) {
            return "";
        }
    }

    /**
     * The empty array fills the varargs of sendToPlayer, so only this one payload is sent. The two
     * overloads let callers pass either result type.
     */
    private static void reply(ServerPlayer player, McaiVoiceStatusResultPayload payload) {
        PacketDistributor.sendToPlayer(player, payload, new CustomPacketPayload[0]);
    }

    private static void reply(ServerPlayer player, McaiVoiceTestResultPayload payload) {
        PacketDistributor.sendToPlayer(player, payload, new CustomPacketPayload[0]);
    }
}
