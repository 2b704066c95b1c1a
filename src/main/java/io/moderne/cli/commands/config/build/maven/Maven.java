/*
 * Groups the Maven configuration commands under one picocli parent. Its subcommands set build
 * arguments, the settings file and the timeout, and the class adds no behaviour of its own.
 */
package io.moderne.cli.commands.config.build.maven;

import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.commands.config.build.Timeout;

import picocli.CommandLine;

@CommandLine.Command(name = "maven", header = "Configures Maven as it is used for LST production, resolving recipe dependencies, and when running recipes.",
        description = "",
        descriptionHeading = " ",
        subcommands = {MavenArguments.class, Settings.class, Timeout.class})
public class Maven extends StandardCommand {
}
