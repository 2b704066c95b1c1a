/*
 * Groups source code management configuration under an scm command whose one subcommand is the
 * GitLab configuration.
 */
package io.moderne.cli.commands.config.scm;

import io.moderne.cli.commands.StandardCommand;

import picocli.CommandLine;

@CommandLine.Command(name = "scm",
        header = "Configures source code management.",
        description = "",
        descriptionHeading = " ",
        subcommands = {
                GitLab.class
        })
public class Scm extends StandardCommand {
}
