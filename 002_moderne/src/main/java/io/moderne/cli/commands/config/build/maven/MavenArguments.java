/*
 * Configures extra arguments appended to the Maven command line through edit, show and delete
 * subcommands, which share the key ConfigKeys.mavenArguments(). Edit collects every token picocli
 * leaves unmatched, rejects an empty list and hands the list to setValue. Show joins the
 * configured list with single spaces, and delete calls clearValue.
 */
package io.moderne.cli.commands.config.build.maven;

import io.moderne.cli.CommandException;
import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.commands.config.ConfigCommand;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;
import picocli.CommandLine.Command;
import picocli.CommandLine.Unmatched;

@Command(name = "arguments",
        header = "Configure Maven build arguments.",
        description = "Build arguments are added to the end of the Maven command line when building LSTs.",
        subcommands = {
                MavenArguments.Delete.class,
                MavenArguments.Edit.class,
                MavenArguments.Show.class
        })
public class MavenArguments extends StandardCommand {

    @SuppressWarnings("NullAway.Init")
    @AllArgsConstructor
    @NoArgsConstructor
    @Command(name = "edit",
            header = "Configure Maven build arguments.",
            description = "Build arguments are added to the end of the Maven command line when building LSTs.")
    public static class Edit extends ConfigCommand {

        /**
         * Receives, in order, every command-line token picocli matched to no option or parameter,
         * which lets Maven flags such as -DskipTests be taken as plain data.
         */
        @Unmatched
        List<String> arguments;

        @Override
        public void run() {
            // The empty check sits in run, ahead of printAction, so an empty call fails before any
            // action line is printed. Execute does not repeat the check, so a caller that uses the
            // all-args constructor and calls execute directly passes its list through unchecked.
            if (arguments.isEmpty()) {
                throw new CommandException("No arguments provided.");
            }

            printAction("Configuring additional build arguments for Maven");
            execute();
        }

        public final void execute() {
            setValue(ConfigKeys.mavenArguments(), arguments);
        }
    }

    @Command(name = "show",
            header = "Displays the configured Maven additional build arguments.")
    public static class Show extends ConfigCommand {
        @Override
        public void run() {
            printAction("Retrieving the additional build arguments for Maven");
            showValue(
                    ConfigKeys.mavenArguments(),
                    "No additional build arguments are being appended to Maven commands.",
                    arguments -> String.join(" ", arguments));
        }
    }

    @Command(name = "delete",
            header = "Removes additional build arguments for Maven.")
    public static class Delete extends ConfigCommand {
        @Override
        public void run() {
            printAction("Removing the additional build arguments for Maven");
            clearValue(ConfigKeys.mavenArguments());
        }
    }
}
