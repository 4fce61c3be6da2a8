/*
 * Reads a citizen's gender from the server, lets the player pick male or female and optionally ask
 * for a new matching name, and sends that change. init sends the read request only while nothing
 * has loaded. onGenderResult handles both the read reply and the save reply, and tells them apart
 * by whether onSave had set submitting. After every change, applyEnabledState recomputes which
 * buttons are active from loaded, submitting and the current versus selected gender. Closing
 * returns to the detail screen, and builds a new one when a save renamed the citizen.
 */
package com.daltaren.minecoloniesai.mcai.client;

import com.daltaren.minecoloniesai.mcai.McaiCitizenEntry;
import com.daltaren.minecoloniesai.mcai.McaiCitizenGenderResultPayload;
import com.daltaren.minecoloniesai.mcai.RequestMcaiCitizenGenderPayload;
import com.daltaren.minecoloniesai.mcai.SetMcaiCitizenGenderPayload;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/** Gender management for a citizen on its own screen. */
final class McaiCitizenGenderScreen extends McaiScreen {
    private static final int OK_COLOR = 0x55FF55;
    private static final int ERROR_COLOR = 0xFF5555;
    private static final int INFO_COLOR = 0xA0A0A0;
    private static final int WARN_COLOR = 0xFFD065;
    private static final String WARNING =
            "Changing gender may affect reproduction and partner behavior.";

    private final McaiCitizenDetailScreen detail;
    /**
     * Not final: a save that returns a different name replaces it, so later result matching and
     * the rebuilt detail screen use the new name.
     */
    private McaiCitizenEntry citizen;

    private Button maleButton;
    private Button femaleButton;
    private Button regenerateNameToggle;
    private Button saveButton;

    private boolean loaded;
    private boolean submitting;
    /**
     * currentFemale is the gender the server last reported, while selectedFemale is the player's
     * pending choice. Save is only useful when the two differ or regeneration is on.
     */
    private boolean currentFemale;
    private boolean selectedFemale;
    private boolean regenerateName;
    /** Whether this screen changed the citizen's name, so the detail header must follow. */
    private boolean nameChanged;

    private Component feedback = Component.empty();
    private int feedbackColor = INFO_COLOR;

    McaiCitizenGenderScreen(final McaiCitizenDetailScreen detail, final McaiCitizenEntry citizen) {
        super(Component.literal("Gender"), detail);
        this.detail = detail;
        this.citizen = citizen;
    }

    @Override
    protected void init() {
        // Fields live outside init, so when init runs again the new buttons pick up the existing
        // state and no second read request is sent once loaded is set.
        final int centre = width / 2;

        maleButton = addRenderableWidget(Button.builder(Component.literal("Male"), b -> select(false))
                .bounds(centre - 104, 64, 100, 20)
                .build());
        femaleButton = addRenderableWidget(Button.builder(Component.literal("Female"), b -> select(true))
                .bounds(centre + 4, 64, 100, 20)
                .build());

        regenerateNameToggle = addRenderableWidget(Button.builder(regenerateToggleLabel(), b -> toggleRegenerate())
                .bounds(centre - 130, 96, 260, 20)
                .build());

        saveButton = addRenderableWidget(Button.builder(Component.literal("Save"), b -> onSave())
                .bounds(centre - 104, 156, 100, 20)
                .build());
        addRenderableWidget(Button.builder(Component.literal("Cancel"), b -> onClose())
                .bounds(centre + 4, 156, 100, 20)
                .build());

        addBackButton();
        // Runs after every button exists, so newly built widgets start with the correct active
        // flags.
        applyEnabledState();

        if (!loaded) {
            PacketDistributor.sendToServer(new RequestMcaiCitizenGenderPayload(
                    citizen.colonyId(), citizen.citizenId()));
        }
    }

    private Component regenerateToggleLabel() {
        return Component.literal("Generate a new gender-appropriate name: " + (regenerateName ? "ON" : "OFF"));
    }

    private void select(final boolean female) {
        // Ignores clicks before data arrives or while a save is in flight, even though the buttons
        // are normally inactive then.
        if (loaded && !submitting) {
            selectedFemale = female;
            setFeedback("", INFO_COLOR);
            applyEnabledState();
        }
    }

    private void toggleRegenerate() {
        if (loaded && !submitting) {
            regenerateName = !regenerateName;
            regenerateNameToggle.setMessage(regenerateToggleLabel());
            setFeedback("", INFO_COLOR);
            applyEnabledState();
        }
    }

