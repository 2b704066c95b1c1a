/*
 * Builds the trace command tree: builds, runs and syncs groups, each with an analyze subcommand
 * built on AnalyzeCommand. The builds and syncs analyzers accept either zip files, which go
 * straight to the analyzer, or exactly one project directory plus a selector that picks an ID
 * under it. The runs analyzer accepts only a project directory with a run selector. The codename
 * each one passes, build, run or sync, chooses both the .moderne subdirectory and the server mode.
 */
package io.moderne.cli.commands.trace;

import io.moderne.cli.CommandException;
import io.moderne.cli.commands.StandardCommand;

import java.nio.file.Path;
import java.util.List;

import org.fusesource.jansi.Ansi;
import org.jspecify.annotations.Nullable;

import picocli.CommandLine;

@CommandLine.Command(
        name = "trace",
        header = "Manages trace analysis tools.",
        description = "Analyze build and run traces with failure classification using ML-powered techniques (not AI or LLM based) and interactive visualization.",
        subcommands = {Trace.Builds.class, Trace.Runs.class, Trace.Syncs.class}
)
public class Trace extends StandardCommand {

    @CommandLine.Command(
            name = "builds",
            header = "Build trace analysis tools.",
            description = "Analyze build traces to understand common failure patterns and build health metrics.",
            subcommands = Trace.Builds.Analyze.class
    )
    public static class Builds extends StandardCommand {

        @CommandLine.Command(
                name = "analyze",
                header = "Launch interactive build trace analyzer.",
                description = "Launches a web-based trace analyzer with ML-powered failure classification. " +
                        "The analyzer pre-processes all build failures, clusters similar issues, and provides " +
                        "an interactive interface to explore build patterns and failure root causes."
        )
        public static class Analyze extends AnalyzeCommand {
            /**
             * Picocli requires at least one path, so the list is never empty when run starts.
             */
            @CommandLine.Parameters(index = "0..*", arity = "1..*",
                    description = "A project directory, or one or more log.zip files containing trace data.")
            public List<Path> paths;

            /**
             * This stays null when neither --build nor --last-build was given; picocli treats the
             * group as exclusive by default, so only one option may be used.
             */
            @CommandLine.ArgGroup
            @Nullable
            BuildSelector buildSelector;

            @Override
            public void run() {
                // Determine if paths are all .zip files
                if (paths.stream().allMatch(p -> p.toString().endsWith(".zip"))) {
                    // Zip inputs ignore any build selector.
                    analyzeTraces(paths, "build");
                } else if (paths.size() == 1) {
                    Path basePath = paths.get(0);
                    if (buildSelector == null) {
                        throw CommandException.builder("Build selector is required when analyzing a single build")
                                .showStack(false)
                                .suggest(Ansi.ansi().render("Specify a build using --last-build or --build <buildId>"))
                                .build();
                    }
                    // This command is passed so the selector can print the chosen ID through its
                    // output.
                    String buildId = buildSelector.selectBuild(basePath, this);
                    analyzeForId(basePath, buildId, "build");
                } else {
                    throw CommandException.builder("Multiple paths are only supported when all paths are .zip files")
                            .showStack(false)
                            .build();
                }
            }
        }
    }

    @CommandLine.Command(
            name = "runs",
            header = "Run trace analysis tools.",
            description = "Analyze run traces to understand recipe execution patterns and results.",
            subcommands = Runs.Analyze.class
    )
    public static class Runs extends StandardCommand {

        @CommandLine.Command(
                name = "analyze",
                header = "Launch interactive run trace analyzer.",
                description = "Launches a web-based trace analyzer for recipe run results. " +
                        "The analyzer provides an interactive interface to explore run patterns, " +
                        "recipe distributions, and execution metrics."
        )
        public static class Analyze extends AnalyzeCommand {
            /**
             * Exactly one path is taken; runs have no zip-file form.
             */
            @CommandLine.Parameters(index = "0",
                    description = "Path to a project directory containing run trace data.")
            public Path path;

            @CommandLine.ArgGroup
            @Nullable
            RunSelector runSelector;

            @Override
            public void run() {
                // The selector is null when neither --run nor --last-run was given.
                if (runSelector == null) {
                    throw CommandException.builder("Run selector is required when analyzing a run")
                            .showStack(false)
                            .suggest(Ansi.ansi().render("Specify a run using --last-run or --run <runId>"))
                            .build();
                }
                // The selector needs this specific command type.
                String runId = runSelector.selectRun(path, this);
                analyzeForId(path, runId, "run");
            }
        }
    }

    @CommandLine.Command(
            name = "syncs",
            header = "Sync trace analysis tools.",
            description = "Analyze sync traces to understand repository synchronization patterns and results.",
            subcommands = Syncs.Analyze.class
    )
    public static class Syncs extends StandardCommand {

        @CommandLine.Command(
                name = "analyze",
                header = "Launch interactive sync trace analyzer.",
                description = "Launches a web-based trace analyzer for sync results. " +
                        "The analyzer provides an interactive interface to explore sync patterns, " +
                        "clone operations, and synchronization metrics."
        )
        public static class Analyze extends AnalyzeCommand {
            /**
             * At least one path is required, as for builds.
             */
            @CommandLine.Parameters(index = "0..*", arity = "1..*",
                    description = "A project directory, or one or more log.zip files containing trace data.")
            public List<Path> paths;

            @CommandLine.ArgGroup
            @Nullable
            SyncSelector syncSelector;

            @Override
            public void run() {
                // Determine if paths are all .zip files
                if (paths.stream().allMatch(p -> p.toString().endsWith(".zip"))) {
                    analyzeTraces(paths, "sync");
                } else if (paths.size() == 1) {
                    Path basePath = paths.get(0);
                    // The selector is null unless --sync or --last-sync was given.
                    if (syncSelector == null) {
                        throw CommandException.builder("Sync selector is required when analyzing a single sync")
                                .showStack(false)
                                .suggest(Ansi.ansi().render("Specify a sync using --last-sync or --sync <syncId>"))
                                .build();
                    }
                    String syncId = syncSelector.selectSync(basePath, this);
                    analyzeForId(basePath, syncId, "sync");
                } else {
                    // Several paths are accepted only when every one is a zip.
                    throw CommandException.builder("Multiple paths are only supported when all paths are .zip files")
                            .showStack(false)
                            .build();
                }
            }
        }
    }
}
