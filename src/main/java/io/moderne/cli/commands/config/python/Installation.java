/*
 * Defines the Python "installation" command group, with edit, list and delete subcommands for the
 * global list of extra Python locations in PythonInstallation.LOCATIONS. Edit stores the given
 * paths and delete removes the property; neither touches any other installation state. List wraps
 * PythonInstallation.installed in a read-only Property and has showProperty print the matching
 * installations as aligned columns, filtered by --named, with a note on each installation that
 * fails the minimum-version check.
 */
package io.moderne.cli.commands.config.python;

import io.moderne.cli.RepositoryDirectory;
import io.moderne.cli.build.PythonInstallation;
import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.commands.config.GlobalConfigCommand;
import io.moderne.cli.config.Property;
import io.moderne.organizations.RepositorySpec;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jspecify.annotations.Nullable;
import org.openrewrite.internal.StringUtils;

import picocli.CommandLine;

@CommandLine.Command(
        name = "installation",
        header = "Configures locations of Python that can be used by build tools.",
        description = "Must be configured before you can run the build command if Python is installed in non-standard locations.",
        subcommands = {
                Installation.Edit.class,
                Installation.Delete.class,
                Installation.ListPython.class
        }
)
public class Installation extends StandardCommand {

    @CommandLine.Command(name = "edit",
            header = "Configures locations of Python that can be used by build tools.",
            description = "Must be configured before you can run the build command if Python is installed in non-standard locations.")
    static class Edit extends GlobalConfigCommand {
        /**
         * index 0..* gathers every positional argument, and arity 1..* makes picocli reject the
         * command when no path is supplied.
         */
        @CommandLine.Parameters(index = "0..*", arity = "1..*", description = "Paths to Python installations, given as either the installation directory (e.g. \"C:\\Program Files\\Python314\") or the Python executable itself (e.g. /usr/local/bin/python3). Quote any path that contains spaces.")
        List<Path> pythonInstallations;

        @Override
        public void run() {
            printAction("Configuring extra Python installations");
            // All paths are stored together as the single value of the LOCATIONS property.
            printNextSteps(PythonInstallation.LOCATIONS, pythonInstallations);
        }
    }

    @CommandLine.Command(name = "list",
            header = "Displays the detected and configured Python installations in the order in which they will be selected, " +
                    "constrained by versions detected from a particular repository.",
            descriptionHeading = "%n")
    static class ListPython extends GlobalConfigCommand {
        /**
         * A null value disables filtering; otherwise an installation is kept only if its names
         * list contains this exact string.
         */
        @CommandLine.Option(names = "--named", description = "Filter the list of Python installations to a specific version.")
        private @Nullable String named;

        @Override
        public void run() {
            printAction("Listing available Python installations");

            // An anonymous Property whose save and load throw, so nothing is read from or written
            // to a config file; the get overloads compute the installations each time they are
            // called.
            showProperty(new Property<List<PythonInstallation>>() {
                        @Override
                        protected void save(@Nullable Object values, Path configFile) {
                            throw new UnsupportedOperationException("This property is read-only");
                        }

                        @Override
                        protected @Nullable Object load(Path configFile) {
                            throw new UnsupportedOperationException("Should not be called");
                        }

                        @Override
                        public @Nullable List<PythonInstallation> get() {
                            // A null spec asks for the installations without constraints from any
                            // repository.
                            return PythonInstallation.installed(null);
                        }

                        @Override
                        public List<PythonInstallation> get(@Nullable RepositoryDirectory repository) {
                            // The cast selects the installed overload that takes a RepositorySpec.
                            // The repository argument is not used, so this behaves the same for
                            // every repository directory.
                            return PythonInstallation.installed((RepositorySpec) null);
                        }

                        @Override
                        public List<PythonInstallation> get(@Nullable RepositorySpec repositorySpec) {
                            // A supplied spec is passed through unchanged, so any filtering and
                            // ordering for that repository come from PythonInstallation.installed.
                            return PythonInstallation.installed(repositorySpec);
                        }
                    },
                    "No Python installations were found.",
                    pythons -> {
                        // Widths are measured on the filtered installations only; orElse(0)
                        // handles a filter that matches nothing, and then the joined output is an
                        // empty string.
                        int longestName = filterInstallations(pythons)
                                .map(p -> p.getNames().getFirst().length())
                                .max(Integer::compareTo)
                                .orElse(0);

                        int longestDescription = filterInstallations(pythons)
                                .map(p -> p.getTool().getDescription().length())
                                .max(Integer::compareTo)
                                .orElse(0);

                        // Each of the three passes builds its own stream, because a stream cannot
                        // be reused after it has been consumed.
                        return filterInstallations(pythons)
                                .map(p -> {
                                    // The note carries its own leading space because the format
                                    // places it directly after the executable with no separator.
                                    String minimumMsg = p.meetsMinimumVersion() ? "" : " (below minimum 3.12)";
                                    // Example: first names "3.12" and "3" give longestName 4, so
                                    // "3" gets 3 padding spaces on top of the single spaces from
                                    // the format and the descriptions line up. getFirst throws if
                                    // an installation has no names.
                                    return ("%s %s %s %s %s%s").formatted(
                                            p.getNames().getFirst(),
                                            StringUtils.repeat(" ", longestName - p.getNames().getFirst().length()),
                                            p.getTool().getDescription(),
                                            StringUtils.repeat(" ", longestDescription - p.getTool().getDescription().length()),
                                            p.getExecutable(),
                                            minimumMsg);
                                })
                                .collect(Collectors.joining("\n"));
                    }
            );
        }

        /**
         * Returns a new lazy stream on every call; the named filter is applied only when the
         * stream is consumed.
         */
        private Stream<PythonInstallation> filterInstallations(List<PythonInstallation> pythons) {
            return pythons.stream().filter(installation -> {
                if (named != null && !installation.getNames().contains(named)) {
                    return false;
                }
                return true;
            });
        }
    }

    @CommandLine.Command(name = "delete",
            header = "Removes the configured Python installations. The CLI will revert to using only detectable Python installations.",
            descriptionHeading = "%n")
    static class Delete extends GlobalConfigCommand {
        @Override
        public void run() {
            printAction("Removing the configured Python installations.");
            // Only the configured locations are removed; detected installations are still listed
            // afterwards.
            deleteProperty(PythonInstallation.LOCATIONS);
        }
    }
}
