/*
 * Declares the dotnet configuration command group, whose only subcommand is the shared build
 * Timeout command.
 */
package io.moderne.cli.commands.config.build.dotnet;

import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.commands.config.build.Timeout;

import picocli.CommandLine.Command;

@Command(name = "dotnet", header = "Configures dotnet as it is used for LST production.", description = "", descriptionHeading = " ", subcommands = {
        Timeout.class
})
public class DotNet extends StandardCommand {
}
