package io.moderne.cli.build;

import io.moderne.cli.CommandException;
import io.moderne.cli.CommandName;
import io.moderne.cli.ExecShell;
import io.moderne.cli.RepositoryDirectory;
import io.moderne.cli.config.ObjectProperty;
import io.moderne.cli.config.Property;
import io.moderne.cli.config.StringProperty;
import io.moderne.cli.utils.OperatingSystem;
import io.moderne.organizations.RepositorySpec;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.Getter;
import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.openrewrite.internal.StringUtils;

@Value
@SuppressWarnings({"unused", "RedundantSuppression", "NotNullFieldNotInitialized"})
public class GradleInstallation {

    // Paths are stored as absolute strings and read back as Path objects, so relative entries are
    // fixed against the working directory when they are saved.
    public static final Property<List<Path>> LOCATIONS = new ObjectProperty<List<String>, List<Path>>("gradle.installations",
            (file, paths) -> paths.stream().map(Path::of).toList(),
            paths -> paths.stream()
                .map(it -> it.toAbsolutePath().toString())
                .toList()) {
        @Override
        public List<Path> get(@Nullable RepositoryDirectory repository) {
            List<Path> paths = new ArrayList<>(Optional.ofNullable(get()).orElse(List.of()));
            if (repository != null) {
                // Repository-local locations go in front of the global ones, so a repository's own
                // installations are scanned, and win de-duplication, before the shared list.
                paths.addAll(0, Optional.ofNullable(getLocal(repository)).orElse(List.of()));
            }
            return paths;
        }
    };

    @SuppressWarnings("NullableProblems")
    public static final Property<String> SELECTED_GRADLE = new StringProperty("gradle.selectedInstallation") {
        @Override
        public String getDefault() {
            return "auto";
        }

        @Override
        public @Nullable String get(@Nullable RepositorySpec<RepositoryDirectory.Partition> repositorySpec) {
            String selected = super.get(repositorySpec);
            // Only the "auto" value is swapped for the recorded version. An explicit selection
            // always takes precedence over what the repository records.
            if (repositorySpec != null && Objects.requireNonNull(selected).equals("auto")) {
                // Prefer the Gradle version recorded for the repository, if any
                String gradleVersion = repositorySpec.getIngestSpec().getGradleVersion();
                // With no recorded version this stays "auto", which configured() treats as "no
                // specific installation requested".
                return gradleVersion == null ? "auto" : gradleVersion;
            }
            return selected;
        }
    };

    Tool tool;
    Path gradleExecutable;
    Path gradleHome;
    String version;

    @SuppressWarnings("FieldCanBeLocal")
    @Getter
    public enum Tool {
        Path("$PATH"),
        GradleHome("$GRADLE_HOME"),
        Sdkman("SDKMAN"),
        Homebrew("Homebrew"),
        UserProvided("User provided");

        private final String description;

        Tool(String description) {
            this.description = description;
        }
    }

    private static final List<GradleInstallation> INSTALLED = new ArrayList<>();

    private static @Nullable List<Path> installedLocations;

    public static void clearInstalled() {
        INSTALLED.clear();
    }

    public static Optional<GradleInstallation> configured(@Nullable RepositorySpec<RepositoryDirectory.Partition> repositorySpec) {
        String requested;
        // A blank or "auto" selection means the caller picks an installation itself, so this
        // returns empty instead of throwing.
        if (StringUtils.isBlank(requested = SELECTED_GRADLE.get(repositorySpec)) || "auto".equals(requested)) {
            return Optional.empty();
        }
        // The match is exact string equality on the version, so "8.14" does not match an
        // installation reporting "8.14.4". The first match in INSTALLED order wins.
        Optional<GradleInstallation> configured = installed(repositorySpec).stream()
            .filter(it -> it.getVersion().equals(requested))
            .findFirst();

        if (configured.isPresent()) {
            return configured;
        }

        throw new CommandException(
            "Could not find a version of Gradle that matched the requirement `%s`".formatted(requested),
            new String[]{
                "Install a version of Gradle that satisfies the requirements of the repository.",
                "List detected and configured Gradle installations through `" + CommandName.get()
                    + " config build gradle installation list`",
                "Configure a Gradle installation for use through `" + CommandName.get()
                    + " config build gradle installation edit`"
            }
        );
    }

