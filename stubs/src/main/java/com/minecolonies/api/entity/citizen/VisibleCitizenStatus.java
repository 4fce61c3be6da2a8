// Stand-in for MineColonies' VisibleCitizenStatus: just what the mod calls (see README).
package com.minecolonies.api.entity.citizen;

public enum VisibleCitizenStatus {
    WORKING, HOUSE, EAT, SICK, SLEEP, MOURNING, RAIDED;

    public String getTranslationKey() { return "com.minecolonies.gui.visiblestatus." + name().toLowerCase(java.util.Locale.ROOT); }
}
