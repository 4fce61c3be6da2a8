/*
 * Client screen that lists citizens on the left and shows a dashboard of cards for the chosen one
 * on the right, all laid out on a fixed 920 by 520 canvas that is scaled and centred to fit the
 * window. Choosing a citizen resets every per-citizen field, rebuilds the card workspace and sends
 * requests to the server. The replies come back through the on...Result methods, which drop any
 * reply whose colony and citizen ids differ from the current selection. Edits to name, gender,
 * personality and voice set a submitting flag and send a payload, and the matching reply clears
 * the flag again. updateControlState turns those flags into widget visibility and activity, then
 * repositions the widgets. Mouse input is converted from window to layout coordinates before it
 * reaches the widgets.
 */
package com.daltaren.minecoloniesai.mcai.client;

import com.daltaren.minecoloniesai.mcai.McaiCitizenEntry;
import com.daltaren.minecoloniesai.mcai.McaiCitizenForceValuesResultPayload;
import com.daltaren.minecoloniesai.mcai.McaiCitizenGenderResultPayload;
import com.daltaren.minecoloniesai.mcai.McaiCitizenMemoriesResultPayload;
import com.daltaren.minecoloniesai.mcai.McaiCitizenName;
import com.daltaren.minecoloniesai.mcai.McaiCitizenNameResultPayload;
import com.daltaren.minecoloniesai.mcai.McaiCitizenPersonality;
import com.daltaren.minecoloniesai.mcai.McaiCitizenPersonalityResultPayload;
import com.daltaren.minecoloniesai.mcai.McaiCitizenRelationshipsResultPayload;
import com.daltaren.minecoloniesai.mcai.McaiCitizenSkinBytesPayload;
import com.daltaren.minecoloniesai.mcai.McaiCitizenSkinResultPayload;
import com.daltaren.minecoloniesai.mcai.McaiCitizenSkinUploadResultPayload;
import com.daltaren.minecoloniesai.mcai.McaiCitizenStatusResultPayload;
import com.daltaren.minecoloniesai.mcai.McaiCitizenVoiceResultPayload;
import com.daltaren.minecoloniesai.mcai.McaiNavigation;
import com.daltaren.minecoloniesai.mcai.McaiReferenceVoicesResultPayload;
import com.daltaren.minecoloniesai.mcai.McaiVoiceTestPayload;
import com.daltaren.minecoloniesai.mcai.McaiVoiceTestResultPayload;
import com.daltaren.minecoloniesai.mcai.ReloadMcaiReferenceVoicesPayload;
import com.daltaren.minecoloniesai.mcai.RequestMcaiCitizenGenderPayload;
import com.daltaren.minecoloniesai.mcai.RequestMcaiCitizenPersonalityPayload;
import com.daltaren.minecoloniesai.mcai.RequestMcaiCitizenVoicePayload;
import com.daltaren.minecoloniesai.mcai.RequestMcaiReferenceVoicesPayload;
import com.daltaren.minecoloniesai.mcai.SetMcaiCitizenGenderPayload;
import com.daltaren.minecoloniesai.mcai.SetMcaiCitizenNamePayload;
import com.daltaren.minecoloniesai.mcai.SetMcaiCitizenPersonalityPayload;
import com.daltaren.minecoloniesai.mcai.SetMcaiCitizenReferenceVoicePayload;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.PacketDistributor;

final class McaiCitizensScreen extends McaiScreen {
    private static final Component LOADING = Component.literal("Loading citizens...");
    private static final Component EMPTY = Component.literal("No citizens found. Stand inside your colony.");

    private static final int LEFT_MARGIN = 14;
    private static final int GAP = 10;
    private static final int RIGHT_MARGIN = 14;
    /**
     * Every position below is in units of this 920 by 520 canvas; render and the mouse handlers
     * convert between the canvas and the real window through layoutScale and the two offsets.
     */
    private static final int LAYOUT_WIDTH = 920;
    private static final int LAYOUT_HEIGHT = 520;
    private static final int TOP_NAV_Y = 6;
    private static final int TOP_NAV_HEIGHT = 20;
    private static final int TOP_NAV_BUTTON_WIDTH = 100;
    private static final int TOP_NAV_BUTTON_GAP = 6;
    /**
     * Panels and the search box start here, below the navigation row that spans 6 to 26.
     */
    private static final int TOP = 34;
    private static final int BOTTOM = 18;
    private static final int LEFT_WIDTH = 220;
    private static final int ROW_HEIGHT = 64;
    private static final int HEADER_HEIGHT = 24;
    private static final int CARD_GAP = 8;
    private static final int MODEL_HEIGHT = 190;
    private static final int SKIN_HEIGHT = 96;
    private static final float MODEL_SCALE = 50.0F;
    private static final int CARD_PADDING = 12;
    private static final int MODEL_AREA_TOP_INSET = 25;
    private static final int MODEL_AREA_BOTTOM_INSET = 22;
    private static final int IDENTITY_VIEW_NAME_Y = 26;
    private static final int IDENTITY_VIEW_META_Y = 42;
    private static final int IDENTITY_VIEW_JOB_Y = 56;
    private static final int IDENTITY_SUBTITLE_Y = 28;
    private static final int IDENTITY_NAME_LABEL_Y = 40;
    private static final int IDENTITY_NAME_FIELD_Y = 46;
    private static final int IDENTITY_BUTTONS_Y = 70;
    private static final int IDENTITY_GENDER_SAVE_Y = 92;
    private static final int IDENTITY_FEEDBACK_Y = 118;
    private static final int PERSONALITY_VIEW_ROW_Y = 28;
    private static final int PERSONALITY_VIEW_ROW_HEIGHT = 12;
    private static final int PERSONALITY_ROW_Y = 26;
    private static final int PERSONALITY_ROW_HEIGHT = 20;
    private static final int PERSONALITY_FEEDBACK_Y = 128;
    /**
     * ARGB colours with full alpha, one per personality bar; bars pick one by trait index modulo
     * 9, so a tenth trait would reuse the first colour.
     */
    private static final int[] PERSONALITY_BAR_COLORS = {
            0xFF5DBB63, 0xFF5AA9E6, 0xFFE0A64C, 0xFFB06CE6, 0xFFE05B7A,
            0xFF4CC2C2, 0xFFE0C24C, 0xFF8C8CE6, 0xFFE67A4C
    };
    private static final int VOICE_VIEW_PROVIDER_Y = 28;
    private static final int VOICE_VIEW_VOICE_Y = 42;
    private static final int VOICE_VIEW_STATUS_Y = 58;
    private static final int VOICE_LABEL_Y = 28;
    private static final int VOICE_REFRESH_Y = 24;
    private static final int VOICE_LIST_Y = 46;
    private static final int VOICE_LIST_HEIGHT = 44;
    private static final int VOICE_STATUS_Y = 64;
    private static final int VOICE_TEST_Y = 96;
    private static final int VOICE_FEEDBACK_Y = 118;

    private static final int RELATIONSHIPS_PREVIEW_ROWS = 2;

