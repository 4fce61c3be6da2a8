/*
 * Starts a host with one config value set and checks what the mod registers on load: the server
 * config file and its value, a registered payload type for each payload class compiled into the
 * mod, and two commands that answer in chat. The host is stopped in finally, so a failed assertion
 * still shuts it down.
 */
package com.daltaren.minecoloniesai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltaren.minecoloniesai.config.MineColoniesAIServerConfig;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.StandInHost;
import standin.TestHost;

/** The host loads the whole mod; its config, payloads and commands are registered. */
class ModLoadTest {
    @Test
    void loadsConfigPayloadsAndCommands(@TempDir Path run) throws Exception {
        // Before any host has loaded the config, the accessor throws, so the later equality shows
        // that the value came from the run config.
        assertThrows(IllegalStateException.class, MineColoniesAIServerConfig::aiModel);
        StandInHost host = TestHost.start(run, Map.of("ai.model", "model-from-the-run-config"));
        try {
            assertEquals("model-from-the-run-config", MineColoniesAIServerConfig.aiModel());
            assertTrue(Files.exists(run.resolve("world/serverconfig/minecoloniesai-server.toml")));

            Set<Object> registered = new HashSet<>(PayloadRegistrar.payloadIds(true));
            registered.addAll(PayloadRegistrar.payloadIds(false));
            // The mod's classes are found from the code source of its main class, and the walk
            // expects a directory of class files there.
            Path classes = Path.of(MineColoniesAI.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            int payloads = 0;
            try (Stream<Path> files = Files.walk(classes.resolve("com/daltaren/minecoloniesai"))) {
                for (Path file : files.filter(f -> f.toString().endsWith("Payload.class")).toList()) {
                    String name = classes.relativize(file).toString().replace('/', '.').replace(".class", "");
                    Class<?> type = Class.forName(name);
                    // Interfaces and classes that only share the name suffix are skipped. Every
                    // other one must have a public static TYPE field, or getField throws and the
                    // test fails.
                    if (!CustomPacketPayload.class.isAssignableFrom(type) || type.isInterface()) continue;
                    CustomPacketPayload.Type<?> id = (CustomPacketPayload.Type<?>) type.getField("TYPE").get(null);
                    assertTrue(registered.contains(id.id()), name + " is not registered");
                    payloads++;
                }
            }
            // A floor on the count stops the loop from passing when the walk finds no payload
            // classes at all.
            assertTrue(payloads > 60, "payload classes found: " + payloads);

            host.line("/minecoloniesai citizens");
            host.line("/mcai reset");
            assertTrue(TestHost.chatContains(host, "has 6 citizens"));
            assertTrue(TestHost.chatContains(host, "voice engagement reset"));
        } finally {
            host.stop();
        }
    }
}
