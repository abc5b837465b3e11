// Stand-in for Forge (host, not part of the mod): config spec built by a Builder; ModLoader loads, corrects and writes it as TOML.
package net.minecraftforge.common;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.toml.TomlFormat;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ForgeConfigSpec {
    private static final Logger LOGGER = LogManager.getLogger("ForgeConfigSpec");

    private final List<ConfigValue<?>> values;
    private final Map<List<String>, String> sectionComments;
    private volatile boolean loaded;
    private Path file;

    private ForgeConfigSpec(List<ConfigValue<?>> values, Map<List<String>, String> sectionComments) {
        this.values = values;
        this.sectionComments = sectionComments;
        values.forEach(v -> v.spec = this);
    }

    public boolean isLoaded() {
        return loaded;
    }

    /** Host side: reads the file, keeps valid values, corrects the rest to their defaults, writes it back. */
    public synchronized void load(Path file) throws IOException {
        CommentedConfig read = null;
        boolean existed = Files.exists(file);
        if (existed) {
            try (Reader r = Files.newBufferedReader(file)) {
                read = TomlFormat.instance().createParser().parse(r);
            } catch (RuntimeException e) {
                LOGGER.warn("Config file {} is not valid TOML ({}); every value is reset to its default", file, e.getMessage());
            }
        }
        for (ConfigValue<?> v : values) {
            Object raw = read == null ? null : read.get(v.path);
            // A value outside its range goes back to its default in this stub; Forge instead
            // clamps an out-of-range number to the nearest bound and uses the default only for a
            // wrong type or a missing key.
            if (!v.accept(raw)) {
                v.reset();
                if (existed) {
                    LOGGER.warn("Incorrect key {} was corrected from {} to its default, {}.", String.join(".", v.path), raw, v.value);
                }
            }
        }
        if (!existed) {
            LOGGER.info("Config file {} not found, creating it with defaults", file);
        }
        this.file = file;
        loaded = true;
        save();
    }

    public synchronized void unload() {
        loaded = false;
    }

    /** Writes every value with its comment (and each section's comment), in definition order. */
    public synchronized void save() throws IOException {
        if (file == null) {
            return;
        }
        CommentedConfig out = TomlFormat.newConfig(LinkedHashMap::new);
        for (ConfigValue<?> v : values) {
            out.set(v.path, v.value instanceof Enum<?> e ? e.name() : v.value);
            out.setComment(v.path, v.fullComment());
        }
        sectionComments.forEach((path, comment) -> out.setComment(path, indent(comment)));
        Files.createDirectories(file.toAbsolutePath().getParent());
        try (Writer w = Files.newBufferedWriter(file)) {
            TomlFormat.instance().createWriter().write(out, w);
        }
    }

    private static String indent(String comment) {
        return Arrays.stream(comment.split("\n")).map(l -> " " + l).collect(Collectors.joining("\n"));
    }

    public static class Builder {
        private final List<String> currentPath = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final Map<List<String>, String> sectionComments = new LinkedHashMap<>();
        private String comment;

        public Builder comment(String... lines) {
            comment = String.join("\n", lines);
            return this;
        }

        public Builder push(String path) {
            currentPath.addAll(Arrays.asList(path.split("\\.")));
            if (comment != null) {
                sectionComments.put(List.copyOf(currentPath), comment);
                comment = null;
            }
            return this;
        }

        public Builder pop() {
            return pop(1);
        }

        public Builder pop(int count) {
            if (count > currentPath.size()) {
                throw new IllegalStateException("Attempted to pop " + count + " elements when only " + currentPath.size() + " exist");
            }
            for (int i = 0; i < count; i++) {
                currentPath.remove(currentPath.size() - 1);
            }
            return this;
        }

        private <V extends ConfigValue<?>> V add(String path, V value) {
            List<String> full = new ArrayList<>(currentPath);
            full.addAll(Arrays.asList(path.split("\\.")));
            value.path = List.copyOf(full);
            value.comment = comment;
            comment = null;
            values.add(value);
            return value;
        }

        public <T> ConfigValue<T> define(String path, T defaultValue) {
            return define(path, defaultValue, o -> o != null && defaultValue.getClass().isInstance(o));
        }

        public <T> ConfigValue<T> define(String path, T defaultValue, Predicate<Object> validator) {
            return add(path, new ConfigValue<>(defaultValue, validator));
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(path, new BooleanValue(defaultValue));
        }

        public <V extends Enum<V>> EnumValue<V> defineEnum(String path, V defaultValue) {
            return add(path, new EnumValue<>(defaultValue));
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            return add(path, new DoubleValue(defaultValue, min, max));
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return add(path, new IntValue(defaultValue, min, max));
        }

        public <T> Pair<T, ForgeConfigSpec> configure(Function<Builder, T> consumer) {
            T holder = consumer.apply(this);
            return Pair.of(holder, build());
        }

        public ForgeConfigSpec build() {
            if (!currentPath.isEmpty()) {
                throw new IllegalStateException("Missing pop for " + currentPath);
            }
            return new ForgeConfigSpec(List.copyOf(values), sectionComments);
        }
    }

    public static class ConfigValue<T> {
        List<String> path;
        String comment;
        ForgeConfigSpec spec;
        final T defaultValue;
        private final Predicate<Object> validator;
        volatile T value;

        ConfigValue(T defaultValue, Predicate<Object> validator) {
            this.defaultValue = defaultValue;
            this.validator = validator;
            this.value = defaultValue;
        }

        public List<String> getPath() {
            return path;
        }

        /** The loaded value; the default while the spec is not loaded. */
        public T get() {
            return value;
        }

        public T getDefault() {
            return defaultValue;
        }

        /**
         * Saves the whole file at once whenever the spec is loaded; in Forge, set only changes the
         * value and a separate save call writes it.
         */
        public void set(T newValue) {
            value = newValue;
            if (spec != null && spec.isLoaded()) {
                try {
                    spec.save();
                } catch (IOException e) {
                    LOGGER.error("Could not save config after setting {}", String.join(".", path), e);
                }
            }
        }

        /** Takes the file's raw value when valid; false leaves the value to be reset. */
        @SuppressWarnings("unchecked")
        boolean accept(Object raw) {
            if (raw == null || !validator.test(raw)) {
                return false;
            }
            value = (T) convert(raw);
            return true;
        }

        Object convert(Object raw) {
            return raw;
        }

        void reset() {
            value = defaultValue;
        }

        String rangeComment() {
            return null;
        }

        String fullComment() {
            String range = rangeComment();
            String text = comment == null ? range : range == null ? comment : comment + "\n" + range;
            return text == null ? null : indent(text);
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(boolean defaultValue) {
            super(defaultValue, o -> o instanceof Boolean);
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        private final double min;
        private final double max;

        DoubleValue(double defaultValue, double min, double max) {
            // Any number in range passes and becomes a double, so 1 counts as 1.0; Forge's range
            // check wants a floating-point value and corrects an integer to the default.
            super(defaultValue, o -> o instanceof Number n && n.doubleValue() >= min && n.doubleValue() <= max);
            this.min = min;
            this.max = max;
        }

        @Override
        Object convert(Object raw) {
            return ((Number) raw).doubleValue();
        }

        @Override
        String rangeComment() {
            return "Range: " + min + " ~ " + max;
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        private final int min;
        private final int max;

        IntValue(int defaultValue, int min, int max) {
            super(defaultValue, o -> (o instanceof Integer || o instanceof Long)
                    && ((Number) o).longValue() >= min && ((Number) o).longValue() <= max);
            this.min = min;
            this.max = max;
        }

        @Override
        Object convert(Object raw) {
            return ((Number) raw).intValue();
        }

        @Override
        String rangeComment() {
            return "Range: " + min + " ~ " + max;
        }
    }

    public static class EnumValue<T extends Enum<T>> extends ConfigValue<T> {
        private final Class<T> type;

        EnumValue(T defaultValue) {
            super(defaultValue, o -> parse(defaultValue.getDeclaringClass(), o) != null);
            this.type = defaultValue.getDeclaringClass();
        }

        private static <E extends Enum<E>> E parse(Class<E> type, Object raw) {
            if (type.isInstance(raw)) {
                return type.cast(raw);
            }
            if (raw instanceof String s) {
                for (E e : type.getEnumConstants()) {
                    if (e.name().equalsIgnoreCase(s)) {
                        return e;
                    }
                }
            }
            return null;
        }

        @Override
        Object convert(Object raw) {
            return parse(type, raw);
        }

        @Override
        String rangeComment() {
            return "Allowed Values: " + Arrays.stream(type.getEnumConstants()).map(Enum::name).collect(Collectors.joining(", "));
        }
    }
}