    /**
     * Fields below hold the state of the current selection; selectCitizen resets nearly all of
     * them when another citizen is picked.
     */
    private McaiCitizenListWidget list;
    private EditBox citizenSearch;
    private McaiCitizenEntry selectedCitizen;
    /**
     * Revision of the networking citizen list last copied into the list widget; render compares it
     * with the current revision each frame and re-runs refreshRows when they differ. It stays at
     * -1 until refreshRows first stores a real revision.
     */
    private int shownRevision = -1;
    private McaiCitizenWorkspace citizenWorkspace;
    /**
     * Each flag switches one card between its read-only layout and its edit layout, and also
     * decides whether that card's edit widgets are visible.
     */
    private boolean identityEditing;
    private boolean personalityEditing;
    private boolean voiceEditing;
    private Button identityEditButton;
    private Button personalityEditButton;
    private Button voiceEditButton;
    /**
     * Tracks whether voiceList is currently attached to the screen, so syncVoiceListWidget never
     * adds it twice or removes it when absent.
     */
    private boolean voiceListAdded;
    private EditBox nameField;
    private Button nameSaveButton;
    private Button maleButton;
    private Button femaleButton;
    private Button genderSaveButton;
    private Button testVoiceButton;
    private Button voiceRefreshButton;
    private McaiReferenceVoiceListWidget voiceList;
    private final java.util.List<Button> personalityMinusButtons = new ArrayList<>();
    private final java.util.List<Button> personalityPlusButtons = new ArrayList<>();
    /**
     * Working copy of the trait values that the personality card draws and the plus and minus
     * buttons change before a save.
     */
    private final int[] personalityValues = new int[McaiCitizenPersonality.TRAIT_COUNT];
    /**
     * Last values the server reported, used to roll personalityValues back when a save is
     * rejected.
     */
    private final int[] confirmedPersonalityValues = new int[McaiCitizenPersonality.TRAIT_COUNT];
    private boolean genderLoaded;
    /**
     * Gender as last reported by the server; selectedFemale is the pending choice, and the gender
     * save button is active only while the two differ.
     */
    private boolean currentFemale;
    private boolean selectedFemale;
    /**
     * Each submitting or testing flag is set when a request goes out and cleared by the matching
     * reply; while it is set, the related action returns early and its controls are inactive.
     */
    private boolean nameSubmitting;
    private boolean genderSubmitting;
    private boolean voiceTesting;
    private boolean voiceLoaded;
    private boolean voiceSubmitting;
    private boolean voiceListLoading;
    /**
     * Makes requestVoices send at most once per selection; refreshVoices does not check it and
     * sends a reload request instead.
     */
    private boolean voiceListRequested;
    private boolean personalityLoaded;
    private boolean personalitySubmitting;
    private List<String> availableVoices = List.of();
    private String selectedVoiceId = "";
    private Component identityFeedback = Component.empty();
    private int identityFeedbackColor = 0xA0A0A0;
    private Component voiceFeedback = Component.empty();
    private int voiceFeedbackColor = 0xA0A0A0;
    private Component personalityFeedback = Component.empty();
    private int personalityFeedbackColor = 0xA0A0A0;
    private final List<Button> sectionNavButtons = new ArrayList<>();
    private Button activeTabButton;
    private float dashboardScroll;
    private int dashboardContentHeight;
    private boolean draggingScrollbar;

    /**
     * The citizen list is requested before init runs so that it can arrive while the screen opens;
     * render shows the loading text until hasCitizenList is true.
     */
    McaiCitizensScreen(Screen parent) {
        super(Component.literal("Citizens"), parent);
        McaiClientNetworking.requestCitizenList();
    }

    @Override
    protected void init() {
        // Order matters: refreshRows can call selectCitizen, which uses nameField and voiceList
        // without a null check, so the dashboard controls must exist before refreshRows runs.
        buildTopNavigation();
        int lw = leftWidth();
        int listTop = TOP + HEADER_HEIGHT + 10;
        // With the fixed constants the list starts at 34 + 24 + 10 = 68 and is 520 - 18 - 68 - 2 =
        // 432 tall; the 60 floor is the smallest it would ever be.
        int listHeight = Math.max(60, LAYOUT_HEIGHT - BOTTOM - listTop - 2);
        citizenSearch = new EditBox(font, LEFT_MARGIN + 8, TOP + 2, lw - 16, 24, Component.literal("Search citizens"));
        citizenSearch.setHint(Component.literal("Search citizens..."));
        // Every change to the search text re-filters the list at once.
        citizenSearch.setResponder(ignored -> refreshRows());
        addRenderableWidget(citizenSearch);
        list = new McaiCitizenListWidget(minecraft, lw - 16, listHeight, listTop, ROW_HEIGHT);
        list.setX(LEFT_MARGIN + 8);
        addRenderableWidget(list);
        buildDashboardControls();
        refreshRows();
        updateDashboardWidgets();
    }

    private int leftWidth() {
        // 920 × 0.25 = 230, which lies inside the 170 to 260 clamp, so the left column is 230
        // wide.
        return Math.min(260, Math.max(170, (int) (LAYOUT_WIDTH * 0.25F)));
    }

    private int rightX() {
        // 14 + 230 + 10 = 254, where the right panel begins.
        return LEFT_MARGIN + leftWidth() + GAP;
    }

    private int rightWidth() {
        // 920 - 254 - 14 = 652; the floor of 1 keeps later divisions and widths positive.
        return Math.max(1, LAYOUT_WIDTH - rightX() - RIGHT_MARGIN);
    }

    private int detailTop() {
        return TOP + HEADER_HEIGHT;
    }

    private int modelWidth() {
        // 652 / 4 = 163, inside the 140 to 220 clamp, so the model, skin and status column is 163
        // wide.
        return Math.min(220, Math.max(140, rightWidth() / 4));
    }

    private int detailX() {
        // 254 + 163 + 10 = 427, the left edge of the card grid.
        return rightX() + modelWidth() + GAP;
    }

    private int detailWidth() {
        // 652 - 163 - 10 = 479 wide for the two card columns together.
        return Math.max(1, rightWidth() - modelWidth() - GAP);
    }

    private int halfWidth() {
        // Two columns share the grid with one gap: (479 - 8) / 2 = 235 by integer division.
        return Math.max(1, (detailWidth() - CARD_GAP) / 2);
    }

    private int cardHeight() {
        // Three card rows with two gaps fill the viewport: (502 - 58 - 16) / 3 = 142, with 60 as
        // the lower bound.
        return Math.max(60, (viewportBottom() - detailTop() - CARD_GAP * 2) / 3);
    }

    private int dashboardRowY(int row) {
        // Rows start at 58, 58 + 150 = 208 and 358 with the current sizes.
        return detailTop() + row * (cardHeight() + CARD_GAP);
    }

    private int viewportTop() {
        return detailTop();
    }

    private int viewportBottom() {
        return LAYOUT_HEIGHT - BOTTOM;
    }

    /**
     * Upper bound for dashboardScroll; every scroll path clamps to it and runs only when it is
     * above 0.
     */
    private int maxDashboardScroll() {
        return 0;
    }

    private int statusHeight() {
        // With statusY at 360, 520 - 360 - 18 = 142, which beats the 90 floor, so the status card
        // is 142 tall.
        return Math.max(SKIN_HEIGHT - 6, LAYOUT_HEIGHT - statusY() - BOTTOM);
    }

    private int skinY() {
        // 58 + 190 + 8 = 256, just below the model card.
        return detailTop() + MODEL_HEIGHT + CARD_GAP;
    }

    private int statusY() {
        // 256 + 96 + 8 = 360, just below the skin card.
        return skinY() + SKIN_HEIGHT + CARD_GAP;
    }

    /**
     * Rectangle in layout units; content is inset by 12 on each side, so a 235-wide card has 211
     * units of content width.
     */
    private record CardRect(int x, int y, int width, int height) {
        int contentX() { return x + CARD_PADDING; }
        int contentWidth() { return Math.max(1, width - CARD_PADDING * 2); }
        int right() { return x + width; }
        int bottom() { return y + height; }
    }

    /**
     * The left stack of model, skin and status cards all share the model column width.
     */
    private CardRect modelCard() {
        return new CardRect(rightX(), detailTop(), modelWidth(), MODEL_HEIGHT);
    }

    private CardRect skinCard() {
        return new CardRect(rightX(), skinY(), modelWidth(), SKIN_HEIGHT);
    }

    private CardRect statusCard() {
        return new CardRect(rightX(), statusY(), modelWidth(), statusHeight());
    }

    /**
     * The grid holds identity and personality on row 0, voice and relationships on row 1, force
     * values and memories on row 2; the left column sits at x 427 and the right one at 427 + 235 +
     * 8 = 670.
     */
    private CardRect identityCard() {
        return new CardRect(detailX(), dashboardRowY(0), halfWidth(), cardHeight());
    }

    private CardRect personalityCard() {
        return new CardRect(detailX() + halfWidth() + CARD_GAP, dashboardRowY(0), halfWidth(), cardHeight());
    }

    private CardRect voiceCard() {
        return new CardRect(detailX(), dashboardRowY(1), halfWidth(), cardHeight());
    }

    private CardRect relationshipsCard() {
        return new CardRect(detailX() + halfWidth() + CARD_GAP, dashboardRowY(1), halfWidth(), cardHeight());
    }

    private CardRect forceValuesCard() {
        return new CardRect(detailX(), dashboardRowY(2), halfWidth(), cardHeight());
    }

    private CardRect memoriesCard() {
        return new CardRect(detailX() + halfWidth() + CARD_GAP, dashboardRowY(2), halfWidth(), cardHeight());
    }

    /**
     * Edit-mode rows are 20 apart below a 26 header offset, so row 2 starts at the card top plus
     * 66.
     */
    private int personalityRowY(CardRect card, int row) {
        return card.y() + PERSONALITY_ROW_Y + row * PERSONALITY_ROW_HEIGHT;
    }

