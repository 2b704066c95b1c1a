/*
 * Parent command with no behavior of its own whose only subcommand is atlas.
 */
package io.moderne.cli.commands.config.metrics;

import io.moderne.cli.commands.StandardCommand;

import picocli.CommandLine;

@CommandLine.Command(
        name = "metrics",
        header = "Configures metrics publishing.",
        description = "Configure where and how the CLI publishes metrics.",
        subcommands = Atlas.class
)
public class Metrics extends StandardCommand {
}
