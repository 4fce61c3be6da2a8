// Stand-in client: the host's side of Minecraft's client (player, level, screens and the screen verbs); see README.
package standin;

import com.minecolonies.api.entity.ModEntities;
import com.minecolonies.api.entity.citizen.AbstractEntityCitizen;
import com.minecolonies.core.client.render.RenderBipedCitizen;
import com.mojang.blaze3d.vertex.PoseStack;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.EntityHitResult;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Drives the client from host text verbs instead of real input: where the game reads the mouse,
 * keyboard and a camera ray each frame, click, type, key, scroll and look here supply computed
 * positions, codes and hit results.
 */
public final class StandInClient {
    /** Key mappings registered through RegisterKeyMappingsEvent. */
    public static final List<KeyMapping> KEY_MAPPINGS = new ArrayList<>();
    private static final int IMAGE_SCALE = 2;
    private static final Map<String, Integer> KEY_CODES = Map.of("ESCAPE", 256, "ENTER", 257, "TAB", 258,
            "BACKSPACE", 259, "DELETE", 261, "RIGHT", 262, "LEFT", 263, "DOWN", 264, "UP", 265, "SPACE", 32);
    private static MinecraftServer server;

    private StandInClient() {}

    /** The dispatcher's renderer map, with MineColonies' citizen renderer in it. */
    public static Map<EntityType<?>, EntityRenderer<?>> renderers() {
        Map<EntityType<?>, EntityRenderer<?>> map = Minecraft.getInstance().getEntityRenderDispatcher().renderers();
        if (!map.containsKey(ModEntities.CITIZEN)) map.put(ModEntities.CITIZEN, new RenderBipedCitizen(context()));
        return map;
    }

    public static EntityRendererProvider.Context context() {
        Minecraft mc = Minecraft.getInstance();
        return new EntityRendererProvider.Context(mc.getEntityRenderDispatcher(), mc.font);
    }

    public static void start(MinecraftServer server, ServerPlayer player) {
        StandInClient.server = server;
        Minecraft mc = Minecraft.getInstance();
        renderers();
        mc.gameDirectory = server.getRunDir().toFile();
        mc.level = new ClientLevel(player.serverLevel());
        mc.player = new LocalPlayer(mc.level, player);
        mc.setConnection(new ClientPacketListener());
    }

