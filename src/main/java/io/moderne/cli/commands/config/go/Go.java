package io.moderne.cli.commands.config.go;

import io.moderne.cli.commands.StandardCommand;

import picocli.CommandLine;

/**
 * Parent command grouping the Go installation settings.
 */
@CommandLine.Command(
        name = "go",
        header = "Configures Go options used for building LSTs and running recipes.",
        description = "Must be configured before you can run the commands that involve non-standard Go installations.",
        subcommands = Installation.class
)
public class Go extends StandardCommand {
}
