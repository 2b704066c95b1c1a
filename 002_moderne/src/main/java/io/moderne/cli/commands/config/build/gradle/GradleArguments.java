/*
 * Configures extra arguments appended to the Gradle command line through edit, show and delete
 * subcommands, which all work on ConfigKeys.gradleArguments(). Edit gathers every token picocli
 * could not match into a list, refuses an empty list and passes the list to setValue. Show joins
 * the configured list with single spaces, and delete calls clearValue on the key.
 */
package io.moderne.cli.commands.config.build.gradle;

import io.moderne.cli.CommandException;
import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.commands.config.ConfigCommand;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;
import picocli.CommandLine.Command;
import picocli.CommandLine.Unmatched;

@Command(name = "arguments",
        header = "Configure Gradle build arguments.",
        description = "Build arguments are added to the end of the Gradle command line when building LSTs.",
        subcommands = {
                GradleArguments.Delete.class,
                GradleArguments.Edit.class,
                GradleArguments.Show.class
        })
public class GradleArguments extends StandardCommand {

    @SuppressWarnings("NullAway.Init")
    @AllArgsConstructor
    @NoArgsConstructor
    @Command(name = "edit",
            header = "Configure Gradle build arguments.",
            description = "Build arguments are added to the end of the Gradle command line when building LSTs.")
    public static class Edit extends ConfigCommand {

        @Unmatched
        List<String> arguments;

        @Override
        public void run() {
            printAction("Configuring Gradle plugin settings");
            execute();
        }

        /**
         * Being public and final, this can be called on an instance built with the all-args
         * constructor without going through run or printAction. The empty check lives here, so
         * such direct callers get the same CommandException as the command line.
         */
        public final void execute() {
            if (arguments.isEmpty()) {
                throw new CommandException("No arguments provided.");
            }
            setValue(ConfigKeys.gradleArguments(), arguments);
        }
    }

    @Command(name = "show",
            header = "Displays the configured Gradle additional build arguments.")
    public static class Show extends ConfigCommand {
        @Override
        public void run() {
            printAction("Retrieving the additional build arguments for Gradle");
            showValue(
                    ConfigKeys.gradleArguments(),
                    "No additional build arguments are being appended to Gradle commands.",
                    arguments -> String.join(" ", arguments));
        }
    }

    @Command(name = "delete",
            header = "Removes additional build arguments for Gradle.")
    public static class Delete extends ConfigCommand {
        @Override
        public void run() {
            printAction("Removing the additional build arguments for Gradle");
            clearValue(ConfigKeys.gradleArguments());
        }
    }
}
