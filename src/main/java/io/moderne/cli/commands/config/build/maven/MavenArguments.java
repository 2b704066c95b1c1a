/*
 * Picocli commands that store, print and remove the extra Maven build arguments, all on the single
 * BUILD_ARGUMENTS property of the build-step Maven class. Edit checks the raw argument list before
 * storing it and refuses empty input and any settings flag. Show joins the stored list into one
 * line, and Delete clears it.
 */
package io.moderne.cli.commands.config.build.maven;

import io.moderne.cli.CommandException;
import io.moderne.cli.CommandName;
import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.commands.config.ConfigCommand;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;

import org.jspecify.annotations.Nullable;

import picocli.CommandLine;

@CommandLine.Command(name = "arguments",
        header = "Configure Maven build arguments.",
        description = "Build arguments are added to the end of the Maven command line when building LSTs.",
        subcommands = {
                MavenArguments.Delete.class,
                MavenArguments.Edit.class,
                MavenArguments.Show.class
        })

public class MavenArguments extends StandardCommand {
    @CommandLine.Command(name = "edit",
            header = "Configure Maven build arguments.",
            description = "Build arguments are added to the end of the Maven command line when building LSTs.")
    @AllArgsConstructor
    @NoArgsConstructor
    public static class Edit extends ConfigCommand {
        /**
         * Unmatched collects every token picocli cannot bind to a declared option or parameter, so
         * Maven flags such as -DskipTests or -T 4 reach this list unchanged. When no tokens are
         * given the field may stay null.
         */
        @CommandLine.Unmatched
        @Nullable List<String> arguments;

        @Override
        public void run() {
            // The check runs before the header prints, so a bare edit leaves the stored arguments
            // as they were.
            if (arguments == null || arguments.isEmpty()) {
                throw new CommandException("No arguments provided.");
            }

            printHeader("Configuring additional build arguments for Maven");
            // Validation runs before setProperty, so a refused argument leaves nothing stored.
            validateArguments(arguments);
            if (arguments == null || arguments.isEmpty()) {
                throw new CommandException("No arguments provided");
            }
            // The class is fully qualified because this package's own command class is also named
            // Maven. The list is passed in the order typed.
            setProperty(io.moderne.cli.build.step.ext.Maven.BUILD_ARGUMENTS, arguments);
        }

        /**
         * The build passes its own {@code --settings} to Maven, so a settings file given as an
         * argument is refused in favour of the settings subcommand.
         */
        private static void validateArguments(@Nullable List<String> arguments) {
            // Null means there is nothing to check. By this point run has already refused null.
            if (arguments == null) {
                return;
            }
            for (String argument : arguments) {
                // Matches whole tokens, so -s, --settings and --settings=custom.xml are refused.
                // The separate path that follows -s or --settings never needs its own check,
                // because the flag itself fails first.
                if (argument.equals("-s") || argument.equals("--settings") || argument.startsWith("--settings=")) {
                    throw new CommandException("Maven settings can't be passed as a build argument.",
                            "Use @|bold " + CommandName.get() + " config build maven settings edit|@ to configure Maven settings.");
                }
            }
        }
    }

    @CommandLine.Command(name = "show",
            header = "Displays the configured Maven additional build arguments.")
    public static class Show extends ConfigCommand {
        @Override
        public void run() {
            printHeader("Retrieving the additional build arguments for Maven");
            // A stored list such as [-DskipTests, -T, 4] prints as -DskipTests -T 4. The middle
            // argument is the text shown when nothing is configured.
            showProperty(io.moderne.cli.build.step.ext.Maven.BUILD_ARGUMENTS,
                    "No additional build arguments are being appended to Maven commands.", args -> String.join(" ", args));
        }
    }

    @CommandLine.Command(name = "delete",
            header = "Removes additional build arguments for Maven.")
    public static class Delete extends ConfigCommand {
        @Override
        public void run() {
            printHeader("Removing the additional build arguments for Maven");
            deleteProperty(io.moderne.cli.build.step.ext.Maven.BUILD_ARGUMENTS);
        }
    }
}
