package io.moderne.cli.build.step.ext;

import io.moderne.cli.build.BuildJob;
import io.moderne.cli.utils.LogUtils;
import io.moderne.cli.utils.OperatingSystem;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.jspecify.annotations.Nullable;
import org.openrewrite.polyglot.ProgressBar;

/**
 * One run of an outside build tool (Maven, Gradle…) in one directory of a repository, which
 * writes the LST of the projects it builds into an output directory.
 */
public abstract class ExternalBuildTool {
    /**
     * The warnings already written, by build log.
     */
    private static final Set<String> WARNED = ConcurrentHashMap.newKeySet();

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
        return OperatingSystem.getPathEnvVarName();
    }

    /**
     * Writes a warning to the build log unless the same one was already written to it.
     */
    protected static void logWarningOnce(@Nullable Path buildLog, String message) {
        // The set is static and never cleared, so a message is written once per build log for the
        // life of the process. A null log becomes the text "null" in the key.
        if (WARNED.add(buildLog + "\n" + message)) {
            LogUtils.logWarning(buildLog, message);
        }
    }

    /**
     * Whether the failure is the executable not being found or not being allowed to run (as
     * opposed to it running and failing).
     */
    protected static boolean isCannotFindOrExecuteCommandException(UncheckedIOException e) {
        // Walks the whole cause chain, so a matching IOException at any depth counts. "error=2"
        // and "error=13" are the errno texts for a missing file and a denied permission.
        for (Throwable t = e; t != null; t = t.getCause()) {
            String message = t.getMessage();
            if (t instanceof IOException && message != null &&
                (message.contains("Cannot run program") || message.contains("error=2,") ||
                 message.contains("error=13,") || message.contains("No such file or directory"))) {
                return true;
            }
            // A cause that points at itself would otherwise keep the loop going forever.
            if (t.getCause() == t) {
                break;
            }
        }
        return false;
    }
}
