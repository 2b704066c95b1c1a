package io.moderne.cli.commands.git.clone;

import io.moderne.cli.commands.Parallel;
import io.moderne.cli.commands.StandardCommand;

import picocli.CommandLine;

/**
 * @deprecated Base of the clone subcommands that read their repositories from a file; they now
 * clone through {@link io.moderne.cli.commands.git.sync.Csv}.
 */
@Deprecated
public abstract class CloneCommand extends StandardCommand {
    /**
     * Hidden, like on {@link Csv}: without it the repositories are cloned with their sources.
     */
    @CommandLine.Option(names = {"--metadata-only", "--metadata"}, hidden = true)
    @Deprecated
    boolean metadataOnly;

    /**
     * cloneAll passes this to the csv synchronization as its parallel setting.
     */
    @CommandLine.Mixin
    Parallel parallel;
}
