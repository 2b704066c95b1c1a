/*
 * Parent command for managing a log aggregate. It has no behaviour of its own and only groups the
 * builds subcommand, whose add subcommand writes build logs into the aggregate zip.
 */
package io.moderne.cli.commands.log;

import io.moderne.cli.commands.StandardCommand;

import picocli.CommandLine;

@CommandLine.Command(
        name = "log",
        header = "Manages a log aggregate.",
        description = "Used to understand holistically how a build performed on many repositories. " +
                "In contrast to a CI build log which is designed to look at one repository at a time, a log " +
                "aggregate is designed to look at many repositories at once, illuminating the common causes of failure " +
                "(or success) and the overall health of the ingestion process.",
        subcommands = {
                Builds.class
        }
)
public class Log extends StandardCommand {
}