    /**
     * Creates the identity, personality and voice widgets once; updateControlState later sets
     * their visibility and activity, and updateDashboardWidgets reapplies their positions.
     */
    private void buildDashboardControls() {
        CardRect identity = identityCard();
        CardRect personality = personalityCard();
        CardRect voice = voiceCard();
        identityEditButton = headerButton(identity, "Edit", "Done", this::toggleIdentityEditing);
        personalityEditButton = headerButton(personality, "Edit", "Done", this::togglePersonalityEditing);
        voiceEditButton = headerButton(voice, "Configure", "Close", this::toggleVoiceEditing);
        // The field's length cap comes from the same McaiCitizenName limit that validate checks on
        // save.
        nameField = new EditBox(font, identity.contentX(), identity.y() + IDENTITY_NAME_FIELD_Y, identity.contentWidth(), 18, Component.literal("Citizen name"));
        nameField.setMaxLength(McaiCitizenName.MAX_LENGTH);
        // Save, Male and Female share one row at offsets 0, 54 and 110 from the content edge.
        nameSaveButton = addRenderableWidget(Button.builder(Component.literal("Save"), ignored -> saveName())
                .bounds(identity.contentX(), identity.y() + IDENTITY_BUTTONS_Y, 50, 18).build());
        maleButton = addRenderableWidget(Button.builder(Component.literal("Male"), ignored -> selectGender(false))
                .bounds(identity.contentX() + 54, identity.y() + IDENTITY_BUTTONS_Y, 52, 18).build());
        femaleButton = addRenderableWidget(Button.builder(Component.literal("Female"), ignored -> selectGender(true))
                .bounds(identity.contentX() + 110, identity.y() + IDENTITY_BUTTONS_Y, 58, 18).build());
        genderSaveButton = addRenderableWidget(Button.builder(Component.literal("Save gender"), ignored -> saveGender())
                .bounds(identity.contentX(), identity.y() + IDENTITY_GENDER_SAVE_Y, 90, 17).build());
        addRenderableWidget(nameField);

        buildPersonalityControls(personality);
        buildVoiceControls(voice);
        // Returns at once when nothing is selected; when init runs again with a citizen still
        // selected, this rebuilds that citizen's workspace cards.
        createCitizenWorkspace();
        // All edit flags start false here, so this hides every edit-only widget before the first
        // frame.
        updateControlState();
    }

    private Button headerButton(CardRect card, String primaryLabel, String altLabel, Runnable onToggle) {
        // Sized for the longer of the two labels plus 12, so the button keeps its width when
        // toggled, and right-aligned inside the card padding 6 below the card top.
        int width = Math.max(font.width(primaryLabel), font.width(altLabel)) + 12;
        return addRenderableWidget(Button.builder(Component.literal(primaryLabel), ignored -> onToggle.run())
                .bounds(card.right() - CARD_PADDING - width, card.y() + 6, width, 14).build());
    }

    /**
     * Each toggle flips its flag, swaps the header label and reapplies control state so the card's
     * edit widgets appear or hide.
     */
    private void toggleIdentityEditing() {
        identityEditing = !identityEditing;
        identityEditButton.setMessage(Component.literal(identityEditing ? "Done" : "Edit"));
        updateControlState();
    }

    private void togglePersonalityEditing() {
        personalityEditing = !personalityEditing;
        personalityEditButton.setMessage(Component.literal(personalityEditing ? "Done" : "Edit"));
        updateControlState();
    }

    private void toggleVoiceEditing() {
        voiceEditing = !voiceEditing;
        voiceEditButton.setMessage(Component.literal(voiceEditing ? "Close" : "Configure"));
        updateControlState();
    }

    private void buildPersonalityControls(CardRect card) {
        personalityMinusButtons.clear();
        personalityPlusButtons.clear();
        // Traits fill two columns left to right, then downward: trait 3 lands in column 1 of row
        // 1.
        final int columns = 2;
        int columnWidth = Math.max(1, card.contentWidth() / columns);
        for (int index = 0; index < McaiCitizenPersonality.TRAIT_COUNT; index++) {
            // A per-iteration copy is needed because the lambdas below capture it, and the loop
            // variable itself changes.
            int trait = index;
            int column = index % columns;
            int row = index / columns;
            int cellX = card.contentX() + column * columnWidth;
            int cellY = personalityRowY(card, row);
            // Each press moves the trait by 10 and saves at once, with no separate save button.
            personalityMinusButtons.add(addRenderableWidget(Button.builder(Component.literal("-"), ignored -> adjustPersonality(trait, -10))
                    .bounds(cellX, cellY, 16, 16).build()));
            // The plus button sits flush with the right edge of its cell, 16 wide.
            personalityPlusButtons.add(addRenderableWidget(Button.builder(Component.literal("+"), ignored -> adjustPersonality(trait, 10))
                    .bounds(cellX + columnWidth - 16, cellY, 16, 16).build()));
        }
    }

    private void buildVoiceControls(CardRect card) {
        voiceRefreshButton = addRenderableWidget(Button.builder(Component.literal("Refresh"), ignored -> refreshVoices())
                .bounds(card.x() + card.width() - CARD_PADDING - 52, card.y() + VOICE_REFRESH_Y, 52, 16).build());
        // The list is at least 90 wide, 44 tall, with 16-unit rows; it is not added to the screen
        // here.
        voiceList = new McaiReferenceVoiceListWidget(minecraft, Math.max(90, card.contentWidth()), VOICE_LIST_HEIGHT, card.y() + VOICE_LIST_Y, 16);
        voiceList.setX(card.contentX());
        // A new widget starts detached; syncVoiceListWidget attaches it once the voice card is
        // opened for configuration.
        voiceListAdded = false;
        testVoiceButton = addRenderableWidget(Button.builder(Component.literal("Test Voice"), ignored -> runVoiceTest())
                .bounds(card.contentX(), card.y() + VOICE_TEST_Y, card.contentWidth(), 18).build());
    }

    /**
     * The voice list is added to or removed from the screen instead of being hidden, so while the
     * card is closed it is neither drawn nor given input.
     */
    private void syncVoiceListWidget() {
        if (voiceList == null) return;
        if (voiceEditing && !voiceListAdded) {
            addRenderableWidget(voiceList);
            voiceListAdded = true;
        } else if (!voiceEditing && voiceListAdded) {
            removeWidget(voiceList);
            voiceListAdded = false;
        }
    }

    private void buildTopNavigation() {
        sectionNavButtons.clear();
        // Admin-only sections are kept only for operators, so the button count varies with
        // permission.
        boolean operator = McaiClientPermissions.isOperator();
        List<McaiNavigation.Section> sections = McaiNavigation.sections().stream()
                .filter(section -> !section.adminOnly() || operator)
                .toList();
        for (int index = 0; index < sections.size(); index++) {
            McaiNavigation.Section section = sections.get(index);
            // Buttons are placed every 106 units from x 14, so the third one starts at 14 + 212 =
            // 226; a click opens the main screen at that section.
            Button button = addRenderableWidget(Button.builder(Component.literal(section.label()),
                            ignored -> McaiMainScreen.open(this, section))
                    .bounds(LEFT_MARGIN + index * (TOP_NAV_BUTTON_WIDTH + TOP_NAV_BUTTON_GAP), TOP_NAV_Y, TOP_NAV_BUTTON_WIDTH, TOP_NAV_HEIGHT)
                    .build());
            sectionNavButtons.add(button);
            // Remembers the Citizens button so render can draw a highlight behind it.
            if (section == McaiNavigation.Section.CITIZENS) activeTabButton = button;
        }
    }


    /**
     * The memories screen's parent is a detail screen for the same citizen, and that detail
     * screen's parent is this screen; nothing opens without a selection and a client.
     */
    private void openMemoriesScreen() {
        if (selectedCitizen == null || minecraft == null) return;
        Minecraft.getInstance().setScreen(new McaiCitizenMemoriesScreen(new McaiCitizenDetailScreen(this, selectedCitizen), selectedCitizen));
    }

    private void openForceValuesScreen() {
        if (selectedCitizen == null || minecraft == null) return;
        Minecraft.getInstance().setScreen(new McaiCitizenForceValuesScreen(new McaiCitizenDetailScreen(this, selectedCitizen), selectedCitizen));
    }

    private void openRelationshipsScreen() {
        if (selectedCitizen == null || minecraft == null) return;
        Minecraft.getInstance().setScreen(new McaiCitizenRelationshipsScreen(new McaiCitizenDetailScreen(this, selectedCitizen), selectedCitizen));
    }

