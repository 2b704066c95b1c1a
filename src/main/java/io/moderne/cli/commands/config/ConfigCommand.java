/*
 * Extends the global configuration commands so that, when --local is given, each write goes to
 * every repository found under that path instead of the global config. Picocli leaves the
 * repositories group null unless its options are present, and each overridden method branches on
 * that. On null it falls through to GlobalConfigCommand; otherwise it searches a RepositoryGroup
 * and writes per repository, transiently or, with --save, into .modernecfg. The overrides are
 * final, and the alias methods in GlobalConfigCommand funnel into them, so every alias picks up
 * the per-repository path. showValue prints the global value and then each repository whose own
 * value differs from it.
 */
package io.moderne.cli.commands.config;

import io.moderne.cli.ui.ModerneColors;
import io.moderne.cli.Repository;
import io.moderne.cli.RepositoryDirectory;
import io.moderne.cli.RepositoryGroup;
import io.moderne.cli.commands.RepositorySelector;
import io.moderne.cli.config.ConfigProperty;
import io.moderne.cli.config.GlobalConfig;
import io.moderne.cli.config.Property;
import io.moderne.cli.ui.IndentProgressBar;

import java.io.PrintWriter;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.UnaryOperator;

import lombok.SneakyThrows;
import org.openrewrite.internal.lang.Nullable;
import org.openrewrite.polyglot.NoopProgressBar;
import org.openrewrite.polyglot.ProgressBar;

import picocli.CommandLine;

import static org.fusesource.jansi.Ansi.ansi;

/**
 * A GlobalConfigCommand with the added ability to be applied to specific repositories.
 */
public class ConfigCommand extends GlobalConfigCommand {

    /**
     * Picocli argument group for repository scope; --local is required inside this non-exclusive
     * group, so the selector options cannot be given without it.
     */
    public static class RepositoryLevelConfiguration {
        @CommandLine.Option(names = "--local",
                required = true,
                description = "Configuration relevant to a specific group of repositories.")
        public Path local;

        @CommandLine.ArgGroup(exclusive = false, multiplicity = "0..*")
        public RepositorySelector repositorySelector;
    }

    @Nullable
    @CommandLine.ArgGroup(exclusive = false)
    public RepositoryLevelConfiguration repositories;

    /**
     * Passed as the last argument of setLocal: false writes the repository's transient .moderne/
     * configuration, and true writes .modernecfg, matching the two sources that showValue reports.
     */
    @CommandLine.Option(names = "--save", description = "When applied to a group of repositories, indicates that the configuration " +
            "should be placed in a @|bold .modernecfg|@ which can be committed to source control. When applied to global configuration, " +
            "this option has no effect.", defaultValue = "false")
    public boolean save;

    @Override
    protected final <T> void setValue(ConfigProperty<T> property, @Nullable T value) {
        if (repositories != null) {
            // Repositories are searched afresh on each call, and every match receives the same
            // value; when spec is null, a NoopProgressBar is passed instead of createProgressBar.
            for (Repository repository : new RepositoryGroup(repositories.local, repositories.repositorySelector)
                    .findRepositories(spec == null ? new NoopProgressBar(): createProgressBar())) {
                property.setLocal(value, repository.getRootDir(), save);
            }
            // Returning here keeps a --local write from also touching the global config.
            return;
        }

        super.setValue(property, value);
    }

    /**
     * With --local, the {@link Property} is written to every matched repository, as in setValue.
     */
    @Override
    protected final <T> void setProperty(Property<T> property, @Nullable T value) {
        if (repositories != null) {
            for (Repository repository : new RepositoryGroup(repositories.local, repositories.repositorySelector)
                    .findRepositories(spec == null ? new NoopProgressBar() : createProgressBar())) {
                property.setLocal(value, repository.getRootDir(), save);
            }
            return;
        }
        super.setProperty(property, value);
    }

    /**
     * With --local, each repository is mapped from its own value (transient, then saved).
     */
    @Override
    protected final <T> void updateProperty(Property<T> property, UnaryOperator<@Nullable T> mapValue) {
        if (repositories != null) {
            for (Repository repository : new RepositoryGroup(repositories.local, repositories.repositorySelector)
                    .findRepositories(spec == null ? new NoopProgressBar() : createProgressBar())) {
                // Each repository is mapped from its own current value, so repositories holding
                // different values can end up with different results.
                T local = property.getLocal(new RepositoryDirectory(repository.getRootDir()));
                property.setLocal(mapValue.apply(local), repository.getRootDir(), save);
            }
            return;
        }
        super.updateProperty(property, mapValue);
    }

    @Override
    protected final <T> void updateValue(ConfigProperty<T> property, UnaryOperator<@Nullable T> mapValue) {
        if (repositories != null) {
            for (Repository repository : new RepositoryGroup(repositories.local, repositories.repositorySelector)
                    .findRepositories(spec == null ? new NoopProgressBar(): createProgressBar())) {
                // This is the same per-repository mapping as updateProperty, but the current value
                // is read by passing the Repository itself rather than a RepositoryDirectory.
                property.setLocal(mapValue.apply(property.getLocal(repository)), repository.getRootDir(), save);
            }
            return;
        }

        super.updateValue(property, mapValue);
    }

