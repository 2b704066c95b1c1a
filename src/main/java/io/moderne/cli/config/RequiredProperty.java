package io.moderne.cli.config;

import io.moderne.cli.CommandException;
import io.moderne.cli.RepositoryDirectory;
import io.moderne.organizations.RepositorySpec;

import java.nio.file.Path;
import java.util.List;

import lombok.Getter;

import org.jspecify.annotations.Nullable;

/**
 * A property that commands cannot work without: reading it when nothing is configured fails with
 * a message and suggestions on how to configure it.
 */
public final class RequiredProperty<T> {
    @Getter
    private final Property<T> property;

    @Getter
    private final String notConfiguredMessage;

    @Getter
    private final List<String> suggestions;

    private RequiredProperty(Property<T> property, String notConfiguredMessage, List<String> suggestions) {
        this.property = property;
        this.notConfiguredMessage = notConfiguredMessage;
        this.suggestions = suggestions;
    }

    /**
     * List.of copies the suggestions. A null suggestion throws NullPointerException here, when the
     * property is defined, rather than later when the message is shown.
     */
    public static <T> RequiredProperty<T> require(Property<T> property, String notConfiguredMessage, String... suggestions) {
        return new RequiredProperty<>(property, notConfiguredMessage, List.of(suggestions));
    }

    /**
     * Tests for a value without throwing, for callers that have a fallback.
     */
    public boolean isPresent() {
        return property.get() != null;
    }

    public boolean isPresent(@Nullable RepositorySpec<RepositoryDirectory.Partition> repositorySpec) {
        return property.get(repositorySpec) != null;
    }

    /**
     * The global value.
     *
     * @throws CommandException when nothing is configured.
     */
    public T get() {
        return orFail(property.get());
    }

    /**
     * The value that applies to the spec's repository.
     *
     * @throws CommandException when nothing is configured.
     */
    public T get(@Nullable RepositorySpec<RepositoryDirectory.Partition> repositorySpec) {
        return orFail(property.get(repositorySpec));
    }

    public void set(@Nullable T value) {
        property.set(value);
    }

    /**
     * Writes go straight to the wrapped property, so null is accepted here even though the reads
     * require a value.
     */
    public void setLocal(@Nullable T value, Path repositoryRoot, boolean save) {
        property.setLocal(value, repositoryRoot, save);
    }

    /**
     * Every failed read reports the same message and suggestions, whether the global value or a
     * spec's value was asked for.
     */
    private T orFail(@Nullable T value) {
        if (value == null) {
            throw new CommandException(notConfiguredMessage, suggestions.toArray(new String[0]));
        }
        return value;
    }
}
