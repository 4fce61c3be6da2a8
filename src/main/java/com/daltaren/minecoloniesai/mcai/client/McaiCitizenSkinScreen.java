package com.daltaren.minecoloniesai.mcai.client;

import com.daltaren.minecoloniesai.mcai.McaiCitizenEntry;
import com.daltaren.minecoloniesai.mcai.McaiCitizenSkin;
import com.daltaren.minecoloniesai.mcai.McaiCitizenSkinResultPayload;
import com.daltaren.minecoloniesai.mcai.McaiCitizenSkinUploadResultPayload;
import com.daltaren.minecoloniesai.mcai.RequestMcaiCitizenSkinPayload;
import com.daltaren.minecoloniesai.mcai.SetMcaiCitizenSkinPayload;

import java.util.concurrent.CompletableFuture;
import java.util.function.BiFunction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Skin management UI for one citizen. Sets a player-username skin via
 * {@code SetMcaiCitizenSkinPayload}, and can also browse and upload a custom PNG.
 */
final class McaiCitizenSkinScreen extends McaiScreen {
    /**
     * Colours are plain 0xRRGGBB values. Text uses INFO for progress, ERROR for rejections and OK
     * for confirmations.
     */
    private static final int OK_COLOR = 0x55FF55;
    private static final int ERROR_COLOR = 0xFF5555;
    private static final int INFO_COLOR = 0xA0A0A0;

    /**
     * The file-chooser entry point. Defaults to {@link McaiSkinUpload#chooseAndUpload};
     * being a replaceable field, the blocking file-dialog work is reached only
     * through this one point, so the state around it can be driven without it.
     */
    static BiFunction<Integer, Integer, CompletableFuture<McaiSkinUpload.LocalOutcome>> uploader =
            McaiSkinUpload::chooseAndUpload;

    private final McaiCitizenDetailScreen detail;
    private final McaiCitizenEntry citizen;

    private EditBox nameField;
    private Button setButton;
    private Button clearButton;
    private Button downloadButton;
    /** Starts the custom-PNG file-chooser upload. */
    private Button uploadButton;

    /**
     * loaded is set only by a successful skin result and is never reset. Because of that it
     * survives init() re-running when the window is resized.
     */
    private boolean loaded;
    private boolean submitting;
    private boolean hasCustomSkin;
    private String uuid = "";
    private boolean customPngUploaded;
    private String customPngShaShort = "";
    private Component feedback = Component.empty();
    private int feedbackColor = INFO_COLOR;

    McaiCitizenSkinScreen(McaiCitizenDetailScreen detail, McaiCitizenEntry citizen) {
        super(Component.literal("Citizen Skin"), detail);
        this.detail = detail;
        this.citizen = citizen;
    }

    @Override
    protected void init() {
        // The field and every button share this 220-wide column, centred on the screen. render()
        // repeats the same centring as width / 2 - 110.
        int fieldWidth = 220;
        int left = this.width / 2 - fieldWidth / 2;
        String typed = nameField == null ? "" : nameField.getValue();
        nameField = new EditBox(this.font, left, 78, fieldWidth, 20, Component.literal("Player name"));
        nameField.setMaxLength(32);
        nameField.setValue(typed);
        this.addRenderableWidget(nameField);

        // Buttons stack 24 px apart: 20 px high plus a 4 px gap.
        setButton = this.addRenderableWidget(Button.builder(Component.literal("Set Player Skin"), b -> onSet())
                .bounds(left, 108, fieldWidth, 20).build());
        clearButton = this.addRenderableWidget(Button.builder(Component.literal("Clear Skin"), b -> onClear())
                .bounds(left, 132, fieldWidth, 20).build());

        downloadButton = this.addRenderableWidget(Button.builder(Component.literal("Download Skin"), b -> onDownload())
                .bounds(left, 156, fieldWidth, 20).build());
        uploadButton = this.addRenderableWidget(Button.builder(Component.literal("Upload Custom PNG"), b -> onUpload())
                .bounds(left, 180, fieldWidth, 20).build());

        addBackButton();
        // This runs after all widgets exist, so the first frame already reflects loaded and
        // submitting.
        applyEnabledState();

        // init() runs again on each resize. Once state has arrived, this check stops another
        // request from being sent.
        if (!loaded) {
            PacketDistributor.sendToServer(
                    new RequestMcaiCitizenSkinPayload(citizen.colonyId(), citizen.citizenId()));
        }
    }

    /** True when there is <em>any</em> custom skin to clear — a player-username skin reported by the server, or a custom PNG (uploaded here or ready in the client cache). */
    private boolean hasSkinToClear() {
        return hasCustomSkin || customPngUploaded || McaiClientSkinCache.hasReadyCustomTexture(citizen.colonyId(), citizen.citizenId());
    }

