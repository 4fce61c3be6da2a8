package com.daltaren.minecoloniesai.mcai;

import com.minecolonies.api.colony.ICitizenData;
import com.mojang.logging.LogUtils;
import com.daltaren.minecoloniesai.ai.CitizenAIProvider;
import com.daltaren.minecoloniesai.ai.CitizenAIService;
import com.daltaren.minecoloniesai.citizen.CitizenIdentity;
import com.daltaren.minecoloniesai.citizen.CitizenIntegration;
import com.daltaren.minecoloniesai.social.SocialConversationManager;
import com.daltaren.minecoloniesai.social.SocialConversationSession;
import com.daltaren.minecoloniesai.voice.VoiceDebugCommand;
import com.daltaren.minecoloniesai.voice.svc.SimpleVoiceChatRuntime;

import java.util.List;
import java.util.Optional;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.slf4j.Logger;

/**
 * Server side of the {@code /mcai} debug dashboard: builds the status snapshot a GUI refresh
 * asks for and dispatches the few debug commands the dashboard exposes. It owns no state
 * itself; it only stitches together the {@link SocialConversationManager} runtime state, the
 * {@link CitizenAIService} provider and the {@link SimpleVoiceChatRuntime} readiness, plus the
 * {@link SocialConversationManager#startCommandConversation} and {@link VoiceDebugCommand}
 * actions that implement the commands.
 *
 * <p>Every handler re-runs the {@link McaiPermissions} gate server-side; a client showing
 * the dashboard is not trusted. Actions additionally only accept known action ids and resolve
 * their citizen ids inside the colony the player stands in. The refusal decision is split out
 * as {@link ActionDecision} and {@link #decideAction}, pure functions.</p>
 */
public final class McaiDebugService {

    private static final Logger LOGGER = LogUtils.getLogger();
    private static final int TICKS_PER_SECOND = 20;

    private McaiDebugService() {
    }

    /** Answer one status refresh with a fresh single-shot snapshot of the debug surface. */
    public static void handleRequest(RequestMcaiDebugPayload payload, IPayloadContext context) {
        // Deferred to the server thread, because the snapshot reads level and colony state that
        // the network thread must not touch.
        context.enqueueWork(() -> {
            final Player candidate = context.player();
            // A dead player or a non-server player gets no reply at all.
            if (!(candidate instanceof ServerPlayer player) || !player.isAlive()) {
                return;
            }
            // Re-checked on every request: operator level 2 decides, whatever the client
            // displayed.
            if (!McaiPermissions.canOpenGui(player.hasPermissions(McaiPermissions.GUI_PERMISSION_LEVEL))) {
                reply(player, McaiDebugStatusResultPayload.failure("You do not have permission to view the debug dashboard."));
                return;
            }
            // Any runtime failure still sends a failure payload, so the client always receives an
            // answer.
            try {
                reply(player, snapshot(player.serverLevel()));
            } catch (RuntimeException e) {
                LOGGER.warn("[mcai] debug status snapshot failed", e);
                reply(player, McaiDebugStatusResultPayload.failure("Could not read the debug status."));
            }
        });
    }

    /** The state snapshot; called on the server thread. */
    private static McaiDebugStatusResultPayload snapshot(ServerLevel level) {
        // Session age is measured against this server tick count.
        long nowTick = level.getServer().getTickCount();
        CitizenAIProvider provider = CitizenAIService.provider();
        // A missing provider or a null provider name is shown as an empty string, never null.
        String providerName = provider == null || provider.providerName() == null ? "" : provider.providerName();
        boolean providerAvailable = provider != null && provider.isAvailable();

        // At most 32 sessions are listed, while the count fields report all active sessions. The
        // count can therefore exceed the list length. Because the stream is lazy, names are only
        // looked up for the sessions that are kept.
        List<McaiDebugSessionView> sessions = SocialConversationManager.activeSessionsSnapshot().stream()
                .map(session -> sessionView(session, nameOf(level, session.a()), nameOf(level, session.b()), nowTick))
                .limit(McaiDebugStatusResultPayload.MAX_SESSIONS)
                .toList();

        return McaiDebugStatusResultPayload.state(
                SocialConversationManager.activeSessionCount(),
                SocialConversationManager.maxConcurrentSessions(),
                providerName,
                providerAvailable,
                SimpleVoiceChatRuntime.isActive(),
                sessions);
    }

    /** Pure view of one session; {@code nameA} / {@code nameB} resolved by the caller. */
    static McaiDebugSessionView sessionView(SocialConversationSession session, String nameA, String nameB, long nowTick) {
        CitizenIdentity speaker = session.currentSpeaker();
        // Null speaker gives an empty string. A speaker who is neither participant is shown as "#"
        // plus the citizen id.
        String currentSpeaker = speaker == null ? "" : speaker.equals(session.a())
                ? nameA
                : speaker.equals(session.b()) ? nameB : "#" + speaker.citizenId();
        // Whole seconds, rounded down and floored at 0. For example, now 1250 and start 1000 give
        // 250 / 20 = 12; a start tick after now gives 0.
        int ageSeconds = (int) Math.max(0L, (nowTick - session.startTick()) / TICKS_PER_SECOND);
        return new McaiDebugSessionView(
                nameA,
                nameB,
                session.phase().name(),
                session.turnStage().name(),
                currentSpeaker,
                session.turnsSpoken(),
                ageSeconds);
    }

