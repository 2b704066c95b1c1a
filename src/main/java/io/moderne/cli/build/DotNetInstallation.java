package io.moderne.cli.build;

import io.moderne.cli.CommandException;
import io.moderne.cli.CommandName;
import io.moderne.cli.ExecShell;
import io.moderne.cli.RepositoryDirectory;
import io.moderne.cli.config.ObjectProperty;
import io.moderne.cli.config.Property;
import io.moderne.cli.config.StringProperty;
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
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.openrewrite.internal.StringUtils;

@Value
public class DotNetInstallation {
    /**
     * Paths are stored as canonical file strings, so an unresolvable path fails with an
     * UncheckedIOException when the value is written.
     */
    public static final Property<List<Path>> LOCATIONS = new ObjectProperty<List<String>, List<Path>>("dotnet.installations", (key, strings) -> strings.stream().map(s -> Path.of(s)).toList(), paths -> paths.stream().map(path -> {
        try {
            return path.toFile().getCanonicalFile().toString();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }).toList()) {
        @Override
        public List<Path> get(@Nullable RepositoryDirectory repository) {
            // Copies into a mutable list so repository entries can be inserted without changing
            // the stored global value.
            List<Path> result = new ArrayList<>(Optional.ofNullable(get()).orElse(List.of()));
            if (repository != null) {
                // Repository-local locations go first, so they are tried before global ones during
                // discovery.
                result.addAll(0, Optional.ofNullable(getLocal(repository)).orElse(List.of()));
            }
            return result;
        }
    };
    public static final Property<String> SELECTED_DOTNET = new StringProperty("dotnet.selectedInstallation") {
        @Override
        public String getDefault() {
            return "auto";
        }
    };

    /**
     * The tool that detected this .NET installation.
     */
    Tool tool;

    /**
     * The path to the .NET executable (dotnet.exe on Windows, dotnet on Unix).
     */
    Path executable;

    /**
     * The version string (e.g., "6.0.404").
     */
    String version;

    /**
     * Gets the major version number from the version string.
     * For example, "6.0.404" returns 6.
     *
     * @return the major version number
     * @throws NumberFormatException if the version string does not start with a valid number
     */
    public int getMajorVersion() {
        try {
            return Integer.parseInt(version.split("\\.")[0]);
        } catch (NumberFormatException e) {
            // Covers versions whose first dot segment is not numeric, such as "10-preview", by
            // parsing the part before the first hyphen; any other form rethrows.
            if (version.matches(".+-\\w+")) {
                return Integer.parseInt(version.split("-")[0]);
            }
            throw e;
        }
    }

    /**
     * Gets a list of all possible names/identifiers for this .NET installation.
     * This includes the full version, major version, and every dot-separated prefix of the version.
     * For example, for version "6.0.404", returns ["6.0.404", "6", "6", "6.0", "6.0.404"].
     *
     * @return list of version strings that can identify this installation
     */
    public List<String> getNames() {
        // The major version is listed separately, so "6.0.404" yields "6" twice; duplicates are
        // harmless because callers only test membership.
        List<String> names = new ArrayList<>(List.of(version, Integer.toString(getMajorVersion())));
        StringJoiner joiner = new StringJoiner(".");
        for (String s : version.split("\\.")) {
            joiner.add(s);
            names.add(joiner.toString());
        }
        return names;
    }

    @Getter
    @RequiredArgsConstructor
    public enum Tool {
        Path("$PATH"),
        OperatingSystem("OS directory"),
        UserProvided("User provided");

        private final String description;
    }

    /**
     * Finds the global .NET installation (configured, or the first detected).
     *
     * @return Optional containing the executable of the global .NET installation, or empty if none found
     */
    public static Optional<Path> findGlobalDotNetInstallation() {
        Optional<DotNetInstallation> optional;
        // An explicit selection wins; otherwise the first discovered installation is used, which
        // follows the discovery order in installed().
        if (!(optional = configured(null)).isPresent()) {
            optional = installed(null).stream().findFirst();
        }
        return optional.map(DotNetInstallation::getExecutable);
    }

    /**
     * Gets the set of installed .NET SDK major versions for this installation.
     */
    public final Set<Integer> getInstalledSdkMajorVersions() {
        Set<Integer> versions = new TreeSet<>();
        try {
            // Runs the executable with the current directory as working directory; each line that
            // starts with a three-part version adds its major number.
            for (String line : ExecShell.shellCommand(executable, Path.of("."))
                    .arg("--list-sdks")
                    .readString().split("\\R")) {
                Matcher matcher;
                if ((matcher = SDK_LINE.matcher(line.trim())).find()) {
                    versions.add(Integer.parseInt(matcher.group(1)));
                }
            }
        } catch (Throwable ignore) {
            // Best-effort: whatever could be collected before a failure is returned.
        }
        return versions;
    }

    /**
     * Ensures every tool the .NET recipes shell out to is available, so that all missing tools are reported
     * at once, with installation instructions.
     * <ul>
     *   <li><strong>.NET SDK 10.0+</strong> — validated against the SDKs listed by the configured / detected
     *       installation.</li>
     *   <li><strong>Mono</strong> — required on macOS/Linux to run the NuGet CLI. Skipped on Windows.</li>
     *   <li><strong>a NuGet CLI</strong> — `nuget.exe` on Windows, `nuget` on macOS/Linux.</li>
     * </ul>
     *
     * @param repository The repository whose effective .NET location overrides should be consulted when
     *                   selecting/validating an installation, or {@code null} for global configuration only.
     * @return the .NET SDK 10.0+ installation to use, validated with its SDK versions confirmed.
     * @throws CommandException with every missing tool at once if any prerequisite is not met.
     */
    public static DotNetInstallation requireForDotNetRecipes(@Nullable RepositoryDirectory repository) {
        List<String> problems = new ArrayList<>();
        List<String> details = new ArrayList<>();

        // SDK 10.0+, and the installation to hand back. The listed SDKs are checked rather than trusting
        // that the installation location alone implies one.
        DotNetInstallation installation = configured(repository)
                .orElseGet(() -> installed(repository).stream().findFirst().orElse(null));
        // Every check runs before anything is thrown, so a single error lists all missing tools at
        // once.
        if (installation == null) {
            problems.add(".NET SDK 10.0+");
            details.add(".NET SDK 10.0 or higher — install from https://dotnet.microsoft.com/download");
        } else {
            Set<Integer> installedSdkMajorVersions = installation.getInstalledSdkMajorVersions();
            // Passes when at least one listed SDK major is 10 or more, whatever other SDKs are
            // present; for SDKs 8 and 9 the message reads "only .NET SDK version(s) 8.0, 9.0 were
            // detected".
            if (installedSdkMajorVersions.stream().noneMatch(integer -> integer >= MINIMUM_SDK_MAJOR_VERSION)) {
                String message = installedSdkMajorVersions.isEmpty()
                        ? "no .NET SDKs were detected for it"
                        : "only .NET SDK version(s) " + installedSdkMajorVersions.stream()
                        .map(integer -> integer + ".0")
                        .collect(Collectors.joining(", ")) + " were detected";
                problems.add(".NET SDK 10.0+");
                details.add(".NET SDK 10.0 or higher — the dotnet installation at " + installation.getExecutable() +
                        " cannot be used: " + message +
                        ". Install it from https://dotnet.microsoft.com/download");
            }
        }

        // Mono: the NuGet CLI requires Mono on macOS/Linux. Windows runs nuget.exe directly, so Mono is not
        // needed there.
        if (!OperatingSystem.isWindows() && !NuGetCli.isMonoOnPath()) {
            problems.add("Mono");
            details.add("Mono — install from https://www.mono-project.com/download/ (required to run the NuGet CLI on macOS/Linux)");
        }

        // NuGet CLI.
        if (NuGetCli.find().isEmpty()) {
            String nugetName = OperatingSystem.isWindows() ? "nuget.exe" : "nuget";
            problems.add("NuGet CLI");
            details.add("NuGet CLI (`" + nugetName + "`) — install from https://www.nuget.org/downloads and ensure it is on your PATH");
        }

        if (!problems.isEmpty()) {
            details.add("List detected dotnet installations through `" + CommandName.get() + " config dotnet installation list`");
            details.add("Configure a dotnet installation through `" + CommandName.get() + " config dotnet installation edit`");
            throw new CommandException(
                    "Working with .NET code and recipes requires tooling that is missing: " + String.join(", ", problems),
                    details.toArray(new String[0])
            );
        }
        // A missing installation is reported as a problem above, so `installation` is non-null here.
        return Objects.requireNonNull(installation, "installation is non-null once the .NET SDK requirement check has passed");
    }

    /**
     * The minimum .NET SDK major version the recipe software can run on.
     */
    public static final int MINIMUM_SDK_MAJOR_VERSION = 10;

    /**
     * Matches a line of `dotnet --list-sdks` output (e.g. `10.0.100 [/usr/lib/dotnet/sdk]`) and captures the major version.
     */
    private static final Pattern SDK_LINE = Pattern.compile("^(\\d+)\\.\\d+\\.\\d+");

    /**
     * Obtains the configured .NET runtime. Returns the first runtime that matches the requirement.
     *
     * @return The configured .NET runtime version.
     */
    public static Optional<DotNetInstallation> configured(@Nullable RepositoryDirectory repository) {
        String requirement;
        // A blank or "auto" selection means no explicit choice, so callers fall back to the first
        // detected installation.
        if (StringUtils.isBlank(requirement = SELECTED_DOTNET.get(repository)) || "auto".equals(requirement)) {
            return Optional.empty();
        }
        Optional<DotNetInstallation> optional;
        // Matches against every name of an installation, so "6", "6.0" and "6.0.404" all select a
        // 6.0.404 install; the first match in discovery order wins.
        if ((optional = installed(repository).stream().filter(runtime -> runtime.getNames().contains(requirement)).findFirst()).isPresent()) {
            return optional;
        }
        // An explicit selection that matches nothing is an error, not a silent fallback to another
        // installation.
        throw new CommandException(
                "Could not find a version of dotnet that matched the requirement `%s`".formatted(requirement),
                "Install a version of dotnet that satisfies the requirements of the repository.",
                "List detected and configured dotnet installations through `" + CommandName.get() + " config dotnet installation list`",
                "Configure a dotnet installation for use through `" + CommandName.get() + " config dotnet installation edit`"
        );
    }

    /**
     * Filled once per process and guarded by the synchronized installed(); the list itself is
     * returned, so callers see and share this cache.
     */
    private static final List<DotNetInstallation> INSTALLED = new ArrayList<>();

    /**
     * Discover all installed .NET installations on the system.
     *
     * @return List of all discovered .NET installations
     */
    public static synchronized List<DotNetInstallation> installed(@Nullable RepositoryDirectory repository) {
        // The cache holds the global discovery; a repository gets its own user-provided locations
        // followed by the cached non-user-provided entries.
        if (repository != null) {
            List<DotNetInstallation> result = new ArrayList<>(sortedByVersion(userProvided(repository)));
            installed(null).stream().filter(i -> i.getTool() != Tool.UserProvided).forEach(result::add);
            return result;
        }
        if (INSTALLED.isEmpty()) {
            addDotnets(userProvided(null));
            // Order sets priority: user-provided, then PATH, then OS-specific locations. The same
            // executable can appear more than once.
            pathDotnet().ifPresent(INSTALLED::add);
            addDotnets(windows());
            addDotnets(linux());
        }
        return INSTALLED;
    }

    /**
     * Discover user-provided .NET installations.
     *
     * @return List of user-provided .NET installations
     */
    private static List<DotNetInstallation> userProvided(@Nullable RepositoryDirectory repository) {
        List<Path> locations;
        if ((locations = LOCATIONS.get(repository)) == null) {
            return List.of();
        }
        return locations.stream()
                .map(path -> DotNetInstallation.installation(path, Tool.UserProvided))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .toList();
    }

    /**
     * Attempt to discover .NET via the system PATH.
     *
     * @return Optional containing .NET installation if found via PATH
     */
    static Optional<DotNetInstallation> pathDotnet() {
        try {
            // A missing dotnet on PATH surfaces as ExecShell.Failed and gives an empty result; a
            // null from fromCmd, when the output has no version, also gives empty.
            return Optional.ofNullable(fromCmd(Path.of(dotnet()), Tool.Path));
        } catch (ExecShell.Failed ignored) {
        }
        return Optional.empty();
    }

    private static String dotnet() {
        return "dotnet" + (OperatingSystem.isWindows() ? ".exe" : "");
    }

    /**
     * Discover .NET installations on Windows systems.
     * Uses 'where dotnet' to find executables and checks default installation locations.
     *
     * @return List of .NET installations found on Windows
     */
    private static List<DotNetInstallation> windows() {
        if (OperatingSystem.isWindows()) {
            List<DotNetInstallation> installations = new ArrayList<>();

            Path path = Path.of(".");
            try {
                // Try locating dotnet.exe via `where` (similar to `which` on Unix).
                for (String line : ExecShell.shellCommand("where", path).params("dotnet").readString().split("\\R")) {
                    // Each line printed by `where` is taken as a candidate path; lines that do not
                    // name an existing file are skipped.
                    runtimeFromDotnetExecutable(Path.of(line)).ifPresent(installations::add);
                }
            } catch (ExecShell.Failed ignored) {
                // Ignore
            }

            // Fallbacks to typical install locations.
            installation(Path.of("C:", "Program Files", "dotnet", "dotnet.exe"), Tool.OperatingSystem).ifPresent(installations::add);
            installation(Path.of("C:", "Program Files (x86)", "dotnet", "dotnet.exe"), Tool.OperatingSystem).ifPresent(installations::add);

            return installations;
        }
        return List.of();
    }

    /**
     * Discover .NET installations on Linux systems.
     * Uses 'which dotnet' and 'readlink -f' to locate potentially symlinked installations.
     *
     * @return List of .NET installations found on Linux
     */
    static List<DotNetInstallation> linux() {
        if (OperatingSystem.isLinux()) {
            List<DotNetInstallation> installations = new ArrayList<>();

            Path path = Path.of(".");
            try {
                // readlink -f follows symlinks so the real installation path is recorded; any
                // failure in either command yields no result.
                String dotnetPath = ExecShell.shellCommand("which", path).param("dotnet").readString();
                String realPath = ExecShell.shellCommand("readlink", path).arg("-f", dotnetPath).readString();
                installation(Path.of(realPath), Tool.Path).ifPresent(installations::add);
            } catch (Throwable ignored) {
                // Ignore
            }

            return installations;
        }
        return List.of();
    }

    private static void addDotnets(List<DotNetInstallation> runtimes) {
        // Sorted newest first by major version, then by version string; this ordering only
        // applies within one batch, not across the whole cache.
        INSTALLED.addAll(sortedByVersion(runtimes));
    }

    private static List<DotNetInstallation> sortedByVersion(List<DotNetInstallation> runtimes) {
        runtimes = new ArrayList<>(runtimes);
        runtimes.sort(Comparator.comparingInt(DotNetInstallation::getMajorVersion)
                .thenComparing(DotNetInstallation::getVersion).reversed());
        return runtimes;
    }

    /**
     * Resolve and validate a .NET runtime from a .NET executable path on Windows.
     *
     * @param dotnetExecutable Path to dotnet.exe
     * @return Optional containing .NET installation if executable exists and is valid
     */
    private static Optional<DotNetInstallation> runtimeFromDotnetExecutable(Path dotnetExecutable) {
        if (!Files.exists(dotnetExecutable)) {
            return Optional.empty();
        }
        return installation(dotnetExecutable, Tool.Path);
    }

    /**
     * Discover a .NET installation from a given executable path.
     * Runs `dotnet --info` to obtain version information.
     *
     * @param dotnetExecutable Path to the dotnet executable
     * @param tool             Tool that detected this installation
     * @return Optional containing .NET installation if successful
     */
    public static Optional<DotNetInstallation> installation(Path dotnetExecutable, Tool tool) {
        Path path;
        // A directory is resolved to its executable first; a directory with no matching candidate
        // still exists and passes this check, and then its --info call fails and is caught below.
        if (!Files.exists(path = resolveExecutable(dotnetExecutable))) {
            return Optional.empty();
        }
        try {
            return Optional.ofNullable(fromCmd(path, tool));
        } catch (Throwable ignored) {
            return Optional.empty();
        }
    }

    /**
     * Resolve a path to a dotnet executable.
     * If the path is a directory, searches for dotnet in typical locations.
     * If it's already an executable, returns it as-is.
     *
     * @param path The path to resolve (may be directory or executable)
     * @return The resolved executable path
     */
    private static Path resolveExecutable(Path path) {
        if (!Files.isDirectory(path)) {
            // Not a directory, resolve it as-is
            return path;
        }

        // It's a directory, search for dotnet in typical locations
        List<Path> candidates;
        // Candidates are tried in listed order, so dotnet.exe is preferred over the .cmd and .bat
        // wrappers.
        if (OperatingSystem.isWindows()) {
            candidates = List.of(
                    path.resolve("dotnet.exe"),
                    path.resolve("dotnet.cmd"),
                    path.resolve("dotnet.bat")
            );
        } else {
            candidates = List.of(
                    path.resolve("dotnet"),
                    path.resolve("bin").resolve("dotnet")
            );
        }

        // Return the first existing candidate
        return candidates.stream()
                .filter(Files::exists)
                .findFirst()
                .orElse(path); // If nothing found, return original directory path
    }

    /**
     * Execute a `dotnet --info` command and parse the result as a .NET installation.
     *
     * @param cmd  Path to the dotnet executable
     * @param tool Tool that detected this installation
     * @return .NET installation, or null if parsing fails
     */
    private static @Nullable DotNetInstallation fromCmd(Path cmd, Tool tool) {
        String output = ExecShell.shellCommand(cmd, Path.of(".")).arg("--info").readString();

        String version = null;
        for (String line : output.split("\\R")) {
            // The last "Version: " line in the output wins when there are several; if none is
            // found, the result is null.
            if (line.trim().startsWith("Version: ")) {
                version = line.substring(line.indexOf(':') + 1).trim();
            }
        }

        if (version != null) {
            return new DotNetInstallation(tool, cmd, version);
        }

        return null;
    }
}
