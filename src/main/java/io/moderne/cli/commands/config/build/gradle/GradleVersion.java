/*
 * Manages the stored Gradle version selector used when picking a Gradle installation. Edit saves a
 * non-empty selector such as 4.5, 8 or 8.1.1, or the keyword auto. Show explains what the stored
 * value means, and Delete removes it, which Show then reports as detection from repository
 * context.
 */
package io.moderne.cli.commands.config.build.gradle;

import io.moderne.cli.CommandException;
import io.moderne.cli.build.GradleInstallation;
import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.commands.config.ConfigCommand;

import picocli.CommandLine.Command;
import picocli.CommandLine.Parameters;

@Command(name = "version", header = "Configures the Gradle version to use.", description = "Configure a version like \"4.5\", \"8\", or \"8.1.1\" depending on the degree of control needed.", subcommands = {
        GradleVersion.Edit.class,
        GradleVersion.Delete.class,
        GradleVersion.Show.class
})
public class GradleVersion extends StandardCommand {
    @Command(name = "edit", header = "Configures the Gradle version to use.", description = "Configure a version like \"4.5\", \"8\", or \"8.1.1\" depending on the degree of control needed.")
    static class Edit extends ConfigCommand {
        /**
         * A single required positional parameter: picocli rejects the command before run when it
         * is missing, so only an empty string needs checking here.
         */
        @Parameters(index = "0", description = "The named Gradle version to use. If set to \"auto\", the CLI will revert to detecting the correct Gradle to use from signals available in the repository.")
        String selectedGradle;

        @Override
        public void run() {
            printAction("Configuring Gradle version");
            // Catches an explicitly empty argument, e.g. edit "", which picocli accepts as a
            // value.
            if (selectedGradle.isEmpty()) {
                throw new CommandException("No Gradle version provided.");
            }
            saveProperty(GradleInstallation.SELECTED_GRADLE, selectedGradle);
        }
    }

    @Command(name = "show", header = "Displays the configured Gradle version.", descriptionHeading = "%n")
    static class Show extends ConfigCommand {
        @Override
        public void run() {
            printAction("Retrieving the configured Gradle version");
            showProperty(GradleInstallation.SELECTED_GRADLE,
                    "No Gradle version was configured. The correct version to use will be detected from repository context.",
                    s -> {
                        // auto is stored like any other selector, so it needs its own message
                        // rather than the matching-installation wording.
                        if (s.equals("auto")) {
                            return "Gradle version will be auto-detected from repository context";
                        }
                        // For a stored value of 8 this reads: The highest precedence Gradle
                        // installation matching "8" will be selected.
                        return "The highest precedence Gradle installation matching \"%s\" will be selected.".formatted(s);
                    });
        }
    }

    @Command(name = "delete", header = "Reverts to auto-detection of a Gradle version to use when building a repository.", descriptionHeading = "%n")
    static class Delete extends ConfigCommand {
        @Override
        public void run() {
            printAction("Removing the configured Gradle version");
            removeProperty(GradleInstallation.SELECTED_GRADLE);
        }
    }
}
