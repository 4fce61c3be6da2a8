// Stand-in for Minecraft's DimensionDataStorage: SavedData by name, loaded from and saved to world/data/<name>.dat (see README).
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtText;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private final Path dataDir;
    private final Map<String, SavedData> cache = new LinkedHashMap<>();

    public DimensionDataStorage(Path dataDir) {
        this.dataDir = dataDir;
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        SavedData data = cache.get(name);
        if (data == null) {
            Path file = dataDir.resolve(name + ".dat");
            try {
                // Reads text NBT with null registries, where Minecraft reads compressed NBT with
                // the server's registry lookup.
                data = Files.exists(file) ? factory.deserializer().apply(NbtText.read(Files.readString(file)), null)
                        : factory.constructor().get();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            cache.put(name, data);
        }
        return (T) data;
    }

    // Host helper: writes every dirty entry.
    public void save() {
        for (Map.Entry<String, SavedData> e : cache.entrySet()) {
            if (!e.getValue().isDirty()) continue;
            try {
                Files.createDirectories(dataDir);
                Files.writeString(dataDir.resolve(e.getKey() + ".dat"), NbtText.write(e.getValue().save(new CompoundTag(), null)));
                e.getValue().setDirty(false);
            } catch (IOException ex) {
                // Throws on a write error, where Minecraft logs it and goes on.
                throw new UncheckedIOException(ex);
            }
        }
    }
}
