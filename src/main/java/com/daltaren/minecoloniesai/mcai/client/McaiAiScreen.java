/*
 * Shows a read-only summary of the server's AI settings. Opening the screen sends a status
 * request, and the reply arrives through onAiStatusResult. That method stores the reply, marks the
 * screen loaded and rebuilds the widgets so init can add the Refresh button. Until then render
 * draws a loading line; it draws an error line when the reply is null or failed, and otherwise six
 * label and value lines. Feedback text set by requestStatus or by a result is drawn near the
 * bottom.
 */
package com.daltaren.minecoloniesai.mcai.client;

import com.daltaren.minecoloniesai.mcai.McaiAiStatusResultPayload;
import com.daltaren.minecoloniesai.mcai.McaiNavigation;
import com.daltaren.minecoloniesai.mcai.RequestMcaiAiStatusPayload;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Read-only AI status: enabled, provider, availability, model, timeout and endpoint host.
 */
final class McaiAiScreen extends McaiScreen {

    private static final int ERROR_COLOR = 0xFF5555;
    private static final int INFO_COLOR = 0xA0A0A0;
    private static final int HEADING_COLOR = 0xFFFFFF;
    private static final int VALUE_COLOR = 0xE0E0E0;

    /**
     * Stays false until the first result arrives, and decides both whether init requests data or
     * offers Refresh and what render draws.
     */
    private boolean loaded;
    private McaiAiStatusResultPayload status;
    private Component feedback = Component.empty();
    private int feedbackColor = INFO_COLOR;

    McaiAiScreen(Screen parent) {
        super(Component.literal(McaiNavigation.Section.AI.label()), parent);
    }

    @Override
    protected void init() {
        addBackButton();
        // init runs again on every widget rebuild, so while nothing has loaded each rebuild sends
        // a fresh request; once loaded, requests only go out through the Refresh button.
        if (!loaded) {
            requestStatus();
        } else {
            addRenderableWidget(Button.builder(Component.literal("Refresh"), b -> requestStatus())
                    .bounds(columnLeft(), this.height - 52, 200, 20)
                    .build());
        }
    }

    private void requestStatus() {
        PacketDistributor.sendToServer(new RequestMcaiAiStatusPayload());
        // The first request shows no feedback because render already draws the loading line; later
        // ones show Refreshing... until the reply replaces it.
        setFeedback(loaded ? "Refreshing..." : "", INFO_COLOR);
    }

    void onAiStatusResult(McaiAiStatusResultPayload result) {
        this.status = result;
        this.loaded = true;
        // A successful reply clears the feedback, and a failed one shows the server message in the
        // error color.
        setFeedback(result.success() ? "" : result.message(),
                result.success() ? INFO_COLOR : ERROR_COLOR);
        // Rebuilding reruns init with loaded now true, which adds the Refresh button in place of a
        // new request.
        rebuildWidgets();
    }

    private void setFeedback(String message, int color) {
        this.feedback = message.isEmpty() ? Component.empty() : Component.literal(message);
        this.feedbackColor = color;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        if (!loaded) {
            graphics.drawCenteredString(this.font, Component.literal("Loading AI status..."),
                    this.width / 2, this.height / 2, INFO_COLOR);
            return;
        }
        if (status == null || !status.success()) {
            graphics.drawCenteredString(this.font,
                    Component.literal(status == null ? "No AI data." : status.message()),
                    this.width / 2, this.height / 2 - 10, ERROR_COLOR);
            renderFeedback(graphics);
            return;
        }
        int left = columnLeft();
        // The heading sits at 34 and the first value line at 52; each line call returns y plus 14,
        // so the six lines land at 52, 66, 80, 94, 108 and 122.
        int y = 34;
        graphics.drawString(this.font, Component.literal("AI Status"), left, y, HEADING_COLOR);
        y += 18;
        y = line(graphics, left, y, "Enabled: " + (status.aiEnabled() ? "Yes" : "No"));
        y = line(graphics, left, y, "Provider: "
                + (status.providerName().isEmpty() ? "(none)" : status.providerName()));
        y = line(graphics, left, y, "Provider available: " + (status.providerAvailable() ? "Yes" : "No"));
        y = line(graphics, left, y, "Model: " + (status.model().isEmpty() ? "(unset)" : status.model()));
        y = line(graphics, left, y, "Timeout: " + status.timeoutSeconds() + "s");
        // The host appears only when the reply allows it and it is not empty; in every other case
        // the line reads (hidden).
        y = line(graphics, left, y, "Endpoint host: " + (status.endpointShown() && !status.endpointHost().isEmpty()
                ? status.endpointHost() : "(hidden)"));
        renderFeedback(graphics);
    }

    private int line(GuiGraphics graphics, int left, int y, String text) {
        graphics.drawString(this.font, Component.literal(text), left, y, VALUE_COLOR);
        return y + 14;
    }

    private void renderFeedback(GuiGraphics graphics) {
        // An empty component means there is nothing to report, so no blank text is drawn.
        if (!feedback.getString().isEmpty()) {
            graphics.drawCenteredString(this.font, feedback, this.width / 2,
                    this.height - 44, feedbackColor);
        }
    }
}
