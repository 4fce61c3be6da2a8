/*
 * Shows and edits one citizen's skin inside a rectangle that the caller supplies, as an embedded
 * panel rather than a full screen. The caller builds it with create, hands a widget list to
 * initWidgets and calls request. The server's replies come back through onSkinResult and
 * onUploadResult, which update the shared loaded/submitting/skin fields. Every state change ends
 * in updateButtons, which also swaps between the read-only summary and the editing controls that
 * the Edit button toggles. The upload feedback text is borrowed from McaiCitizenSkinScreen, so
 * both views word their outcomes the same way.
 */
package com.daltaren.minecoloniesai.mcai.client;

import com.daltaren.minecoloniesai.mcai.McaiCitizenEntry;
import com.daltaren.minecoloniesai.mcai.McaiCitizenSkin;
import com.daltaren.minecoloniesai.mcai.McaiCitizenSkinResultPayload;
import com.daltaren.minecoloniesai.mcai.McaiCitizenSkinUploadResultPayload;
import com.daltaren.minecoloniesai.mcai.RequestMcaiCitizenSkinPayload;
import com.daltaren.minecoloniesai.mcai.SetMcaiCitizenSkinPayload;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiFunction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

final class McaiCitizenSkinWorkspace {
    private static final int INFO = 0xA0A0A0;
    private static final int ERROR = 0xFF5555;
    private static final int OK = 0x55FF55;
    private static final int PADDING = 8;

    /**
     * A static and replaceable file-chooser entry point, shared by every workspace. Custom-PNG
     * uploads reach the blocking dialog only through it, and it resolves to a local outcome rather
     * than the server's verdict.
     */
    static BiFunction<Integer, Integer, CompletableFuture<McaiSkinUpload.LocalOutcome>> uploader = McaiSkinUpload::chooseAndUpload;

    private final Font font;
    private final McaiCitizenEntry citizen;
    private final int x;
    private final int y;
    private final int width;
    private final int height;

    private EditBox nameField;
    private Button setButton;
    private Button clearButton;
    private Button downloadButton;
    private Button uploadButton;
    private Button editButton;

    /**
     * loaded turns true only on the first successful skin result and gates every action.
     * submitting runs from the start of a set, clear or upload until a reply or a terminal local
     * outcome ends it.
     */
    private boolean loaded;
    private boolean submitting;
    private boolean hasCustomSkin;
    private boolean customPngUploaded;
    private boolean editing;
    private String uuid = "";
    private String customPngShaShort = "";
    private Component feedback = Component.empty();
    private int feedbackColor = INFO;