    @SuppressWarnings("SynchronizeOnNonFinalField")
    public static synchronized List<GradleInstallation> installed(@Nullable RepositorySpec<RepositoryDirectory.Partition> repositorySpec) {
        // Scanning runs while the cache is empty, and again when a call's user-provided locations
        // differ from those it was filled with. An empty scan result is retried on every call.
        List<Path> locations = LOCATIONS.get(repositorySpec);
        if (!Objects.equals(locations, installedLocations)) {
            INSTALLED.clear();
            installedLocations = locations;
        }
        if (INSTALLED.isEmpty()) {
            // Source order matters: de-duplication keeps the first entry for each executable, so
            // user-provided installations win over PATH, then GRADLE_HOME, SDKMAN and Homebrew.
            addInstallations(userProvided(repositorySpec));
            addInstallations(pathGradle().stream().toList());
            addInstallations(gradleHomeEnv().stream().toList());
            addInstallations(sdkman());
            addInstallations(homebrewGradle());
        }
        return new ArrayList<>(INSTALLED);
    }

    private static List<GradleInstallation> userProvided(@Nullable RepositorySpec<RepositoryDirectory.Partition> repositorySpec) {
        List<Path> paths;
        if ((paths = LOCATIONS.get(repositorySpec)) == null) {
            return List.of();
        }
        return paths.stream()
            .map(it -> installation(it, Tool.UserProvided))
            .filter(Optional::isPresent)
            .map(Optional::get)
            .toList();
    }

    /**
     * Find Gradle installation from system PATH
     */
    static Optional<GradleInstallation> pathGradle() {
        try {
            String gradleCommand = gradleExec();
            Path command = Path.of(gradleCommand);
            // Running --version first means a missing or broken command throws and is caught
            // below, so no installation is reported.
            String version = extractVersionFromGradleOutput(ExecShell.shellCommand(gradleCommand, Path.of("."))
                .arg("--version").readString());
            Path resolved = resolveExecutablePath(command);
            // Navigate from bin/gradle to gradle home: bin -> gradle home
            Path gradleHome = resolved.getParent() != null && resolved.getParent().getParent() != null ?
                    resolved.getParent().getParent() : resolved;
            return Optional.of(new GradleInstallation(Tool.Path, resolved, gradleHome, version));
        } catch (Exception ignored) {
            // Gradle not in PATH or not executable
            return Optional.empty();
        }
    }

    /**
     * Resolve the full path of an executable using system commands.
     * For Windows, uses 'where', for Unix-like systems, uses 'which'.
     *
     * @param cmd the command/executable name to resolve
     * @return the resolved path if found, otherwise the original command path
     */
    private static Path resolveExecutablePath(Path cmd) {
        // If the path is already absolute, return it as-is
        if (cmd.isAbsolute()) {
            return cmd;
        }

        try {
            String output;
            if (OperatingSystem.isWindows()) {
                // Use 'where' on Windows to find the executable
                output = ExecShell.shellCommand("where", Path.of("."))
                        .param(cmd.toString())
                        .readString()
                        .trim();
            } else {
                // Use 'which' on Unix-like systems (Linux, macOS)
                output = ExecShell.shellCommand("which", Path.of("."))
                        .param(cmd.toString())
                        .readString()
                        .trim();
            }

            if (!output.isEmpty()) {
                // Take the first line if multiple results are returned
                String[] lines = output.split("\\R");
                // "where" can list several matches. The first one is the one the shell would run.
                return Path.of(lines[0]);
            }
        } catch (Exception ignored) {
            // If command resolution fails, return the original command
        }

        // On any failure or empty output the unresolved name is returned, so the executable path
        // may stay relative, such as "gradle".
        return cmd;
    }

    /**
     * Find Gradle installation from GRADLE_HOME environment variable
     */
    static Optional<GradleInstallation> gradleHomeEnv() {
        String home = System.getenv("GRADLE_HOME");
        if (StringUtils.isBlank(home)) {
            return Optional.empty();
        }
        return fromGradleHome(Path.of(home), Tool.GradleHome);
    }

    /**
     * Find Gradle installations from SDKMAN
     */
    static List<GradleInstallation> sdkman() {
        Path sdkmanDir = Path.of(System.getProperty("user.home"), ".sdkman/candidates/gradle");
        return listGradleInstallations(sdkmanDir, Tool.Sdkman);
    }

    /**
     * Find Gradle installations from Homebrew (macOS only).
     * Homebrew stores versioned formulae like {@code gradle@8.14.4} under
     * {@code /opt/homebrew/opt/} (Apple Silicon) or {@code /usr/local/opt/} (Intel).
     * Each entry is a symlink to the underlying Cellar directory containing the Gradle home.
     */
    static List<GradleInstallation> homebrewGradle() {
        if (!OperatingSystem.isMacOS()) {
            return List.of();
        }

        List<GradleInstallation> found = new ArrayList<>();
        for (String prefix : new String[]{"/opt/homebrew/opt", "/usr/local/opt"}) {
            Path dir = Path.of(prefix);
            if (!Files.isDirectory(dir)) {
                continue;
            }
            try (Stream<Path> entries = Files.list(dir)) {
                entries
                        .filter(p -> {
                            String name = p.getFileName().toString();
                            // "gradle" (unversioned latest) and versioned formulae like "gradle@8.14.4" / "gradle@9"
                            return name.equals("gradle") || name.startsWith("gradle@");
                        })
                        .forEach(p -> fromGradleHome(p, Tool.Homebrew).ifPresent(found::add));
            } catch (IOException ignored) {
                // ignore unreadable homebrew directories
            }
        }
        return found;
    }