    /** Logs the client out: LoggingOut, then no screen, player or level. */
    public static void stop() {
        Minecraft mc = Minecraft.getInstance();
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        mc.setScreen(null);
        mc.setConnection(null);
        mc.player = null;
        mc.level = null;
    }

    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        mc.runQueuedTasks();
        if (mc.player != null) mc.player.follow();
        if (mc.screen != null) mc.screen.tick();
    }

    public static void verb(String verb, String arg) {
        Minecraft mc = Minecraft.getInstance();
        try {
            switch (verb) {
                case "screen" -> printScreen(mc);
                case "click" -> click(mc, arg.strip());
                case "type" -> type(mc, arg);
                case "key" -> key(mc, arg.strip());
                case "look" -> look(mc, arg.strip());
                case "scroll" -> scroll(mc, Integer.parseInt(arg.strip()));
                case "screenshot" -> {
                    Path file = Path.of(arg.strip());
                    if (file.getParent() != null) Files.createDirectories(file.getParent());
                    ImageIO.write(render(mc).image, "png", file.toFile());
                    out("saved " + file);
                }
                default -> out("unknown verb " + verb);
            }
        } catch (IOException | RuntimeException e) {
            out(verb + " failed: " + e);
            e.printStackTrace();
        }
    }

    private static void out(String line) {
        System.out.println("[screen] " + line);
    }

    private record Frame(BufferedImage image, GuiGraphics graphics) {}

    /** Draws the open screen (or the empty world view) once at the GUI size. */
    private static Frame render(Minecraft mc) {
        BufferedImage image = new BufferedImage(Minecraft.GUI_WIDTH * IMAGE_SCALE, Minecraft.GUI_HEIGHT * IMAGE_SCALE, BufferedImage.TYPE_INT_ARGB);
        GuiGraphics graphics = new GuiGraphics(image, IMAGE_SCALE);
        // Two flat colour bands replace the rendered world that the game draws beneath the GUI.
        graphics.fill(0, 0, Minecraft.GUI_WIDTH, Minecraft.GUI_HEIGHT / 2, 0xFF7BA4DC);
        graphics.fill(0, Minecraft.GUI_HEIGHT / 2, Minecraft.GUI_WIDTH, Minecraft.GUI_HEIGHT, 0xFF5D8A3A);
        mc.font.batchText.clear();
        if (mc.screen != null) {
            for (GuiEventListener child : mc.screen.children()) if (child instanceof AbstractWidget w) w.renderedPose = null;
            // Mouse at -1,-1 and partial tick 0, so unlike the game, widgets at on-screen
            // positions are never drawn hovered and nothing interpolates between ticks.
            mc.screen.render(graphics, -1, -1, 0.0F);
        }
        return new Frame(image, graphics);
    }

    private static void printScreen(Minecraft mc) {
        if (mc.screen == null) {
            out("no screen open");
            renderWorld(mc);
            return;
        }
        Frame frame = render(mc);
        Screen screen = mc.screen;
        out("title: " + screen.getTitle().getString());
        for (String text : frame.graphics.drawnText) out("text: " + text);
        for (GuiEventListener child : screen.children()) {
            if (!(child instanceof AbstractWidget w) || !w.visible) continue;
            String state = w.active ? "" : " (inactive)";
            if (w instanceof Button) out("button: [" + w.getMessage().getString() + "]" + state);
            else if (w instanceof EditBox box) out("textbox: " + w.getMessage().getString() + " = \"" + box.getValue() + "\"" + state + (w.isFocused() ? " (focused)" : ""));
            else if (w instanceof MultiLineEditBox box) out("textarea: " + w.getMessage().getString() + " = \"" + box.getValue() + "\"" + state + (w.isFocused() ? " (focused)" : ""));
            else if (w instanceof ObjectSelectionList<?> list) {
                out("list: " + list.children().size() + " rows");
                for (ObjectSelectionList.Entry<?> row : list.children())
                    out("  row: " + row.getNarration().getString() + (list.getSelected() == row ? " (selected)" : ""));
            }
        }
    }

    /** Draws every entity near the player as the world renderer would and prints the text drawn for it (name tags, bubbles). */
    private static void renderWorld(Minecraft mc) {
        if (mc.level == null || mc.player == null) return;
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        for (Entity entity : mc.level.entitiesForRendering()) {
            // Only entities within 64 blocks are drawn, all with one fixed light value; the game
            // culls by render distance and view frustum and lights each entity by its position.
            if (entity.getUUID().equals(mc.player.getUUID()) || mc.player.distanceToSqr(entity) > 64 * 64) continue;
            mc.font.batchText.clear();
            mc.getEntityRenderDispatcher().render(entity, entity.getX() - mc.player.getX(), entity.getY() - mc.player.getY(),
                    entity.getZ() - mc.player.getZ(), entity.getYRot(), 0.0F, new PoseStack(), buffers, 0x00F000F0);
            buffers.endBatch();
            EntityRenderer<? super Entity> renderer = mc.getEntityRenderDispatcher().getRenderer(entity);
            if (renderer != null)
                out("entity #" + entity.getId() + " texture " + renderer.getTextureLocation(entity) + ": " + String.join(" | ", mc.font.batchText));
        }
    }

    private static float[] toScreen(AbstractWidget widget, float x, float y) {
        Vector3f p = (widget.renderedPose == null ? new Matrix4f() : widget.renderedPose).transformPosition(new Vector3f(x, y, 0));
        return new float[] {p.x, p.y};
    }

    private static void click(Minecraft mc, String label) {
        if (mc.screen == null) {
            out("no screen open");
            return;
        }
        render(mc);
        Screen screen = mc.screen;
        float[] at = clickPoint(screen, label, 1);
        // "LABEL #N" picks the N-th widget with that label.
        java.util.regex.Matcher nth = java.util.regex.Pattern.compile("(.+) #(\\d+)").matcher(label);
        if (at == null && nth.matches()) at = clickPoint(screen, nth.group(1), Integer.parseInt(nth.group(2)));
        for (GuiEventListener child : screen.children()) {
            if (at != null) break;
            if (!(child instanceof ObjectSelectionList<?> list) || !list.visible) continue;
            // A row whose text equals the label wins over rows that only contain it.
            boolean exact = list.children().stream().anyMatch(row -> row.getNarration().getString().equals(label));
            for (int i = 0; i < list.children().size() && at == null; i++) {
                String narration = list.children().get(i).getNarration().getString();
                if (exact ? !narration.equals(label) : !narration.contains(label)) continue;
                int rowHeight = list.rowTop(1) - list.rowTop(0);
                if (list.rowTop(i) < list.getY() || list.rowTop(i + 1) > list.getBottom()) {
                    list.setScrollAmount(i * (double) rowHeight);
                }
                at = toScreen(list, list.getX() + list.getWidth() / 2.0F, list.rowTop(i) + rowHeight / 2.0F);
            }
        }
        if (at == null) {
            out("no visible, active button \"" + label + "\"");
            return;
        }
        boolean handled = screen.mouseClicked(at[0], at[1], 0);
        screen.mouseReleased(at[0], at[1], 0);
        out((handled ? "clicked " : "click not handled: ") + label);
    }

    /** The centre of the n-th visible, active widget with this label (buttons before text boxes), on screen. */
    private static float[] clickPoint(Screen screen, String label, int n) {
        List<AbstractWidget> found = new ArrayList<>();
        for (GuiEventListener child : screen.children())
            if (child instanceof AbstractWidget w && !(w instanceof ObjectSelectionList<?>) && w.visible && w.active
                    && w.getMessage().getString().equals(label)) found.add(w);
        found.sort(java.util.Comparator.comparing(w -> !(w instanceof Button)));
        if (found.size() < n) return null;
        AbstractWidget w = found.get(n - 1);
        return toScreen(w, w.getX() + w.getWidth() / 2.0F, w.getY() + w.getHeight() / 2.0F);
    }

    /** The mouse wheel over the middle of the open screen: n notches down (negative: up). */
    private static void scroll(Minecraft mc, int n) {
        if (mc.screen == null) {
            out("no screen open");
            return;
        }
        render(mc);
        boolean handled = mc.screen.mouseScrolled(Minecraft.GUI_WIDTH / 2.0, Minecraft.GUI_HEIGHT / 2.0, 0, -n);
        out((handled ? "scrolled " : "scroll not handled: ") + n);
    }

    private static void type(Minecraft mc, String text) {
        Screen screen = mc.screen;
        if (screen == null) {
            out("no screen open");
            return;
        }
        AbstractWidget box = null;
        for (GuiEventListener child : screen.children()) {
            if ((child instanceof EditBox || child instanceof MultiLineEditBox) && child instanceof AbstractWidget w && w.visible && w.active) {
                if (w.isFocused()) { box = w; break; }
                if (box == null) box = w;
            }
        }
        if (box == null) {
            out("no text box");
            return;
        }
        if (screen.getFocused() != box) screen.setFocused(box);
        // Modifiers are always 0 here, so no Shift or Control state reaches the screen.
        for (char c : text.toCharArray()) screen.charTyped(c, 0);
        out("typed into " + box.getMessage().getString() + ": \""
                + (box instanceof EditBox e ? e.getValue() : ((MultiLineEditBox) box).getValue()) + "\"");
    }

    private static void key(Minecraft mc, String name) {
        KeyMapping mapping = KEY_MAPPINGS.stream()
                .filter(k -> k.getName().equals(name) || keyName(k.getKey()).equalsIgnoreCase(name)).findFirst().orElse(null);
        Integer code = mapping != null ? Integer.valueOf(mapping.getKey()) : KEY_CODES.get(name.toUpperCase());
        if (code == null && name.length() == 1 && Character.isLetterOrDigit(name.charAt(0))) code = (int) Character.toUpperCase(name.charAt(0));
        // keyPressed gets scan code 0 and no modifiers, where the game passes the real scan code
        // and modifier bits.
        if (mc.screen != null && code != null) {
            // With a screen open, keys go to the screen, as in the game.
            out("key " + name + (mc.screen.keyPressed(code, 0, 0) ? " handled by screen" : " not handled by screen"));
        } else if (mapping != null) {
            mapping.click();
            out("pressed " + mapping.getName());
        } else {
            out("no key mapping " + name);
        }
    }

    private static String keyName(int code) {
        return (code >= 'A' && code <= 'Z') || (code >= '0' && code <= '9') ? String.valueOf((char) code) : "";
    }

    private static void look(Minecraft mc, String id) {
        int n = Integer.parseInt(id);
        Entity target = null;
        for (Entity e : server.overworld().getAllEntities()) if (e.getId() == n) target = e;
        if (target == null) {
            for (Entity e : server.overworld().getAllEntities())
                if (e instanceof AbstractEntityCitizen c && c.getCitizenData() != null && c.getCitizenData().getId() == n) target = e;
        }
        if (target == null) {
            mc.hitResult = null;
            out("no entity or citizen " + id);
            return;
        }
        // The game sets hitResult from a ray cast from the camera every frame; here it holds
        // whatever look last set, by entity id or, failing that, citizen id.
        mc.hitResult = new EntityHitResult(target);
        out("looking at entity #" + target.getId() + " " + target.getName().getString());
    }
}
