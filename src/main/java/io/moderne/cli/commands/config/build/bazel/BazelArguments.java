package io.moderne.cli.commands.config.build.bazel;

import io.moderne.cli.CommandException;
import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.commands.config.ConfigCommand;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Generated;
import lombok.NoArgsConstructor;

import org.jspecify.annotations.Nullable;

import picocli.CommandLine.Command;
import picocli.CommandLine.Unmatched;

@Command(name = "arguments",
        header = "Configure Bazel build arguments.",
        description = "Build arguments are added to the end of the Bazel command line when building LSTs.",
        subcommands = {
                BazelArguments.Delete.class,
                BazelArguments.Edit.class,
                BazelArguments.Show.class
        }
)
public class BazelArguments extends StandardCommand {

    @AllArgsConstructor(onConstructor_ = @Generated)
    @NoArgsConstructor(onConstructor_ = @Generated)
    @Command(name = "edit",
            header = "Configure Bazel build arguments.",
            description = "Build arguments are added to the end of the Bazel command line when building LSTs."
    )
    public static class Edit extends ConfigCommand {

        @Unmatched @Nullable List<String> arguments;

        @Override
        public void run() {
            if (arguments == null || arguments.isEmpty()) {
                throw new CommandException("No arguments provided");
            }
            action("Configuring Bazel plugin settings");
            printNextStepsList(arguments);

            setProperty(io.moderne.cli.build.step.ext.bazel.Bazel.BUILD_ARGUMENTS, arguments);
        }
    }

    @Command(name = "show",
            header = "Displays the configured Bazel additional build arguments.")
    public static class Show extends ConfigCommand {
        @Override
        public void run() {
            action("Retrieving the additional build arguments for Bazel");
            showProperty(io.moderne.cli.build.step.ext.bazel.Bazel.BUILD_ARGUMENTS,
                    "No additional build arguments are being appended to Bazel commands.",
                    (list) -> String.join(" ", list));
        }
    }

    @Command(name = "delete",
            header = "Removes additional build arguments for Bazel.")
    public static class Delete extends ConfigCommand {
        @Override
        public void run() {
            action("Removing the additional build arguments for Bazel");
            removeProperty(io.moderne.cli.build.step.ext.bazel.Bazel.BUILD_ARGUMENTS);
        }
    }
}