    private McaiCitizenSkinWorkspace(Font font, McaiCitizenEntry citizen, int x, int y, int width, int height) {
        this.font = font;
        this.citizen = citizen;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * Constructing sends nothing and builds no widgets, so the caller must still call request and
     * initWidgets.
     */
    static McaiCitizenSkinWorkspace create(Font font, McaiCitizenEntry citizen, int x, int y, int width, int height) {
        return new McaiCitizenSkinWorkspace(font, citizen, x, y, width, height);
    }

    void request() {
        PacketDistributor.sendToServer(
                new RequestMcaiCitizenSkinPayload(citizen.colonyId(), citizen.citizenId()));
    }

    /**
     * Two button columns split the padded width with a 4px gap. For width 200, fieldWidth = 184
     * and buttonW = max(70, 90) = 90, giving columns at x+8 and x+102. Everything except the Edit
     * button starts hidden, because editing is false until toggled.
     */
    void initWidgets(List<GuiEventListener> widgets) {
        int fieldWidth = width - PADDING * 2;
        int buttonW = Math.max(70, (fieldWidth - 4) / 2);
        nameField = new EditBox(font, x + PADDING, y + 25, fieldWidth, 17, Component.literal("Player name"));
        nameField.setMaxLength(32);

        setButton = Button.builder(Component.literal("Set Skin"), b -> setSkin())
                .bounds(x + PADDING, y + 43, buttonW, 15).build();
        clearButton = Button.builder(Component.literal("Clear"), b -> clearSkin())
                .bounds(x + PADDING, y + 61, buttonW, 15).build();
        downloadButton = Button.builder(Component.literal("Download"), b -> download())
                .bounds(x + PADDING + buttonW + 4, y + 61, buttonW, 15).build();
        uploadButton = Button.builder(Component.literal("Upload PNG"), b -> upload())
                .bounds(x + PADDING + buttonW + 4, y + 43, buttonW, 15).build();
        editButton = Button.builder(editLabel(), b -> toggleEditing())
                .bounds(x + width - PADDING - 40, y + 6, 40, 14).build();

        widgets.add(nameField);
        widgets.add(setButton);
        widgets.add(clearButton);
        widgets.add(downloadButton);
        widgets.add(uploadButton);
        widgets.add(editButton);
        updateButtons();
    }

    private boolean hasSkinToClear() {
        return hasCustomSkin || customPngUploaded || McaiClientSkinCache.hasReadyCustomTexture(citizen.colonyId(), citizen.citizenId());
    }

    /**
     * Ignored until the first state arrives; the Edit button is inactive then anyway.
     */
    private void toggleEditing() {
        if (!loaded) {
            return;
        }
        editing = !editing;
        editButton.setMessage(editLabel());
        updateButtons();
    }

    private Component editLabel() {
        return Component.literal(editing ? "Done" : "Edit");
    }

    /**
     * Visibility follows editing, while enabled state follows readiness. Clear also needs
     * something to clear, and Download needs a server-reported player skin whose uuid it can
     * fetch. No tick calls this here, so it runs only after the state changes that call it.
     */
    private void updateButtons() {
        boolean ready = loaded && !submitting;
        if (nameField != null) {
            nameField.visible = editing;
            nameField.setEditable(ready);
        }
        if (setButton != null) {
            setButton.visible = editing;
            setButton.active = ready;
        }
        if (clearButton != null) {
            clearButton.visible = editing;
            clearButton.active = ready && hasSkinToClear();
        }
        if (downloadButton != null) {
            downloadButton.visible = editing;
            downloadButton.active = ready && hasCustomSkin;
        }
        if (uploadButton != null) {
            uploadButton.visible = editing;
            uploadButton.active = ready;
        }
        if (editButton != null) {
            editButton.active = loaded && !submitting;
        }
    }

    /**
     * An invalid name reports the validator's error without sending anything and without entering
     * submitting. submitting is set before the send, so a second click is ignored while the
     * request is in flight.
     */
    private void setSkin() {
        if (!loaded || submitting) {
            return;
        }
        McaiCitizenSkin.Result result = McaiCitizenSkin.validate(nameField.getValue());
        if (!result.valid()) {
            feedback(result.error(), ERROR);
            return;
        }
        submitting = true;
        feedback("Setting skin...", INFO);
        updateButtons();
        PacketDistributor.sendToServer(
                new SetMcaiCitizenSkinPayload(citizen.colonyId(), citizen.citizenId(), result.name()));
    }

    /**
     * The blank name sent below tells the server to clear the override, the same signal the skin
     * screen uses.
     */
    private void clearSkin() {
        if (!loaded || submitting) {
            return;
        }
        if (!hasSkinToClear()) {
            feedback("No custom skin is assigned.", ERROR);
            return;
        }
        submitting = true;
        feedback("Clearing skin...", INFO);
        updateButtons();
        PacketDistributor.sendToServer(
                new SetMcaiCitizenSkinPayload(citizen.colonyId(), citizen.citizenId(), ""));
    }

    /**
     * Unlike the other actions, this does not wait for submitting to end; it uses the uuid from
     * the last successful state.
     */
    private void download() {
        if (!loaded) {
            return;
        }
        McaiSkinDownload.download(uuid, citizen.displayName(), (ok, message) ->
                feedback(message, Boolean.TRUE.equals(ok) ? OK : ERROR));
    }

    /**
     * After a SENT outcome, submitting stays true, because that feedback does not clear it. Only
     * the server's upload result ends the upload.
     */
    private void upload() {
        if (!loaded || submitting) {
            return;
        }
        submitting = true;
        feedback("Choose a 64x64 PNG...", INFO);
        updateButtons();
        // thenAccept may run on whichever thread completes the future, so the state change is
        // queued back onto the client thread.
        uploader.apply(citizen.colonyId(), citizen.citizenId())
                .thenAccept(outcome -> runOnClient(() -> applyLocalOutcome(outcome)));
    }

    private void applyLocalOutcome(McaiSkinUpload.LocalOutcome outcome) {
        McaiCitizenSkinScreen.UploadFeedback fb = McaiCitizenSkinScreen.localOutcomeFeedback(outcome);
        if (fb.clearsSubmitting()) {
            submitting = false;
        }
        feedback(fb.message(), fb.color());
        updateButtons();
    }

    /**
     * Results for any other colony or citizen are dropped. On success, a 64-character hash is kept
     * as its first 12 characters plus an ellipsis, and the server state is fetched again.
     */
    void onUploadResult(McaiCitizenSkinUploadResultPayload result) {
        if (result.colonyId() != citizen.colonyId() || result.citizenId() != citizen.citizenId()) {
            return;
        }
        submitting = false;
        McaiCitizenSkinScreen.UploadFeedback fb = McaiCitizenSkinScreen.uploadResultFeedback(result);
        feedback(fb.message(), fb.color());
        if (result.success()) {
            customPngUploaded = true;
            customPngShaShort = shortSha(result.sha256());
            request();
        }
        updateButtons();
    }

    /**
     * A failure leaves loaded untouched, so a failed first request keeps the panel showing
     * "Loading skin...". A non-empty message marks a reply to a set or clear, as opposed to a
     * plain state response.
     */
    void onSkinResult(McaiCitizenSkinResultPayload result) {
        if (result.colonyId() != citizen.colonyId() || result.citizenId() != citizen.citizenId()) {
            return;
        }
        submitting = false;
        if (!result.success()) {
            feedback(result.message(), ERROR);
        } else {
            loaded = true;
            hasCustomSkin = result.hasCustomSkin();
            uuid = result.uuid();
            if (!result.message().isEmpty()) {
                feedback(result.message(), OK);
                // A result with a message answers a set or clear, which supersedes the locally
                // recorded custom PNG, as on the skin screen.
                customPngUploaded = false;
                customPngShaShort = "";
            }
        }
        updateButtons();
    }

    /**
     * Null and empty both blank the line, so render then draws no feedback.
     */
    private void feedback(String message, int color) {
        feedback = message == null || message.isEmpty() ? Component.empty() : Component.literal(message);
        feedbackColor = color;
    }

    /**
     * Strings shorter than 12 characters are kept whole, and null becomes an empty string.
     */
    private static String shortSha(String sha) {
        return sha == null || sha.length() < 12 ? (sha == null ? "" : sha) : sha.substring(0, 12) + "…";
    }

    /**
     * Falls back to running inline when there is no client instance.
     */
    private static void runOnClient(Runnable task) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft != null) {
            minecraft.execute(task);
        } else {
            task.run();
        }
    }

    /**
     * In editing mode only the feedback line is drawn here. The summary draws no feedback before
     * loading, and it reads Custom/Default from hasCustomSkin alone, whatever the local custom-PNG
     * record holds.
     */
    void render(GuiGraphics graphics, int mouseX, int mouseY) {
        if (editing) {
            if (!feedback.getString().isEmpty()) {
                graphics.drawString(font, feedback, x + PADDING, y + height - 10, feedbackColor);
            }
            return;
        }
        if (!loaded) {
            graphics.drawString(font, Component.literal("Loading skin..."), x + PADDING, y + 26, INFO);
            return;
        }
        graphics.drawString(font, Component.literal("Current Skin"), x + PADDING, y + 26, INFO);
        graphics.drawString(font, Component.literal(hasCustomSkin ? "Custom" : "Default"),
                x + PADDING, y + 40, 0xFFFFFF);
        if (!feedback.getString().isEmpty()) {
            graphics.drawString(font, feedback, x + PADDING, y + height - 10, feedbackColor);
        }
    }
}