    private void refreshRows() {
        if (list == null) return;
        // The query is trimmed and lowercased; an empty query matches every citizen.
        String query = citizenSearch == null ? "" : citizenSearch.getValue().trim().toLowerCase();
        List<McaiCitizenEntry> all = McaiClientNetworking.citizens();
        // A citizen matches on a case-insensitive substring of its name or on its decimal id as
        // text, so "12" matches id 112.
        List<McaiCitizenEntry> citizens = all.stream()
                .filter(entry -> query.isEmpty()
                        || entry.displayName().toLowerCase().contains(query)
                        || Integer.toString(entry.citizenId()).contains(query))
                .toList();
        // The key is captured before the list widget is rebuilt so the selection can be found
        // again afterwards.
        String previousKey = selectedCitizen == null ? null : selectedCitizen.key();
        // The list calls selectCitizen when a row is clicked.
        list.setCitizens(citizens, this::selectCitizen);
        shownRevision = McaiClientNetworking.listRevision();
        if (previousKey != null) {
            // Swaps in the fresh entry with the same key so updated data shows; if the search
            // filtered it out, the old entry stays selected.
            selectedCitizen = citizens.stream()
                    .filter(entry -> entry.key().equals(previousKey))
                    .findFirst()
                    .orElse(selectedCitizen);
            list.selectCitizen(selectedCitizen);
        }
        // Without a selection, the first visible citizen is chosen; an empty filtered list leaves
        // nothing selected.
        if (selectedCitizen == null && !citizens.isEmpty()) {
            selectCitizen(citizens.get(0));
        }
    }

    void onCitizensUpdated() {
        refreshRows();
    }

    /**
     * A null entry is ignored. Everything tied to the previous citizen is reset before the new
     * requests go out, so stale flags, feedback or values cannot carry over.
     */
    private void selectCitizen(McaiCitizenEntry entry) {
        if (entry == null) return;
        // The old workspace's widgets must leave the screen before a new workspace adds its own.
        removeCitizenWorkspace();
        selectedCitizen = entry;
        genderLoaded = false;
        voiceLoaded = false;
        personalityLoaded = false;
        nameSubmitting = false;
        genderSubmitting = false;
        voiceTesting = false;
        voiceSubmitting = false;
        voiceListLoading = false;
        // Cleared so the requestVoices call at the end actually sends for the new citizen.
        voiceListRequested = false;
        availableVoices = List.of();
        selectedVoiceId = "";
        personalitySubmitting = false;
        dashboardScroll = 0;
        identityEditing = false;
        personalityEditing = false;
        voiceEditing = false;
        identityFeedback = Component.empty();
        voiceFeedback = Component.empty();
        personalityFeedback = Component.empty();
        // Values read 0 until the personality reply arrives; personalityLoaded is false meanwhile,
        // so the card shows loading text instead.
        Arrays.fill(personalityValues, 0);
        nameField.setValue(entry.displayName());
        // The voice list is emptied until the new citizen's list arrives; clicks on it go to
        // onVoiceChosen.
        voiceList.setVoices(List.of(), this::onVoiceChosen);
        if (identityEditButton != null) identityEditButton.setMessage(Component.literal("Edit"));
        if (personalityEditButton != null) personalityEditButton.setMessage(Component.literal("Edit"));
        if (voiceEditButton != null) voiceEditButton.setMessage(Component.literal("Configure"));
        updateControlState();
        createCitizenWorkspace();
        // Replies to these three requests arrive in onGenderResult, onPersonalityResult and
        // onCitizenVoiceResult, and the cards show loading text until then.
        PacketDistributor.sendToServer(new RequestMcaiCitizenGenderPayload(entry.colonyId(), entry.citizenId()), new CustomPacketPayload[0]);
        PacketDistributor.sendToServer(new RequestMcaiCitizenPersonalityPayload(entry.colonyId(), entry.citizenId()), new CustomPacketPayload[0]);
        PacketDistributor.sendToServer(new RequestMcaiCitizenVoicePayload(entry.colonyId(), entry.citizenId()), new CustomPacketPayload[0]);
        requestVoices();
    }

    /**
     * The workspace receives the rectangles of the memories, relationships, force values, skin and
     * status cards, plus the callbacks that open the full screens.
     */
    private void createCitizenWorkspace() {
        if (selectedCitizen == null) return;
        CardRect memories = memoriesCard();
        CardRect relationships = relationshipsCard();
        CardRect forceValues = forceValuesCard();
        CardRect skin = skinCard();
        CardRect status = statusCard();
        citizenWorkspace = McaiCitizenWorkspace.create(font, selectedCitizen,
                memories.x(), memories.y(), memories.width(), memories.height(), this::openMemoriesScreen,
                relationships.x(), relationships.y(), relationships.width(), relationships.height(), this::openRelationshipsScreen,
                forceValues.x(), forceValues.y(), forceValues.width(), forceValues.height(), this::openForceValuesScreen,
                skin.x(), skin.y(), skin.width(), skin.height(), status.x(), status.y(), status.width(), status.height());
        List<GuiEventListener> widgets = new ArrayList<>();
        // The workspace fills a list of listeners; only those that are AbstractWidgets are added
        // to the screen.
        citizenWorkspace.initWidgets(widgets);
        for (GuiEventListener listener : widgets) {
            if (listener instanceof AbstractWidget widget) {
                addRenderableWidget(widget);
            }
        }
        // The workspace asks for its own data, then every widget is placed for the current layout.
        citizenWorkspace.requestAll();
        updateDashboardWidgets();
    }

    /**
     * Removes each workspace widget from the screen; nulling the field makes the forwarding
     * handlers ignore later replies.
     */
    private void removeCitizenWorkspace() {
        if (citizenWorkspace == null) return;
        for (AbstractWidget widget : citizenWorkspace.widgets()) {
            removeWidget(widget);
        }
        citizenWorkspace = null;
    }

    private void requestVoices() {
        // Sends once per selection; repeated calls before a new selection do nothing.
        if (selectedCitizen == null || voiceListRequested) return;
        voiceListRequested = true;
        voiceListLoading = true;
        updateControlState();
        PacketDistributor.sendToServer(new RequestMcaiReferenceVoicesPayload(
                selectedCitizen.colonyId(), selectedCitizen.citizenId()), new CustomPacketPayload[0]);
    }

    private void refreshVoices() {
        // Ignored while a list request is in flight; onCitizenReferenceVoicesResult clears the
        // loading flag on either outcome.
        if (selectedCitizen == null || voiceListLoading) return;
        voiceListLoading = true;
        updateControlState();
        PacketDistributor.sendToServer(new ReloadMcaiReferenceVoicesPayload(
                selectedCitizen.colonyId(), selectedCitizen.citizenId()), new CustomPacketPayload[0]);
    }

    /**
     * Ignores blank ids, choices made before the voice settings reply has succeeded, and choices
     * while a save is pending.
     */
    private void onVoiceChosen(String voiceId) {
        if (selectedCitizen == null || !voiceLoaded || voiceSubmitting
                || voiceId.isBlank()) return;
        // The choice is shown at once; a successful reply in onCitizenVoiceResult overwrites it
        // with the id the server reports.
        selectedVoiceId = voiceId;
        voiceSubmitting = true;
        voiceFeedback = Component.literal("Saving " + voiceId + "...");
        voiceFeedbackColor = 0xA0A0A0;
        updateControlState();
        PacketDistributor.sendToServer(new SetMcaiCitizenReferenceVoicePayload(
                selectedCitizen.colonyId(), selectedCitizen.citizenId(), false, voiceId), new CustomPacketPayload[0]);
    }

    private void saveName() {
        if (selectedCitizen == null || nameSubmitting) return;
        // validate yields a validity flag, an error text and the cleaned name; the cleaned name,
        // not the raw field text, is compared and sent.
        McaiCitizenName.Result validation = McaiCitizenName.validate(nameField.getValue());
        if (!validation.valid()) {
            setIdentityFeedback(validation.error(), 0xFF5555);
            return;
        }
        // An unchanged name gives feedback without a request.
        if (validation.name().equals(selectedCitizen.displayName())) {
            setIdentityFeedback("Name is unchanged.", 0xA0A0A0);
            return;
        }
        nameSubmitting = true;
        setIdentityFeedback("Saving...", 0xA0A0A0);
        updateControlState();
        PacketDistributor.sendToServer(new SetMcaiCitizenNamePayload(selectedCitizen.colonyId(), selectedCitizen.citizenId(), validation.name()), new CustomPacketPayload[0]);
    }

