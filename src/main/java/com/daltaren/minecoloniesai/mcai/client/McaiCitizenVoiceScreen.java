/*
 * Lets the player view and edit one citizen's voice settings. These are a CosyVoice reference
 * voice, picked by typing an id or clicking a list from the server, and an RVC model with pitch
 * that can be replaced by the category default. Opening the screen sends one request for the
 * current voice and one for the reference-voice list. Their replies arrive through onVoiceResult
 * and onReferenceVoicesResult, which ignore other citizens. Model saves and reference-voice
 * changes use separate payloads and separate in-flight flags, and only a voice result clears those
 * flags. applyEnabledState turns the loading and in-flight flags into widget states and runs after
 * each change to them.
 */
package com.daltaren.minecoloniesai.mcai.client;

import com.daltaren.minecoloniesai.mcai.McaiCitizenEntry;
import com.daltaren.minecoloniesai.mcai.McaiCitizenVoice;
import com.daltaren.minecoloniesai.mcai.McaiCitizenVoiceResultPayload;
import com.daltaren.minecoloniesai.mcai.McaiReferenceVoicesResultPayload;
import com.daltaren.minecoloniesai.mcai.ReloadMcaiReferenceVoicesPayload;
import com.daltaren.minecoloniesai.mcai.RequestMcaiCitizenVoicePayload;
import com.daltaren.minecoloniesai.mcai.RequestMcaiReferenceVoicesPayload;
import com.daltaren.minecoloniesai.mcai.SetMcaiCitizenReferenceVoicePayload;
import com.daltaren.minecoloniesai.mcai.SetMcaiCitizenVoicePayload;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

final class McaiCitizenVoiceScreen extends McaiScreen {
    private static final int OK_COLOR = 0x55FF55;
    private static final int ERROR_COLOR = 0xFF5555;
    private static final int INFO_COLOR = 0xA0A0A0;

    private final McaiCitizenDetailScreen detail;
    private final McaiCitizenEntry citizen;

    private EditBox referenceVoiceField;
    private Button referenceVoiceApplyButton;
    private Button referenceVoiceResetButton;
    private Button referenceVoicesRefreshButton;
    private McaiReferenceVoiceListWidget referenceVoicesList;
    private EditBox modelField;
    private EditBox pitchField;
    private Button defaultToggle;
    private Button saveButton;

    /**
     * Set only by a successful voice result and never cleared. Every edit control stays disabled
     * until then.
     */
    private boolean loaded;
    /**
     * True from Save until the next voice result, which blocks a second Save.
     */
    private boolean submitting;
    /**
     * True from an Apply, Reset or list pick until the next voice result, which blocks further
     * reference-voice changes.
     */
    private boolean submittingReferenceVoice;
    /**
     * Local toggle state sent with Save. It is taken from the server only on a reply that does not
     * answer a save.
     */
    private boolean useCategoryDefault;
    /**
     * The server's view of whether the default is in use, shown on the Assignment line. Unlike
     * useCategoryDefault, it follows every successful reply.
     */
    private boolean defaultAssignment;
    private String category = "";
    private Component feedback = Component.empty();
    private int feedbackColor = INFO_COLOR;
    private Component referenceVoiceFeedback = Component.empty();
    private int referenceVoiceFeedbackColor = INFO_COLOR;
    /**
     * Ensures the reference list is requested once for the life of this screen, not on every init.
     */
    private boolean referenceVoicesRequested;
    /**
     * True while a list request or reload awaits its reply, and disables Refresh.
     */
    private boolean referenceVoicesLoading;
    /**
     * Last successful list. It is kept across init calls and failed reloads so the new list widget
     * can be refilled.
     */
    private List<String> availableReferenceVoices = List.of();
    private Component referenceVoicesStatus = Component.empty();
    private int referenceVoicesStatusColor = INFO_COLOR;

    McaiCitizenVoiceScreen(McaiCitizenDetailScreen detail, McaiCitizenEntry citizen) {
        super(Component.literal("Voice"), detail);
        this.detail = detail;
        this.citizen = citizen;
    }

