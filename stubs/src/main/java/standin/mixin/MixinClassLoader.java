// The stand-in host's class loader: defines the mod and the stand-ins itself, each class run through Mixin's transformer.
package standin.mixin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/**
 * Child-first loading for names that own() accepts: their bytes are read from the JVM classpath,
 * passed through the Mixin transformer and defined here, with the package defined first if needed.
 * All other names, including the mixin package and the launcher, go to the parent.
 */
public class MixinClassLoader extends URLClassLoader {
    static { registerAsParallelCapable(); }
    private static final String[] OWN = {"com.daltaren.", "standin.", "net.minecraft.", "com.minecolonies.", "com.mojang.",
            "net.neoforged.neoforge.", "net.neoforged.fml.", "net.neoforged.api.", "de.maxhenkel."};
    private final IMixinTransformer transformer;

    public MixinClassLoader(IMixinTransformer transformer, ClassLoader parent) {
        super(classPath(), parent);
        this.transformer = transformer;
        StandInMixinService.gameLoader = this;
    }

    private static URL[] classPath() {
        return Arrays.stream(System.getProperty("java.class.path").split(File.pathSeparator)).map(p -> {
            try { return new File(p).toURI().toURL(); } catch (MalformedURLException e) { throw new IllegalStateException(e); }
        }).toArray(URL[]::new);
    }

    /** Whether this loader defines the class itself (child-first) instead of asking its parent. */
    static boolean own(String name) {
        if (name.startsWith("standin.mixin.") || name.equals("standin.StandInLauncher")) return false;
        return name.equals("AIRequestBuilder") || Arrays.stream(OWN).anyMatch(name::startsWith);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (!own(name)) return super.loadClass(name, resolve);
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                byte[] bytes;
                try (InputStream in = getResourceAsStream(name.replace('.', '/') + ".class")) {
                    if (in == null) throw new ClassNotFoundException(name);
                    bytes = transformer.transformClassBytes(name, name, in.readAllBytes());
                } catch (IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
                int dot = name.lastIndexOf('.');
                if (dot > 0 && getDefinedPackage(name.substring(0, dot)) == null) definePackage(name.substring(0, dot), null, null, null, null, null, null, null);
                c = defineClass(name, bytes, 0, bytes.length);
            }
            if (resolve) resolveClass(c);
            return c;
        }
    }
}
