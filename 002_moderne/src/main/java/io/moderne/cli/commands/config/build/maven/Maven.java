package io.moderne.cli.commands.config.build.maven;

import io.moderne.cli.commands.StandardCommand;

import picocli.CommandLine.Command;

/**
 * Grouping command for the Maven settings; arguments and settings each keep their own key.
 */
@Command(name = "maven",
        header = "Configures Maven as it is used for LST production, resolving recipe dependencies, and when running recipes.",
        description = "",
        descriptionHeading = " ",
        subcommands = {
                MavenArguments.class,
                Settings.class
        })
public class Maven extends StandardCommand {
}
