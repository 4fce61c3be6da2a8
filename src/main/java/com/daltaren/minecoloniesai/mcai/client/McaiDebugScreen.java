/*
 * Debug panel that shows the server's AI and voice status and sends test actions: a voice
 * transport test, a TTS test for a chosen citizen, and a test conversation between two chosen
 * citizens. Status arrives through onDebugStatusResult and action outcomes through
 * onDebugActionResult; each stores its data, updates the feedback line and rebuilds the widgets.
 * The submitting flag lasts from runAction until the action result arrives, and while it is set
 * every test and picker button is inactive. Picker indices point into the shared citizen list from
 * McaiClientNetworking and are clamped on every rebuild.
 */
package com.daltaren.minecoloniesai.mcai.client;

import com.daltaren.minecoloniesai.mcai.McaiCitizenEntry;
import com.daltaren.minecoloniesai.mcai.McaiDebugActionPayload;
import com.daltaren.minecoloniesai.mcai.McaiDebugActionResultPayload;
import com.daltaren.minecoloniesai.mcai.McaiDebugSessionView;
import com.daltaren.minecoloniesai.mcai.McaiDebugStatusResultPayload;
import com.daltaren.minecoloniesai.mcai.McaiNavigation;
import com.daltaren.minecoloniesai.mcai.RequestMcaiDebugPayload;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

final class McaiDebugScreen extends McaiScreen {
    private static final int OK_COLOR = 0x55FF55;
    private static final int ERROR_COLOR = 0xFF5555;
    private static final int INFO_COLOR = 0xA0A0A0;
    private static final int HEADING_COLOR = 0xFFFFFF;
    private static final int VALUE_COLOR = 0xE0E0E0;
    /** Max live conversations listed in full; the rest collapse to a "+N more" line. */
    private static final int MAX_SESSION_LINES = 4;

    private boolean loaded;
    /**
     * True from sending an action until its result arrives. runAction ignores clicks while it is
     * set, so only one action is in flight at a time.
     */
    private boolean submitting;
    private McaiDebugStatusResultPayload status;
    private Component feedback = Component.empty();
    private int feedbackColor = INFO_COLOR;

    // Citizen picker state, indices into the shared citizen list.
    private int ttsIndex;
    private int convAIndex;
    private int convBIndex;

    McaiDebugScreen(Screen parent) {
        super(Component.literal(McaiNavigation.Section.DEBUG.label()), parent);
    }

