package io.moderne.cli.config;

import io.moderne.cli.Repository;

import java.nio.file.Path;

import org.jspecify.annotations.Nullable;

/**
 * A setting read and written by the {@code config} commands, kept in the same settings files as
 * {@link Property}: globally, and per repository as a transient or a saved value.
 */
public abstract class ConfigProperty<T> {

    /**
     * Implementations get null when the value is to be removed from the file.
     */
    protected abstract void writeValue(@Nullable T value, Path configFile);

    protected abstract @Nullable T getValue(Path configFile);

    /**
     * The global value.
     */
    public @Nullable T get() {
        return getGlobal();
    }

    public @Nullable T getGlobal() {
        return getValue(Property.globalConfigFile());
    }

    public void setGlobal(@Nullable T value) {
        writeValue(value, Property.globalConfigFile());
    }

    /**
     * Sets a repository's value, saved (to be committed) or transient; null removes it.
     */
    public void setLocal(@Nullable T value, Path repositoryRoot, boolean save) {
        writeValue(value, save ? Property.savedConfigFile(repositoryRoot) : Property.transientConfigFile(repositoryRoot));
    }

    public @Nullable T getTransient(Repository repository) {
        return getValue(Property.transientConfigFile(repository.getRootDir()));
    }

    public @Nullable T getSaved(Repository repository) {
        return getValue(Property.savedConfigFile(repository.getRootDir()));
    }

    /**
     * The repository's own value, transient before saved.
     */
    public @Nullable T getLocal(Repository repository) {
        T value = getTransient(repository);
        return value != null ? value : getSaved(repository);
    }

    /**
     * The value that applies to a repository (its own, else the global one), or the global value
     * for a null repository.
     */
    public @Nullable T get(@Nullable Repository repository) {
        // No default applies on this path: with no transient, saved or global value, the result is
        // null.
        T value = repository == null ? null : getLocal(repository);
        return value != null ? value : getGlobal();
    }

    /**
     * A config property over a stored {@link ObjectProperty}.
     */
    public static <T> ConfigProperty<T> of(ObjectProperty<?, T> property) {
        // Both directions go through the property's save and load, so its stored-form conversion
        // applies, but its own default is never consulted.
        return new ConfigProperty<>() {
            @Override
            protected void writeValue(@Nullable T value, Path configFile) {
                property.save(value, configFile);
            }

            @Override
            protected @Nullable T getValue(Path configFile) {
                return property.load(configFile);
            }
        };
    }
}
