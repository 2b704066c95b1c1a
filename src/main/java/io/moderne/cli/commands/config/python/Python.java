/*
 * Groups the installation and version subcommands under a "python" command; the class has no
 * options or behaviour of its own.
 */
package io.moderne.cli.commands.config.python;

import io.moderne.cli.commands.StandardCommand;

import picocli.CommandLine;

@CommandLine.Command(
        name = "python",
        header = "Configures Python options used for building LSTs and running recipes.",
        description = "Must be configured before you can run the commands that involve non-standard Python configurations.",
        subcommands = {
                Installation.class,
                Version.class
        }
)
public class Python extends StandardCommand {
}