    /**
     * Recomputes every control's enabled state from the current screen state, in
     * one place — called from {@link #init()}, every {@link #tick}, and after each
     * state change.
     */
    private void applyEnabledState() {
        boolean ready = loaded && !submitting;
        // The null checks let this run before init() has built the widgets, for example from a
        // result that arrives early.
        if (nameField != null) {
            nameField.setEditable(ready);
        }
        if (setButton != null) {
            setButton.active = ready;
        }
        if (clearButton != null) {
            clearButton.active = ready && hasSkinToClear();
        }
        if (downloadButton != null) {
            downloadButton.active = ready && hasCustomSkin;
        }
        if (uploadButton != null) {
            uploadButton.active = ready;
        }
    }

    @Override
    public void tick() {
        applyEnabledState();
    }

    private void onSet() {
        if (submitting || !loaded) {
            return;
        }
        McaiCitizenSkin.Result validation = McaiCitizenSkin.validate(nameField.getValue());
        // A rejected name sets no in-flight state, so the user can edit it and retry at once.
        if (!validation.valid()) {
            setFeedback(validation.error(), ERROR_COLOR);
            return;
        }
        // submitting stays true until onSkinResult answers, and it keeps Set, Clear and Upload
        // disabled in the meantime.
        submitting = true;
        applyEnabledState();
        setFeedback("Setting skin...", INFO_COLOR);
        PacketDistributor.sendToServer(
                new SetMcaiCitizenSkinPayload(citizen.colonyId(), citizen.citizenId(), validation.name()));
    }

    private void onClear() {
        if (submitting || !loaded) {
            return;
        }
        if (!hasSkinToClear()) {
            setFeedback("No custom skin is assigned.", ERROR_COLOR);
            return;
        }
        submitting = true;
        applyEnabledState();
        setFeedback("Clearing skin...", INFO_COLOR);
        // A blank player name is the "clear override" signal (SetMcaiCitizenSkinPayload).
        PacketDistributor.sendToServer(
                new SetMcaiCitizenSkinPayload(citizen.colonyId(), citizen.citizenId(), ""));
    }

    private void onDownload() {
        // Download is not blocked by submitting. It reads only uuid, which the last successful
        // state response set.
        if (!loaded) {
            return;
        }
        McaiSkinDownload.download(uuid, citizen.displayName(), (ok, message) ->
                setFeedback(message, Boolean.TRUE.equals(ok) ? OK_COLOR : ERROR_COLOR));
    }

    void onUpload() {
        if (submitting || !loaded) {
            return;
        }
        // localOutcomeFeedback marks every outcome except SENT as ending the upload. After SENT,
        // onUploadResult ends it instead.
        submitting = true;
        applyEnabledState();
        setFeedback("Choose a 64x64 PNG...", INFO_COLOR);
        // The future may complete off the client thread, so the outcome goes through runOnClient
        // before it touches screen state.
        uploader.apply(citizen.colonyId(), citizen.citizenId()).thenAccept(outcome -> runOnClient(() -> applyLocalOutcome(outcome)));
    }

    private void applyLocalOutcome(McaiSkinUpload.LocalOutcome outcome) {
        UploadFeedback fb = localOutcomeFeedback(outcome);
        if (fb.clearsSubmitting()) {
            submitting = false;
        }
        setFeedback(fb.message(), fb.color());
        applyEnabledState();
    }

    /**
     * INFO/ERROR feedback for a local outcome of {@link McaiSkinUpload}'s async work.
     * Touches no screen state, so it can be called from any thread.
     */
    static UploadFeedback localOutcomeFeedback(McaiSkinUpload.LocalOutcome outcome) {
        // This switch expression over the enum has no default branch. A new LocalOutcome constant
        // therefore fails compilation until it is handled here.
        return switch (outcome) {
            // SENT leaves submitting set because the server's upload result, not this local
            // outcome, ends the upload.
            case SENT -> new UploadFeedback("Uploading custom skin...", INFO_COLOR, false);
            case CANCELLED -> new UploadFeedback("Upload cancelled.", INFO_COLOR, true);
            case TOO_LARGE -> new UploadFeedback("That PNG is too large (max 24 KB).", ERROR_COLOR, true);
            case READ_FAILED -> new UploadFeedback("Could not read that file.", ERROR_COLOR, true);
        };
    }

    /** OK/ERROR feedback for a terminal {@link McaiCitizenSkinUploadResultPayload}. */
    static UploadFeedback uploadResultFeedback(McaiCitizenSkinUploadResultPayload result) {
        if (result.success()) {
            return new UploadFeedback("Custom skin uploaded.", OK_COLOR, true);
        }
        // A null or blank server message falls back to the default text for the result's status.
        String message = (result.message() == null || result.message().isBlank())
                ? McaiCitizenSkinUploadResultPayload.defaultMessage(result.status())
                : result.message();
        return new UploadFeedback(message, ERROR_COLOR, true);
    }

    private static String shortSha(String sha) {
        // Example: a 64-character hex digest becomes its first 12 characters plus "…". A string
        // shorter than 12 characters is kept whole, and null becomes empty.
        return (sha == null || sha.length() < 12) ? (sha == null ? "" : sha) : sha.substring(0, 12) + "…";
    }

