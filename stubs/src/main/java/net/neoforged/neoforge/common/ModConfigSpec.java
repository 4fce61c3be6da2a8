// Stand-in for NeoForge's ModConfigSpec: builder and values as the mod calls them; values load from the host's TOML.
package net.neoforged.neoforge.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import net.neoforged.fml.config.IConfigSpec;

public class ModConfigSpec implements IConfigSpec {
    private final List<ConfigValue<?>> values;
    private final Map<List<String>, String> tableComments;

    private ModConfigSpec(List<ConfigValue<?>> values, Map<List<String>, String> tableComments) {
        this.values = values;
        this.tableComments = tableComments;
    }

    // Host-only: every value in definition order, and the comments of pushed tables.
    public List<ConfigValue<?>> values() { return values; }

    public Map<List<String>, String> tableComments() { return tableComments; }

    public static class Builder {
        private final List<String> prefix = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final Map<List<String>, String> tableComments = new LinkedHashMap<>();
        private String comment;

        public Builder comment(String comment) {
            this.comment = comment;
            return this;
        }

        public Builder push(String path) {
            prefix.addAll(Arrays.asList(path.split("\\.")));
            if (comment != null) tableComments.put(List.copyOf(prefix), comment);
            comment = null;
            return this;
        }

        public Builder pop() {
            if (prefix.isEmpty()) throw new IllegalStateException("pop() without push()");
            prefix.remove(prefix.size() - 1);
            return this;
        }

        @SuppressWarnings("unchecked")
        public <T> ConfigValue<T> define(String path, T defaultValue) {
            Class<T> type = (Class<T>) defaultValue.getClass();
            return add(new ConfigValue<>(defaultValue, raw -> type.isInstance(raw) ? type.cast(raw) : null, null), path);
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(defaultValue), path);
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return add(new IntValue(defaultValue, min, max), path);
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            return add(new DoubleValue(defaultValue, min, max), path);
        }

        public ModConfigSpec build() {
            if (!prefix.isEmpty()) throw new IllegalStateException("Missing pop() for " + prefix);
            return new ModConfigSpec(List.copyOf(values), Map.copyOf(tableComments));
        }

        private <V extends ConfigValue<?>> V add(V added, String path) {
            ConfigValue<?> value = added;
            List<String> full = new ArrayList<>(prefix);
            full.addAll(Arrays.asList(path.split("\\.")));
            value.path = List.copyOf(full);
            value.comment = value.range == null ? comment : (comment == null ? "" : comment + "\n") + "Range: " + value.range;
            comment = null;
            values.add(value);
            return added;
        }
    }

    public static class ConfigValue<T> {
        private final T defaultValue;
        private final Function<Object, T> reader;
        private final String range;
        private List<String> path;
        private String comment;
        private T value;
        private boolean loaded;

        ConfigValue(T defaultValue, Function<Object, T> reader, String range) {
            this.defaultValue = defaultValue;
            this.reader = reader;
            this.range = range;
        }

        public T get() {
            if (!loaded) throw new IllegalStateException("Cannot get config value before config is loaded: " + String.join(".", path));
            return value;
        }

        public T getDefault() { return defaultValue; }

        // Host-only: path, comment, and loading a raw file value (false when it was missing or invalid and the default is used).
        public List<String> path() { return path; }

        public String comment() { return comment; }

        public boolean load(Object raw) {
            T read = raw == null ? null : reader.apply(raw);
            value = read == null ? defaultValue : read;
            loaded = true;
            return read != null;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(boolean defaultValue) {
            super(defaultValue, raw -> raw instanceof Boolean b ? b : null, null);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(int defaultValue, int min, int max) {
            // An out-of-range or non-integer value falls back to the default, where NeoForge
            // clamps an out-of-range number to the nearer bound.
            super(defaultValue, raw -> (raw instanceof Integer || raw instanceof Long) && ((Number) raw).longValue() >= min
                    && ((Number) raw).longValue() <= max ? ((Number) raw).intValue() : null, min + " ~ " + max);
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(double defaultValue, double min, double max) {
            // An out-of-range or non-numeric value falls back to the default, where NeoForge
            // clamps an out-of-range number to the nearer bound.
            super(defaultValue, raw -> raw instanceof Number n && n.doubleValue() >= min && n.doubleValue() <= max
                    ? n.doubleValue() : null, min + " ~ " + max);
        }
    }
}
