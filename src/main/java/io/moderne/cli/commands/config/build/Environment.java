/*
 * Stores, shows and clears one list-valued setting, BuildEnvironmentVariables.CONFIGURED, through
 * three picocli subcommands that each delegate to ConfigCommand helpers; the parent command only
 * groups them.
 */
package io.moderne.cli.commands.config.build;

import io.moderne.cli.build.BuildEnvironmentVariables;
import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.commands.config.ConfigCommand;

import java.util.List;

import picocli.CommandLine.Command;
import picocli.CommandLine.Parameters;

@Command(name = "environment",
        header = "Configure environment variables to apply to build tool when building LSTs.",
        description = "Manages environment variables applied to build tool's execution environment.",
        subcommands = {
                Environment.Delete.class,
                Environment.Edit.class,
                Environment.Show.class,
        }
)
public class Environment extends StandardCommand {

    @Command(name = "edit",
            header = "Configure environment variables to use when building LSTs.",
            description = "Edits environment variables applied to build tool's execution environment."
    )
    public static class Edit extends ConfigCommand {
        /**
         * Arity 1..* makes picocli reject an edit with no pairs, and entries are kept as typed,
         * with no KEY=VALUE check here.
         */
        @Parameters(index = "0..*", arity = "1..*", description = "Environment variables in KEY=VALUE format.")
        List<String> environmentKeyPairs;

        @Override
        public void run() {
            action("Configuring build environment variables");
            // The whole parsed list is handed over in one call, and this method does not merge it
            // with previously configured pairs.
            setProperty(BuildEnvironmentVariables.CONFIGURED, environmentKeyPairs);
        }
    }

    @Command(name = "show", header = "Displays the configured build environment variables.")
    public static class Show extends ConfigCommand {
        @Override
        public void run() {
            action("Retrieving the build environment variables");
            // Each stored pair is printed on its own line, so ["JAVA_OPTS=-Xmx2g", "CI=true"]
            // shows as two lines.
            showProperty(BuildEnvironmentVariables.CONFIGURED,
                    "No environment variables are configured.",
                    (list) -> String.join("\n", list));
        }
    }

    @Command(name = "delete", header = "Removes configured build environment variables.")
    public static class Delete extends ConfigCommand {
        @Override
        public void run() {
            action("Removing build environment variables");
            // Clears the list as a whole; no subcommand here drops a single variable.
            removeProperty(BuildEnvironmentVariables.CONFIGURED);
        }
    }
}
