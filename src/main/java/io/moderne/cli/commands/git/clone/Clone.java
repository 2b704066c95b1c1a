package io.moderne.cli.commands.git.clone;

import io.moderne.cli.commands.StandardCommand;

import picocli.CommandLine;

/**
 * @deprecated Several commands in this package are deprecated in favor of those in {@link io.moderne.cli.commands.git.sync}.
 */
@Deprecated
@CommandLine.Command(name = "clone",
        headerHeading = "@|bold,underline Usage|@:%n%n",
        header = "(DEPRECATED) List of repositories can be sourced from different places, like Moderne or a CSV. " +
                 "All clone operations can be performed in parallel by opt in via @|bold --parallel=0 |@.",
        subcommands = {Csv.class, Moderne.class})
public class Clone extends StandardCommand {
}
