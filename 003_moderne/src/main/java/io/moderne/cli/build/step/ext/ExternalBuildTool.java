package io.moderne.cli.build.step.ext;

import io.moderne.cli.build.BuildJob;
import io.moderne.cli.utils.OperatingSystem;

import java.nio.file.Path;

import org.jspecify.annotations.Nullable;
import org.openrewrite.polyglot.ProgressBar;

/**
 * One run of an outside build tool (Maven, Gradle…) in one directory of a repository, which
 * writes the LST of the projects it builds into an output directory.
 */
public abstract class ExternalBuildTool {

    /**
     * Finds the executable and its version; throws when the tool can't be used.
     */
    public abstract void validate(@Nullable Path buildLog);

    /**
     * The version of the tool; known after {@link #validate(Path)}.
     */
    public abstract String getVersion();

    public abstract Path getExecutablePath();

    /**
     * The directory the tool runs in.
     */
    public abstract Path getBuildDir();

    public abstract void build(BuildJob job, Path outputDir, ProgressBar progressBar);

    /**
     * The name of the search path variable: {@code Path} on Windows, {@code PATH} elsewhere.
     */
    protected String getPathEnvVarName() {
        return OperatingSystem.isWindows() ? "Path" : "PATH";
    }
}
