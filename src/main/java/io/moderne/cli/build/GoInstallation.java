/*
 * Finds Go toolchains on this machine and records each one's kind of source, executable and
 * version. installed() builds a shared cached list in a fixed order: locations from the
 * go.installations property, then the go found through the shell's search path, then well-known
 * macOS, Linux and Windows locations. Each group is sorted by version on its own before it is
 * appended. Every candidate except the search-path one goes through installation(), which turns a
 * directory into its executable, runs its version command and parses the reply. The cache is
 * rebuilt when the configured locations differ from those it was built from.
 */
package io.moderne.cli.build;

import io.moderne.cli.ExecShell;
import io.moderne.cli.RepositoryDirectory;
import io.moderne.cli.config.ObjectProperty;
import io.moderne.cli.config.Property;
import io.moderne.cli.utils.OperatingSystem;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.StringJoiner;

import lombok.Getter;
import lombok.Value;

import org.jspecify.annotations.Nullable;

@Value
public class GoInstallation {
    /**
     * Filled on the first call to installed() and filled again when the user-provided locations
     * differ from those it was filled with; guarded by the synchronized installed().
     */
    private static final List<GoInstallation> INSTALLED = new ArrayList<>();

    /**
     * Locations the cache was last built from, compared with the current ones on each installed()
     * call.
     */
    private static @Nullable List<Path> installedLocations;

    Tool tool;
    Path executable;
    String version;

    /**
     * Returns the full version, then each dot-joined prefix of it; for "1.21.3" the result is
     * ["1.21.3", "1", "1.21", "1.21.3"], so the full version appears twice.
     */
    public List<String> getNames() {
        List<String> names = new ArrayList<>(List.of(version));
        StringJoiner stringJoiner = new StringJoiner(".");
        for (String segment : version.split("\\.")) {
            stringJoiner.add(segment);
            names.add(stringJoiner.toString());
        }
        return names;
    }

    @Getter
    public enum Tool {
        Path("$PATH"),
        OperatingSystem("OS directory"),
        UserProvided("User provided");

        private final String description;

        Tool(String description) {
            this.description = description;
        }
    }

