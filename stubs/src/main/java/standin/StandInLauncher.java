// The stand-in host's launcher: applies the mod's mixins (real Mixin library) and starts StandInHost inside their class loader.
package standin;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.service.MixinService;
import standin.mixin.MixinClassLoader;
import standin.mixin.StandInMixinService;

public final class StandInLauncher {
    private static ClassLoader loader;

    public static void main(String[] args) throws Throwable {
        ClassLoader cl = mixinLoader();
        Thread.currentThread().setContextClassLoader(cl);
        try {
            Class.forName("standin.StandInHost", true, cl).getMethod("main", String[].class).invoke(null, (Object) args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    /** The class loader that applies the mod's mixins; made once per JVM. Load StandInHost through it. */
    public static synchronized ClassLoader mixinLoader() {
        if (loader == null) {
            // Named outright: Mixin's own service list on the classpath may come first and fail to load.
            System.setProperty("mixin.service", StandInMixinService.class.getName());
            MixinBootstrap.init();
            // Client and server share this process, so both the common and the "client" mixin lists apply.
            MixinEnvironment.getCurrentEnvironment().setSide(MixinEnvironment.Side.CLIENT);
            MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
            mixinConfigs().forEach(Mixins::addConfiguration);
            StandInMixinService service = (StandInMixinService) MixinService.getService();
            service.gotoDefault();
            loader = new MixinClassLoader(service.transformer(), StandInLauncher.class.getClassLoader());
        }
        return loader;
    }

    /** The mixin configs named by the [[mixins]] entries of META-INF/neoforge.mods.toml. */
    static List<String> mixinConfigs() {
        List<String> configs = new ArrayList<>();
        try (Reader in = new InputStreamReader(StandInLauncher.class.getResourceAsStream("/META-INF/neoforge.mods.toml"), StandardCharsets.UTF_8)) {
            List<Config> mixins = new TomlParser().parse(in).getOrElse("mixins", List.of());
            for (Config m : mixins) configs.add(m.get("config"));
        } catch (Exception e) {
            throw new IllegalStateException("cannot read META-INF/neoforge.mods.toml", e);
        }
        return configs;
    }
}
