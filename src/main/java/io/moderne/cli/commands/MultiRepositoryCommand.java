package io.moderne.cli.commands;

import io.moderne.cli.Repository;
import io.moderne.cli.RepositoryGroup;

import java.nio.file.Path;
import java.util.List;

import org.jspecify.annotations.Nullable;

import picocli.CommandLine;

/**
 * Base for commands that act on every git repository found under a directory, optionally narrowed
 * by the {@code --repository-*} selector options.
 */
public abstract class MultiRepositoryCommand extends StandardCommand {
    /**
     * Index 0 makes this a required positional argument; a relative path is taken from the working
     * directory.
     */
    @CommandLine.Parameters(index = "0", description = "The absolute or relative path on disk to a directory containing one or more checked-out Git repositories that you want to operate on. " +
            "This typically takes the form of targeting a single, checked-out copy of a Git repository or it can be a folder containing a collection of Git repositories that will be discovered by recursively scanning the initial provided directory.")
    public Path path;

    /**
     * Null when no selector option is given, which selects every repository found.
     */
    @CommandLine.ArgGroup(exclusive = false)
    public @Nullable RepositorySelector repositorySelector;

    /**
     * Finds the selected repositories, showing the search on a progress bar.
     */
    public final List<Repository> listRepositories() {
        // A new RepositoryGroup is created on every call, so each call scans the directory tree
        // again.
        return new RepositoryGroup(path, repositorySelector).findRepositories(createProgressBar());
    }
}