    @Override
    protected void init() {
        // A centred 220-pixel column. render uses width / 2 - 110 as its left edge, so labels line
        // up with these fields.
        int fieldWidth = 220;
        int left = this.width / 2 - fieldWidth / 2;
        // init runs again on resize and rebuild and replaces every widget, so field text is read
        // from the old widgets and copied into the new ones. On the first init those widgets are
        // null and the fields start empty.
        String previousReferenceVoice = this.referenceVoiceField == null ? "" : this.referenceVoiceField.getValue();
        String previousModel = this.modelField == null ? "" : this.modelField.getValue();
        String previousPitch = this.pitchField == null ? "" : this.pitchField.getValue();

        this.referenceVoiceField = new EditBox(this.font, left, 46, fieldWidth, 20,
                Component.literal("CosyVoice reference voice id"));
        this.referenceVoiceField.setMaxLength(McaiCitizenVoice.MAX_REFERENCE_VOICE_ID_LENGTH);
        this.referenceVoiceField.setValue(previousReferenceVoice);
        this.addRenderableWidget(this.referenceVoiceField);
        this.referenceVoiceApplyButton = this.addRenderableWidget(Button
                .builder(Component.literal("Apply"), button -> this.onApplyReferenceVoice())
                .bounds(left, 70, 106, 20).build());
        this.referenceVoiceResetButton = this.addRenderableWidget(Button
                .builder(Component.literal("Reset to default"), button -> this.onResetReferenceVoice())
                .bounds(left + 114, 70, 106, 20).build());
        this.referenceVoicesRefreshButton = this.addRenderableWidget(Button
                .builder(Component.literal("Refresh"), button -> this.onRefreshReferenceVoices())
                .bounds(left, 118, 106, 20).build());
        // The new list is refilled from the kept voices and re-selects the entry matching the
        // field, so a re-init keeps both the contents and the highlight.
        this.referenceVoicesList = new McaiReferenceVoiceListWidget(this.minecraft, this.width, 54, 142, 18);
        this.referenceVoicesList.setVoices(this.availableReferenceVoices, this::onReferenceVoiceChosen);
        this.referenceVoicesList.selectById(this.referenceVoiceField.getValue());
        this.addRenderableWidget(this.referenceVoicesList);

        this.modelField = new EditBox(this.font, left, 220, fieldWidth, 20, Component.literal("Voice model id"));
        this.modelField.setMaxLength(McaiCitizenVoice.MAX_MODEL_ID_LENGTH);
        this.modelField.setValue(previousModel);
        this.addRenderableWidget(this.modelField);
        this.pitchField = new EditBox(this.font, left, 256, 60, 20, Component.literal("Pitch"));
        // Four characters fit a signed two-digit pitch such as -24.
        this.pitchField.setMaxLength(4);
        this.pitchField.setValue(previousPitch);
        this.addRenderableWidget(this.pitchField);
        this.defaultToggle = this.addRenderableWidget(Button.builder(this.defaultToggleLabel(), button -> this.toggleDefault())
                .bounds(left, 284, fieldWidth, 20).build());
        this.saveButton = this.addRenderableWidget(Button.builder(Component.literal("Save"), button -> this.onSave())
                .bounds(this.width / 2 - 104, 316, 100, 20).build());
        this.addRenderableWidget(Button.builder(Component.literal("Cancel"), button -> this.onClose())
                .bounds(this.width / 2 + 4, 316, 100, 20).build());

        this.addBackButton();
        this.applyEnabledState();
        // Before the first successful reply, Save, Apply and Reset stay inactive and a voice
        // request is sent. A failed reply leaves loaded false, so a later init sends the request
        // again.
        if (!this.loaded) {
            this.saveButton.active = false;
            this.referenceVoiceApplyButton.active = false;
            this.referenceVoiceResetButton.active = false;
            PacketDistributor.sendToServer(new RequestMcaiCitizenVoicePayload(this.citizen.colonyId(), this.citizen.citizenId()));
        }
        if (!this.referenceVoicesRequested) {
            this.requestReferenceVoices();
        }
    }

    private Component defaultToggleLabel() {
        return Component.literal("Use category default: " + (this.useCategoryDefault ? "ON" : "OFF"));
    }

    /**
     * Only flips local state, and nothing is sent until Save. Clearing feedback removes any stale
     * save message.
     */
    private void toggleDefault() {
        this.useCategoryDefault = !this.useCategoryDefault;
        this.defaultToggle.setMessage(this.defaultToggleLabel());
        this.setFeedback("", INFO_COLOR);
        this.applyEnabledState();
    }

