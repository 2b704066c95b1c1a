package io.moderne.cli.commands.config.clone;

import io.moderne.cli.commands.StandardCommand;

import picocli.CommandLine;

/**
 * Groups the settings used when cloning repositories.
 */
@CommandLine.Command(
        name = "clone",
        header = "Configures how repositories are cloned.",
        description = "",
        descriptionHeading = " ",
        subcommands = Protocol.class
)
public class Clone extends StandardCommand {
}