    @Override
    protected void init() {
        addBackButton();
        // Before the first status reply only the back button exists. The status and citizen list
        // requests are sent here, and the full layout is built once onDebugStatusResult sets
        // loaded and rebuilds.
        if (!loaded) {
            requestStatus();
            McaiClientNetworking.requestCitizenList();
            return;
        }

        int left = columnLeft();
        List<McaiCitizenEntry> citizens = McaiClientNetworking.citizens();
        // The citizen list may have shrunk since a picker was last moved, so the indices are
        // clamped before labels and ids are read from it.
        clampPickers(citizens.size());

        // Test buttons are disabled while an action is in flight.
        addRenderableWidget(Button.builder(Component.literal("Voice transport test"),
            button -> runAction(new McaiDebugActionPayload(McaiDebugActionPayload.ACTION_VOICE_TRANSPORT, 0, 0)))
            .bounds(left, 150, 200, 20).build()).active = !submitting;

        addRenderableWidget(Button.builder(Component.literal("TTS citizen: " + pickerLabel(citizens, ttsIndex)),
            button -> {
                ttsIndex = cycle(ttsIndex, citizens.size());
                rebuildWidgets();
            }).bounds(left, 174, 200, 20).build()).active = !submitting && !citizens.isEmpty();
        addRenderableWidget(Button.builder(Component.literal("Run citizen TTS test"),
            button -> runAction(new McaiDebugActionPayload(McaiDebugActionPayload.ACTION_CITIZEN_TTS, pickedId(citizens, ttsIndex), 0)))
            .bounds(left, 198, 200, 20).build()).active = !submitting && !citizens.isEmpty();

        // Conversation test needs at least two citizens to pair.
        addRenderableWidget(Button.builder(Component.literal("A: " + pickerLabel(citizens, convAIndex)),
            button -> {
                convAIndex = cycle(convAIndex, citizens.size());
                rebuildWidgets();
            }).bounds(left, 222, 98, 20).build()).active = !submitting && !citizens.isEmpty();
        addRenderableWidget(Button.builder(Component.literal("B: " + pickerLabel(citizens, convBIndex)),
            button -> {
                convBIndex = cycle(convBIndex, citizens.size());
                rebuildWidgets();
            }).bounds(left + 102, 222, 98, 20).build()).active = !submitting && !citizens.isEmpty();
        // Needs at least two citizens. Ids are read when the button is clicked, from the citizen
        // list captured at this rebuild and the current picker indices.
        addRenderableWidget(Button.builder(Component.literal("Start test conversation"),
            button -> runAction(new McaiDebugActionPayload(McaiDebugActionPayload.ACTION_START_CONVERSATION,
                pickedId(citizens, convAIndex), pickedId(citizens, convBIndex))))
            .bounds(left, 246, 200, 20).build()).active = !submitting && citizens.size() >= 2;

        addRenderableWidget(Button.builder(Component.literal("Refresh"), button -> {
            requestStatus();
            McaiClientNetworking.requestCitizenList();
        }).bounds(left, 270, 200, 20).build());
    }

    private void requestStatus() {
        PacketDistributor.sendToServer(new RequestMcaiDebugPayload());
        // Only an already loaded screen shows the refreshing notice; the first load is covered by
        // the loading text in render.
        if (loaded) {
            setFeedback("Refreshing...", INFO_COLOR);
        }
    }

    private void runAction(McaiDebugActionPayload payload) {
        if (submitting) {
            return;
        }
        // The flag is set and the widgets rebuilt before the payload is sent, so the buttons turn
        // inactive at once instead of after the reply.
        submitting = true;
        setFeedback("Running...", INFO_COLOR);
        rebuildWidgets();
        PacketDistributor.sendToServer(payload);
    }

    void onDebugStatusResult(McaiDebugStatusResultPayload payload) {
        status = payload;
        loaded = true;
        // A failed status replaces the feedback with its message. A successful one clears only the
        // exact refreshing notice, so the message from a finished action stays visible.
        if (!payload.success()) {
            setFeedback(payload.message(), ERROR_COLOR);
        } else if (feedback.getString().equals("Refreshing...")) {
            setFeedback("", INFO_COLOR);
        }
        rebuildWidgets();
    }

    void onDebugActionResult(McaiDebugActionResultPayload payload) {
        submitting = false;
        setFeedback(payload.message(), payload.success() ? OK_COLOR : ERROR_COLOR);
        rebuildWidgets();
        // Asks for status again after every action so the counts and sessions reflect what the
        // action changed.
        PacketDistributor.sendToServer(new RequestMcaiDebugPayload());
    }

    private void setFeedback(String message, int color) {
        // An empty message becomes an empty component, which renderFeedback treats as nothing to
        // draw.
        feedback = message.isEmpty() ? Component.empty() : Component.literal(message);
        feedbackColor = color;
    }

    private void clampPickers(int size) {
        // With an empty list each index resets to 0; otherwise it is capped at the last position,
        // so index 5 with 3 citizens becomes 2.
        ttsIndex = size <= 0 ? 0 : Math.min(ttsIndex, size - 1);
        convAIndex = size <= 0 ? 0 : Math.min(convAIndex, size - 1);
        convBIndex = size <= 0 ? 0 : Math.min(convBIndex, size - 1);
    }

