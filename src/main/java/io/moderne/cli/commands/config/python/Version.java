/*
 * Defines the Python "version" command group: edit stores one version string in
 * PythonInstallation.SELECTED_PYTHON, show describes the stored value, and delete removes it. The
 * subcommands extend ConfigCommand, while the installation subcommands extend GlobalConfigCommand.
 * The string "auto" is saved like any other value, and only show gives it a separate message.
 */
package io.moderne.cli.commands.config.python;

import io.moderne.cli.CommandException;
import io.moderne.cli.build.PythonInstallation;
import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.commands.config.ConfigCommand;

import picocli.CommandLine;

@CommandLine.Command(
        name = "version",
        header = "Configures the Python version to use.",
        description = "Configure a name like \"3\", \"3.12\", or \"3.12.1\" depending on the degree of control needed.",
        subcommands = {
                Version.Edit.class,
                Version.Delete.class,
                Version.Show.class
        }
)
public class Version extends StandardCommand {

    @CommandLine.Command(name = "edit",
            header = "Configures the Python version to use.",
            description = "Configure a name like \"3\", \"3.12\", or \"3.12.1\" depending on the degree of control needed.")
    static class Edit extends ConfigCommand {
        /**
         * Exactly one positional argument is required, but picocli still accepts an empty quoted
         * string, which run() rejects.
         */
        @CommandLine.Parameters(index = "0", description = "The named Python version to use. If set to \"auto\", the CLI " +
                "will revert to detecting the correct Python version to use from signals available in the repository.")
        String selectedPython;

        @Override
        public void run() {
            printAction("Configuring Python version");
            // The empty check comes before storing, so an empty version is never written.
            if (selectedPython.isEmpty()) {
                throw new CommandException("No Python version provided.");
            }
            // The value is saved as given, with no check that an installed Python matches it.
            printNextSteps(PythonInstallation.SELECTED_PYTHON, selectedPython);
        }
    }

    @CommandLine.Command(name = "show",
            header = "Displays the configured Python version.",
            descriptionHeading = "%n")
    static class Show extends ConfigCommand {

        @Override
        public void run() {
            printAction("Retrieving the configured Python version");
            // The first message is shown when nothing is stored; otherwise the lambda describes
            // the stored value.
            showProperty(PythonInstallation.SELECTED_PYTHON,
                    "No Python version was configured. The correct version to use will be detected from repository context.",
                    selected -> {
                        // The exact, case-sensitive match means "AUTO" is treated as a version
                        // name to match rather than as auto-detection.
                        if (selected.equals("auto")) {
                            return "Python version will be auto-detected from repository context";
                        } else {
                            return "The highest precedence Python installation matching \"%s\" will be selected.".formatted(selected);
                        }
                    }
            );
        }
    }

    @CommandLine.Command(name = "delete",
            header = "Reverts to auto-detection of a Python version to use when building a repository.",
            descriptionHeading = "%n")
    static class Delete extends ConfigCommand {
        @Override
        public void run() {
            printAction("Removing the configured Python version");
            // After deletion, show reports that no version was configured.
            deleteProperty(PythonInstallation.SELECTED_PYTHON);
        }
    }
}
