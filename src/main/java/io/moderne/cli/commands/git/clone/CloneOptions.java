package io.moderne.cli.commands.git.clone;

import java.nio.file.Path;

import picocli.CommandLine;

/**
 * Mixin shared by the clone subcommands that read their repositories from a file: the directory
 * cloned into is their first positional parameter.
 */
public class CloneOptions {
    /**
     * Used both as the root of the generated repos.csv and as the directory the repositories are
     * synchronized into.
     */
    @CommandLine.Parameters(index = "0", description = "The directory to clone all projects into. This directory will be created if it doesn't exist.")
    public Path cloneInto;
}
