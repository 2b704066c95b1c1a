package io.moderne.cli.commands.config.build.python;

import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.commands.config.build.Timeout;

import picocli.CommandLine.Command;

/**
 * Only the shared build timeout subcommand is offered here.
 */
@Command(name = "python", header = "Configures Python as it is used for LST production.", description = "", descriptionHeading = " ", subcommands = {
        Timeout.class
})
public class Python extends StandardCommand {
}