    private void selectGender(boolean female) {
        // Changes only the pending choice, and only after the current gender has loaded and no
        // save is pending.
        if (!genderLoaded || genderSubmitting) return;
        selectedFemale = female;
        updateControlState();
    }

    private void saveGender() {
        // Sends only when the pending choice differs from the server's value.
        if (selectedCitizen == null || !genderLoaded || genderSubmitting || selectedFemale == currentFemale) return;
        genderSubmitting = true;
        setIdentityFeedback("Saving...", 0xA0A0A0);
        updateControlState();
        PacketDistributor.sendToServer(new SetMcaiCitizenGenderPayload(selectedCitizen.colonyId(), selectedCitizen.citizenId(), selectedFemale, false), new CustomPacketPayload[0]);
    }


    private void adjustPersonality(int index, int delta) {
        if (!personalityLoaded || personalitySubmitting || selectedCitizen == null) return;
        // The value is clamped to the trait range; a value already at the limit is still sent
        // unchanged by the save below.
        personalityValues[index] = Math.max(McaiCitizenPersonality.MIN_VALUE, Math.min(McaiCitizenPersonality.MAX_VALUE, personalityValues[index] + delta));
        savePersonality();
    }

    private void savePersonality() {
        if (!personalityLoaded || personalitySubmitting || selectedCitizen == null) return;
        personalitySubmitting = true;
        setPersonalityFeedback("Saving...", 0xA0A0A0);
        updateControlState();
        // The list order follows personalityValues, so index i is trait i.
        List<Integer> values = new ArrayList<>(McaiCitizenPersonality.TRAIT_COUNT);
        for (int value : personalityValues) values.add(value);
        PacketDistributor.sendToServer(new SetMcaiCitizenPersonalityPayload(selectedCitizen.colonyId(), selectedCitizen.citizenId(), values), new CustomPacketPayload[0]);
    }

    private void runVoiceTest() {
        // Only one voice test runs at a time.
        if (selectedCitizen == null || voiceTesting) return;
        voiceTesting = true;
        voiceFeedback = Component.literal("Testing voice...");
        voiceFeedbackColor = 0xA0A0A0;
        updateControlState();
        PacketDistributor.sendToServer(new McaiVoiceTestPayload(McaiVoiceTestPayload.TEST_CITIZEN_VOICE, selectedCitizen.colonyId(), selectedCitizen.citizenId()), new CustomPacketPayload[0]);
    }

    void onNameResult(McaiCitizenNameResultPayload result) {
        // Replies for a citizen that is no longer selected are dropped.
        if (!matches(result.colonyId(), result.citizenId())) return;
        nameSubmitting = false;
        if (result.success()) {
            // The entry is rebuilt with the new name but the same ids and uuid, so refreshRows
            // finds it again by key.
            selectedCitizen = new McaiCitizenEntry(result.colonyId(), result.citizenId(), result.newName(), selectedCitizen.entityUuid());
            nameField.setValue(result.newName());
            setIdentityFeedback(result.message(), 0x55FF55);
            refreshRows();
        } else {
            setIdentityFeedback(result.message(), 0xFF5555);
        }
        updateControlState();
    }

    void onGenderResult(McaiCitizenGenderResultPayload result) {
        if (!matches(result.colonyId(), result.citizenId())) return;
        // Tells a reply to a save apart from the reply to the initial load request.
        boolean wasSave = genderSubmitting;
        genderSubmitting = false;
        // A failed reply leaves gender state untouched; if the initial load failed, genderLoaded
        // stays false and the gender buttons stay inactive.
        if (!result.success()) {
            setIdentityFeedback(result.message(), 0xFF5555);
            updateControlState();
            return;
        }
        currentFemale = result.female();
        selectedFemale = result.female();
        genderLoaded = true;
        // A gender save reply may carry a name; when it differs from the shown one, the entry,
        // field and list are updated to match.
        if (wasSave && !result.name().isBlank() && !result.name().equals(selectedCitizen.displayName())) {
            selectedCitizen = new McaiCitizenEntry(result.colonyId(), result.citizenId(), result.name(), selectedCitizen.entityUuid());
            nameField.setValue(result.name());
            refreshRows();
        }
        // A load reply clears the feedback line, while a save reply shows the server message in
        // green.
        setIdentityFeedback(wasSave ? result.message() : "", wasSave ? 0x55FF55 : 0xA0A0A0);
        updateControlState();
    }

    void onPersonalityResult(McaiCitizenPersonalityResultPayload result) {
        if (!matches(result.colonyId(), result.citizenId())) return;
        boolean wasSave = personalitySubmitting;
        personalitySubmitting = false;
        if (!result.success()) {
            // A rejected save restores the last confirmed values: with 30 confirmed, pressing plus
            // shows and sends 40, and a failure puts 30 back. A failed load leaves the values
            // alone.
            if (wasSave) System.arraycopy(confirmedPersonalityValues, 0, personalityValues, 0, personalityValues.length);
            setPersonalityFeedback(result.message(), 0xFF5555);
            updateControlState();
            return;
        }
        // Values are copied only when the count matches; otherwise the local values are kept and
        // become the confirmed ones.
        if (result.values().size() == personalityValues.length) {
            for (int i = 0; i < personalityValues.length; i++) personalityValues[i] = result.values().get(i);
        }
        System.arraycopy(personalityValues, 0, confirmedPersonalityValues, 0, personalityValues.length);
        personalityLoaded = true;
        setPersonalityFeedback(wasSave ? result.message() : "", wasSave ? 0x55FF55 : 0xA0A0A0);
        updateControlState();
    }

    void onCitizenVoiceResult(McaiCitizenVoiceResultPayload result) {
        if (!matches(result.colonyId(), result.citizenId())) return;
        voiceSubmitting = false;
        // voiceLoaded stays set once a reply has succeeded, so a failed save does not block
        // further choices; a failed initial load blocks them until a later reply succeeds.
        voiceLoaded = voiceLoaded || result.success();
        if (result.success()) {
            selectedVoiceId = result.referenceVoiceId();
            voiceList.selectById(selectedVoiceId);
        }
        // An empty server message falls back to a generic success text.
        voiceFeedback = Component.literal(result.message().isEmpty() ? "Voice settings updated." : result.message());
        voiceFeedbackColor = result.success() ? 0x55FF55 : 0xFF5555;
        updateControlState();
    }

    void onCitizenReferenceVoicesResult(McaiReferenceVoicesResultPayload result) {
        // On failure the previous voice list stays and the error shows in the voice feedback line.
        if (!matches(result.colonyId(), result.citizenId())) return;
        voiceListLoading = false;
        if (!result.success()) {
            voiceFeedback = Component.literal(result.message());
            voiceFeedbackColor = 0xFF5555;
            updateControlState();
            return;
        }
        availableVoices = result.referenceVoiceIds();
        voiceList.setVoices(availableVoices, this::onVoiceChosen);
        // After the list is replaced, the citizen's current voice is highlighted again.
        voiceList.selectById(selectedVoiceId);
        updateControlState();
    }

    void onVoiceTestResult(McaiVoiceTestResultPayload result) {
        // Replies with any other test type are left alone, and no colony or citizen id is checked
        // here.
        if (result.testType() != 1) return;
        voiceTesting = false;
        voiceFeedback = Component.literal(result.message());
        voiceFeedbackColor = result.success() ? 0x55FF55 : 0xFF5555;
        updateControlState();
    }

    void onMemoriesResult(McaiCitizenMemoriesResultPayload result) {
        // The remaining cards belong to the workspace, so these replies are forwarded only while a
        // workspace exists and the ids match.
        if (matches(result.colonyId(), result.citizenId()) && citizenWorkspace != null) {
            citizenWorkspace.onMemoriesResult(result);
        }
    }

    void onForceValuesResult(McaiCitizenForceValuesResultPayload result) {
        if (matches(result.colonyId(), result.citizenId()) && citizenWorkspace != null) {
            citizenWorkspace.onForceValuesResult(result);
        }
    }

    void onRelationshipsResult(McaiCitizenRelationshipsResultPayload result) {
        if (matches(result.colonyId(), result.citizenId()) && citizenWorkspace != null) {
            citizenWorkspace.onRelationshipsResult(result);
        }
    }

