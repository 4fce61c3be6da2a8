/*
 * Shows one citizen's menu, with a column of section buttons on the left followed by a Test Voice
 * button, and a model preview on the right that can be rotated and zoomed. Each section button
 * opens the matching screen for that citizen with this screen as its parent, and any section name
 * not matched gets a placeholder page. The mouse handlers share the drag flag, the last mouse
 * position, yaw, pitch and scale, and render passes these to McaiCitizenModelPreview on every
 * frame. Test Voice sends a request to the server, and onVoiceTestResult writes the reply into the
 * feedback line under the preview.
 */
package com.daltaren.minecoloniesai.mcai.client;

import com.daltaren.minecoloniesai.mcai.McaiCitizenEntry;
import com.daltaren.minecoloniesai.mcai.McaiNavigation;
import com.daltaren.minecoloniesai.mcai.McaiVoiceTestPayload;
import com.daltaren.minecoloniesai.mcai.McaiVoiceTestResultPayload;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * McAI citizen detail: a button list of the citizen's sections on the left, ending with the Test
 * Voice action, and the 3D model preview to the right (rotate by dragging, zoom with the mouse
 * wheel).
 */
final class McaiCitizenDetailScreen extends McaiScreen {

    /** Section button size and spacing. */
    private static final int DETAIL_BUTTON_WIDTH = 200;
    private static final int DETAIL_BUTTON_HEIGHT = 20;
    private static final int DETAIL_BUTTON_GAP = 4;

    /** Model preview scale bounds and rotation tuning. */
    private static final float MODEL_SCALE_MIN = 28.0F;
    private static final float MODEL_SCALE_MAX = 64.0F;
    private static final float MODEL_SCALE_DEFAULT = 48.0F;
    private static final float MODEL_DRAG_SENSITIVITY = 0.5F;
    private static final float MODEL_PITCH_MIN = -75.0F;
    private static final float MODEL_PITCH_MAX = 75.0F;

    /** Model preview vertical band. */
    private static final int MODEL_TOP = 55;
    private static final int MODEL_BOTTOM = 55;

    private final McaiCitizenEntry citizen;
    private Component voiceFeedback = Component.empty();
    private int voiceFeedbackColor = 0xA0A0A0;
    /**
     * Yaw is never clamped and keeps growing while dragging; only pitch and scale are held within
     * limits.
     */
    private float modelYaw = 180.0F;
    private float modelPitch;
    private float modelScale = MODEL_SCALE_DEFAULT;
    /**
     * Set by a left click inside the preview and cleared by the next left-button release wherever
     * it happens, so a drag that leaves the preview keeps rotating the model.
     */
    private boolean draggingModel;
    private double lastModelMouseX;
    private double lastModelMouseY;

    McaiCitizenDetailScreen(Screen parent, McaiCitizenEntry citizen) {
        super(Component.literal(citizen.displayName()), parent);
        this.citizen = citizen;
    }

    McaiCitizenEntry citizenEntry() {
        return citizen;
    }

    @Override
    protected void init() {
        // The column is centred on the left quarter of the screen but kept at least 8 pixels from
        // the edge; at width 480 it starts at 480/4 - 100 = 20.
        int left = Math.max(8, this.width / 4 - DETAIL_BUTTON_WIDTH / 2);
        int index = 0;
        for (String section : McaiNavigation.CITIZEN_DETAIL_SECTIONS) {
            addDetailButton(left, index++, section, b -> openSection(section));
        }
        // Test Voice is the last button on the list.
        addDetailButton(left, index, "Test Voice", b -> testCitizenVoice());
        addBackButton();
    }

    private Button addDetailButton(int left, int index, String label, Button.OnPress onPress) {
        return addRenderableWidget(Button.builder(Component.literal(label), onPress)
                .bounds(left, 42 + index * (DETAIL_BUTTON_HEIGHT + DETAIL_BUTTON_GAP),
                        DETAIL_BUTTON_WIDTH, DETAIL_BUTTON_HEIGHT)
                .build());
    }

    private void testCitizenVoice() {
        voiceFeedback = Component.literal("Starting voice test...");
        voiceFeedbackColor = 0xA0A0A0;
        // Test type 1 is the citizen voice test.
        PacketDistributor.sendToServer(new McaiVoiceTestPayload(McaiVoiceTestPayload.TEST_CITIZEN_VOICE, citizen.citizenId()));
    }

    void onVoiceTestResult(McaiVoiceTestResultPayload result) {
        // Results for other test types leave this feedback untouched.
        if (result.testType() != 1) {
            return;
        }
        voiceFeedback = Component.literal(result.message());
        voiceFeedbackColor = result.success() ? 0x55FF55 : 0xFF5555;
    }

