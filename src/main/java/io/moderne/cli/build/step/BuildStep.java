package io.moderne.cli.build.step;

import io.moderne.cli.build.BuildJob;
import io.moderne.cli.build.FileInclusion;
import io.moderne.cli.build.step.ext.GradleBuildStep;
import io.moderne.cli.build.step.ext.MavenBuildStep;
import io.moderne.cli.build.step.resource.DotNetBuildStep;
import io.moderne.cli.build.step.resource.GoBuildStep;
import io.moderne.cli.build.step.resource.JavaScriptBuildStep;
import io.moderne.cli.build.step.resource.PythonBuildStep;
import io.moderne.cli.build.step.resource.ResourceBuildStep;
import io.moderne.cli.commands.task.TaskResult;
import io.moderne.cli.utils.LogUtils;
import io.moderne.serialization.LstWriter;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.openrewrite.polyglot.ProgressBar;

/**
 * One kind of work that contributes source files to a repository's LST: running a build tool
 * (Maven, Gradle…), or parsing sources of one language or the remaining resources. The steps of
 * a partition run in order, each into its own directory below the job's build directory.
 */
public interface BuildStep {

    /**
     * Whether a failure of this step leaves the following steps to run and the LST to be built
     * from what the other steps produced.
     */
    boolean continueOnError();

    /**
     * Shown as the progress message and used in the failure lines of the build log.
     */
    String getDisplayName();

    /**
     * The version of the tool this step runs; only asked for steps that have work.
     */
    String getVersion();

    /**
     * Checks that what this step needs is there (a build tool, a runtime); throws if not.
     */
    void validate(BuildJob job);

    /**
     * A step that returns false is skipped in both build and prebuild, and is not validated.
     */
    boolean hasWork(BuildJob job);

    void build(BuildJob job, Path outputDir, ProgressBar progressBar);

    /**
     * Extracts build metadata into the prebuild tree without parsing sources. Steps without a
     * prebuild phase do nothing.
     */
    default void prebuild(BuildJob job, ProgressBar progressBar) {
    }

    /**
     * The glob pattern that limits the files this step takes in, or null when it takes in all.
     */
    default @Nullable String getInclusionPattern() {
        return null;
    }

    /**
     * The steps run when a repository has no configured build steps: the JVM build tools first,
     * then the other languages, then the resources that no other step parsed.
     */
    static List<BuildStep> defaultBuildPipeline() {
        return List.of(
                new MavenBuildStep(FileInclusion.ALL, false),
                new GradleBuildStep(FileInclusion.ALL, false),
                new DotNetBuildStep(FileInclusion.ALL, true),
                new GoBuildStep(FileInclusion.ALL, true),
                new PythonBuildStep(FileInclusion.ALL, true),
                new JavaScriptBuildStep(FileInclusion.ALL, true),
                new ResourceBuildStep(FileInclusion.ALL, false)
        );
    }

    /**
     * Runs every step that has work, in order. A step that fails ends the build unless it is
     * marked to continue on error; the failure is written to the build log either way.
     *
     * @param lstWriter the writer the steps write their sources through (the job's own).
     * @return {@link TaskResult#TERMINATE} when a step failed that may not be skipped,
     * {@link TaskResult#CONTINUE} otherwise.
     */
    static TaskResult build(BuildJob job, List<BuildStep> steps, LstWriter lstWriter, ProgressBar progressBar) {
        // Counts per directory name, starting fresh on each call, so repeated kinds of step get
        // numbered directories.
        Map<String, Integer> dirNames = new HashMap<>();
        for (BuildStep step : steps) {
            if (!step.hasWork(job)) {
                continue;
            }
            progressBar.setExtraMessage(step.getDisplayName());
            // The directory is named before validation, so a step that then fails still uses up
            // its number.
            Path outputDir = job.getBuildDir().resolve(outputDirName(step, dirNames));
            try {
                // Validation sits inside the try, so a missing tool counts as a failure of this
                // step and follows its continueOnError rule.
                step.validate(job);
                step.build(job, outputDir, progressBar);
            } catch (Throwable t) {
                LogUtils.logStackTrace(job.getBuildLog(), "Failed to " + step.getDisplayName(), t);
                if (!step.continueOnError()) {
                    // Only a failure that ends the build is recorded on the job. Failures that are
                    // continued past appear only in the build log.
                    job.setFailure(t);
                    return TaskResult.TERMINATE;
                }
            }
        }
        return TaskResult.CONTINUE;
    }

    /**
     * Runs the prebuild phase of every step that has work, with the same failure rules as
     * {@link #build(BuildJob, List, LstWriter, ProgressBar)}.
     */
    static TaskResult prebuild(BuildJob job, List<BuildStep> steps, ProgressBar progressBar) {
        for (BuildStep step : steps) {
            if (!step.hasWork(job)) {
                continue;
            }
            progressBar.setExtraMessage(step.getDisplayName());
            try {
                step.validate(job);
                step.prebuild(job, progressBar);
            } catch (Throwable t) {
                LogUtils.logStackTrace(job.getBuildLog(), "Failed to prebuild: " + step.getDisplayName(), t);
                if (!step.continueOnError()) {
                    return TaskResult.TERMINATE;
                }
            }
        }
        return TaskResult.CONTINUE;
    }

    /**
     * The step's class name without "BuildStep", lower case ("maven", "resource"), with a number
     * added when the same kind of step comes again.
     */
    private static String outputDirName(BuildStep step, Map<String, Integer> dirNames) {
        // Every occurrence of "BuildStep" is removed. An anonymous class has an empty simple name,
        // and so does a class named just BuildStep; both fall back to "step".
        String name = step.getClass().getSimpleName().replace("BuildStep", "").toLowerCase(Locale.ROOT);
        if (name.isEmpty()) {
            name = "step";
        }
        // Example: the first MavenBuildStep gets "maven" and a second one gets "maven-2".
        int n = dirNames.merge(name, 1, Integer::sum);
        return n == 1 ? name : name + "-" + n;
    }
}
