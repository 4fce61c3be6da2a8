/*
 * Defines the menu labels: fixed titles, the back label, the ordered citizen detail section names,
 * and the Section enum, whose constants each pair a display label with an adminOnly flag.
 */
package com.daltaren.minecoloniesai.mcai;

import java.util.List;

public final class McaiNavigation {

    public static final String MAIN_TITLE = "MinecoloniesAI";
    public static final String CITIZENS_TITLE = "Citizens";
    public static final String BACK_LABEL = "< Back";

    public static final List<String> CITIZEN_DETAIL_SECTIONS = List.of(
            "Name",
            "Gender",
            "Skin",
            "Voice",
            "Personality",
            "Force Values",
            "Memories",
            "Relationships",
            "Status");

    private McaiNavigation() {
    }

    /**
     * Returns every Section in declaration order as an immutable list built from a fresh values()
     * array.
     */
    public static List<Section> sections() {
        return List.of(Section.values());
    }

    /**
     * AI, VOICE, SETTINGS and DEBUG are admin-only, while CITIZENS, COLONY and NAME are not.
     */
    public enum Section {
        CITIZENS("Citizens", false),
        COLONY("Colony", false),
        NAME("Name", false),
        AI("AI", true),
        VOICE("Voice", true),
        SETTINGS("Settings", true),
        DEBUG("Debug", true);

        private final String label;
        private final boolean adminOnly;

        Section(final String label, final boolean adminOnly) {
            this.label = label;
            this.adminOnly = adminOnly;
        }

        public String label() {
            return label;
        }

        public boolean adminOnly() {
            return adminOnly;
        }
    }
}
