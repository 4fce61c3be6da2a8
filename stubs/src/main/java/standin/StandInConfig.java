// Stand-in host part: loads the mod's SERVER configs from TOML (night-config); missing or invalid entries get defaults and the file is rewritten.
package standin;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.toml.TomlFormat;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

public final class StandInConfig {
    private StandInConfig() {
    }

    public static void load(ModContainer container, Path serverConfigDir) throws IOException {
        for (ModConfig config : container.configs()) {
            // Only SERVER configs are read; NeoForge also loads COMMON and CLIENT configs.
            if (config.type() == ModConfig.Type.SERVER) load((ModConfigSpec) config.spec(), serverConfigDir.resolve(config.fileName()));
        }
    }

    static void load(ModConfigSpec spec, Path file) throws IOException {
        CommentedConfig read = null;
        if (Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file)) {
                read = TomlFormat.instance().createParser().parse(reader);
            }
        }
        int missing = 0, invalid = 0;
        CommentedConfig out = TomlFormat.newConfig(LinkedHashMap::new);
        for (ModConfigSpec.ConfigValue<?> value : spec.values()) {
            Object raw = read == null ? null : read.get(value.path());
            boolean ok = value.load(raw);
            if (!ok && raw == null) missing++;
            if (!ok && raw != null) {
                invalid++;
                System.out.println("[host] config " + file.getFileName() + ": " + String.join(".", value.path()) + " = " + raw + " is invalid, using " + value.get());
            }
            out.set(value.path(), value.get());
            if (value.comment() != null) out.setComment(value.path(), value.comment());
        }
        spec.tableComments().forEach(out::setComment);
        if (read != null && missing > 0) System.out.println("[host] config " + file.getFileName() + ": " + missing + " missing entries set to their defaults");
        if (read == null || missing + invalid > 0) {
            Files.createDirectories(file.getParent());
            try (Writer writer = Files.newBufferedWriter(file)) {
                TomlFormat.instance().createWriter().write(out, writer);
            }
        }
    }
}
