package io.moderne.cli.config;

import io.moderne.cli.CommandException;
import io.moderne.cli.RepositoryDirectory;
import io.moderne.organizations.RepositorySpec;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.representer.Representer;

/**
 * A setting kept in a YAML settings file. A dotted property name such as {@code java.options}
 * is a path of nested mappings ({@code java:} then {@code options:}).
 * <p>
 * A value can be kept in three places. Global settings live in {@code moderne.yml} in the
 * {@link ConfigurationDirectory}; each repository can hold a saved value in
 * {@code .moderne/moderne.yml} (meant to be committed) and a transient value in
 * {@code .moderne/cli/moderne.yml}. For a repository the transient value wins over the saved one,
 * which wins over the global one, which wins over {@link #getDefault()}.
 *
 * @param <T> The type of the value.
 */
public abstract class Property<T> {

    /**
     * The value used when nothing is stored.
     */
    public @Nullable Object getDefault() {
        return null;
    }

    /**
     * Writes the value into the given settings file; null removes it.
     */
    protected abstract void save(@Nullable Object value, Path configFile);

    /**
     * Reads the value from the given settings file, or null when it isn't there.
     */
    protected abstract <V> @Nullable V load(Path configFile);

    /**
     * The global value, or the default when none is stored.
     */
    @SuppressWarnings("unchecked")
    public @Nullable T get() {
        // A stored value always wins over the default; with neither, the result is null.
        T value = load(globalConfigFile());
        return value != null ? value : (T) getDefault();
    }

    /**
     * The value that applies to a repository: transient, then saved, then global, then default.
     */
    public @Nullable T get(@Nullable RepositoryDirectory repository) {
        if (repository != null) {
            T local = getLocal(repository);
            if (local != null) {
                return local;
            }
        }
        // Falls through to the global lookup, so the default still applies to a repository with no
        // value of its own.
        return get();
    }

    /**
     * The value that applies to the repository the spec is materialized in, or the global value
     * when it isn't materialized.
     */
    public @Nullable T get(@Nullable RepositorySpec<RepositoryDirectory.Partition> repositorySpec) {
        // A null spec and a spec that isn't materialized both read the global value.
        RepositoryDirectory.Partition partition = repositorySpec == null ? null : repositorySpec.getMaterialized();
        return get(partition == null ? null : partition.getDirectory());
    }

    /**
     * The repository's own value, transient before saved; null when it has neither.
     */
    public @Nullable T getLocal(RepositoryDirectory repository) {
        T value = getLocalTransient(repository);
        return value != null ? value : getLocalSaved(repository);
    }

    public @Nullable T getLocalSaved(RepositoryDirectory repository) {
        return load(savedConfigFile(repository.getRootDir()));
    }

    public @Nullable T getLocalTransient(RepositoryDirectory repository) {
        return load(transientConfigFile(repository.getRootDir()));
    }

    /**
     * Sets the global value; null removes it.
     */
    public void set(@Nullable T value) {
        save(value, globalConfigFile());
    }

    /**
     * Sets a repository's value, in its saved file when {@code save} is true, otherwise in its
     * transient file; null removes it.
     */
    public void setLocal(@Nullable T value, Path repositoryRoot, boolean save) {
        save(value, save ? savedConfigFile(repositoryRoot) : transientConfigFile(repositoryRoot));
    }

    public static Path globalConfigFile() {
        return ConfigurationDirectory.dotModerne().resolve("moderne.yml");
    }

    public static Path savedConfigFile(Path repositoryRoot) {
        // For example, root /work/app gives /work/app/.moderne/moderne.yml.
        return repositoryRoot.resolve(".moderne").resolve("moderne.yml");
    }

    public static Path transientConfigFile(Path repositoryRoot) {
        // Lies inside the saved file's .moderne directory, under cli.
        return repositoryRoot.resolve(".moderne").resolve("cli").resolve("moderne.yml");
    }

    /**
     * Reads the raw value at the dotted path, or null when the file or any part of the path is
     * missing.
     */
    static @Nullable Object readRaw(Path configFile, String propertyName) {
        Object current = readFile(configFile);
        // The name is split on literal dots, e.g. "java.options" gives java, then options.
        for (String part : propertyName.split("\\.")) {
            // A scalar where a mapping is needed, e.g. a value at java while reading java.options,
            // yields null.
            if (!(current instanceof Map<?, ?> map)) {
                return null;
            }
            current = map.get(part);
        }
        return current;
    }