    /**
     * Model and pitch are editable only when loaded and not on the default. Save is usable
     * whenever loaded and idle, since saving with the default on is valid. The reference-voice
     * controls follow their own in-flight flag, and Refresh waits only on the list. The null
     * checks cover calls made while a widget does not exist.
     */
    private void applyEnabledState() {
        boolean editable = this.loaded && !this.useCategoryDefault;
        if (this.modelField != null) {
            this.modelField.setEditable(editable);
        }
        if (this.pitchField != null) {
            this.pitchField.setEditable(editable);
        }
        if (this.saveButton != null) {
            this.saveButton.active = this.loaded && !this.submitting;
        }
        if (this.referenceVoiceField != null) {
            this.referenceVoiceField.setEditable(this.loaded && !this.submittingReferenceVoice);
        }
        if (this.referenceVoiceApplyButton != null) {
            this.referenceVoiceApplyButton.active = this.loaded && !this.submittingReferenceVoice;
        }
        if (this.referenceVoiceResetButton != null) {
            this.referenceVoiceResetButton.active = this.loaded && !this.submittingReferenceVoice;
        }
        if (this.referenceVoicesRefreshButton != null) {
            this.referenceVoicesRefreshButton.active = !this.referenceVoicesLoading;
        }
    }

    private void onSave() {
        if (this.submitting || !this.loaded) {
            return;
        }
        // Pitch stays 0 when the category default is on, because the field is then neither
        // validated nor sent.
        int pitch = 0;
        if (!this.useCategoryDefault) {
            try {
                // Surrounding spaces are allowed, so " 5 " parses as 5. Text such as "abc" or
                // "2.5" stops here with an error, and nothing is sent.
                pitch = Integer.parseInt(this.pitchField.getValue().trim());
            } catch (NumberFormatException notANumber) {
                this.setFeedback("Pitch must be a whole number.", ERROR_COLOR);
                return;
            }
            // McaiCitizenVoice.validate decides what is accepted, and its error text is shown
            // unchanged.
            McaiCitizenVoice.Result validation = McaiCitizenVoice.validate(false, this.modelField.getValue(), pitch);
            if (!validation.valid()) {
                this.setFeedback(validation.error(), ERROR_COLOR);
                return;
            }
        }
        // Only onVoiceResult clears submitting, so Save stays disabled until the server replies.
        this.submitting = true;
        this.saveButton.active = false;
        this.setFeedback("Saving...", INFO_COLOR);
        // With the default on, an empty model and pitch 0 are sent instead of the field values.
        PacketDistributor.sendToServer(new SetMcaiCitizenVoicePayload(this.citizen.colonyId(),
                this.citizen.citizenId(), this.useCategoryDefault,
                this.useCategoryDefault ? "" : this.modelField.getValue(),
                this.useCategoryDefault ? 0 : pitch));
    }

    private void onApplyReferenceVoice() {
        if (this.submittingReferenceVoice || !this.loaded) {
            return;
        }
        // Apply sends the id returned by validation rather than the raw field text.
        McaiCitizenVoice.ReferenceVoiceResult validation =
                McaiCitizenVoice.validateReferenceVoice(false, this.referenceVoiceField.getValue());
        if (!validation.valid()) {
            this.setReferenceVoiceFeedback(validation.error(), ERROR_COLOR);
            return;
        }
        this.saveReferenceVoice(validation.referenceVoiceId(), "Saving...");
    }

    /**
     * Shared by Apply and list picks, which differ only in status text: Saving... versus Saving
     * <id>....
     */
    private void saveReferenceVoice(String referenceVoiceId, String status) {
        if (this.submittingReferenceVoice || !this.loaded) {
            return;
        }
        this.submittingReferenceVoice = true;
        this.applyEnabledState();
        this.setReferenceVoiceFeedback(status, INFO_COLOR);
        // The false flag asks for the given id, while Reset sends true with an empty id.
        PacketDistributor.sendToServer(new SetMcaiCitizenReferenceVoicePayload(this.citizen.colonyId(),
                this.citizen.citizenId(), false, referenceVoiceId));
    }

    private void onResetReferenceVoice() {
        if (this.submittingReferenceVoice || !this.loaded) {
            return;
        }
        this.submittingReferenceVoice = true;
        this.applyEnabledState();
        this.setReferenceVoiceFeedback("Resetting...", INFO_COLOR);
        PacketDistributor.sendToServer(new SetMcaiCitizenReferenceVoicePayload(this.citizen.colonyId(),
                this.citizen.citizenId(), true, ""));
    }