    void onCitizenStatusResult(McaiCitizenStatusResultPayload result) {
        if (matches(result.colonyId(), result.citizenId()) && citizenWorkspace != null) {
            citizenWorkspace.onStatusResult(result);
        }
    }

    void onSkinResult(McaiCitizenSkinResultPayload result) {
        if (matches(result.colonyId(), result.citizenId()) && citizenWorkspace != null) {
            citizenWorkspace.onSkinResult(result);
        }
    }

    void onSkinUploadResult(McaiCitizenSkinUploadResultPayload result) {
        if (matches(result.colonyId(), result.citizenId()) && citizenWorkspace != null) {
            citizenWorkspace.onSkinUploadResult(result);
        }
    }

    void onSkinBytes(McaiCitizenSkinBytesPayload result) {
    }

    /**
     * Always false when nothing is selected.
     */
    private boolean matches(int colonyId, int citizenId) {
        return selectedCitizen != null && selectedCitizen.colonyId() == colonyId && selectedCitizen.citizenId() == citizenId;
    }

    private void setIdentityFeedback(String message, int color) {
        // An empty message becomes Component.empty, which the render methods detect through
        // getString().isEmpty and skip.
        identityFeedback = message.isEmpty() ? Component.empty() : Component.literal(message);
        identityFeedbackColor = color;
    }

    private void setPersonalityFeedback(String message, int color) {
        personalityFeedback = message.isEmpty() ? Component.empty() : Component.literal(message);
        personalityFeedbackColor = color;
    }

    /**
     * Visibility follows each card's edit mode; activity follows selection, loading and submitting
     * flags.
     */
    private void updateControlState() {
        boolean selected = selectedCitizen != null;
        if (nameField != null) {
            nameField.visible = identityEditing;
            nameField.setEditable(selected && !nameSubmitting);
        }
        if (nameSaveButton != null) {
            nameSaveButton.visible = identityEditing;
            nameSaveButton.active = selected && !nameSubmitting;
        }
        if (maleButton != null) {
            maleButton.visible = identityEditing;
            // Male is active only while Female is chosen and the reverse, so the current choice
            // always appears as the disabled button.
            maleButton.active = genderLoaded && !genderSubmitting && selectedFemale;
        }
        if (femaleButton != null) {
            femaleButton.visible = identityEditing;
            femaleButton.active = genderLoaded && !genderSubmitting && !selectedFemale;
        }
        if (genderSaveButton != null) {
            genderSaveButton.visible = identityEditing;
            // Saving is offered only when the pending choice differs from the server's gender.
            genderSaveButton.active = genderLoaded && !genderSubmitting && selectedFemale != currentFemale;
        }
        if (identityEditButton != null) identityEditButton.active = selected;
        if (testVoiceButton != null) {
            testVoiceButton.visible = voiceEditing;
            testVoiceButton.active = selected && !voiceTesting;
        }
        if (voiceRefreshButton != null) {
            voiceRefreshButton.visible = voiceEditing;
            voiceRefreshButton.active = selected && !voiceListLoading;
        }
        // Runs after voiceEditing has its final value for this pass.
        syncVoiceListWidget();
        if (voiceEditButton != null) voiceEditButton.active = selected;
        for (Button button : personalityMinusButtons) button.visible = personalityEditing;
        for (Button button : personalityPlusButtons) button.visible = personalityEditing;
        for (Button button : personalityMinusButtons) {
            button.active = selected && personalityLoaded && !personalitySubmitting;
        }
        for (Button button : personalityPlusButtons) {
            button.active = selected && personalityLoaded && !personalitySubmitting;
        }
        if (personalityEditButton != null) personalityEditButton.active = selected;
        // Must run after the visibility flags are set, because setWidgetY can only narrow
        // visibility, never restore it.
        updateDashboardWidgets();
    }

    private void updateDashboardWidgets() {
        // Before buildDashboardControls runs there are no widgets to place.
        if (nameField == null) return;
        CardRect identity = identityCard();
        CardRect personality = personalityCard();
        CardRect voice = voiceCard();
        setWidgetY(nameField, identity.y() + IDENTITY_NAME_FIELD_Y);
        setWidgetY(nameSaveButton, identity.y() + IDENTITY_BUTTONS_Y);
        setWidgetY(maleButton, identity.y() + IDENTITY_BUTTONS_Y);
        setWidgetY(femaleButton, identity.y() + IDENTITY_BUTTONS_Y);
        setWidgetY(genderSaveButton, identity.y() + IDENTITY_GENDER_SAVE_Y);
        // Same two-column cell math as buildPersonalityControls, so the buttons keep their cells.
        int personalityColumnWidth = Math.max(1, personality.contentWidth() / 2);
        for (int i = 0; i < personalityMinusButtons.size(); i++) {
            int column = i % 2;
            int row = i / 2;
            int py = personalityRowY(personality, row);
            int px = personality.contentX() + column * personalityColumnWidth;
            setWidgetPos(personalityMinusButtons.get(i), px, py);
            setWidgetPos(personalityPlusButtons.get(i), px + personalityColumnWidth - 16, py);
        }
        setWidgetY(voiceRefreshButton, voice.y() + VOICE_REFRESH_Y);
        setWidgetY(voiceList, voice.y() + VOICE_LIST_Y);
        setWidgetY(testVoiceButton, voice.y() + VOICE_TEST_Y);
        if (citizenWorkspace != null) {
            // The workspace is always placed with zero offset inside the viewport bounds.
            citizenWorkspace.setScrollOffset(0, viewportTop(), viewportBottom());
        }
        dashboardContentHeight = viewportBottom() - viewportTop();
    }

    private void setWidgetPos(AbstractWidget widget, int x, int y) {
        if (widget == null) return;
        widget.setX(x);
        setWidgetY(widget, y);
    }

    private void setWidgetY(AbstractWidget widget, int y) {
        if (widget == null) return;
        widget.setY(y);
        // Combines with the current flag, so a widget is hidden when outside the viewport but
        // never shown if already hidden. At y 500 with height 18 and a viewport of 58 to 502 it
        // stays visible; at y 502 it is hidden.
        widget.visible = widget.visible
                && y + widget.getHeight() > viewportTop()
                && y < viewportBottom();
    }

    /**
     * The canvas scales uniformly to fit the window, clamped to 0.25 through 4: a 460 by 260
     * window gives 0.5, and 1000 by 520 gives min(1.087, 1.0) = 1.0.
     */
    private float layoutScale() { return Math.max(0.25F, Math.min(4.0F, Math.min(this.width / (float) LAYOUT_WIDTH, this.height / (float) LAYOUT_HEIGHT))); }
    /**
     * Centres the scaled canvas: a 1000-wide window at scale 1.0 gives an offset of (1000 - 920) /
     * 2 = 40.
     */
    private float layoutOffsetX() { return (this.width - LAYOUT_WIDTH * layoutScale()) / 2.0F; }
    private float layoutOffsetY() { return (this.height - LAYOUT_HEIGHT * layoutScale()) / 2.0F; }
    /**
     * Inverse of the render transform: with offset 40 and scale 1.0, window x 467 maps to layout x
     * 427, the identity card's left edge.
     */
    private double layoutMouseX(double mouseX) { return (mouseX - layoutOffsetX()) / layoutScale(); }
    private double layoutMouseY(double mouseY) { return (mouseY - layoutOffsetY()) / layoutScale(); }

    /**
     * Maps a layout rectangle to window coordinates with rounding; at scale 0.5 and offset 0,
     * layout x 427 becomes 213.5 and rounds to 214.
     */
    static void scissor(GuiGraphics graphics, float scale, float offsetX, float offsetY, int x1, int y1, int x2, int y2) {
        graphics.enableScissor(Math.round(offsetX + x1 * scale),
                Math.round(offsetY + y1 * scale),
                Math.round(offsetX + x2 * scale),
                Math.round(offsetY + y2 * scale));
    }