    /**
     * Advances one step and wraps to the start, so index 2 of 3 gives 0. A size of zero or less
     * gives 0 and avoids a modulo by zero.
     */
    private static int cycle(int index, int size) {
        if (size <= 0) {
            return 0;
        }
        return (index + 1) % size;
    }

    private static String pickerLabel(List<McaiCitizenEntry> citizens, int index) {
        if (citizens.isEmpty()) {
            return "(loading...)";
        }
        return citizens.get(Math.max(0, Math.min(index, citizens.size() - 1))).displayName();
    }

    /**
     * Returns -1 for an empty list, when the buttons that call this are inactive. The index is
     * clamped here as well.
     */
    private static int pickedId(List<McaiCitizenEntry> citizens, int index) {
        if (citizens.isEmpty()) {
            return -1;
        }
        return citizens.get(Math.max(0, Math.min(index, citizens.size() - 1))).citizenId();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        if (!loaded) {
            graphics.drawCenteredString(this.font, Component.literal("Loading debug status..."),
                this.width / 2, this.height / 2, INFO_COLOR);
            return;
        }
        // This failure branch still draws the feedback, so an action result or error stays
        // readable when status is unavailable.
        if (status == null || !status.success()) {
            graphics.drawCenteredString(this.font,
                Component.literal(status == null ? "No debug data." : status.message()),
                this.width / 2, this.height / 2 - 10, ERROR_COLOR);
            renderFeedback(graphics);
            return;
        }

        int left = columnLeft();
        int y = 30;
        graphics.drawString(this.font,
            Component.literal("Social conversations: " + status.activeSocialCount()
                + " / " + status.maxConcurrentSocial() + " active"), left, y, VALUE_COLOR);
        y += 12;
        graphics.drawString(this.font,
            Component.literal("AI provider: " + (status.aiProviderName().isEmpty() ? "(none)" : status.aiProviderName())
                + "  (" + (status.aiProviderAvailable() ? "available" : "unavailable") + ")"), left, y, VALUE_COLOR);
        y += 12;
        graphics.drawString(this.font,
            Component.literal("Simple Voice Chat: " + (status.svcActive() ? "active" : "inactive")), left, y, VALUE_COLOR);

        y += 16;
        graphics.drawString(this.font, Component.literal("Active sessions:"), left, y, HEADING_COLOR);
        y += 12;
        List<McaiDebugSessionView> sessions = status.sessions();
        if (sessions.isEmpty()) {
            graphics.drawString(this.font, Component.literal("  (none)"), left, y, INFO_COLOR);
        } else {
            // At most MAX_SESSION_LINES sessions get a row of height 11 each, so 6 sessions show 4
            // rows and then (+2 more).
            int shown = Math.min(sessions.size(), MAX_SESSION_LINES);
            for (int index = 0; index < shown; index++) {
                McaiDebugSessionView view = sessions.get(index);
                // An empty speaker is shown as a dash so the turn field is never blank.
                String speaker = view.currentSpeaker().isEmpty() ? "-" : view.currentSpeaker();
                graphics.drawString(this.font, Component.literal("  " + view.citizenA() + " <-> " + view.citizenB()
                    + "  [" + view.phase() + "/" + view.turnStage() + "]"
                    + "  turn " + speaker
                    + "  spoken " + view.turnsSpoken()
                    + "  " + view.ageSeconds() + "s"), left, y, VALUE_COLOR);
                y += 11;
            }
            if (sessions.size() > shown) {
                graphics.drawString(this.font, Component.literal("  (+" + (sessions.size() - shown) + " more)"),
                    left, y, INFO_COLOR);
            }
        }
        renderFeedback(graphics);
    }

    private void renderFeedback(GuiGraphics graphics) {
        if (!feedback.getString().isEmpty()) {
            graphics.drawCenteredString(this.font, feedback, this.width / 2, this.height - 44, feedbackColor);
        }
    }
}
