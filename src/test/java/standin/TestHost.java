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
        return StandInHost.start(runDir, WORLD, toml);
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

    /** True once some chat line sent to the player contains the text. */
    public static boolean chatContains(StandInHost host, String text) {
        List<String> log = host.player().chatLog();
        synchronized (log) {
            return log.stream().anyMatch(line -> line.contains(text));
        }
    }
}
