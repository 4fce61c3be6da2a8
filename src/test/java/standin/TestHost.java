package standin;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.toml.TomlFormat;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Test helper: a stand-in host on a fresh run folder, its config pointed at in-process stand-in services. */
public final class TestHost {
    public static final Path WORLD = Path.of("stubs/world.json");
    private static StandInServices.Handle services;

    private TestHost() {
    }

    public static synchronized int servicesPort() throws Exception {
        if (services == null) services = StandInServices.start(0);
        return services.port();
    }

    /** Starts the host with stubs/minecoloniesai-server.toml, its port moved to the services, then the overrides ("mind.enabled" -> false). */
    public static StandInHost start(Path runDir, Map<String, Object> overrides) throws Exception {
        return start(runDir, WORLD, overrides);
    }

    /** The same on another world file (e.g. a copy of stubs/world.json with a few values changed). */
    public static StandInHost start(Path runDir, Path world, Map<String, Object> overrides) throws Exception {
        String text = Files.readString(Path.of("stubs/minecoloniesai-server.toml")).replace("127.0.0.1:11434", "127.0.0.1:" + servicesPort());
        CommentedConfig config;
        try (Reader reader = new java.io.StringReader(text)) {
            config = TomlFormat.instance().createParser().parse(reader);
        }
        overrides.forEach(config::set);
        Path toml = Files.createDirectories(runDir).resolve("test-config.toml");
        try (Writer writer = Files.newBufferedWriter(toml)) {
            TomlFormat.instance().createWriter().write(config, writer);
        }
        return StandInHost.start(runDir, world, toml);
    }

    public static StandInHost start(Path runDir) throws Exception {
        return start(runDir, Map.of());
    }

    /** Ticks (letting worker threads run between ticks) until done holds or the time is up; returns done. */
    public static boolean tickUntil(StandInHost host, long maxMillis, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + maxMillis;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            host.tick(1);
            Thread.sleep(5);
        }
        return true;
    }

    /** The live entity of citizen #id in the colony the player stands in. */
    public static com.minecolonies.api.entity.citizen.AbstractEntityCitizen citizen(StandInHost host, int id) {
        var colony = com.minecolonies.api.colony.IColonyManager.getInstance()
                .getColonyByPosFromWorld(host.player().serverLevel(), host.player().blockPosition());
        return colony.getCitizenManager().getCitizens().stream().filter(c -> c.getId() == id).findFirst().orElseThrow().getEntity().orElseThrow();
    }

    /** What the `screen` verb prints for the open screen: title, text, buttons, boxes and list rows. */
    public static String screen(StandInHost host) {
        return printed(host, 0, "screen");
    }

    /** What the host prints for these input lines, two ticks after each. */
    public static String out(StandInHost host, String... lines) {
        return printed(host, 2, lines);
    }

    private static String printed(StandInHost host, int ticks, String... lines) {
        java.io.PrintStream out = System.out;
        java.io.ByteArrayOutputStream buffer = new java.io.ByteArrayOutputStream();
        System.setOut(new java.io.PrintStream(buffer, true, java.nio.charset.StandardCharsets.UTF_8));
        try {
            for (String line : lines) {
                host.line(line);
                host.tick(ticks);
            }
        } finally {
            System.setOut(out);
        }
        return buffer.toString(java.nio.charset.StandardCharsets.UTF_8);
    }

    /** Ticks until the open screen shows the text (see screen); returns whether it did. */
    public static boolean shows(StandInHost host, String text) throws InterruptedException {
        return tickUntil(host, 10000, () -> screen(host).contains(text));
    }

    /** True once some chat line sent to the player contains the text. */
    public static boolean chatContains(StandInHost host, String text) {
        List<String> log = host.player().chatLog();
        synchronized (log) {
            return log.stream().anyMatch(line -> line.contains(text));
        }
    }
}