    /**
     * Strings from the property become paths when read; paths are written back as canonical file
     * names, and an IOException while canonicalizing is rethrown unchecked.
     */
    public static final Property<List<Path>> LOCATIONS = new ObjectProperty<List<String>, List<Path>>(
            "go.installations",
            (keys, values) -> values.stream().map(Path::of).toList(),
            list -> list.stream().map(path -> {
                try {
                    return path.toFile().getCanonicalFile().toString();
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }).toList()
    ) {
        @Override
        public List<Path> get(@Nullable RepositoryDirectory repositoryDirectory) {
            List<Path> paths = new ArrayList<>(Optional.ofNullable(get()).orElse(List.of()));
            if (repositoryDirectory != null) {
                // Repository-local locations go in front of the global ones, so they are probed
                // and listed first.
                paths.addAll(0, Optional.ofNullable(getLocal(repositoryDirectory)).orElse(List.of()));
            }
            return paths;
        }
    };

    public static synchronized List<GoInstallation> installed(@Nullable RepositoryDirectory repositoryDirectory) {
        List<Path> locations = LOCATIONS.get(repositoryDirectory);
        // If discovery found nothing, the list stays empty and the next call probes everything
        // again.
        if (!INSTALLED.isEmpty() && !Objects.equals(locations, installedLocations)) {
            INSTALLED.clear();
        }

        if (INSTALLED.isEmpty()) {
            installedLocations = locations;
            // First check for user provided installations
            addInstallations(userProvided(repositoryDirectory));

            // Then check for $PATH
            pathGo().ifPresent(INSTALLED::add);

            // Then check well known locations on the operating system
            addInstallations(macOS());
            addInstallations(linux());
            addInstallations(windows());
        }

        // Hands out a copy so callers cannot change the shared cache.
        return new ArrayList<>(INSTALLED);
    }

    private static List<GoInstallation> userProvided(@Nullable RepositoryDirectory repositoryDirectory) {
        List<Path> paths = LOCATIONS.get(repositoryDirectory);
        if (paths == null) {
            return List.of();
        }
        return paths.stream()
                .map(path -> installation(path, Tool.UserProvided))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .toList();
    }

    static Optional<GoInstallation> pathGo() {
        try {
            // The bare name is resolved by the shell, so there is no existence check here, and a
            // failed command gives an empty result.
            return Optional.ofNullable(fromCmd(Path.of(goExecutable()), Tool.Path));
        } catch (ExecShell.Failed ignored) {
            return Optional.empty();
        }
    }

    private static String goExecutable() {
        return "go" + (OperatingSystem.isWindows() ? ".exe" : "");
    }

    private static List<GoInstallation> macOS() {
        if (OperatingSystem.isMacOS()) {
            List<GoInstallation> installations = new ArrayList<>();
            installation(Path.of("/usr/local/go/bin/go"), Tool.OperatingSystem).ifPresent(installations::add);
            installation(Path.of("/opt/homebrew/bin/go"), Tool.OperatingSystem).ifPresent(installations::add);
            installation(Path.of("/usr/local/bin/go"), Tool.OperatingSystem).ifPresent(installations::add);
            return installations;
        }
        return List.of();
    }

    static List<GoInstallation> linux() {
        if (OperatingSystem.isLinux()) {
            List<GoInstallation> installations = new ArrayList<>();
            Path execDir = Path.of(".");
            try {
                // which reports the first go on the search path, and readlink -f follows symlinks
                // to the real binary, which is recorded as a search-path installation; any failure
                // in either step is ignored.
                String whichCELocation = ExecShell.shellCommand("which", execDir).param("go").readString();
                String realCELocation = ExecShell.shellCommand("readlink", execDir).arg("-f", whichCELocation).readString();
                installation(Path.of(realCELocation), Tool.Path).ifPresent(installations::add);
            } catch (Throwable ignored) {
                // fail softly
            }
            // A binary found by which that is also one of these paths is added a second time.
            installation(Path.of("/usr/local/go/bin/go"), Tool.OperatingSystem).ifPresent(installations::add);
            installation(Path.of("/snap/bin/go"), Tool.OperatingSystem).ifPresent(installations::add);
            return installations;
        }
        return List.of();
    }

    private static List<GoInstallation> windows() {
        if (OperatingSystem.isWindows()) {
            List<GoInstallation> installations = new ArrayList<>();
            Path execDir = Path.of(".");
            try {
                String locations = ExecShell.shellCommand("where", execDir).params("go").readString();
                // where can print several matches, one per line; \R splits on any line break.
                for (String location : locations.split("\\R")) {
                    installation(Path.of(location), Tool.Path).ifPresent(installations::add);
                }
            } catch (ExecShell.Failed ignored) {
                // fail softly
            }
            installation(Path.of("C:", "Program Files", "Go", "bin", "go.exe"), Tool.OperatingSystem).ifPresent(installations::add);
            installation(Path.of("C:", "Go", "bin", "go.exe"), Tool.OperatingSystem).ifPresent(installations::add);
            return installations;
        }
        return List.of();
    }

    private static void addInstallations(List<GoInstallation> installations) {
        List<GoInstallation> sortable = new ArrayList<>(installations);
        // Orders this group alone by its version strings, highest first, so earlier groups keep
        // their priority.
        sortable.sort(Comparator.comparing(GoInstallation::getVersion).reversed());
        INSTALLED.addAll(sortable);
    }

    public static Optional<GoInstallation> installation(Path path, Tool tool) {
        path = resolveExecutable(path);
        // A path that does not exist gives an empty result without starting any process.
        if (!Files.exists(path)) {
            return Optional.empty();
        }

        try {
            return Optional.ofNullable(fromCmd(path, tool));
        } catch (Throwable ignored) {
            return Optional.empty();
        }
    }

    private static Path resolveExecutable(Path path) {
        // A file path is used as given; only directories are searched.
        if (!Files.isDirectory(path)) {
            return path;
        }

        // Windows tries go.exe, go.cmd, then go.bat under bin; other systems try bin/go, then go
        // directly in the directory.
        List<Path> candidates = OperatingSystem.isWindows()
                ? List.of(
                path.resolve("bin").resolve("go.exe"),
                path.resolve("bin").resolve("go.cmd"),
                path.resolve("bin").resolve("go.bat")
        )
                : List.of(
                path.resolve("bin").resolve("go"),
                path.resolve("go")
        );

        return candidates.stream()
                .filter(Files::exists)
                .findFirst()
                .orElse(path);
    }

    private static @Nullable GoInstallation fromCmd(Path cmd, Tool tool) {
        String version = ExecShell.shellCommand(cmd, Path.of(".")).param("version").readString();
        // A reply such as "go version go1.21.3 darwin/arm64" splits into words; the third,
        // "go1.21.3", loses its "go" prefix and yields "1.21.3".
        String[] words = version.split("\\s+");
        if (words.length >= 3 && words[2].startsWith("go")) {
            String goVersion = words[2].substring(2);
            return new GoInstallation(tool, cmd, goVersion);
        }
        // Any other reply yields null, which callers turn into an empty Optional.
        return null;
    }
}