    /**
     * Initial list load, called from init. The requested flag is set first so later inits skip it.
     */
    private void requestReferenceVoices() {
        this.referenceVoicesRequested = true;
        this.referenceVoicesLoading = true;
        this.setReferenceVoicesStatus("Loading reference voices...", INFO_COLOR);
        this.applyEnabledState();
        PacketDistributor.sendToServer(new RequestMcaiReferenceVoicesPayload(this.citizen.colonyId(),
                this.citizen.citizenId()));
    }

    /**
     * Refresh sends a reload payload instead of a plain request. It is ignored while any list
     * reply is pending.
     */
    private void onRefreshReferenceVoices() {
        if (this.referenceVoicesLoading) {
            return;
        }
        this.referenceVoicesLoading = true;
        this.setReferenceVoicesStatus("Refreshing reference voices...", INFO_COLOR);
        this.applyEnabledState();
        PacketDistributor.sendToServer(new ReloadMcaiReferenceVoicesPayload(this.citizen.colonyId(),
                this.citizen.citizenId()));
    }

    /**
     * Answers both the initial request and reloads. The loading flag is cleared on success and
     * failure alike, so Refresh becomes usable again.
     */
    void onReferenceVoicesResult(McaiReferenceVoicesResultPayload result) {
        if (result.colonyId() != this.citizen.colonyId() || result.citizenId() != this.citizen.citizenId()) {
            return;
        }
        this.referenceVoicesLoading = false;
        // On failure the previous list stays on screen, and an empty server message is replaced by
        // a generic one.
        if (!result.success()) {
            this.setReferenceVoicesStatus(result.message().isEmpty() ? "Unable to load reference voices." : result.message(), ERROR_COLOR);
            this.applyEnabledState();
            return;
        }
        this.availableReferenceVoices = result.referenceVoiceIds();
        if (this.referenceVoicesList != null) {
            this.referenceVoicesList.setVoices(this.availableReferenceVoices, this::onReferenceVoiceChosen);
            // Re-selects the entry matching the field so the highlight survives the new list.
            this.referenceVoicesList.selectById(this.referenceVoiceField == null ? "" : this.referenceVoiceField.getValue());
        }
        // Status priority: a server message in green, then an empty-list notice, then a count such
        // as Found 3 voice(s).
        if (!result.message().isEmpty()) {
            this.setReferenceVoicesStatus(result.message(), OK_COLOR);
        } else if (this.availableReferenceVoices.isEmpty()) {
            this.setReferenceVoicesStatus("No CosyVoice reference voices available.", INFO_COLOR);
        } else {
            this.setReferenceVoicesStatus("Found " + this.availableReferenceVoices.size() + " voice(s).", OK_COLOR);
        }
        this.applyEnabledState();
    }

    /**
     * Clicking a list entry saves it at once. The field and highlight update first so they show
     * the pick while the save is pending. Picks are ignored before load and while another
     * reference-voice change is in flight.
     */
    private void onReferenceVoiceChosen(String referenceVoiceId) {
        if (this.submittingReferenceVoice || !this.loaded) {
            return;
        }
        if (this.referenceVoiceField != null) {
            this.referenceVoiceField.setValue(referenceVoiceId);
        }
        this.referenceVoicesList.selectById(referenceVoiceId);
        this.saveReferenceVoice(referenceVoiceId, "Saving " + referenceVoiceId + "...");
    }

    private void setReferenceVoicesStatus(String message, int color) {
        this.referenceVoicesStatus = message.isEmpty() ? Component.empty() : Component.literal(message);
        this.referenceVoicesStatusColor = color;
    }

