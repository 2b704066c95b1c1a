package io.moderne.cli.config;

import java.nio.file.Path;

import lombok.Getter;

import org.jspecify.annotations.Nullable;

/**
 * A config property that is only ever set globally; reads and writes go to the underlying
 * property's global value.
 */
public class GlobalConfig<T> extends ConfigProperty<T> {
    @Getter
    private final ConfigProperty<T> property;

    public GlobalConfig(ConfigProperty<T> property) {
        this.property = property;
    }

    @Override
    protected void writeValue(@Nullable T value, Path configFile) {
        // Delegating both ways means setGlobal and getGlobal here reach the same global file as
        // the wrapped property.
        property.writeValue(value, configFile);
    }

    @Override
    protected @Nullable T getValue(Path configFile) {
        return property.getValue(configFile);
    }

    @Override
    public void setLocal(@Nullable T value, Path repositoryRoot, boolean save) {
        // The repository root and save flag are ignored, so a local set becomes a global set.
        setGlobal(value);
    }
}
