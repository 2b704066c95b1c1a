/*
 * Parent command that only groups the artifacts and cache-dir configuration subcommands. It
 * defines no options or run logic of its own.
 */
package io.moderne.cli.commands.config.lsts;

import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.commands.config.lsts.artifacts.Artifacts;

import picocli.CommandLine;

@CommandLine.Command(name = "lsts",
        header = "Configures LSTs production and publishing. ",
        description = "Must be configured before you can run the publish command.",
        subcommands = {
                Artifacts.class,
                CacheDir.class
        })
public class Lsts extends StandardCommand {
}
