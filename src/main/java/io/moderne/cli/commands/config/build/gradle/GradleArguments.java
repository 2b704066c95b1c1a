/*
 * Manages extra Gradle command-line arguments kept in the Gradle build-arguments property. Edit
 * gathers every token picocli cannot match to a declared option or parameter, rejects an empty
 * result and saves the list. Show prints the stored list joined with spaces, and Delete removes
 * the property.
 */
package io.moderne.cli.commands.config.build.gradle;

import io.moderne.cli.CommandException;
import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.commands.config.ConfigCommand;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;

import org.jspecify.annotations.Nullable;

import picocli.CommandLine.Command;
import picocli.CommandLine.Unmatched;

@Command(name = "arguments", header = "Configure Gradle build arguments.", description = "Build arguments are added to the end of the Gradle command line when building LSTs.", subcommands = {
        GradleArguments.Delete.class,
        GradleArguments.Edit.class,
        GradleArguments.Show.class
})
public class GradleArguments extends StandardCommand {
    @Command(name = "edit", header = "Configure Gradle build arguments.", description = "Build arguments are added to the end of the Gradle command line when building LSTs.")
    @AllArgsConstructor
    @NoArgsConstructor
    public static class Edit extends ConfigCommand {
        /**
         * Receives the raw leftover tokens in the order they were typed, so flags like --info or
         * --stacktrace reach this list instead of being rejected as unknown options.
         */
        @Unmatched
        @Nullable
        List<String> arguments;

        @Override
        public void run() {
            // Both checks are needed because the field may stay null or hold an empty list when
            // nothing follows edit; in either case nothing is saved.
            if (arguments == null || arguments.isEmpty()) {
                throw new CommandException("No arguments provided");
            }
            printAction("Configuring Gradle plugin settings");
            printNextStepsList(arguments);
            // The fully qualified name is required because this package's own Gradle command class
            // would otherwise shadow the build-step Gradle class.
            saveProperty(io.moderne.cli.build.step.ext.Gradle.BUILD_ARGUMENTS, arguments);
        }
    }

    @Command(name = "show", header = "Displays the configured Gradle additional build arguments.")
    public static class Show extends ConfigCommand {
        @Override
        public void run() {
            printAction("Retrieving the additional build arguments for Gradle");
            // The formatter turns a stored list such as [--info, --stacktrace] into the line
            // --info --stacktrace.
            showProperty(io.moderne.cli.build.step.ext.Gradle.BUILD_ARGUMENTS,
                    "No additional build arguments are being appended to Gradle commands.",
                    list -> String.join(" ", list));
        }
    }

    @Command(name = "delete", header = "Removes additional build arguments for Gradle.")
    public static class Delete extends ConfigCommand {
        @Override
        public void run() {
            printAction("Removing the additional build arguments for Gradle");
            removeProperty(io.moderne.cli.build.step.ext.Gradle.BUILD_ARGUMENTS);
        }
    }
}
