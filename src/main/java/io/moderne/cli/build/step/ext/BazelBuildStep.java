/*
 * Runs a Bazel build only when the job root holds a Bazel workspace file. validate runs the
 * configured executable (plain "bazel" when none is set) with --version in the job root and keeps
 * the first version number in its output. build reuses that stored version, calling validate first
 * if it has not run yet, and hands the major number, target expression, repository and job roots,
 * JVM options and output directory to BuildBazelTask. The version field is the state that
 * validate, getVersion and build share.
 */
package io.moderne.cli.build.step.ext;

import io.moderne.cli.CommandException;
import io.moderne.cli.ExecShell;
import io.moderne.cli.RepositoryDirectory;
import io.moderne.cli.build.BuildJob;
import io.moderne.cli.build.step.BuildStep;
import io.moderne.cli.config.StringProperty;
import io.moderne.cli.config.Property;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Getter;

import org.jspecify.annotations.Nullable;
import org.openrewrite.polyglot.ProgressBar;

/**
 * Builds the targets of a Bazel workspace at the repository root with the Moderne aspect and
 * parses their sources (see {@link BuildBazelTask}).
 */
public class BazelBuildStep implements BuildStep {
    private static final Property<String> BAZEL_EXECUTABLE = new StringProperty("bazel.executable");
    /**
     * Matches "major.minor" with an optional patch, e.g. "7.4.1" inside "bazel 7.4.1"; group 1 is
     * the major number that build passes on.
     */
    private static final Pattern VERSION = Pattern.compile("(\\d+)\\.(\\d+)(?:\\.(\\d+))?");
    private static final List<String> WORKSPACE_FILES = List.of("MODULE.bazel", "WORKSPACE", "WORKSPACE.bazel");

    @Getter
    private final String targetExpression;
    private final boolean continueOnError;

    /**
     * Null until validate succeeds, so getVersion answers "unknown" before then.
     */
    private @Nullable String version;

    public BazelBuildStep(String targetExpression, boolean continueOnError) {
        this.targetExpression = targetExpression;
        this.continueOnError = continueOnError;
    }

    @Override
    public boolean continueOnError() {
        return continueOnError;
    }

    @Override
    public String getDisplayName() {
        return "build with Bazel";
    }

    @Override
    public String getVersion() {
        return version == null ? "unknown" : version;
    }

    @Override
    public boolean hasWork(BuildJob job) {
        Path rootDir = job.getRootDir();
        // Any one of the three files is enough; only the job root itself is checked, not its
        // subdirectories.
        return WORKSPACE_FILES.stream().anyMatch(f -> Files.exists(rootDir.resolve(f)));
    }

    /**
     * Asks Bazel for its version; fails when Bazel can't be run.
     */
    @Override
    public void validate(BuildJob job) {
        String executable = BAZEL_EXECUTABLE.get(job.getRepositoryDirectory());
        if (executable == null) {
            executable = "bazel";
        }
        String output;
        try {
            output = ExecShell.shellCommand(executable, job.getRootDir())
                    .log(job.getBuildLog())
                    .param("--version")
                    .readString();
        } catch (ExecShell.Failed e) {
            // A failure to run the executable becomes a CommandException that tells the user how
            // to install or configure Bazel.
            throw new CommandException("Cannot execute Bazel from '" + executable + "'", e,
                    "Install Bazel or configure its location with `mod config build bazel executable edit`");
        }
        // find rather than matches, so text around the number is allowed; only the first match is
        // kept.
        Matcher m = VERSION.matcher(output);
        if (!m.find()) {
            throw new CommandException("Cannot determine the Bazel version from '" + output.trim() + "'");
        }
        version = m.group();
    }

    @Override
    public void build(BuildJob job, Path outputDir, ProgressBar progressBar) {
        // build may be called without a prior validate; validate then runs here and throws if
        // Bazel can't be run.
        if (version == null) {
            validate(job);
        }
        Matcher m = VERSION.matcher(version);
        // Example: "7.4.1" gives 7; the 0 fallback is not reached when the stored string came from
        // validate, since it is itself a match of VERSION.
        int major = m.find() ? Integer.parseInt(m.group(1)) : 0;
        RepositoryDirectory repository = job.getRepositoryDirectory();
        new BuildBazelTask(job.getBuildLog(), repository.getRootDir(), job.getRootDir(), targetExpression,
                job.getJvmOptions(null), outputDir, major).execute(progressBar);
    }
}