    /**
     * List all Gradle installations in a given directory.
     *
     * @param parentDir the directory containing Gradle installations, each in a subdirectory (e.g. {@code gradle-8.0})
     * @param tool      the Gradle tool (e.g. {@link Tool#Sdkman}) that will be associated with the installations
     * @return the list of Gradle installations
     */
    private static List<GradleInstallation> listGradleInstallations(Path parentDir, Tool tool) {
        if (!Files.isDirectory(parentDir)) {
            return List.of();
        }
        try (Stream<Path> stream = Files.list(parentDir)) {
            return stream
                    .filter(p -> !"current".equals(p.getFileName().toString()) || Files.isSymbolicLink(p))
                    .filter(p -> !p.getFileName().toString().equals("current"))
                    .map(gradleHome -> fromGradleHome(gradleHome, tool))
                    .filter(Optional::isPresent)
                    .map(Optional::get)
                    .toList();
        } catch (IOException e) {
            // An unreadable directory is treated like a missing one, and yields no installations.
            return List.of();
        }
    }

    public static Optional<GradleInstallation> fromGradleHome(Path gradleHome, Tool tool) {
        Path executable = gradleHome
                .resolve("bin")
                .resolve(gradleExec());
        return installation(executable, gradleHome, tool);
    }

    public static Optional<GradleInstallation> installation(Path gradleHome, Tool tool) {
        Path executable = gradleHome
                .resolve("bin")
                .resolve(gradleExec());
        return installation(executable, gradleHome, tool);
    }

    private static Optional<GradleInstallation> installation(Path executable, Path gradleHome, Tool tool) {
        Optional<GradleInstallation> result = Optional.empty();
        // Files.exists follows symlinks, so a dangling link is skipped without running anything.
        if (Files.exists(executable)) {
            try {
                String version = extractVersionFromGradleOutput(
                    ExecShell.shellCommand(executable, Path.of("."))
                        .arg("--version").readString()
                );
                result = Optional.of(new GradleInstallation(tool, executable, gradleHome, version));
            } catch (Throwable t) {
                // no appropriate Gradle found at the given location
            }
        }
        return result;
    }

    static String extractVersionFromGradleOutput(String output) {
        for (String line : output.split("\\R")) {
            // For example, the line "Gradle 8.14.4" yields "8.14.4". A line such as "Gradle
            // 8.14-rc-1" fails the pattern, and scanning continues with the next line.
            if (line.startsWith("Gradle")) {
                String[] parts = line.split(" ");
                if (parts.length > 1) {
                    String version = parts[1].trim();
                    // Validate that the extracted text is actually a version number
                    // Expected format: "8.14.4", "7.6", "9.0.0", etc.
                    if (version.matches("\\d+\\.\\d+(\\.\\d+)?")) {
                        return version;
                    }
                }
            }
        }
        // This is reached when no line carries a plain numeric version. Callers in this class
        // catch it and report no installation.
        throw new CommandException("Cannot determine a Gradle version.");
    }

    /**
     * @param installations Gradle installations to add.
     */
    static void addInstallations(List<GradleInstallation> installations) {
        // The input is copied because callers pass immutable lists from toList() and List.of().
        installations = new ArrayList<>(installations);
        // Sort by version in descending order so we prefer newer versions when we have a choice
        installations.sort(Comparator.comparing(GradleInstallation::getVersion).reversed());

        // Avoid adding the same installation multiple times
        Set<Path> alreadyFound = INSTALLED.stream()
            .map(GradleInstallation::getGradleExecutable)
            .collect(Collectors.toSet());

        for (GradleInstallation installation : installations) {
            if (alreadyFound.add(installation.getGradleExecutable())) {
                INSTALLED.add(installation);
            }
        }
    }

    private static String gradleExec() {
        return OperatingSystem.isWindows() ? "gradle.bat" : "gradle";
    }

    private static @Nullable Path envPath(String envVar) {
        String path = System.getenv(envVar);
        return (path == null || path.isEmpty()) ? null : Path.of(path);
    }
}