    private void scissor(GuiGraphics graphics, float scale, float offsetX, float offsetY, CardRect card) {
        scissor(graphics, scale, offsetX, offsetY, card.x(), card.y(), card.right(), card.bottom());
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        // A scroll over the dashboard column consumes the event when scrolling is possible; any
        // other scroll reaches the widgets in layout coordinates.
        double lx = layoutMouseX(mouseX);
        double ly = layoutMouseY(mouseY);
        if (lx >= detailX() - CARD_GAP / 2 && lx <= rightX() + rightWidth() && ly >= viewportTop() && ly <= viewportBottom() && maxDashboardScroll() > 0) {
            dashboardScroll = Math.max(0, Math.min(maxDashboardScroll(), dashboardScroll - (float) deltaY * 28.0F));
            updateDashboardWidgets();
            return true;
        }
        return super.mouseScrolled(lx, ly, deltaX, deltaY);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        double lx = layoutMouseX(mouseX);
        double ly = layoutMouseY(mouseY);
        int right = rightX() + rightWidth();
        // A left click within the rightmost 8 units of the dashboard starts a scrollbar drag when
        // scrolling is possible.
        if (button == 0 && lx >= right - CARD_GAP && lx <= right && ly >= viewportTop() && ly <= viewportBottom() && maxDashboardScroll() > 0) {
            draggingScrollbar = true;
            updateScrollFromMouse(ly);
            return true;
        }
        return super.mouseClicked(lx, ly, button);
    }

    private void updateScrollFromMouse(double mouseY) {
        int top = viewportTop();
        int bottom = viewportBottom();
        int track = Math.max(1, bottom - top);
        // The thumb length is the visible share of the track with a floor of 24; the ratio centres
        // the thumb on the pointer and is clamped to 0 through 1.
        int thumb = Math.max(24, (int) Math.round(track * ((double) track / (track + maxDashboardScroll()))));
        double ratio = Math.max(0, Math.min(1, (mouseY - top - thumb / 2.0) / Math.max(1, track - thumb)));
        dashboardScroll = (float) (ratio * maxDashboardScroll());
        updateDashboardWidgets();
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        double lx = layoutMouseX(mouseX);
        double ly = layoutMouseY(mouseY);
        double scale = layoutScale();
        if (draggingScrollbar && button == 0) {
            updateScrollFromMouse(ly);
            return true;
        }
        // Drag deltas are divided by the scale too, so widgets receive distances in layout units.
        return super.mouseDragged(lx, ly, button, dragX / scale, dragY / scale);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        double lx = layoutMouseX(mouseX);
        double ly = layoutMouseY(mouseY);
        // Releasing the left button ends a scrollbar drag wherever the pointer is.
        if (button == 0) draggingScrollbar = false;
        return super.mouseReleased(lx, ly, button);
    }

    @Override
    public void mouseMoved(double mouseX, double mouseY) {
        super.mouseMoved(layoutMouseX(mouseX), layoutMouseY(mouseY));
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderBackground(graphics, mouseX, mouseY, partialTick);
        // Polls the networking revision each frame, so list updates show without an explicit
        // callback.
        if (list != null && McaiClientNetworking.listRevision() != shownRevision) {
            refreshRows();
        }
        float scale = layoutScale();
        float offsetX = layoutOffsetX();
        float offsetY = layoutOffsetY();
        if (list != null) {
            // The list widget receives the current scale and offsets each frame.
            list.setLayoutTransform(scale, offsetX, offsetY);
        }
        // Everything after this is drawn in layout units; each early return below pops the pose so
        // the stack stays balanced.
        graphics.pose().pushPose();
        graphics.pose().translate(offsetX, offsetY, 0.0F);
        graphics.pose().scale(scale, scale, 1.0F);

        // Loading text shows until the first list arrives, then an empty-list message, and with no
        // selection nothing further is drawn.
        if (!McaiClientNetworking.hasCitizenList()) {
            graphics.drawCenteredString(font, LOADING, LAYOUT_WIDTH / 2, LAYOUT_HEIGHT / 2, 0xA0A0A0);
            graphics.pose().popPose();
            return;
        }
        if (McaiClientNetworking.citizens().isEmpty()) {
            graphics.drawCenteredString(font, EMPTY, LAYOUT_WIDTH / 2, LAYOUT_HEIGHT / 2, 0xA0A0A0);
            graphics.pose().popPose();
            return;
        }
        if (selectedCitizen == null) {
            graphics.pose().popPose();
            return;
        }

        // Active section indicator
        if (activeTabButton != null) {
            graphics.fill(activeTabButton.getX() - 2, activeTabButton.getY() - 2, activeTabButton.getX() + activeTabButton.getWidth() + 2,
                    activeTabButton.getY() + activeTabButton.getHeight() + 2, 0x663F6E9E);
        }

        int lw = leftWidth();
        int rx = rightX();
        int rw = rightWidth();
        // Dark backgrounds for the left and right panels, each reaching 4 units past its column.
        graphics.fill(LEFT_MARGIN - 4, TOP - 6, LEFT_MARGIN + lw + 4, LAYOUT_HEIGHT - 14, 0xE0101010);
        graphics.fill(rx-4, TOP - 6, rx + rw + 4, LAYOUT_HEIGHT - 14, 0xE0101010);
        graphics.drawString(font, Component.literal("SELECTED CITIZEN"), rx + 4, TOP - 1, 0xFFFFFF);

        CardRect model = modelCard();
        card(graphics, model, "CITIZEN MODEL");
        int modelAreaTop = model.y() + MODEL_AREA_TOP_INSET;
        int modelAreaBottom = model.y() + MODEL_HEIGHT - MODEL_AREA_BOTTOM_INSET;
        // Clips the model preview to the card interior between the header and the name lines; the
        // model stands on modelAreaBottom, centred in the card.
        scissor(graphics, scale, offsetX, offsetY, model.x() + 4, modelAreaTop, model.right() - 4, modelAreaBottom);
        McaiCitizenModelPreview.render(graphics, selectedCitizen.entityUuid(),
                model.x() + model.width() / 2, modelAreaBottom,
                partialTick, 0.0F, 0.0F, MODEL_SCALE);
        graphics.disableScissor();

        // Name and id sit in the 22-unit strip below the clip area.
        graphics.drawCenteredString(font, Component.literal(selectedCitizen.displayName()), model.x() + model.width() / 2, model.bottom() - 18, 0xFFFFFF);
        graphics.drawCenteredString(font, Component.literal("#" + selectedCitizen.citizenId()), model.x() + model.width() / 2, model.bottom() - 5, 0xA0A0A0);

        CardRect skin = skinCard();
        CardRect status = statusCard();
        CardRect memories = memoriesCard();
        CardRect forceValues = forceValuesCard();
        card(graphics, skin, "SKIN");
        card(graphics, status, "STATUS");
        card(graphics, memories, "MEMORIES");
        card(graphics, forceValues, "FORCE VALUES");
        card(graphics, relationshipsCard(), "RELATIONSHIPS");
        if (citizenWorkspace != null) {
            // The workspace draws its cards' contents with layout mouse coordinates and the
            // current scale and offsets.
            citizenWorkspace.render(graphics, (int) layoutMouseX(mouseX), (int) layoutMouseY(mouseY), scale, offsetX, offsetY);
        }

        CardRect identity = identityCard();
        CardRect personality = personalityCard();
        CardRect voice = voiceCard();
        McaiCitizenStatusResultPayload statusResult = citizenWorkspace == null ? null : citizenWorkspace.statusResult();
        // Each edit card's text is clipped to its own rectangle, so long text cannot spill into
        // neighbouring cards.
        scissor(graphics, scale, offsetX, offsetY, identity);
        card(graphics, identity, "IDENTITY");
        renderIdentity(graphics, identity, statusResult);
        graphics.disableScissor();
        scissor(graphics, scale, offsetX, offsetY, personality);
        card(graphics, personality, "PERSONALITY");
        renderPersonality(graphics, personality);
        graphics.disableScissor();
        scissor(graphics, scale, offsetX, offsetY, voice);
        card(graphics, voice, "VOICE");
        renderVoice(graphics, voice);
        graphics.disableScissor();
        // Widgets are drawn after the cards so they appear on top, using layout mouse coordinates.
        renderWidgets(graphics, (int) layoutMouseX(mouseX), (int) layoutMouseY(mouseY), partialTick);

        if (maxDashboardScroll() > 0) {
            int right = rx + rw;
            int trackTop = viewportTop();
            int trackBottom = viewportBottom();
            int track = trackBottom - trackTop;
            int thumb = Math.max(24, Math.round(track * ((float) track / (track + maxDashboardScroll()))));
            // The thumb moves along the track minus its own length in proportion to
            // dashboardScroll over its maximum.
            int thumbTop = trackTop + Math.round((track - thumb) * (dashboardScroll / Math.max(1, maxDashboardScroll())));
            graphics.fill(right - 7, trackTop, right - 4, trackBottom, 0xAA202020);
            graphics.fill(right - 8, thumbTop, right - 2, thumbTop + thumb, 0xAA909090);
        }
        graphics.pose().popPose();
    }