    /** Run one dashboard action, re-validated server side, and report the outcome. */
    public static void handleAction(McaiDebugActionPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            final Player candidate = context.player();
            if (!(candidate instanceof ServerPlayer player) || !player.isAlive()) {
                return;
            }
            // Only the permission bit is read here, so decideAction stays a pure function of plain
            // values.
            boolean operator = McaiPermissions.canOpenGui(player.hasPermissions(McaiPermissions.GUI_PERMISSION_LEVEL));
            ActionDecision decision = decideAction(operator, payload.action(), payload.citizenA(), payload.citizenB());
            if (!decision.proceed()) {
                reply(player, McaiDebugActionResultPayload.of(false, payload.action(), decision.message()));
                return;
            }
            try {
                reply(player, dispatch(player, payload));
            } catch (RuntimeException e) {
                LOGGER.warn("[mcai] debug action {} failed", payload.action(), e);
                reply(player, McaiDebugActionResultPayload.of(false, payload.action(), "Debug action failed: internal error."));
            }
        });
    }

    /** Execute one already-validated action and report its message. */
    private static McaiDebugActionResultPayload dispatch(ServerPlayer player, McaiDebugActionPayload payload) {
        ServerLevel level = player.serverLevel();
        return switch (payload.action()) {
            case McaiDebugActionPayload.ACTION_VOICE_TRANSPORT -> {
                boolean sent = VoiceDebugCommand.sendTransportTest(player);
                yield McaiDebugActionResultPayload.of(sent, payload.action(),
                        sent ? "Sent the voice transport test." : "Voice transport test failed.");
            }
            case McaiDebugActionPayload.ACTION_CITIZEN_TTS -> {
                // Resolved only inside the colony at the player's position. An id from another
                // colony, or no colony at all, gets a failure reply.
                Optional<ICitizenData> citizen = citizenInPlayerColony(player, payload.citizenA());
                if (citizen.isEmpty()) {
                    yield McaiDebugActionResultPayload.of(false, payload.action(),
                            "No citizen #" + payload.citizenA() + " in the colony at your position.");
                }
                // A switch expression over the result must cover every constant. A new result
                // value will not compile until it gets a message here.
                yield switch (VoiceDebugCommand.speakCitizenTtsTest(player, citizen.get())) {
                    case QUEUED -> McaiDebugActionResultPayload.of(true, payload.action(),
                            "Queued a test voice line for citizen #" + payload.citizenA() + ".");
                    case SVC_NOT_READY -> McaiDebugActionResultPayload.of(false, payload.action(),
                            "Simple Voice Chat is not ready or the citizen is unloaded.");
                    case CITIZEN_NOT_LOADED -> McaiDebugActionResultPayload.of(false, payload.action(),
                            "That citizen is not currently loaded.");
                };
            }
            default -> {
                // decideAction already ruled out every other id: the two-citizen conversation.
                Optional<ICitizenData> a = citizenInPlayerColony(player, payload.citizenA());
                Optional<ICitizenData> b = citizenInPlayerColony(player, payload.citizenB());
                SocialConversationManager.CommandStartResult result =
                        SocialConversationManager.startCommandConversation(level, a.orElse(null), b.orElse(null));
                yield McaiDebugActionResultPayload.of(result.success(), payload.action(), result.message());
            }
        };
    }

    /** Outcome of {@link #decideAction}; pure data. */
    record ActionDecision(boolean proceed, String message) {

        static ActionDecision refuse(String message) {
            return new ActionDecision(false, message);
        }

        static ActionDecision go() {
            return new ActionDecision(true, "");
        }
    }

    /**
     * Decide whether an action may run: the operator gate, the known-action set, and the
     * operand shapes.
     */
    static ActionDecision decideAction(boolean isOperator, int action, int citizenA, int citizenB) {
        // Permission is checked first, so a non-operator gets the permission message whatever
        // action id was sent.
        if (!isOperator) {
            return ActionDecision.refuse("You do not have permission to run debug actions.");
        }
        if (!McaiDebugActionPayload.isKnownAction(action)) {
            return ActionDecision.refuse("Unknown debug action.");
        }
        // Ids below 1 count as "nothing selected", matching the 0 the payload uses for no citizen.
        // The voice transport test ignores both ids.
        if (action == McaiDebugActionPayload.ACTION_CITIZEN_TTS) {
            if (citizenA < 1) {
                return ActionDecision.refuse("Select a citizen for the TTS test.");
            }
        } else if (action == McaiDebugActionPayload.ACTION_START_CONVERSATION) {
            if (citizenA < 1 || citizenB < 1) {
                return ActionDecision.refuse("Select two citizens for the test conversation.");
            }
            if (citizenA == citizenB) {
                return ActionDecision.refuse("Choose two different citizens.");
            }
        }
        return ActionDecision.go();
    }

    /** A citizen id is only actionable when it resolves inside the colony at the player's position. */
    private static Optional<ICitizenData> citizenInPlayerColony(ServerPlayer player, int citizenId) {
        // Empty when no colony covers the player's block position, or when the id is not in that
        // colony.
        return CitizenIntegration.colonyAt(player.serverLevel(), player.blockPosition())
                .flatMap(colony -> CitizenIntegration.findCitizenData(colony, citizenId));
    }

    private static String nameOf(ServerLevel level, CitizenIdentity identity) {
        // Looks the citizen up in the identity's own colony, not the player's. A missing or blank
        // name falls back to "#" plus the citizen id.
        return CitizenIntegration.colonyById(level, identity.colonyId())
                .flatMap(colony -> CitizenIntegration.findCitizenData(colony, identity.citizenId()))
                .map(ICitizenData::getName)
                .filter(name -> !name.isBlank())
                .orElse("#" + identity.citizenId());
    }

    private static void reply(ServerPlayer player, McaiDebugStatusResultPayload payload) {
        PacketDistributor.sendToPlayer(player, payload);
    }

    private static void reply(ServerPlayer player, McaiDebugActionResultPayload payload) {
        PacketDistributor.sendToPlayer(player, payload);
    }
}