    /**
     * Answers the initial load, a Save, and a reference-voice change alike. The in-flight flags,
     * captured before they are cleared, tell which one this reply ends.
     */
    void onVoiceResult(McaiCitizenVoiceResultPayload result) {
        if (result.colonyId() != this.citizen.colonyId() || result.citizenId() != this.citizen.citizenId()) {
            return;
        }
        boolean wasSave = this.submitting;
        boolean wasReferenceVoiceSave = this.submittingReferenceVoice;
        this.submitting = false;
        // Any matching reply clears both flags. If a Save and a reference-voice change are both
        // pending, the first reply re-enables both, and its message goes to the reference-voice
        // line.
        this.submittingReferenceVoice = false;
        // A failure before the first load leaves loaded false, and render shows the message under
        // the loading line.
        if (!result.success()) {
            if (wasReferenceVoiceSave) {
                this.setReferenceVoiceFeedback(result.message(), ERROR_COLOR);
            } else {
                this.setFeedback(result.message(), ERROR_COLOR);
            }
            this.applyEnabledState();
            return;
        }
        this.loaded = true;
        this.defaultAssignment = result.defaultAssignment();
        this.category = result.category();
        // Every success overwrites the fields with the server's values, including the section the
        // player did not just save.
        if (this.modelField != null) {
            this.modelField.setValue(result.modelId());
        }
        if (this.pitchField != null) {
            this.pitchField.setValue(Integer.toString(result.pitch()));
        }
        if (this.referenceVoiceField != null) {
            this.referenceVoiceField.setValue(result.referenceVoiceId());
        }
        if (this.referenceVoicesList != null) {
            this.referenceVoicesList.selectById(result.referenceVoiceId());
        }
        // After a save, only the saved section's feedback changes and the toggle keeps the
        // player's choice. On the initial load, the toggle comes from the server and both feedback
        // lines are cleared.
        if (wasSave || wasReferenceVoiceSave) {
            if (wasReferenceVoiceSave) {
                this.setReferenceVoiceFeedback(result.message(), OK_COLOR);
            } else {
                this.setFeedback(result.message(), OK_COLOR);
            }
        } else {
            this.useCategoryDefault = result.defaultAssignment();
            if (this.defaultToggle != null) {
                this.defaultToggle.setMessage(this.defaultToggleLabel());
            }
            this.setFeedback("", INFO_COLOR);
            this.setReferenceVoiceFeedback("", INFO_COLOR);
        }
        this.applyEnabledState();
    }

    private void setFeedback(String message, int color) {
        this.feedback = message.isEmpty() ? Component.empty() : Component.literal(message);
        this.feedbackColor = color;
    }

    private void setReferenceVoiceFeedback(String message, int color) {
        this.referenceVoiceFeedback = message.isEmpty() ? Component.empty() : Component.literal(message);
        this.referenceVoiceFeedbackColor = color;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        int left = this.width / 2 - 110;
        // Until loaded, only the loading line and any load error are drawn here.
        if (!this.loaded) {
            graphics.drawCenteredString(this.font, Component.literal("Loading voice..."), this.width / 2, this.height / 2, INFO_COLOR);
            if (!this.feedback.getString().isEmpty()) {
                graphics.drawCenteredString(this.font, this.feedback, this.width / 2, this.height / 2 + 12, this.feedbackColor);
            }
            return;
        }
        // A default assignment with category farmer reads Default (farmer), and a blank category
        // reads Default. Anything else reads Custom.
        String assignment = this.defaultAssignment ? "Default" + (this.category.isBlank() ? "" : " (" + this.category + ")") : "Custom";
        graphics.drawString(this.font, Component.literal("Assignment: " + assignment), left, 26, 0xFFFFFF);
        // Each label sits 10 pixels above its widget: this one above the field at 46, the model
        // label at 210 above 220, and the pitch label at 246 above 256.
        graphics.drawString(this.font, Component.literal("CosyVoice Reference Voice:"), left, 36, 0xFFFFFF);
        if (!this.referenceVoiceFeedback.getString().isEmpty()) {
            // Reference-voice feedback sits at 94, just under the Apply and Reset row that spans
            // 70 to 90.
            graphics.drawCenteredString(this.font, this.referenceVoiceFeedback, this.width / 2, 94, this.referenceVoiceFeedbackColor);
        }
        graphics.drawString(this.font, Component.literal("Available voices:"), left, 106, 0xFFFFFF);
        if (!this.referenceVoicesStatus.getString().isEmpty()) {
            // The list status shares the row of the Available voices heading, 116 pixels to its
            // right.
            graphics.drawString(this.font, this.referenceVoicesStatus, left + 116, 106, this.referenceVoicesStatusColor);
        }
        graphics.drawString(this.font, Component.literal("RVC Model (optional post-processing):"), left, 210, 0xFFFFFF);
        graphics.drawString(this.font, Component.literal("Pitch (-24 to 24)"), left, 246, 0xFFFFFF);
        if (!this.feedback.getString().isEmpty()) {
            // General feedback goes below the Save and Cancel row, which spans 316 to 336.
            graphics.drawCenteredString(this.font, this.feedback, this.width / 2, 342, this.feedbackColor);
        }
    }
}
