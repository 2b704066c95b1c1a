/*
 * Groups the installation and version subcommands under a "node" command; the class has no options
 * or behaviour of its own.
 */
package io.moderne.cli.commands.config.node;

import io.moderne.cli.commands.StandardCommand;

import picocli.CommandLine;

@CommandLine.Command(
        name = "node",
        header = "Configures Node options used for building LSTs and running recipes.",
        description = "Must be configured before you can run the commands that involve non-standard Node configurations.",
        subcommands = {
                Installation.class,
                Version.class
        }
)
public class Node extends StandardCommand {
}
