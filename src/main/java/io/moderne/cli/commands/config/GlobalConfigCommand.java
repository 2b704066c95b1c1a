/*
 * Supplies the shared plumbing for config subcommands that work on the global configuration:
 * writing, mapping and clearing ConfigProperty and Property values, and printing them with
 * follow-up hints. setValue, updateValue, setProperty and updateProperty are the only methods that
 * write, and every other method that changes a value calls into them. That is why ConfigCommand
 * can redirect all writes to repositories by overriding just those four. The show methods print
 * the global value or a noValue message, then build a list of next steps from whichever edit and
 * delete subcommands exist.
 */
package io.moderne.cli.commands.config;

import io.moderne.cli.ui.ModerneColors;
import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.config.ArtifactStore;
import io.moderne.cli.config.ConfigProperty;
import io.moderne.cli.config.GlobalConfig;
import io.moderne.cli.config.Property;
import io.moderne.cli.config.RequiredProperty;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.UnaryOperator;

import org.openrewrite.internal.lang.Nullable;

import static org.fusesource.jansi.Ansi.ansi;

/**
 * A command which applies configuration to the global config.
 */
public class GlobalConfigCommand extends StandardCommand {
    protected <T> void setValue(ConfigProperty<T> property, @Nullable T value) {
        property.setGlobal(value);
    }

    /**
     * The mapper receives the current global value, and its result is stored in its place.
     */
    protected <T> void updateValue(ConfigProperty<T> property, UnaryOperator<@Nullable T> mapValue) {
        property.setGlobal(mapValue.apply(property.getGlobal()));
    }

    /**
     * The GlobalConfig wrapper is unwrapped first and the call then dispatches to updateValue, so
     * an override in ConfigCommand still applies.
     */
    protected final <T> void updateScopedValue(GlobalConfig<T> property, UnaryOperator<T> mapValue) {
        updateValue(property.getProperty(), mapValue);
    }

    /**
     * Clearing is storing null, so with ConfigCommand and --local it clears each matched
     * repository instead of the global value.
     */
    protected final void clearValue(ConfigProperty<?> property) {
        setValue(property, null);
    }

    /**
     * Sets a {@link Property} globally; null removes it. ConfigCommand writes per repository instead
     * when --local is given.
     */
    protected <T> void setProperty(Property<T> property, @Nullable T value) {
        property.set(value);
    }

    /**
     * The mapper receives the current value (null when nothing is set) and may return null to
     * remove it.
     */
    protected <T> void updateProperty(Property<T> property, UnaryOperator<@Nullable T> mapValue) {
        property.set(mapValue.apply(property.get()));
    }

    /**
     * Other names the commands use for {@link #setProperty(Property, Object)}.
     */
    protected final <T> void saveProperty(Property<T> property, @Nullable T value) {
        setProperty(property, value);
    }

    protected final <T> void editProperty(Property<T> property, @Nullable T value) {
        setProperty(property, value);
    }

    /**
     * This two-argument overload stores the value like setProperty; the one-argument calls with a
     * list of hints, as in the show methods, resolve to a different method.
     */
    protected final <T> void printNextSteps(Property<T> property, @Nullable T value) {
        setProperty(property, value);
    }

    /**
     * Removing is setting null, so it follows the same global or per-repository path as setProperty.
     */
    protected final <T> void removeProperty(Property<T> property) {
        setProperty(property, null);
    }

    protected final <T> void deleteProperty(Property<T> property) {
        removeProperty(property);
    }

    /**
     * Shows a required property like any other: nothing configured gives {@code noValue}, not a failure.
     */
    public <T> void showProperty(RequiredProperty<T> property, String noValue, Function<T, Object> value) {
        showProperty(property.getProperty(), noValue, value);
    }

