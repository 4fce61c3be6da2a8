package com.daltaren.minecoloniesai.mcai;

public final class McaiPermissions
{
    public static final int GUI_PERMISSION_LEVEL = 2;

    private McaiPermissions()
    {
    }

    /**
     * Any player passes; only non-player senders are refused.
     */
    public static boolean canOpenGui(final boolean isPlayer)
    {
        return isPlayer;
    }

    public static boolean canAdminGui(final boolean isServerOperator)
    {
        return isServerOperator;
    }

    /**
     * Server operators pass even without colony management rights.
     */
    public static boolean canManageColony(final boolean isServerOperator, final boolean canManageColony)
    {
        return isServerOperator || canManageColony;
    }
}
