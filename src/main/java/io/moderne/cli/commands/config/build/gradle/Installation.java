/*
 * Manages user-supplied Gradle home directories kept in the global Gradle locations property, and
 * lists every Gradle installation the CLI can use. Edit checks each path for a Gradle installation
 * before saving the list, Delete removes it, and both then call clearInstalled so that later
 * lookups reflect the change. List wraps the installation lookup in a read-only property adapter
 * so the shared showProperty path can render it. It then prints version, tool description and home
 * directory as aligned columns, optionally limited to one exact version.
 */
package io.moderne.cli.commands.config.build.gradle;

import io.moderne.cli.CommandException;
import io.moderne.cli.build.GradleInstallation;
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

import picocli.CommandLine.Command;
import picocli.CommandLine.Option;
import picocli.CommandLine.Parameters;

@Command(name = "installation", header = "Configures locations of Gradle installations that can be used by build tools.", description = "Must be configured before you can run the build command if Gradle is installed in non-standard locations.", subcommands = {
        Installation.Edit.class,
        Installation.Delete.class,
        Installation.ListGradle.class
})
public class Installation extends StandardCommand {
    @Command(name = "edit", header = "Configures locations of Gradle installations that can be used by build tools.", description = "Must be configured before you can run the build command if Gradle is installed in non-standard locations.")
    static class Edit extends GlobalConfigCommand {
        /**
         * arity 1..* makes at least one path mandatory, so gradleHomes is non-null whenever run
         * executes.
         */
        @Parameters(index = "0..*", arity = "1..*", description = "The paths on disk where Gradle installations (GRADLE_HOME directories) can be found.")
        List<Path> gradleHomes;

        @Override
        public void run() {
            printAction("Configuring extra Gradle installations");
            // Every path is checked before anything is saved; the first path without a
            // recognizable installation aborts the command and leaves the stored locations
            // unchanged.
            gradleHomes.forEach(path -> {
                if (GradleInstallation.installation(path, GradleInstallation.Tool.UserProvided).isEmpty()) {
                    throw new CommandException("No Gradle installation found at " + path);
                }
            });
            saveProperty(GradleInstallation.LOCATIONS, gradleHomes);
            // Runs after the save so any installation state it resets is rebuilt from the newly
            // stored locations.
            GradleInstallation.clearInstalled();
        }
    }

    @Command(name = "list", header = "Displays the detected and configured Gradle installations in the order in which they will be selected, constrained by versions detected from a particular repository.", descriptionHeading = "%n")
    static class ListGradle extends GlobalConfigCommand {
        /**
         * Compared by exact string equality in filterInstallations, so 8 does not match an
         * installation reporting 8.1.1.
         */
        @Option(names = "--named", description = "Filter the list of Gradle installations to .")
        private @Nullable String named;

        @Override
        public void run() {
            printAction("Listing available Gradle installations");
            showProperty(
                    new Property<List<GradleInstallation>>() {
                        @Override
                        protected void save(@Nullable Object value, Path configFile) {
                            throw new UnsupportedOperationException("This property is read-only");
                        }

                        @Override
                        protected @Nullable List<GradleInstallation> load(Path configFile) {
                            throw new UnsupportedOperationException("Should not be called");
                        }

                        @Override
                        public @Nullable List<GradleInstallation> get() {
                            return GradleInstallation.installed(null);
                        }

                        @Override
                        public List<GradleInstallation> get(@Nullable RepositorySpec repositorySpec) {
                            return GradleInstallation.installed(repositorySpec);
                        }
                    }, "No Gradle installations were found.", list -> {
                        // Column widths come from the filtered entries only; with versions 8.1.1
                        // and 7.6 the width is 5, and an empty filter result gives 0.
                        int versionWidth = filterInstallations(list)
                                .map(installation -> installation.getVersion().length())
                                .max(Integer::compareTo)
                                .orElse(0);

                        int toolDescriptionWidth = filterInstallations(list)
                                .map(installation -> installation.getTool().getDescription().length())
                                .max(Integer::compareTo)
                                .orElse(0);

                        // Each row is version, padding, tool description, padding and home,
                        // separated by single spaces. For example, 7.6 gets two pad spaces so that
                        // its description starts in the same column as the one for 8.1.1. Rows are
                        // joined by newlines with no trailing newline.
                        return filterInstallations(list)
                                .map(installation -> "%s %s %s %s %s".formatted(
                                        installation.getVersion(),
                                        StringUtils.repeat(" ", versionWidth - installation.getVersion().length()),
                                        installation.getTool().getDescription(),
                                        StringUtils.repeat(" ", toolDescriptionWidth - installation.getTool()
                                                .getDescription().length()),
                                        installation.getGradleHome()))
                                .collect(Collectors.joining("\n"));
                    });
        }

        private Stream<GradleInstallation> filterInstallations(List<GradleInstallation> r) {
            return r.stream().filter(installation -> {
                // Without --named every installation passes.
                if (named != null && !installation.getVersion().equals(named)) {
                    return false;
                }
                return true;
            });
        }
    }

    @Command(name = "delete", header = "Removes the configured Gradle installations. The CLI will revert to using only detectable Gradle installations.", descriptionHeading = "%n")
    static class Delete extends GlobalConfigCommand {
        @Override
        public void run() {
            printAction("Removing the configured Gradle installations.");
            removeProperty(GradleInstallation.LOCATIONS);
            GradleInstallation.clearInstalled();
        }
    }
}
