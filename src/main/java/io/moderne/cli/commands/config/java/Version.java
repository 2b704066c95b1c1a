/*
 * Defines the version command, whose edit, show and delete subcommands store, display and remove
 * the selected JDK name under the JavaRuntime.SELECTED_JDK property. The name is stored exactly as
 * typed, including the literal "auto", and only show interprets it for the user.
 */
package io.moderne.cli.commands.config.java;

import io.moderne.cli.CommandException;
import io.moderne.cli.build.JavaRuntime;
import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.commands.config.ConfigCommand;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;

import picocli.CommandLine;

@CommandLine.Command(
        name = "version",
        header = "Configures the JDK to use.",
        description = "Configure a name like \"17\", \"17-tem\", or \"17.0.6-tem\" depending on the degree of control needed.",
        subcommands = {
                Version.Edit.class,
                Version.Delete.class,
                Version.Show.class
        }
)
public class Version extends StandardCommand {
    @CommandLine.Command(
            name = "edit",
            header = "Configures the JDK to use.",
            description = "Configure a name like \"17\", \"17-tem\", or \"17.0.6-tem\" depending on the degree of control needed."
    )
    @AllArgsConstructor
    @NoArgsConstructor
    public static class Edit extends ConfigCommand {
        /**
         * Picocli binds the first positional argument here before run is called.
         */
        @CommandLine.Parameters(index = "0", description = "The named JDK to use. If set to \"auto\", the CLI will revert to " +
                "detecting the correct JDK to use from signals available in the repository.")
        String selectedJdk;

        @Override
        public void run() {
            title("Configuring JVM options");
            // Only an empty string is rejected here; any other text, including "auto", is saved
            // unchanged.
            if (selectedJdk.isEmpty()) {
                throw new CommandException("No jdk provided.");
            }
            save(JavaRuntime.SELECTED_JDK, selectedJdk);
        }
    }

    @CommandLine.Command(name = "show", header = "Displays the configured JDK version.", descriptionHeading = "%n")
    static class Show extends ConfigCommand {
        @Override
        public void run() {
            title("Retrieving the configured JDK version");
            printSingle(
                    JavaRuntime.SELECTED_JDK,
                    "No JDK version was configured. The correct JDK to use will be detected from repository context.",
                    it -> it.equals("auto") ? "JDK will be auto-detected from repository context" :
                            "The highest precedence JDK matching \"%s\" will be selected.".formatted(it));
        }
    }

    @CommandLine.Command(name = "delete", header = "Reverts to auto-detection of a JDK to use when building a repository.", descriptionHeading = "%n")
    static class Delete extends ConfigCommand {
        @Override
        public void run() {
            title("Removing the configured JDK version");
            // Once the value is removed, show reports that the JDK will be detected from
            // repository context.
            delete(JavaRuntime.SELECTED_JDK);
        }
    }
}
