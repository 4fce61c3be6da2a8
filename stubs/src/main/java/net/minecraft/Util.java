// Stand-in for Minecraft's Util: just what the mod calls (see README).
package net.minecraft;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class Util {
    public static final UUID NIL_UUID = new UUID(0L, 0L);
    private static final ExecutorService BACKGROUND = Executors.newFixedThreadPool(
            Math.max(1, Runtime.getRuntime().availableProcessors() - 1), r -> {
                // Every thread gets the same name, whereas Minecraft numbers its worker threads.
                Thread t = new Thread(r, "Worker-Main");
                t.setDaemon(true);
                return t;
            });

    private Util() {
    }

    public static ExecutorService backgroundExecutor() {
        return BACKGROUND;
    }
}
