/*
 * Defines the Node "version" command group: edit stores one version string in
 * NodeInstallation.SELECTED_NODE, show describes the stored value, and delete removes it. These
 * subcommands extend ConfigCommand, while the installation subcommands extend GlobalConfigCommand,
 * and none of them calls NodeInstallation.clearInstalled. The string "auto" is stored like any
 * other value; only show treats it specially.
 */
package io.moderne.cli.commands.config.node;

import io.moderne.cli.CommandException;
import io.moderne.cli.build.NodeInstallation;
import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.commands.config.ConfigCommand;

import picocli.CommandLine;

@CommandLine.Command(
        name = "version",
        header = "Configures the Node.js version to use.",
        description = "Configure a name like \"18\", \"18.0.0\", or \"22\" depending on the degree of control needed.",
        subcommands = {
                Version.Edit.class,
                Version.Delete.class,
                Version.Show.class
        }
)
public class Version extends StandardCommand {

    @CommandLine.Command(name = "edit",
            header = "Configures the Node.js version to use.",
            description = "Configure a name like \"18\", \"18.0.0\", or \"22\" depending on the degree of control needed.")
    static class Edit extends ConfigCommand {
        /**
         * Picocli requires exactly one positional argument here, but it can still be an empty
         * string when passed as "", which run() rejects.
         */
        @CommandLine.Parameters(index = "0", description = "The named Node.js version to use. If set to \"auto\", the CLI " +
                "will revert to detecting the correct Node.js version to use from signals available in the repository.")
        String selectedNode;

        @Override
        public void run() {
            printAction("Configuring Node.js version");
            // An empty string is rejected before anything is stored.
            if (selectedNode.isEmpty()) {
                throw new CommandException("No Node.js version provided.");
            }
            // The value is stored as typed, including "auto", with no check that an installed Node
            // matches it.
            printNextSteps(NodeInstallation.SELECTED_NODE, selectedNode);
        }
    }

    @CommandLine.Command(name = "show",
            header = "Displays the configured Node.js version.",
            descriptionHeading = "%n")
    static class Show extends ConfigCommand {

        @Override
        public void run() {
            printAction("Retrieving the configured Node.js version");
            // The fallback message is used when no value is stored; otherwise the lambda turns the
            // stored value into a sentence.
            showProperty(NodeInstallation.SELECTED_NODE,
                    "No Node.js version was configured. The correct version to use will be detected from repository context.",
                    selected -> {
                        // The comparison is exact and case-sensitive, so "Auto" falls into the
                        // else branch and is described as a version to match.
                        if (selected.equals("auto")) {
                            return "Node.js version will be auto-detected from repository context";
                        } else {
                            return "The highest precedence Node.js installation matching \"%s\" will be selected.".formatted(selected);
                        }
                    }
            );
        }
    }

    @CommandLine.Command(name = "delete",
            header = "Reverts to auto-detection of a Node.js version to use when building a repository.",
            descriptionHeading = "%n")
    static class Delete extends ConfigCommand {
        @Override
        public void run() {
            printAction("Removing the configured Node.js version");
            // After removal, show falls back to its "no version was configured" message.
            deleteProperty(NodeInstallation.SELECTED_NODE);
        }
    }
}
