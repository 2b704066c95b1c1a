/*
 * Deprecated command that clones repositories listed in a CSV file by copying its parsed arguments
 * onto a hand-built sync Csv command and running that instead.
 */
package io.moderne.cli.commands.git.clone;

import io.moderne.cli.commands.Parallel;
import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.commands.TraceTags;
import io.moderne.cli.commands.git.sync.CloneOptions;

import java.nio.file.Path;

import picocli.CommandLine;

/**
 * @deprecated Several commands in this package are deprecated in favor of those in {@link io.moderne.cli.commands.git.sync}.
 */
@Deprecated
@CommandLine.Command(name = "csv",
        headerHeading = "@|bold,underline Usage|@:%n%n",
        header = "(DEPRECATED) Clones the repositories listed in a CSV file.",
        description = "The CSV file should have a header row with the required column @|bold cloneUrl|@ and " +
                      "any number of optional columns. The optional columns are " +
                      "@|bold branch, changeset, java, jvmOpts, mavenArgs, gradleArgs, bazelRule|@. All clone " +
                      "operations can be performed in parallel by opt in via @|bold --parallel=0|@.")
public class Csv extends StandardCommand {

    /**
     * The first positional argument; it becomes the replacement's path.
     */
    @SuppressWarnings("FieldMayBeFinal")
    @CommandLine.Parameters(index = "0", description = "The directory to clone all projects into. This directory will be created if it doesn't exist.")
    public Path cloneInto;

    /**
     * The second positional argument; it is passed on as a URI.
     */
    @SuppressWarnings("FieldMayBeFinal")
    @CommandLine.Parameters(index = "1", description = "The path to a CSV file containing repositories to clone.")
    public Path csv;

    /**
     * Hidden option whose only effect is to stop run from forcing withSources on.
     */
    @CommandLine.Option(names = {"--metadata-only", "--metadata"}, hidden = true)
    @Deprecated
    boolean metadataOnly;

    @CommandLine.Mixin
    Parallel parallel;

    @CommandLine.Mixin
    TraceTags traceTags;

    @CommandLine.Mixin
    CloneOptions cloneOptions;

    /**
     * The replacement is constructed directly rather than parsed by picocli, so every value it
     * needs, the spec included, is copied over by hand before run.
     */
    @Override
    @SuppressWarnings("deprecation")
    public void run() {
        io.moderne.cli.commands.git.sync.Csv replacement = new io.moderne.cli.commands.git.sync.Csv();
        replacement.spec = this.spec;
        replacement.path = this.cloneInto;
        replacement.csv = this.csv.toUri();
        replacement.parallel = this.parallel;
        replacement.traceTags = this.traceTags;
        replacement.cloneOptions = this.cloneOptions;
        // The same CloneOptions instance is handed over, so this assignment changes the options
        // the replacement reads. Without --metadata-only, sources are always cloned, whatever
        // --with-sources said.
        if (!this.metadataOnly) {
            replacement.cloneOptions.withSources = true;
        }
        replacement.run();
    }
}