    private void applyEnabledState() {
        if (maleButton != null) {
            // The button for the gender already selected is inactive, so only the other one can be
            // pressed; for example, selectedFemale = true leaves Male active and Female inactive.
            maleButton.active = loaded && !submitting && selectedFemale;
        }
        if (femaleButton != null) {
            femaleButton.active = loaded && !submitting && !selectedFemale;
        }
        if (regenerateNameToggle != null) {
            regenerateNameToggle.active = loaded && !submitting;
        }
        if (saveButton != null) {
            // Example: current male, selected male and regeneration OFF gives wouldChange = false,
            // so Save stays inactive until one of these changes.
            final boolean wouldChange = selectedFemale != currentFemale || regenerateName;
            saveButton.active = loaded && !submitting && wouldChange;
        }
    }

    private void onSave() {
        if (submitting || !loaded) {
            return;
        }
        // Same rule as Save's active flag, checked again in case onSave is reached while nothing
        // would change.
        if (selectedFemale == currentFemale && !regenerateName) {
            setFeedback("This citizen is already " + genderWord(currentFemale) + ".", INFO_COLOR);
            return;
        }
        // Setting submitting before sending is what makes the next reply count as a save result
        // rather than the initial read.
        submitting = true;
        saveButton.active = false;
        setFeedback("Saving...", INFO_COLOR);
        PacketDistributor.sendToServer(new SetMcaiCitizenGenderPayload(
                citizen.colonyId(), citizen.citizenId(), selectedFemale, regenerateName));
    }

    void onGenderResult(final McaiCitizenGenderResultPayload result) {
        if (result.colonyId() != citizen.colonyId() || result.citizenId() != citizen.citizenId()) {
            return;
        }
        // Captured before submitting is cleared, because the branches below need to know which
        // request this reply answers.
        final boolean wasSave = submitting;
        submitting = false;

        // A failed initial read leaves loaded false, so the screen stays on "Loading gender..."
        // with controls inactive and the reason below it.
        if (!result.success()) {
            setFeedback(result.message(), ERROR_COLOR);
            applyEnabledState();
            return;
        }

        // Every successful reply, whether from a read or a save, updates the known current gender.
        currentFemale = result.female();
        if (!wasSave) {
            // The initial read lands here too; reflect the citizen's real gender.
            loaded = true;
            selectedFemale = result.female();
            regenerateName = false;
            if (regenerateNameToggle != null) {
                regenerateNameToggle.setMessage(regenerateToggleLabel());
            }
            setFeedback("", INFO_COLOR);
        } else {
            // Selection snaps to what the server reports. regenerateName is not reset here, so if
            // it is ON, Save stays active for another regeneration.
            selectedFemale = result.female();
            if (!result.name().equals(citizen.displayName())) {
                nameChanged = true;
                citizen = new McaiCitizenEntry(citizen.colonyId(), citizen.citizenId(), result.name());
            }
            setFeedback(result.message(), OK_COLOR);
        }
        applyEnabledState();
    }

    private static String genderWord(final boolean female) {
        return female ? "female" : "male";
    }

    private void setFeedback(final String message, final int color) {
        // An empty message becomes Component.empty(), which render's isEmpty checks use to skip
        // drawing feedback.
        feedback = message.isEmpty() ? Component.empty() : Component.literal(message);
        feedbackColor = color;
    }

    @Override
    public void onClose() {
        // minecraft is null only before the screen is initialised, and then there is no screen to
        // switch.
        if (minecraft == null) {
            return;
        }
        // Reuses the existing detail screen unless a save changed the name. In that case it builds
        // a new one with the same parent and the updated citizen entry.
        if (nameChanged) {
            // A regenerated name changes the detail page's header, so rebuild it.
            minecraft.setScreen(new McaiCitizenDetailScreen(detail.parentScreen(), citizen));
        } else {
            minecraft.setScreen(detail);
        }
    }

    @Override
    public void render(final GuiGraphics graphics, final int mouseX, final int mouseY, final float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);

        if (!loaded) {
            graphics.drawCenteredString(font, Component.literal("Loading gender..."),
                    width / 2, height / 2, INFO_COLOR);
            // Shows the reason for a failed initial read under the loading text.
            if (!feedback.getString().isEmpty()) {
                graphics.drawCenteredString(font, feedback, width / 2, height / 2 + 14, feedbackColor);
            }
            return;
        }

        graphics.drawCenteredString(font,
                Component.literal("Current gender: " + capitalized(currentFemale)),
                width / 2, 44, 0xFFFFFF);
        graphics.drawCenteredString(font, Component.literal(WARNING),
                width / 2, 128, WARN_COLOR);

        if (!feedback.getString().isEmpty()) {
            // Feedback sits at y 186, below the Save and Cancel row at 156..176.
            graphics.drawCenteredString(font, feedback, width / 2, 186, feedbackColor);
        }
    }

    private static String capitalized(final boolean female) {
        return female ? "Female" : "Male";
    }
}
