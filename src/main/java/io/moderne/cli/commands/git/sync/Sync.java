/*
 * Declares the sync command, which only groups the Csv and Moderne subcommands and adds nothing to
 * StandardCommand.
 */
package io.moderne.cli.commands.git.sync;

import io.moderne.cli.commands.StandardCommand;

import picocli.CommandLine;

@CommandLine.Command(
        name = "sync",
        header = "Synchronizing the state of an organization on disk.",
        description = "Synchronizes the set of repositories on disk to a source of repositories and at what branch " +
                "and changeset they should be.",
        subcommands = {
                Csv.class,
                Moderne.class
        }
)
public class Sync extends StandardCommand {
}
