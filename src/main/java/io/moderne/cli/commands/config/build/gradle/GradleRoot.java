/*
 * Configures a fixed directory for the Gradle root build through edit, show and delete subcommands
 * that share ConfigKeys.gradleRoot(). Edit passes its one positional argument to setValue as the
 * raw string. Show prints the configured value unchanged, and delete calls clearValue. The show
 * message for the unset case states that the CLI then searches the repository recursively for
 * Gradle roots.
 */
package io.moderne.cli.commands.config.build.gradle;

import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.config.ConfigKeys;
import io.moderne.cli.commands.config.ConfigCommand;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;
import picocli.CommandLine.Command;
import picocli.CommandLine.Parameters;

@Command(name = "root",
        header = "(INCUBATING) Configure the directory containing the Gradle root build. " +
                "This could be `.` to force the CLI to use the root directory of the repository as the Gradle build and " +
                "look no deeper.",
        description = "When this is set, the CLI does not attempt to find root Gradle builds in subdirectories " +
                "or siblings recursively.",
        subcommands = {
                GradleRoot.Delete.class,
                GradleRoot.Edit.class,
                GradleRoot.Show.class
        })
public class GradleRoot extends StandardCommand {

    // Lombok generates an all-args constructor taking root and a no-args one that picocli can
    // instantiate before setting root from the positional parameter.
    @SuppressWarnings("NullAway.Init")
    @AllArgsConstructor
    @NoArgsConstructor
    @Command(name = "edit",
            header = "Configure the directory containing the Gradle root build.",
            description = "When this is set, the CLI does not attempt to find root Gradle builds in subdirectories " +
                    "or siblings recursively.")
    public static class Edit extends ConfigCommand {

        /**
         * Kept as a String and never converted to a Path, so a value such as . is stored exactly
         * as typed and is not checked for existence here.
         */
        @Parameters(index = "0", description = "The directory containing the Gradle root build.")
        String root;

        @Override
        public void run() {
            printAction("Configuring the directory containing the Gradle root build");
            setValue(ConfigKeys.gradleRoot(), root);
        }
    }

    @Command(name = "show",
            header = "Displays the configured directory containing the Gradle root build.")
    public static class Show extends ConfigCommand {
        @Override
        public void run() {
            printAction("Retrieving the configured directory containing the Gradle root build");
            // The identity formatter root -> root prints the configured string as it is, since the
            // value is already text.
            showValue(
                    ConfigKeys.gradleRoot(),
                    "The CLI will recursively navigate the repository looking for Gradle roots.",
                    root -> root);
        }
    }

    @Command(name = "delete",
            header = "Removes the configured directory containing the Gradle root build.")
    public static class Delete extends ConfigCommand {
        @Override
        public void run() {
            printAction("Removing the configured directory containing the Gradle root build");
            clearValue(ConfigKeys.gradleRoot());
        }
    }
}