    private void openSection(String section) {
        // Without a client instance no screen can be opened, so the click is ignored.
        if (this.minecraft == null) {
            return;
        }
        // Section names are matched exactly, and each screen receives this screen and the same
        // citizen entry.
        if ("Name".equals(section)) {
            this.minecraft.setScreen(new McaiCitizenNameScreen(this, citizen));
        } else if ("Gender".equals(section)) {
            this.minecraft.setScreen(new McaiCitizenGenderScreen(this, citizen));
        } else if ("Voice".equals(section)) {
            this.minecraft.setScreen(new McaiCitizenVoiceScreen(this, citizen));
        } else if ("Personality".equals(section)) {
            this.minecraft.setScreen(new McaiCitizenPersonalityScreen(this, citizen));
        } else if ("Force Values".equals(section)) {
            this.minecraft.setScreen(new McaiCitizenForceValuesScreen(this, citizen));
        } else if ("Memories".equals(section)) {
            this.minecraft.setScreen(new McaiCitizenMemoriesScreen(this, citizen));
        } else if ("Relationships".equals(section)) {
            this.minecraft.setScreen(new McaiCitizenRelationshipsScreen(this, citizen));
        } else if ("Status".equals(section)) {
            this.minecraft.setScreen(new McaiCitizenStatusScreen(this, citizen));
        } else if ("Skin".equals(section)) {
            this.minecraft.setScreen(new McaiCitizenSkinScreen(this, citizen));
        } else {
            // Any other section gets a placeholder page.
            this.minecraft.setScreen(new McaiPlaceholderScreen(
                    citizen.displayName() + " - " + section, this));
        }
    }

    /** Opens a section screen for this citizen on behalf of the citizen workspace. */
    void openSectionFromWorkspace(String section) {
        openSection(section);
    }

    private int previewCenterX() {
        // Places the preview three quarters across but at least 105 pixels from the right edge;
        // width 480 gives min(375, 360) = 360, and width 300 gives min(195, 225) = 195.
        return Math.min(this.width - 105, this.width * 3 / 4);
    }

    private int previewCenterY() {
        // Because the top and bottom margins are both 55 this works out to height / 2, for example
        // 120 for a height of 240.
        return (MODEL_TOP + (this.height - MODEL_BOTTOM)) / 2;
    }

    private boolean isInsideModelPreview(double mouseX, double mouseY) {
        int centerX = previewCenterX();
        // The hit area is the right half of the screen inside an 8-pixel right margin, between the
        // top and bottom margins, and within max(110, width/2 - 12) pixels horizontally of the
        // preview centre.
        return mouseX >= this.width / 2.0
                && mouseX <= this.width - 8
                && mouseY >= MODEL_TOP && mouseY <= this.height - MODEL_BOTTOM
                && Math.abs(mouseX - centerX) <= Math.max(110, this.width / 2 - 12);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only the left button inside the preview starts a drag; returning true keeps the click
        // from reaching the widgets.
        if (button == 0 && isInsideModelPreview(mouseX, mouseY)) {
            draggingModel = true;
            lastModelMouseX = mouseX;
            lastModelMouseY = mouseY;
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (draggingModel && button == 0) {
            // Movement is measured against the stored last position rather than the dragX/dragY
            // arguments; at sensitivity 0.5, a 40-pixel move to the right adds 20 degrees of yaw.
            modelYaw += (float) (mouseX - lastModelMouseX) * MODEL_DRAG_SENSITIVITY;
            // Pitch stays within -75 to 75, so dragging far down stops at 75 instead of turning
            // the model past vertical.
            modelPitch = clamp(modelPitch + (float) (mouseY - lastModelMouseY) * MODEL_DRAG_SENSITIVITY,
                    MODEL_PITCH_MIN, MODEL_PITCH_MAX);
            lastModelMouseX = mouseX;
            lastModelMouseY = mouseY;
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Only the left button ends a drag, matching the button that started it.
        if (button == 0 && draggingModel) {
            draggingModel = false;
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (isInsideModelPreview(mouseX, mouseY) && scrollY != 0.0D) {
            // Each wheel step of 1.0 changes the scale by 3 within 28 to 64; from the default 48,
            // one step up gives 51 and seven steps down stop at 28.
            modelScale = clamp(modelScale + (float) scrollY * 3.0F, MODEL_SCALE_MIN, MODEL_SCALE_MAX);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        int centerX = previewCenterX();
        int previewCenterY = previewCenterY();
        graphics.drawCenteredString(this.font, Component.literal("Citizen Model"),
                centerX, 42, 0xFFFFFF);
        // Drawn after super.render, so the model appears over whatever that call paints.
        McaiCitizenModelPreview.render(graphics, citizen.entityUuid(), centerX,
                previewCenterY, partialTick, modelYaw, modelPitch, modelScale);
        graphics.drawCenteredString(this.font,
                Component.literal("Drag to rotate \u2022 Scroll to zoom"),
                centerX, this.height - 60, 0xA0A0A0);
        graphics.drawCenteredString(this.font, Component.literal(citizen.displayName()),
                centerX, this.height - 44, 0xE0E0E0);
        // The voice line appears only once a test has started, and sits below the citizen name.
        if (!voiceFeedback.getString().isEmpty()) {
            graphics.drawCenteredString(this.font, voiceFeedback, centerX,
                    this.height - 28, voiceFeedbackColor);
        }
    }
}