    /**
     * Read-only mode shows name, id, gender and job; edit mode shows a subtitle, the name label
     * and feedback around the edit widgets.
     */
    private void renderIdentity(GuiGraphics graphics, CardRect identity, McaiCitizenStatusResultPayload statusResult) {
        if (!identityEditing) {
            graphics.drawString(font, Component.literal(selectedCitizen.displayName()), identity.contentX(), identity.y() + IDENTITY_VIEW_NAME_Y, 0xFFFFFF);
            String gender = genderLoaded ? (currentFemale ? "Female" : "Male") : "...";
            graphics.drawString(font, Component.literal("#" + selectedCitizen.citizenId() + "  •  " + gender), identity.contentX(), identity.y() + IDENTITY_VIEW_META_Y, 0xA0A0A0);
            // Status text waits on the workspace's status reply; an empty job is shown as
            // "Citizen", and the job's first letter is capitalised.
            String jobLine = statusResult == null
                    ? "Loading status..."
                    : capitalize(statusResult.job().isEmpty() ? "Citizen" : statusResult.job()) + "  •  Colony " + selectedCitizen.colonyId();
            graphics.drawString(font, Component.literal(jobLine), identity.contentX(), identity.y() + IDENTITY_VIEW_JOB_Y, 0x7FA8FF);
            return;
        }
        graphics.drawString(font, Component.literal("ID #" + selectedCitizen.citizenId() + "  •  Colony " + selectedCitizen.colonyId()
                + "  •  " + (genderLoaded ? (currentFemale ? "Female" : "Male") : "Loading...")), identity.contentX(), identity.y() + IDENTITY_SUBTITLE_Y, 0x808080);
        graphics.drawString(font, Component.literal("Name"), identity.contentX(), identity.y() + IDENTITY_NAME_LABEL_Y, 0xA0A0A0);
        // The feedback line is drawn only in edit mode and only when non-empty.
        if (!identityFeedback.getString().isEmpty()) {
            graphics.drawString(font, identityFeedback, identity.contentX(), identity.y() + IDENTITY_FEEDBACK_Y, identityFeedbackColor);
        }
    }

    private void renderPersonality(GuiGraphics graphics, CardRect personality) {
        if (!personalityLoaded) {
            graphics.drawString(font, Component.literal("Loading personality..."), personality.contentX(), personality.y() + PERSONALITY_VIEW_ROW_Y, 0xA0A0A0);
            return;
        }
        if (!personalityEditing) {
            // Labels take 56 units and the value column 30 at the right; the bar fills the rest,
            // so content width 211 gives a 121-unit bar.
            int labelWidth = 56;
            int barX = personality.contentX() + labelWidth + 4;
            int barWidth = Math.max(20, personality.contentWidth() - labelWidth - 4 - 30);
            for (int i = 0; i < McaiCitizenPersonality.TRAIT_COUNT; i++) {
                int rowY = personality.y() + PERSONALITY_VIEW_ROW_Y + i * PERSONALITY_VIEW_ROW_HEIGHT;
                String label = fitPersonalityLabel(McaiCitizenPersonality.displayName(McaiCitizenPersonality.TRAITS.get(i)), labelWidth - 4);
                graphics.drawString(font, Component.literal(label), personality.contentX(), rowY, 0xD0D0D0);
                graphics.fill(barX, rowY + 1, barX + barWidth, rowY + 6, 0xFF2A2A2A);
                // Maps the range -100 to 100 onto the bar: 50 gives round(121 × 150 / 200) = 91,
                // and -100 gives 0, so nothing is filled.
                int fraction = Math.round(barWidth * ((personalityValues[i] - -100) / (float) (100 - -100)));
                if (fraction > 0) {
                    graphics.fill(barX, rowY + 1, barX + Math.min(barWidth, fraction), rowY + 6,
                            PERSONALITY_BAR_COLORS[i % PERSONALITY_BAR_COLORS.length]);
                }
                // Values start at a fixed x that leaves room for "-100", the widest expected
                // value.
                graphics.drawString(font, Component.literal(Integer.toString(personalityValues[i])),
                        personality.right() - CARD_PADDING - font.width("-100"), rowY, 0xE0E0E0);
            }
            return;
        }
        final int columns = 2;
        int personalityColumnWidth = Math.max(1, personality.contentWidth() / columns);
        for (int i = 0; i < McaiCitizenPersonality.TRAIT_COUNT; i++) {
            int column = i % columns;
            int row = i / columns;
            int cy = personalityRowY(personality, row);
            int cx = personality.contentX() + column * personalityColumnWidth;
            // The label gets the column width less 58 units for the two buttons and the value,
            // never below 2.
            String label = fitPersonalityLabel(McaiCitizenPersonality.displayName(McaiCitizenPersonality.TRAITS.get(i)), Math.max(2, personalityColumnWidth - 58));
            String value = Integer.toString(personalityValues[i]);
            graphics.drawString(font, Component.literal(label), cx + 20, cy + 3, 0xFFFFFF);
            // The value is right-aligned 18 units in from the cell edge, clear of the plus button.
            graphics.drawString(font, Component.literal(value), cx + personalityColumnWidth - 18 - font.width(value), cy + 3, 0xD0D0D0);
        }
        if (!personalityFeedback.getString().isEmpty()) {
            graphics.drawString(font, personalityFeedback, personality.contentX(), personality.y() + PERSONALITY_FEEDBACK_Y, personalityFeedbackColor);
        }
    }

    private void renderVoice(GuiGraphics graphics, CardRect voice) {
        if (!voiceEditing) {
            graphics.drawString(font, Component.literal("Provider: CosyVoice"), voice.contentX(), voice.y() + VOICE_VIEW_PROVIDER_Y, 0xA0A0A0);
            // Shows loading until a voice reply has succeeded, and "Not configured" when the
            // reported id is empty.
            String voiceLabel = !voiceLoaded ? "Loading..."
                    : (selectedVoiceId.isEmpty() ? "Not configured" : selectedVoiceId);
            graphics.drawString(font, Component.literal("Voice: " + voiceLabel), voice.contentX(), voice.y() + VOICE_VIEW_VOICE_Y, 0xFFFFFF);
            if (!voiceFeedback.getString().isEmpty()) {
                graphics.drawString(font, voiceFeedback, voice.contentX(), voice.y() + VOICE_VIEW_STATUS_Y, voiceFeedbackColor);
            }
            return;
        }
        graphics.drawString(font, Component.literal("CosyVoice reference voice"), voice.contentX(), voice.y() + VOICE_LABEL_Y, 0xA0A0A0);
        // The loading text takes priority over the empty-list text.
        if (voiceListLoading) {
            graphics.drawString(font, Component.literal("Loading voices..."), voice.contentX(), voice.y() + VOICE_STATUS_Y, 0x707070);
        } else if (availableVoices.isEmpty()) {
            graphics.drawString(font, Component.literal("No voices found"), voice.contentX(), voice.y() + VOICE_STATUS_Y, 0x707070);
        }
        if (!voiceFeedback.getString().isEmpty()) {
            graphics.drawString(font, voiceFeedback, voice.contentX(), voice.y() + VOICE_FEEDBACK_Y, voiceFeedbackColor);
        }
    }

    private static String capitalize(String value) {
        // An empty string is returned as is; only the first character is uppercased, so "farmer"
        // becomes "Farmer".
        if (value.isEmpty()) return value;
        return Character.toUpperCase(value.charAt(0)) + value.substring(1);
    }

    private String fitPersonalityLabel(String label, int maxWidth) {
        // A label that fits is returned unchanged; otherwise it is cut to the width less the
        // ellipsis, keeping at least 12 units of text, so at very small widths the result can be
        // wider than maxWidth.
        if (font.width(label) <= maxWidth) return label;
        String ellipsis = "…";
        return font.plainSubstrByWidth(label, Math.max(12, maxWidth - font.width(ellipsis))) + ellipsis;
    }

    private void card(GuiGraphics graphics, CardRect card, String title) {
        int x = card.x();
        int y = card.y();
        int width = card.width();
        int height = card.height();
        // Each card is a dark fill with a 1-unit grey top line and a white title at the padding, 9
        // units down.
        graphics.fill(x, y, x + width, y + height, 0xF0101010);
        graphics.fill(x, y, x + width, y + 1, 0xCC808080);
        graphics.drawString(font, Component.literal(title), x + CARD_PADDING, y + 9, 0xFFFFFF);
    }

}