    /**
     * Prints the value that applies globally (the stored value, else the property's default),
     * or {@code noValue} (which may hold {@code @|...|@} markup) when there is none.
     */
    public <T> void showProperty(Property<T> property, String noValue, Function<T, Object> value) {
        // ConfigCommand does not override this method, so even with --local only the global value
        // of a Property is printed.
        PrintWriter out = spec.commandLine().getOut();
        @Nullable T global = property.get();
        if (global != null) {
            out.println(ModerneColors.Yellow.highlight(">") + " Set globally for all repositories");
            // Multi-line values keep a four-space indent on every line, and a blank line follows.
            out.println("    " + value.apply(global).toString().replaceAll("\\R", System.lineSeparator() + "    ") +
                    System.lineSeparator());
        } else {
            out.println(ansi().render(noValue));
        }

        List<Object> nextSteps = new ArrayList<>();
        if (hasSubcommand("edit")) {
            nextSteps.add(ansi().render(String.format("Run @|bold %s|@ to change this configuration", fullCommandName("edit"))));
        }
        // The delete hint appears only when something is stored globally, since otherwise there is
        // nothing to delete.
        if (global != null && hasSubcommand("delete")) {
            nextSteps.add(ansi().render(String.format("Run @|bold %s|@ to delete global configuration", fullCommandName("delete"))));
        }
        printNextSteps(nextSteps);
    }

    public <T> void showValue(ConfigProperty<T> property, String noValue, Function<T, Object> value) {
        // Unwrapping GlobalConfig makes getGlobal below read the underlying property.
        if (property instanceof GlobalConfig) {
            property = ((GlobalConfig<T>) property).getProperty();
        }

        PrintWriter out = spec.commandLine().getOut();

        boolean hasOutput = false;

        @Nullable T global;
        if ((global = property.getGlobal()) != null) {
            out.println(ModerneColors.Yellow.highlight(">") + " Set globally for all repositories");
            out.println("    " + value.apply(global).toString().replaceAll("\\R", System.lineSeparator() + "    ") +
                    System.lineSeparator());
            hasOutput = true;
        }

        if (!hasOutput) {
            out.println(ansi().render(noValue));
        }

        List<Object> nextSteps = new ArrayList<>();
        if (hasSubcommand("edit")) {
            nextSteps.add(ansi().render(String.format("Run @|bold %s|@ to change this configuration", fullCommandName("edit"))));
        }

        // With a delete subcommand available, the user is always pointed at --local for repository
        // values, because this method prints only the global value; ConfigCommand overrides it to
        // list repositories.
        if (hasSubcommand("delete")) {
            nextSteps.add(ansi().render("Add @|bold --local <path-to-local-repos>|@ to see repository-specific values"));
            if (global != null) {
                nextSteps.add(ansi().render(String.format("Run @|bold %s|@ to delete global configuration", fullCommandName("delete"))));
            }
        }

        printNextSteps(nextSteps);
    }

    /**
     * Other names the config commands use for {@link #setProperty}, {@link #removeProperty},
     * {@link #updateProperty} and {@link #showProperty}.
     */
    protected final <T> void set(Property<T> property, @Nullable T value) {
        // Because every alias forwards rather than writing itself, overriding the four storage
        // methods is enough to change them all.
        setProperty(property, value);
    }

    /**
     * RequiredProperty overloads unwrap to the plain Property before delegating.
     */
    protected final <T> void set(RequiredProperty<T> property, @Nullable T value) {
        setProperty(property.getProperty(), value);
    }

    protected final <T> void save(Property<T> property, @Nullable T value) {
        setProperty(property, value);
    }

    protected final <T> void updateConfig(Property<T> property, @Nullable T value) {
        setProperty(property, value);
    }

    /**
     * This overload accepts only a RequiredProperty of ArtifactStore, while the mapper overload of
     * updateStore below works for any type.
     */
    protected final void updateStore(RequiredProperty<ArtifactStore> property, @Nullable ArtifactStore value) {
        setProperty(property.getProperty(), value);
    }

    protected final <T> void saveConfigurations(Property<T> property, @Nullable T value) {
        setProperty(property, value);
    }

    protected final void clear(Property<?> property) {
        removeProperty(property);
    }

    protected final void clear(RequiredProperty<?> property) {
        removeProperty(property.getProperty());
    }

