// Stand-in host (the start): plays NeoForge's loader, an integrated server and its client in one process (see README).
package standin;

import com.minecolonies.api.entity.citizen.AbstractEntityCitizen;
import de.maxhenkel.voicechat.api.ForgeVoicechatPlugin;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.stream.Stream;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModLoadingContext;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

public final class StandInHost {
    private static final String MOD_PACKAGE = "com.daltaren.minecoloniesai";
    // Mod loading happens once per process, like a game that may open several worlds.
    private static final ModContainer CONTAINER = new ModContainer();
    private static final List<Class<?>> VOICE_PLUGINS = new ArrayList<>();
    private static IEventBus modBus;

    private final MinecraftServer server;
    private final ServerPlayer player;
    private boolean stopped;

    private StandInHost(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.player = player;
    }

    public static void main(String[] args) throws Exception {
        Path run = Path.of("run"), world = Path.of("stubs/world.json"), config = null;
        for (int i = 0; i < args.length; i += 2) {
            if (i + 1 == args.length) throw new IllegalArgumentException("Missing value for " + args[i]);
            Path value = Path.of(args[i + 1]);
            switch (args[i]) {
                case "--run" -> run = value;
                case "--world" -> world = value;
                case "--config" -> config = value;
                default -> throw new IllegalArgumentException("Unknown argument " + args[i] + " (use --run DIR, --world FILE, --config FILE)");
            }
        }
        StandInHost host = start(run, world, config);
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (IOException e) {
                e.printStackTrace();
            }
            lines.add("stop");
        }, "stdin");
        reader.setDaemon(true);
        reader.start();
        int waiting = 0;
        long next = System.nanoTime();
        while (!host.stopped) {
            for (String line; waiting == 0 && !host.stopped && (line = lines.poll()) != null; ) {
                String[] words = line.strip().split("\\s+", 2);
                try {
                    if (words[0].equals("wait") && words.length == 2) waiting = Integer.parseInt(words[1]);
                    else host.line(line);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
            if (host.stopped) break;
            host.tick(1);
            if (waiting > 0) waiting--;
            next += 50_000_000L;
            long sleep = next - System.nanoTime();
            if (sleep > 0) Thread.sleep(sleep / 1_000_000L, (int) (sleep % 1_000_000L));
            else next = System.nanoTime();
        }
        System.exit(0);
    }

    public static StandInHost start(Path runDir, Path worldJson, Path configToml) throws Exception {
        loadMod();
        Files.createDirectories(runDir);
        MinecraftServer server = new MinecraftServer(runDir);
        ServerLifecycleHooks.setCurrentServer(server);
        Path configDir = runDir.resolve("world/serverconfig");
        if (configToml != null) {
            Files.createDirectories(configDir);
            Files.copy(configToml, configDir.resolve("minecoloniesai-server.toml"), StandardCopyOption.REPLACE_EXISTING);
        }
        StandInConfig.load(CONTAINER, configDir);
        ServerPlayer player = StandInWorld.load(server, worldJson);
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        StandInClient.start(server, player);
        StandInVoiceChat.start(server, VOICE_PLUGINS);
        System.out.println("[host] ready");
        return new StandInHost(server, player);
    }

    // Loads the mod once: mod bus, the @Mod class, @EventBusSubscriber classes, voice chat plugins, mod-bus events.
    private static synchronized void loadMod() throws Exception {
        if (modBus != null) return;
        IEventBus bus = BusBuilder.builder().build();
        ModLoadingContext.get().setActiveContainer(CONTAINER);
        ClassLoader loader = StandInHost.class.getClassLoader();
        Map<String, Set<String>> classes = scanModClasses(loader);
        for (Map.Entry<String, Set<String>> e : classes.entrySet()) {
            if (e.getValue().contains(Type.getDescriptor(Mod.class))) {
                // Needs a constructor taking only IEventBus; FML also accepts constructors with
                // ModContainer or Dist parameters.
                Class.forName(e.getKey(), true, loader).getConstructor(IEventBus.class).newInstance(bus);
            }
        }
        for (Map.Entry<String, Set<String>> e : classes.entrySet()) {
            if (e.getValue().contains(Type.getDescriptor(EventBusSubscriber.class))) {
                Class<?> type = Class.forName(e.getKey(), false, loader);
                // The annotation's Dist filter is not applied, so client-only subscribers register
                // too, unlike on a dedicated server.
                boolean onModBus = type.getAnnotation(EventBusSubscriber.class).bus() == EventBusSubscriber.Bus.MOD;
                (onModBus ? bus : NeoForge.EVENT_BUS).register(type);
            }
            if (e.getValue().contains(Type.getDescriptor(ForgeVoicechatPlugin.class))) {
                Class<?> type = Class.forName(e.getKey(), false, loader);
                if (VoicechatPlugin.class.isAssignableFrom(type)) VOICE_PLUGINS.add(type);
            }
        }
        bus.post(new RegisterPayloadHandlersEvent());
        bus.post(new RegisterKeyMappingsEvent());
        bus.post(new EntityRenderersEvent.AddLayers());
        modBus = bus;
    }

    // Class name -> annotation descriptors, read with ASM so no class (mixins included) is loaded by the scan.
    // The root is the folder or jar holding the mod's main class (not test classes of the same package).
    private static Map<String, Set<String>> scanModClasses(ClassLoader loader) throws Exception {
        URI uri = loader.getResource(MOD_PACKAGE.replace('.', '/') + "/MineColoniesAI.class").toURI();
        if (uri.getScheme().equals("jar")) {
            try {
                FileSystems.newFileSystem(uri, Map.of());
            } catch (FileSystemAlreadyExistsException ignored) {
            }
        }
        Path root = Path.of(uri).getParent();
        Map<String, Set<String>> classes = new TreeMap<>();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : files.filter(f -> f.toString().endsWith(".class")).toList()) {
                String relative = root.relativize(file).toString().replace(file.getFileSystem().getSeparator(), ".");
                Set<String> annotations = new HashSet<>();
                new ClassReader(Files.readAllBytes(file)).accept(new ClassVisitor(Opcodes.ASM9) {
                    @Override
                    public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                        annotations.add(descriptor);
                        return null;
                    }
                }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
                classes.put(MOD_PACKAGE + "." + relative.substring(0, relative.length() - ".class".length()), annotations);
            }
        }
        return classes;
    }

    // One input line, as typed on stdin.
    public void line(String input) {
        String text = input.strip();
        if (text.isEmpty() || stopped) return;
        if (text.startsWith("/")) {
            int level = 4;
            while (level > 0 && !player.hasPermissions(level)) level--;
            server.getCommands().run(new CommandSourceStack(server, player.serverLevel(), player, level), text.substring(1));
            return;
        }
        String[] words = text.split("\\s+", 2);
        String arg = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "screen", "click", "type", "key", "look", "scroll", "screenshot" -> StandInClient.verb(words[0], arg);
            case "rightclick" -> rightClick(arg);
            case "mic" -> StandInVoiceChat.mic(player, Path.of(arg));
            case "pick" -> pick(arg);
            case "wait" -> tick(Integer.parseInt(arg));
            case "stop" -> stop();
            default -> System.out.println("[host] unknown input: " + text);
        }
    }

    // The file the next file dialog answers with, once: stubs/bin/zenity reads and removes $STANDIN_PICK.
    private static void pick(String file) {
        try {
            Files.writeString(Path.of(System.getenv("STANDIN_PICK")), Path.of(file).toAbsolutePath() + "\n");
        } catch (IOException e) {
            System.out.println("[host] pick failed: " + e);
        }
    }

    // By entity id, else by citizen id (as `look` does).
    private void rightClick(String id) {
        int n = Integer.parseInt(id);
        Entity target = server.overworld().getEntity(n);
        for (Entity e : server.overworld().getAllEntities()) {
            if (target == null && e instanceof AbstractEntityCitizen c && c.getCitizenData() != null && c.getCitizenData().getId() == n) target = e;
        }
        if (target == null) {
            System.out.println("[host] no entity or citizen " + id);
            return;
        }
        var event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(player, InteractionHand.MAIN_HAND, target, ItemStack.EMPTY));
        if (event.isCanceled()) System.out.println("[host] rightclick " + id + ": " + event.getCancellationResult());
        else target.interact(player, InteractionHand.MAIN_HAND);
    }

    // n ticks right away: server tasks, ServerTickEvent.Pre, world, ServerTickEvent.Post, client tasks, ClientTickEvent.Post.
    public void tick(int n) {
        for (int i = 0; i < n && !stopped; i++) {
            server.runQueuedTasks();
            NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(server));
            server.tickWorld();
            NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
            StandInClient.tick();
            NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        }
    }

    public ServerPlayer player() { return player; }

    public MinecraftServer server() { return server; }

    public void stop() {
        if (stopped) return;
        stopped = true;
        StandInClient.stop();
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        StandInVoiceChat.stop();
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        server.saveAll();
        server.setRunning(false);
        ServerLifecycleHooks.setCurrentServer(null);
    }
}
