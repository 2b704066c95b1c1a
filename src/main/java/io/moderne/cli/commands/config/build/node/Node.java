package io.moderne.cli.commands.config.build.node;

import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.commands.config.build.Timeout;

import picocli.CommandLine.Command;

/**
 * Only the shared build timeout subcommand is offered here.
 */
@Command(name = "node", header = "Configures Node.js as it is used for LST production.", description = "", descriptionHeading = " ", subcommands = {
        Timeout.class
})
public class Node extends StandardCommand {
}
