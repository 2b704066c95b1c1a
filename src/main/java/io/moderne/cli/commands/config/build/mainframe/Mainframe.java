package io.moderne.cli.commands.config.build.mainframe;

import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.commands.config.build.Timeout;

import picocli.CommandLine.Command;

/**
 * Only the shared build timeout subcommand is offered here.
 */
@Command(name = "mainframe", header = "Configures the mainframe (COBOL) parser as it is used for LST production.", description = "", descriptionHeading = " ", subcommands = {
        Timeout.class
})
public class Mainframe extends StandardCommand {
}
