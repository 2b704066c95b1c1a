package io.moderne.cli.build;

import io.moderne.cli.utils.OperatingSystem;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

/**
 * Locates the NuGet command-line client that .NET recipe installs use, and Mono, which runs it
 * outside Windows. Both are looked up on the {@code PATH}.
 */
public final class NuGetCli {
    private NuGetCli() {
    }

    /**
     * @return {@code nuget.exe} on Windows or {@code nuget} elsewhere, as found on the PATH.
     */
    public static Optional<Path> find() {
        return onPath(OperatingSystem.isWindows() ? "nuget.exe" : "nuget");
    }

    public static boolean isMonoOnPath() {
        return onPath("mono").isPresent();
    }

    static Optional<Path> onPath(String executable) {
        return onPath(executable, System.getenv(OperatingSystem.getPathEnvVarName()));
    }

    /**
     * A null path string, as when the variable is unset, finds nothing.
     */
    static Optional<Path> onPath(String executable, @Nullable String path) {
        if (path == null) {
            return Optional.empty();
        }
        // Splits on the platform separator, ":" or ";". Entries are searched in PATH order and the
        // first executable regular file wins. Blank entries, such as those from "a::b" or a
        // trailing separator, are skipped. Other entries are trimmed before use.
        for (String dir : path.split(File.pathSeparator)) {
            if (dir.isBlank()) {
                continue;
            }
            Path candidate = Path.of(dir.trim()).resolve(executable);
            if (Files.isRegularFile(candidate) && Files.isExecutable(candidate)) {
                return Optional.of(candidate);
            }
        }
        return Optional.empty();
    }
}
