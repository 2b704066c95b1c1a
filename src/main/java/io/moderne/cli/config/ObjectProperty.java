package io.moderne.cli.config;

import java.nio.file.Path;
import java.util.function.BiFunction;
import java.util.function.Function;

import lombok.Getter;

import org.jspecify.annotations.Nullable;

/**
 * A property stored under one dotted name, converted between the form kept in the settings file
 * ({@code S}) and the value callers see ({@code T}).
 */
public class ObjectProperty<S, T> extends Property<T> {
    @Getter
    private final String propertyName;

    /**
     * Turns the stored form into the value; receives the property name and the stored form.
     */
    private final BiFunction<String, S, T> fromStored;
    /**
     * Never called with null; save passes null straight through to remove the key.
     */
    private final Function<T, S> toStored;

    public ObjectProperty(String propertyName, BiFunction<String, S, T> fromStored, Function<T, S> toStored) {
        this.propertyName = propertyName;
        this.fromStored = fromStored;
        this.toStored = toStored;
    }

    /**
     * A property whose value is stored as it is (strings, numbers, booleans, lists and maps).
     */
    @SuppressWarnings("unchecked")
    public ObjectProperty(String propertyName) {
        // The casts are unchecked, so a stored value of the wrong type fails where the caller uses
        // it, not here.
        this(propertyName, (name, stored) -> (T) stored, value -> (S) value);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void save(@Nullable Object value, Path configFile) {
        writeRaw(configFile, propertyName, value == null ? null : toStored.apply((T) value));
    }

    @Override
    @SuppressWarnings("unchecked")
    protected <V> @Nullable V load(Path configFile) {
        Object stored = readRaw(configFile, propertyName);
        // A missing key gives null without calling fromStored, and no default is applied here.
        return stored == null ? null : (V) fromStored.apply(propertyName, (S) stored);
    }
}
