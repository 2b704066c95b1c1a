package io.moderne.cli.commands.config.dotnet;

import io.moderne.cli.commands.StandardCommand;

import picocli.CommandLine;

/**
 * Parent command grouping the .NET installation settings.
 */
@CommandLine.Command(
        name = "dotnet",
        header = "Configures .NET options used for building LSTs and running recipes.",
        description = "Must be configured before you can run the commands that involve non-standard .NET installations.",
        subcommands = Installation.class
)
public class DotNet extends StandardCommand {
}
