package com.daltaren.minecoloniesai.mcai;

public final class McaiPermissions
{
    public static final int GUI_PERMISSION_LEVEL = 2;

    private McaiPermissions()
    {
    }

    /**
     * Only an operator passes: the caller tells whether the sender has {@link #GUI_PERMISSION_LEVEL}.
     */
    public static boolean canOpenGui(final boolean isOperator)
    {
        return isOperator;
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