    protected final void delete(Property<?> property) {
        removeProperty(property);
    }

    protected final void removeConfig(Property<?> property) {
        removeProperty(property);
    }

    protected final <T> void update(RequiredProperty<T> property, UnaryOperator<@Nullable T> mapValue) {
        updateProperty(property.getProperty(), mapValue);
    }

    protected final <T> void updateStore(RequiredProperty<T> property, UnaryOperator<@Nullable T> mapValue) {
        updateProperty(property.getProperty(), mapValue);
    }

    protected final <T> void updateConfig(RequiredProperty<T> property, UnaryOperator<@Nullable T> mapValue) {
        updateProperty(property.getProperty(), mapValue);
    }

    protected final <T> void showConfig(RequiredProperty<T> property, String noValue, Function<T, Object> value) {
        showProperty(property, noValue, value);
    }

    protected final <T> void show(Property<T> property, String noValue, Function<T, Object> value) {
        showProperty(property, noValue, value);
    }

    protected final <T> void show(RequiredProperty<T> property, String noValue, Function<T, Object> value) {
        showProperty(property, noValue, value);
    }

    protected final <T> void printStore(RequiredProperty<T> property, String noValue, Function<T, Object> value) {
        showProperty(property, noValue, value);
    }

    protected final <T> void printProperty(Property<T> property, String noValue, Function<T, Object> value) {
        showProperty(property, noValue, value);
    }

    protected final <T> void printSingle(Property<T> property, String noValue, Function<T, Object> value) {
        showProperty(property, noValue, value);
    }

    protected final <T> void showConfig(Property<T> property, String noValue, Function<T, Object> value) {
        showProperty(property, noValue, value);
    }

    protected final <T> void showConfigurations(Property<T> property, String noValue, Function<T, Object> value) {
        showProperty(property, noValue, value);
    }

    /**
     * Prints one value of a group of settings shown together (or {@code noValue}), with no next
     * steps; {@link #checkConfigured(boolean)} prints those once for the group.
     */
    protected final <T> void printPropertyValue(Property<T> property, String noValue, Function<T, Object> value) {
        PrintWriter out = spec.commandLine().getOut();
        @Nullable T global = property.get();
        // Unlike showProperty, line breaks in the value are not re-indented, so for a two-line
        // value only the first line gets the four spaces.
        out.println(global == null ? ansi().render(noValue) : "    " + value.apply(global));
    }

    /**
     * The next steps after a group of values shown with {@link #printPropertyValue}.
     */
    protected final void checkConfigured(boolean configured) {
        List<Object> nextSteps = new ArrayList<>();
        if (hasSubcommand("edit")) {
            nextSteps.add(ansi().render(String.format("Run @|bold %s|@ to change this configuration", fullCommandName("edit"))));
        }
        // The caller passes whether any value in the group was set, which decides whether the
        // delete hint appears, as global != null does in showProperty.
        if (configured && hasSubcommand("delete")) {
            nextSteps.add(ansi().render(String.format("Run @|bold %s|@ to delete global configuration", fullCommandName("delete"))));
        }
        printNextSteps(nextSteps);
    }

    /**
     * Prints a computed list (e.g. detected installations), or {@code noValue} when the property
     * gives none.
     */
    protected final <T> void listProperty(Property<T> property, String noValue, Function<T, Object> value) {
        PrintWriter out = spec.commandLine().getOut();
        @Nullable T list = property.get();
        // The value is printed without indentation, while noValue is rendered so that its Jansi
        // markup becomes styling.
        out.println(list == null ? ansi().render(noValue) : value.apply(list));
    }

    /**
     * Shows the values about to be stored.
     */
    protected final void printNameValueSingle(@Nullable List<String> values) {
        // Null or empty lists print nothing; otherwise the values are joined by spaces after a
        // four-space indent, so ["a", "b"] prints "    a b".
        if (values != null && !values.isEmpty()) {
            spec.commandLine().getOut().println("    " + String.join(" ", values));
        }
    }
}
