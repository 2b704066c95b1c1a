/*
 * Runs the configured build steps' prebuild phase for each repository partition, writing metadata
 * into a prebuild tree that a later build can reuse. It works only with LST version 3 or above:
 * below that, prepare registers no walking action and complete reports the requirement. For each
 * partition, prebuildRepository creates a session output directory and a BuildJob, runs the
 * prebuild and checks whether a prebuild tree appeared. The shared counter of prebuilt
 * repositories feeds the completion message.
 */
package io.moderne.cli.commands.build;

import io.moderne.cli.RepositoryDirectory;
import io.moderne.cli.build.BuildJob;
import io.moderne.cli.build.BuildPartition;
import io.moderne.cli.build.prebuild.PrebuildStore;
import io.moderne.cli.build.step.BuildStep;
import io.moderne.cli.commands.task.MultiTaskCommand;
import io.moderne.cli.commands.task.OrganizationWalkingCommand;
import io.moderne.cli.commands.task.RepositoryPartitionTask;
import io.moderne.cli.commands.task.TaskProgressBar;
import io.moderne.cli.commands.task.TaskResult;
import io.moderne.cli.config.ArtifactStore;
import io.moderne.cli.config.ConfigurationDirectory;
import io.moderne.cli.utils.FileUtils;
import io.moderne.cli.utils.LogUtils;
import io.moderne.organizations.RepositorySpec;
import io.moderne.serialization.LstWriter;
import io.moderne.serialization.StyleAccumulator;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.fusesource.jansi.Ansi;

import picocli.CommandLine.Command;
import picocli.CommandLine.Option;

@Command(name = "prebuild", header = "Extracts build metadata without parsing source files.",
        description = "Populates .moderne/prebuild/ — a directory tree (mirroring the V3 LST shape)\n" +
                      "where each BuildStep writes whatever files it needs. A subsequent 'mod build'\n" +
                      "walks that tree and parses sources without re-running the build tool.\n\n" +
                      "This command is useful for:\n" +
                      "  - Diagnosing build issues (inspect what each step discovered)\n" +
                      "  - Pre-warming builds (run prebuild on CI, then build locally)\n" +
                      "  - Custom build tools (populate the prebuild tree yourself, then run 'mod build')\n")
public class Prebuild extends OrganizationWalkingCommand {

    /**
     * Passed unchanged into each BuildJob.
     */
    @SuppressWarnings("MismatchedReadAndWriteOfArray") // picocli populates via reflection
    @Option(names = "--offline", description = "When an underlying build tool has an offline mode, enable it.")
    boolean offline;

    @Option(names = "--refresh",
            description = "Force a rebuild of prebuild results, ignoring any cached metadata.")
    boolean refresh;

    /**
     * Atomic, as the walk may prebuild partitions concurrently; incremented only when a prebuild
     * tree exists afterwards.
     */
    private final AtomicInteger prebuiltCount = new AtomicInteger();

    /**
     * Skipping addWalkingAction below V3 means no repository is visited at all.
     */
    @Override
    protected final void prepare() {
        Integer lstVersion = ArtifactStore.LST_VERSION.get();
        if (lstVersion == null || lstVersion < 3) {
            return;
        }

        addWalkingAction(new PrebuildClosure(this, this, "Prebuilding", this::countRepositories));
    }

    /**
     * Returns a recorded failure when the prebuild terminates or throws. It returns success
     * otherwise, counting the repository only when the prebuild tree was written.
     */
    TaskResult prebuildRepository(RepositoryPartitionTask task, TaskProgressBar progressBar) {
        RepositorySpec<RepositoryDirectory.Partition> repositorySpec = task.getRepositorySpec();
        RepositoryDirectory.Partition partition = repositorySpec.getMaterialized();
        // Uses the same Build output directory, per session, that a build command would use.
        Path tempDir = partition.commandOutputDir(RepositoryDirectory.ModCommand.Build, sessionId);
        FileUtils.createDirectoriesIfNotExists(tempDir);

        List<BuildStep> buildSteps = BuildPartition.getConfiguredBuildSteps(partition);
        // The writer is closed by try-with-resources on every return path, including failures.
        try (LstWriter lstWriter = LstWriter.create(ArtifactStore.LST_VERSION.get(), tempDir)) {
            // Unlike Build, concurrency is fixed at 2, and the log goes to prebuild.log inside the
            // session directory.
            BuildJob buildJob = new BuildJob(
                    repositorySpec,
                    tempDir,
                    buildSteps,
                    offline,
                    ConfigurationDirectory.ConfigPath.MavenPomCacheFile.getAbsolutePath(),
                    progressBar,
                    tempDir.resolve("prebuild.log"),
                    lstWriter,
                    new StyleAccumulator(),
                    2);
            try {
                TaskResult result = BuildStep.prebuild(buildJob, buildSteps, progressBar);
                if (result == TaskResult.TERMINATE) {
                    return progressBar.recordFailed("Prebuild terminated; see " + buildJob.getBuildLog());
                }
            } catch (Throwable t) {
                // A thrown failure is logged to prebuild.log before being recorded, so the log
                // holds the stack trace.
                LogUtils.logStackTrace(buildJob.getBuildLog(), "Prebuild failed", t);
                return progressBar.recordFailed(t);
            }

            Path treeRoot = PrebuildStore.treeRoot(buildJob.getRootDir());
            // No tree means no step wrote prebuild output; this still counts as success but not as
            // prebuilt.
            if (!Files.isDirectory(treeRoot)) {
                return progressBar.recordSuccess("No prebuild-capable build steps found");
            }
            prebuiltCount.incrementAndGet();
            return progressBar.recordSuccess("Prebuilt " + treeRoot);
        }
    }

    /**
     * Repeats the version check made in prepare, so the below-V3 case explains why nothing ran.
     */
    @Override
    protected final MultiTaskCommand.Completion complete() {
        Integer lstVersion = ArtifactStore.LST_VERSION.get();
        if (lstVersion == null || lstVersion < 3) {
            return MultiTaskCommand.Completion.builder()
                    .message("Prebuild requires V3 LST format.")
                    .messages(Ansi.ansi().render("Enable V3 format with @|bold mod config features lst --version=3|@"))
                    .build();
        }

        // For example, 1 gives "Prebuilt 1 repository", 3 gives "Prebuilt 3 repositories", and 0
        // gives "No repositories prebuilt".
        return MultiTaskCommand.Completion.builder()
                .message(prebuiltCount.get() > 0
                        ? "Prebuilt " + prebuiltCount.get() + " repositor" + (prebuiltCount.get() == 1 ? "y" : "ies")
                        : "No repositories prebuilt")
                .build();
    }
}
