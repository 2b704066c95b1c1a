/*
 * Implements the "version" config command group for the JDK selector string stored under
 * ConfigKeys.jdkVersion(). Edit stores its single positional value as given, Show turns the stored
 * value into a sentence, and Delete clears the key.
 */
package io.moderne.cli.commands.config.java;

import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.commands.config.ConfigCommand;
import io.moderne.cli.config.ConfigKeys;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;

import picocli.CommandLine;

@CommandLine.Command(name = "version",
        header = "Configures the JDK to use.",
        description = "Configure a name like \"17\", \"17-tem\", or \"17.0.6-tem\" depending on the degree of control needed.",
        subcommands = {
            Version.Edit.class,
            Version.Delete.class,
            Version.Show.class
        }
)
public class Version extends StandardCommand {

    @NoArgsConstructor
    @AllArgsConstructor
    @CommandLine.Command(name = "edit",
            header = "Configures the JDK to use.",
            description = "Configure a name like \"17\", \"17-tem\", or \"17.0.6-tem\" depending on the degree of control needed."
    )
    public static class Edit extends ConfigCommand {
        /**
         * Required positional value, stored verbatim. Nothing here checks that a matching JDK
         * exists, and "auto" is kept as a literal string rather than clearing the key.
         */
        @CommandLine.Parameters(index = "0",
                description = "The named JDK to use. If set to \"auto\", the CLI will revert to detecting the correct " +
                        "JDK to use from signals available in the repository.")
        String selectedJdk;

        @Override
        public void run() {
            printAction("Configuring JVM options");
            execute();
        }

        /**
         * Public so the value can be stored without going through run, for example on an instance
         * built with the all-args constructor.
         */
        public final void execute() {
            setValue(ConfigKeys.jdkVersion(), selectedJdk);
        }
    }

    @CommandLine.Command(name = "show",
            header = "Displays the configured JDK version.",
            descriptionHeading = "%n"
    )
    static class Show extends ConfigCommand {
        @Override
        public void run() {
            printAction("Retrieving the configured JDK version");
            // The first string is the message for when no version is configured. The formatter
            // treats the literal "auto" specially; any other value, such as "17-tem", yields: The
            // highest precedence JDK matching "17-tem" will be selected.
            showValue(ConfigKeys.jdkVersion(), "No JDK version was configured. The correct JDK to use will be " +
                    "detected from repository context.", jdk -> jdk.equals("auto") ?
                    "JDK will be auto-detected from repository context" : String.format("The highest precedence JDK " +
                    "matching \"%s\" will be selected.", jdk));
        }
    }

    @CommandLine.Command(name = "delete",
            header = "Reverts to auto-detection of a JDK to use when building a repository.",
            descriptionHeading = "%n"
    )
    static class Delete extends ConfigCommand {
        @Override
        public void run() {
            printAction("Removing the configured JDK version");
            clearValue(ConfigKeys.jdkVersion());
        }
    }
}
