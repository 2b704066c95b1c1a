package io.moderne.cli.build.step.ext;

import io.moderne.cli.build.BuildJob;
import io.moderne.cli.build.step.BuildStep;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.openrewrite.polyglot.ProgressBar;

/**
 * A build step that runs an outside build tool once for every project root it finds in the
 * repository (every top-most pom.xml for Maven, for example).
 */
public abstract class ExternalBuildToolStep implements BuildStep {

    /**
     * The last failure met while setting up a tool during {@link #findTools(BuildJob)}; reported
     * by {@link #validate(BuildJob)} when no tool could be set up at all.
     */
    protected @Nullable Throwable initializationError;

    /**
     * Replaced on every hasWork or validate call, and null until one of them runs.
     */
    private @Nullable List<ExternalBuildTool> tools;

    /**
     * The tool's short name, e.g. "maven", offered to {@code mod exec} as {@code MODERNE_BUILD_TOOL}.
     */
    public abstract String getToolName();

    /**
     * The target that compiles the project, e.g. "compile".
     */
    public abstract String getCompileTarget();

    /**
     * The target that checks the project, e.g. "verify".
     */
    public abstract String getCheckTarget();

    /**
     * Finds and validates the tools to run, claiming their directories in the job.
     */
    protected abstract List<? extends ExternalBuildTool> findTools(BuildJob job);

    /**
     * The tools found by {@link #hasWork(BuildJob)} or {@link #validate(BuildJob)}, or null before either ran.
     */
    public @Nullable List<ExternalBuildTool> getTools() {
        return tools;
    }

    /**
     * Whether a tool was found, including one that could not be set up, so that {@link #validate(BuildJob)}
     * reports why. The tools found are kept, so {@link #getVersion()} is the tool's from here on.
     */
    @Override
    public boolean hasWork(BuildJob job) {
        // Cleared first so that an error from an earlier call does not linger. findTools records
        // the failures it meets here.
        initializationError = null;
        tools = new ArrayList<>(findTools(job));
        // True even with no usable tool when setup failed, so validate gets to throw with the
        // cause.
        return !tools.isEmpty() || initializationError != null;
    }

    @Override
    public void validate(BuildJob job) {
        initializationError = null;
        tools = new ArrayList<>(findTools(job));
        // A setup failure counts only when no tool at all was set up. With at least one tool, the
        // failures of the others are dropped.
        if (tools.isEmpty() && initializationError != null) {
            // Unchecked exceptions and errors are rethrown as they are; only checked ones are
            // wrapped.
            if (initializationError instanceof RuntimeException e) {
                throw e;
            }
            if (initializationError instanceof Error e) {
                throw e;
            }
            throw new IllegalStateException("Failed to set up " + getToolName(), initializationError);
        }
    }

    /**
     * Runs each tool into its own directory below the output directory (numbered in the order
     * the tools were found).
     */
    @Override
    public void build(BuildJob job, Path outputDir, ProgressBar progressBar) {
        // build may run without an earlier hasWork or validate. validate then fills tools or
        // throws.
        if (tools == null) {
            validate(job);
        }
        List<ExternalBuildTool> toRun = tools;
        for (int i = 0; i < toRun.size(); i++) {
            ExternalBuildTool tool = toRun.get(i);
            progressBar.setExtraMessage(getDisplayName() + " in " + job.getRootDir().relativize(tool.getBuildDir()));
            // A single tool writes straight into outputDir. With several, tool i writes into
            // outputDir/i, so two tools use outputDir/0 and outputDir/1.
            tool.build(job, toRun.size() == 1 ? outputDir : outputDir.resolve(Integer.toString(i)), progressBar);
        }
    }

    /**
     * The version of the first tool found, or "unknown" before the tools are known.
     */
    @Override
    public String getVersion() {
        List<ExternalBuildTool> found = tools;
        if (found == null || found.isEmpty()) {
            return "unknown";
        }
        // With several tools, only the first one's version is reported.
        return found.getFirst().getVersion();
    }
}