    @Override
    @SneakyThrows
    public final <T> void showValue(ConfigProperty<T> property, String noValue, Function<T, Object> value) {
        // GlobalConfig wrappers are unwrapped so that the global, transient and saved lookups
        // below all go to the underlying property.
        if (property instanceof GlobalConfig) {
            property = ((GlobalConfig<T>) property).getProperty();
        }

        PrintWriter out = spec.commandLine().getOut();

        boolean hasOutput = false;

        @Nullable T global;
        if ((global = property.getGlobal()) != null) {
            out.println(ModerneColors.Yellow.highlight(">") + " Set globally for all repositories");
            // Each line break in the value becomes a line separator plus four spaces, so a
            // two-line value a/b prints as "    a" and "    b", followed by a blank line.
            out.println("    " + value.apply(global).toString().replaceAll("\\R", System.lineSeparator() + "    ") +
                    System.lineSeparator());
            hasOutput = true;
        }

        // These flags collect across every matched repository, including those left unlisted
        // because they equal the global value, and later decide which delete hints are offered.
        boolean hasTransient = false;
        boolean hasSaved = false;
        if (repositories != null) {
            try (ProgressBar progressBar = createProgressBar();
                 IndentProgressBar indentBar = new IndentProgressBar(progressBar)) {
                // The progress bar created above serves only the indented output; the search
                // itself reports to a NoopProgressBar, and try-with-resources closes both bars
                // after the loop.
                for (Repository repository : new RepositoryGroup(repositories.local, repositories.repositorySelector)
                        .findRepositories(new NoopProgressBar())) {
                    T transientValue = property.getTransient(repository);
                    T savedValue = property.getSaved(repository);

                    hasTransient |= transientValue != null;
                    hasSaved |= savedValue != null;

                    // A repository is listed only when its saved or transient value differs from
                    // the global one by Objects.equals; for example, with global X, a repository
                    // whose .moderne/ holds X and whose .modernecfg is empty is skipped.
                    if ((savedValue != null && !Objects.equals(savedValue, global)) ||
                            (transientValue != null && !Objects.equals(transientValue, global))) {
                        hasOutput = true;
                        // refresh() is called on the repository before its ANSI label is printed,
                        // and the lines that follow stay indented under it until unindent.
                        indentBar.intermediateResult(ModerneColors.Yellow.highlight(">") + " " + repository.refresh().toAnsi());
                        indentBar.indent();

                        if (transientValue != null) {
                            indentBar.intermediateResult(ansi()
                                    .render(String.format("Locally configured in @|bold .moderne/|@: %s", value.apply(transientValue).toString())).toString());
                        }

                        if (savedValue != null) {
                            indentBar.intermediateResult(ansi()
                                    .render(String.format("Locally configured in @|bold .modernecfg|@: %s", value.apply(savedValue).toString())).toString());
                        }

                        if (transientValue != null && savedValue != null) {
                            indentBar.intermediateResult(ansi()
                                    .render("(NOTE: Configuration in the repository's @|bold .moderne/|@ folder takes precedence over @|bold .modernecfg|@)")
                                    .toString());
                        }

                        indentBar.unindent();
                    }
                }
            }
        }

        // noValue is printed only when neither a global value nor any differing repository value
        // was printed.
        if (!hasOutput) {
            out.println(noValue);
        }

        List<Object> nextSteps = new ArrayList<>();
        if (hasSubcommand("edit")) {
            nextSteps.add(ansi().render(String.format("Run @|bold %s|@ to change this configuration", fullCommandName("edit"))));
        }

        // Delete hints depend on scope: without --local the user is pointed to --local; with it,
        // one hint is added per kind of local value found; and a global hint is added whenever a
        // global value exists.
        if (hasSubcommand("delete")) {
            if (repositories == null) {
                nextSteps.add(ansi().render("Add @|bold --local <path-to-local-repos>|@ to see repository-specific values"));
            } else {
                if (hasSaved) {
                    nextSteps.add(ansi().render(String.format("Run @|bold %s --local %s --save|@ to delete configured saved to @|bold .modernecfg|@", fullCommandName("delete"), repositories.local)));
                }

                if (hasTransient) {
                    nextSteps.add(ansi().render(String.format("Run @|bold %s --local %s|@ to delete transient configuration in repository @|bold .moderne/|@ directories", fullCommandName("delete"), repositories.local)));
                }
            }

            if (global != null) {
                nextSteps.add(ansi().render(String.format("Run @|bold %s|@ to delete global configuration", fullCommandName("delete"))));
            }
        }

        // The list may be empty when the command has neither an edit nor a delete subcommand.
        printNextSteps(nextSteps);
    }
}
