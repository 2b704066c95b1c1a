/*
 * Declares a hidden, deprecated command group whose only subcommand is Search; the class adds
 * nothing to StandardCommand beyond its picocli annotation.
 */
package io.moderne.cli.commands.postbuild;

import io.moderne.cli.commands.StandardCommand;

import picocli.CommandLine;

@CommandLine.Command(
        name = "postbuild",
        hidden = true,
        header = "(DEPRECATED) Post-build operations on LST artifacts.",
        description = "Deprecated — the only subcommand (@|bold search index|@) is a no-op. Trigram search " +
                      "indexes are now produced inline by @|bold ${ROOT-COMMAND-NAME} build|@.",
        subcommands = Search.class
)
public class Postbuild extends StandardCommand {
}