    /** Turns a delivered {@link McaiCitizenSkinUploadResultPayload} into a state transition. */
    void onUploadResult(McaiCitizenSkinUploadResultPayload result) {
        // Results for another colony or citizen are ignored, so they never change this screen's
        // state.
        if (result.colonyId() != citizen.colonyId() || result.citizenId() != citizen.citizenId()) {
            return;
        }
        // Any matching result, success or failure, ends the in-flight upload.
        submitting = false;
        UploadFeedback fb = uploadResultFeedback(result);
        setFeedback(fb.message(), fb.color());
        if (result.success()) {
            // Record the applied custom PNG and re-request the skin state from the server.
            customPngUploaded = true;
            customPngShaShort = shortSha(result.sha256());
            requestSkinState();
        }
        applyEnabledState();
    }

    /** Re-fetches the server's current skin state. */
    private void requestSkinState() {
        Minecraft minecraft = Minecraft.getInstance();
        // Without a live connection no request is sent, and the locally recorded PNG state stays
        // on screen.
        if (minecraft == null || minecraft.getConnection() == null) {
            return; // no live server connection — nothing to fetch from
        }
        PacketDistributor.sendToServer(new RequestMcaiCitizenSkinPayload(citizen.colonyId(), citizen.citizenId()));
    }

    /**
     * Runs {@code task} on the Minecraft client thread, queued onto its main-thread
     * executor. Runs it inline when there is no client instance.
     */
    private static void runOnClient(Runnable task) {
        Minecraft minecraft = Minecraft.getInstance();
        // With no client instance the task runs on the calling thread.
        if (minecraft != null) {
            minecraft.execute(task);
        } else {
            task.run();
        }
    }

    void onSkinResult(McaiCitizenSkinResultPayload result) {
        if (result.colonyId() != citizen.colonyId() || result.citizenId() != citizen.citizenId()) {
            return;
        }
        submitting = false;
        // A failed response leaves loaded unchanged. A failed first request therefore keeps the
        // screen on "Loading skin..." with every control disabled.
        if (!result.success()) {
            setFeedback(result.message(), ERROR_COLOR);
            applyEnabledState();
            return;
        }
        loaded = true;
        hasCustomSkin = result.hasCustomSkin();
        uuid = result.uuid();
        if (!result.message().isEmpty()) {
            setFeedback(result.message(), OK_COLOR);
            // A result with a message answers a set/clear; it supersedes the locally
            // recorded custom PNG. A plain state response carries no message and
            // leaves it as it is.
            customPngUploaded = false;
            customPngShaShort = "";
        }
        applyEnabledState();
    }

    /** A feedback line and colour, plus whether it ends the in-flight upload. */
    record UploadFeedback(String message, int color, boolean clearsSubmitting) {}

    private void setFeedback(String message, int color) {
        // An empty message clears the line, and render() then draws no feedback.
        feedback = message.isEmpty() ? Component.empty() : Component.literal(message);
        feedbackColor = color;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        // 110 is half the 220 field width from init(), so the text lines up with the controls.
        int left = this.width / 2 - 110;

        // super.render() has already drawn the widgets; the status text is held back until state
        // arrives, but any feedback line is still drawn.
        if (!loaded) {
            graphics.drawCenteredString(this.font, Component.literal("Loading skin..."), this.width / 2, this.height / 2, INFO_COLOR);
            if (!feedback.getString().isEmpty()) {
                graphics.drawCenteredString(this.font, feedback, this.width / 2, this.height - 44, feedbackColor);
            }
            return;
        }

        graphics.drawString(this.font, Component.literal("Citizen: " + citizen.displayName()), left, 34, 0xFFFFFF);

        // A custom PNG, whether uploaded here or ready in the client cache, is shown
        // ahead of the server's has-custom-skin/uuid state.
        boolean showingCustomPng = customPngUploaded || McaiClientSkinCache.hasReadyCustomTexture(citizen.colonyId(), citizen.citizenId());
        if (showingCustomPng) {
            graphics.drawString(this.font, Component.literal("Current skin: Custom PNG"), left, 48, 0xFFFFFF);
            String pngLine = customPngShaShort.isEmpty()
                    ? "Uploaded custom image."
                    : "SHA-256: " + customPngShaShort;
            graphics.drawString(this.font, Component.literal(pngLine), left, 60, INFO_COLOR);
        } else if (hasCustomSkin) {
            graphics.drawString(this.font, Component.literal("Current skin: Custom Minecraft player skin"), left, 48, 0xFFFFFF);
            graphics.drawString(this.font, Component.literal("Player UUID: " + uuid), left, 60, INFO_COLOR);
        } else {
            graphics.drawString(this.font, Component.literal("Current skin: No custom skin"), left, 48, 0xFFFFFF);
            graphics.drawString(this.font, Component.literal("Using the default MineColonies appearance."), left, 60, INFO_COLOR);
        }

        graphics.drawString(this.font, Component.literal("Player name:"), left, 68, 0xFFFFFF);

        if (!feedback.getString().isEmpty()) {
            graphics.drawCenteredString(this.font, feedback, this.width / 2, this.height - 44, feedbackColor);
        }
    }
}
