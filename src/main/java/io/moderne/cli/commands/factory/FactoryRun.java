/*
 * Defines the "run" subcommand, which hands a path of repositories and a goal to the factory
 * pipeline. It first requires a global npx installation and throws a CommandException with an
 * install hint if none is found. It then picks a run ID, reusing the resume ID when one is given
 * or generating a random one otherwise. Next it builds notification comms from config. Finally it
 * passes all inputs to FactoryPipeline, whose run method does the work.
 */
package io.moderne.cli.commands.factory;

import io.moderne.cli.CommandException;
import io.moderne.cli.IdGenerator;
import io.moderne.cli.build.NodeInstallation;
import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.factory.FactoryPipeline;
import io.moderne.cli.factory.comms.FactoryComms;

import java.io.PrintWriter;
import java.nio.file.Path;

import org.jspecify.annotations.Nullable;

import picocli.CommandLine;

@CommandLine.Command(name = "run",
        header = "(INCUBATING) Goal-driven recipe factory with 5-phase pipeline.",
        description = "Given a desired outcome, runs a 5-phase pipeline: " +
                "(1) LST seeding, " +
                "(2) goal analysis (recipes, strategy, continuous mode), " +
                "(3) per-repo agent sessions with LST repair and self-reflection, " +
                "(4) output production (PRs or impact reports), " +
                "(5) continuous loop if indicated. " +
                "The goal can be a short phrase or a detailed document — " +
                "the analysis agent infers all operational parameters from it. " +
                "Notifications are sent to channels configured via 'mod config comms'.")
public class FactoryRun extends StandardCommand {

    /**
     * Positional index 0, which picocli fills before run is called, so the pipeline receives the
     * path as typed, possibly relative.
     */
    @CommandLine.Parameters(index = "0", description = "The absolute or relative path on disk to a directory containing one or more checked-out Git repositories that you want to operate on. This typically takes the form of targeting a single, checked-out copy of a Git repository or it can be a folder containing a collection of Git repositories that will be discovered by recursively scanning the initial provided directory.")
    Path path;

    @CommandLine.Parameters(index = "1", description = "The desired outcome. Can be a short phrase (e.g., 'Upgrade to Java 25') or a detailed prompt describing the transformation, study, or continuous monitoring task.")
    String goal;

    /**
     * Defaults to 5 when the option is absent and is passed to the pipeline unchanged, with no
     * range check here.
     */
    @CommandLine.Option(names = "--max-iterations", description = "Maximum improvement iterations per repository. Default: ${DEFAULT-VALUE}", defaultValue = "5")
    int maxIterations;

    /**
     * Stays null when the option is not given, and the same value also reaches the pipeline, so it
     * can tell a resumed run from a new one.
     */
    @CommandLine.Option(names = "--resume", description = "Resume a previous factory run by its run ID. Skips already-completed repositories.")
    @Nullable String resumeRunId;

    @Override
    public void run() {
        PrintWriter out = spec.commandLine().getOut();

        // orElse(null) turns an empty Optional into the null that is checked just below.
        Path npx = NodeInstallation.findGlobalNpxInstallation().orElse(null);
        if (npx == null) {
            throw new CommandException("Node.js (npx) is required for the factory agent",
                    "Install Node.js 20+ and ensure npx is on your PATH.");
        }

        // With --resume abc the run ID is abc; without it, a fresh random ID is generated.
        String runId = resumeRunId != null ? resumeRunId : IdGenerator.randomId();
        // Comms are built from config and share the command's output writer with the pipeline.
        FactoryComms comms = FactoryComms.fromConfig(out);
        FactoryPipeline pipeline = new FactoryPipeline(path, goal, maxIterations, npx, out, resumeRunId, comms);
        pipeline.run(runId);
    }
}
