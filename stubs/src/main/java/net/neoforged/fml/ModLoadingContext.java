// Stand-in for NeoForge's ModLoadingContext: hands the mod the container the host made active.
package net.neoforged.fml;

public final class ModLoadingContext {
    private static final ModLoadingContext INSTANCE = new ModLoadingContext();
    private ModContainer active;

    public static ModLoadingContext get() { return INSTANCE; }

    public ModContainer getActiveContainer() {
        if (active == null) throw new IllegalStateException("No active mod container");
        return active;
    }

    // Host-only.
    public void setActiveContainer(ModContainer container) { active = container; }
}
