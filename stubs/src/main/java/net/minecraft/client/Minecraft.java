// Stand-in for Minecraft's Minecraft: the one client, with its screen, player, level and queued client tasks (see README).
package net.minecraft.client;

import com.mojang.authlib.minecraft.MinecraftSessionService;
import java.io.File;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.SkinManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.world.phys.HitResult;

public class Minecraft {
    /** Host helper: the GUI-scaled window size every screen is laid out in. */
    public static final int GUI_WIDTH = 960, GUI_HEIGHT = 540;
    private static final Minecraft INSTANCE = new Minecraft();
    public Screen screen;
    public LocalPlayer player;
    public ClientLevel level;
    public HitResult hitResult;
    public File gameDirectory = new File(".");
    public final Font font = new Font();
    private ClientPacketListener connection;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final TextureManager textureManager = new TextureManager();
    private final SkinManager skinManager = new SkinManager();
    private final SoundManager soundManager = new SoundManager();
    private final MinecraftSessionService sessionService = new MinecraftSessionService();

    public static Minecraft getInstance() { return INSTANCE; }

    /**
     * Lays every screen out at a fixed 960 by 540; Minecraft sizes it from the window's GUI scale
     * and, given null with no level loaded, opens the title screen instead.
     */
    public void setScreen(Screen next) {
        if (screen != null) screen.removed();
        screen = next;
        if (next != null) next.init(this, GUI_WIDTH, GUI_HEIGHT);
    }

    /**
     * Always queues the task until runQueuedTasks; Minecraft runs it at once when called on its
     * own thread outside a running task.
     */
    public void execute(Runnable task) { tasks.add(task); }

    /** Host helper: runs the queued client tasks, including ones queued meanwhile. */
    public void runQueuedTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
    }

    /** Host helper: marks the client connected (or not). */
    public void setConnection(ClientPacketListener connection) { this.connection = connection; }

    public ClientPacketListener getConnection() { return connection; }

    public EntityRenderDispatcher getEntityRenderDispatcher() { return entityRenderDispatcher; }

    public RenderBuffers renderBuffers() { return renderBuffers; }

    public TextureManager getTextureManager() { return textureManager; }

    public SkinManager getSkinManager() { return skinManager; }

    public SoundManager getSoundManager() { return soundManager; }

    public MinecraftSessionService getMinecraftSessionService() { return sessionService; }
}
