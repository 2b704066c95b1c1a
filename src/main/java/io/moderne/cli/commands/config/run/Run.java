/*
 * Groups the polyglot-parallel and timeout subcommands under "run"; the command has no behaviour
 * of its own.
 */
package io.moderne.cli.commands.config.run;

import io.moderne.cli.commands.StandardCommand;

import picocli.CommandLine;

@CommandLine.Command(name = "run", header = "Configures recipe run behavior.",
        description = "All subsequent runs will use these settings",
        descriptionHeading = " ",
        subcommands = {
                PolyglotParallel.class,
                Timeout.class
        })
public class Run extends StandardCommand {
}