    /**
     * Writes the raw value at the dotted path. Null removes the key, and mappings left empty by
     * the removal are removed too; a file left empty is deleted.
     */
    static synchronized void writeRaw(Path configFile, String propertyName, @Nullable Object value) {
        // Synchronized on the Property class, so read-modify-write cycles in this process run one
        // at a time; the whole file is read, changed and rewritten.
        Map<String, Object> root = readFile(configFile);
        String[] parts = propertyName.split("\\.");
        if (value == null) {
            // Nothing was removed, so the file is neither rewritten nor deleted.
            if (!remove(root, parts, 0)) {
                return;
            }
        } else {
            Map<String, Object> current = root;
            for (int i = 0; i < parts.length - 1; i++) {
                // Missing intermediate mappings are created, and a scalar in the way is replaced.
                current = childMap(current, parts[i]);
            }
            // Overwrites any existing value, including a whole mapping under the last part.
            current.put(parts[parts.length - 1], value);
        }
        writeFile(configFile, root);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> childMap(Map<String, Object> parent, String key) {
        Object child = parent.get(key);
        if (child instanceof Map) {
            return (Map<String, Object>) child;
        }
        // A scalar standing where a mapping is needed is replaced by the mapping.
        Map<String, Object> map = new LinkedHashMap<>();
        parent.put(key, map);
        return map;
    }

    @SuppressWarnings("unchecked")
    private static boolean remove(Map<String, Object> map, String[] parts, int index) {
        // A key that holds YAML null is removed but reported as not removed, so the file is not
        // rewritten.
        if (index == parts.length - 1) {
            return map.remove(parts[index]) != null;
        }
        Object child = map.get(parts[index]);
        if (!(child instanceof Map)) {
            return false;
        }
        boolean removed = remove((Map<String, Object>) child, parts, index + 1);
        // Prunes emptied parents from the bottom up, e.g. removing a.b from {a: {b: 1}} leaves {},
        // and writeFile then deletes the file.
        if (removed && ((Map<String, Object>) child).isEmpty()) {
            map.remove(parts[index]);
        }
        return removed;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> readFile(Path configFile) {
        // A missing file, or a directory at that path, reads as no settings.
        if (!Files.isRegularFile(configFile)) {
            return new LinkedHashMap<>();
        }
        try (Reader reader = Files.newBufferedReader(configFile)) {
            // SafeConstructor builds only standard YAML types (maps, lists, scalars), never
            // arbitrary Java objects.
            Object loaded = new Yaml(new SafeConstructor(new LoaderOptions())).load(reader);
            // An empty file loads as null and counts as no settings.
            if (loaded == null) {
                return new LinkedHashMap<>();
            }
            if (!(loaded instanceof Map)) {
                throw new CommandException("The configuration file " + configFile + " does not hold a mapping of settings.");
            }
            return (Map<String, Object>) loaded;
        } catch (IOException e) {
            throw new CommandException("Unable to read the configuration file " + configFile, e);
        } catch (RuntimeException e) {
            // Rethrown unchanged so the mapping error above keeps its own message instead of being
            // wrapped as a parse error.
            if (e instanceof CommandException) {
                throw e;
            }
            throw new CommandException("Unable to parse the configuration file " + configFile, e);
        }
    }

    private static void writeFile(Path configFile, Map<String, Object> root) {
        try {
            // A file left with no settings is deleted rather than written as an empty mapping.
            if (root.isEmpty()) {
                Files.deleteIfExists(configFile);
                return;
            }
            // A bare file name has no parent until it is made absolute, so getParent would return
            // null.
            Files.createDirectories(configFile.toAbsolutePath().getParent());
            DumperOptions options = new DumperOptions();
            options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
            options.setIndent(2);
            Yaml yaml = new Yaml(new Representer(options), options);
            // Written beside the target and moved over it, so a reader never sees half a file.
            Path temp = Files.createTempFile(configFile.toAbsolutePath().getParent(), configFile.getFileName().toString(), ".tmp");
            try (Writer writer = Files.newBufferedWriter(temp)) {
                yaml.dump(toPlain(root), writer);
            }
            // Where atomic moves are unsupported, this throws an IOException, reported as a
            // CommandException.
            Files.move(temp, configFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new CommandException("Unable to write the configuration file " + configFile, e);
        }
    }

    /**
     * Copies a value into plain maps, lists and scalars, so only types YAML can read back are
     * written.
     */
    private static @Nullable Object toPlain(@Nullable Object value) {
        if (value instanceof Map<?, ?> map) {
            Map<String, Object> copy = new LinkedHashMap<>();
            // Null map values are dropped, and keys become strings, e.g. key 1 is written as "1".
            map.forEach((k, v) -> {
                if (v != null) {
                    copy.put(String.valueOf(k), toPlain(v));
                }
            });
            return copy;
        } else if (value instanceof Iterable<?> iterable) {
            List<Object> copy = new ArrayList<>();
            // List entries keep their nulls.
            iterable.forEach(v -> copy.add(toPlain(v)));
            return copy;
        } else if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean) {
            return value;
        }
        // Other types are written as their toString text and load back as strings.
        return value.toString();
    }
}
