package io.moderne.cli.build;

import io.moderne.cli.CommandException;
import io.moderne.cli.CommandName;
import io.moderne.cli.ExecShell;
import io.moderne.cli.RepositoryDirectory;
import io.moderne.cli.config.ConfigurationDirectory;
import io.moderne.cli.config.ObjectProperty;
import io.moderne.cli.config.Property;
import io.moderne.cli.config.StringProperty;
import io.moderne.cli.http.HttpEnvironmentConfig;
import io.moderne.cli.utils.OperatingSystem;
import io.moderne.organizations.RepositorySpec;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import lombok.SneakyThrows;
import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.openrewrite.internal.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Value
public class PythonInstallation {

    public final static int MIN_MAJOR_VERSION = 3;
    public final static int MIN_MINOR_VERSION = 12;

    /**
     * List of additional python executables or home directories to crawl for Python executables.
     */
    @SuppressWarnings("unchecked")
    public static final Property<List<Path>> LOCATIONS =
    new ObjectProperty<List<String>, List<Path>>("python.installations",
            (s, list) -> list.stream().map(Path::of).toList(),
            (list) -> list.stream().map(p -> p.toAbsolutePath().toString()).toList()) {
        @Override
        public List<Path> get(@Nullable RepositoryDirectory repo) {
            // Copies into a mutable list so that repository-local locations can be inserted at
            // index 0, ahead of the global ones. A null value at either level counts as an empty
            // list.
            List<Path> list = new ArrayList<>(Optional.ofNullable(super.get()).orElse(List.of()));
            if (repo != null) {
                list.addAll(0, Optional.ofNullable(getLocal(repo)).orElse(List.of()));
            }
            return list;
        }
    };

    public static final Property<String> SELECTED_PYTHON = new StringProperty("python.selectedInstallation") {
        @Override
        public String getDefault() {
            // "auto" means no pinned version: configured() returns empty and the automatic search
            // decides.
            return "auto";
        }
    };

    private static final Logger log = LoggerFactory.getLogger(PythonInstallation.class);

    /**
     * This is the process-wide discovery cache. installed() fills it under the class monitor, and
     * clearing it forces rediscovery. Its order matters, because callers take the first match.
     */
    private static final List<PythonInstallation> INSTALLED = new ArrayList<>();

    /**
     * Cache of the stdlib usability probe result, keyed by executable path, so each
     * interpreter is probed at most once per process.
     */
    private static final Map<Path, Boolean> USABILITY = new ConcurrentHashMap<>();

    public enum Tool {
        Path("$PATH"),
        OperatingSystem("OS directory"),
        UserProvided("User provided"),
        Uv("uv");

        private final String description;

        Tool(String description) {
            this.description = description;
        }

        public String getDescription() {
            return description;
        }
    }

    Tool tool;
    Path executable;
    String version;

    public int getMajorVersion() {
        try {
            // "3.12.1" gives 3. A non-numeric first segment throws a CommandException.
            return Integer.parseInt(version.split("\\.")[0]);
        } catch (NumberFormatException e) {
            throw new CommandException("Unable to parse Python version: " + version, e);
        }
    }

    public int getMinorVersion() {
        try {
            String[] parts = version.split("\\.");
            // A bare "3" has no minor segment and counts as minor 0. "3.12rc1" throws, because
            // "12rc1" is not an integer.
            if (parts.length < 2) {
                return 0;
            }
            return Integer.parseInt(parts[1]);
        } catch (NumberFormatException e) {
            throw new CommandException("Unable to parse Python minor version: " + version, e);
        }
    }

    /**
     * For example, 4.0 passes, 3.11 fails and 3.12 passes.
     */
    public boolean meetsMinimumVersion() {
        int major = getMajorVersion();
        if (major > MIN_MAJOR_VERSION) {
            return true;
        }
        if (major < MIN_MAJOR_VERSION) {
            return false;
        }
        return getMinorVersion() >= MIN_MINOR_VERSION;
    }

    /**
     * Returns {@code true} if this interpreter's stdlib modules ({@code pyexpat}, {@code ssl},
     * {@code ctypes}) are actually loadable, not just present on disk. The result is cached
     * per executable in {@link #USABILITY}.
     */
    public boolean isUsable() {
        // computeIfAbsent runs the probe at most once per executable. A second caller with the
        // same key waits for the running probe instead of starting another process.
        return USABILITY.computeIfAbsent(executable, PythonInstallation::probeUsable);
    }

    /**
     * The actual (uncached) stdlib import probe — see {@link #isUsable()} and
     * {@link #USABILITY}. Static and {@link Path}-keyed so the memo has no per-instance state.
     */
    private static boolean probeUsable(Path exec) {
        try {
            // A failed launch, a non-zero exit or a missing module all count as unusable.
            ExecShell.shellCommand(exec, Path.of("."))
                    .arg("-c")
                    .arg("import pyexpat,ssl,ctypes")
                    .readString();
            return true;
        } catch (Exception e) {
            log.debug("Python {} failed its stdlib health probe — skipping it during selection: {}", exec, e.toString());
            return false;
        }
    }

    /**
     * Returns a list of names that this Python installation can be matched with publicly.
     *
     * @return The public names of this Python installation.
     */
    public List<String> getNames() {
        // "3.12.1" gives ["3.12.1", "3", "3", "3.12", "3.12.1"]. Duplicates do no harm, because
        // the list is only used with contains().
        List<String> names = new ArrayList<>(List.of(version, Integer.toString(getMajorVersion())));
        StringJoiner partialName = new StringJoiner(".");
        for (String partial : version.split("\\.")) {
            partialName.add(partial);
            names.add(partialName.toString());
        }
        return names;
    }

    /**
     * Returns the global Python installation executable path, if one is available.
     *
     * @return The global Python installation executable path, or empty if none is found.
     */
    public static Optional<Path> findGlobalPythonInstallation() {
        return findGlobal().map(PythonInstallation::getExecutable);
    }

    /**
     * Returns the global Python installation, if one is available.
     *
     * @return The global Python installation, or empty if none is found.
     */
    public static Optional<PythonInstallation> findGlobal() {
        // A CommandException is turned into empty here. It may come from a pinned version that
        // cannot be found or from a version that cannot be parsed during filtering.
        // requireForRepository lets the same exception propagate.
        try {
            Optional<PythonInstallation> userConfigured = configured(null);
            if (userConfigured.isPresent()) {
                return userConfigured;
            }
            return installed(null).stream()
                    .filter(PythonInstallation::meetsMinimumVersion)
                    .filter(PythonInstallation::isUsable)
                    .findFirst();
        } catch (CommandException e) {
            return Optional.empty();
        }
    }

    /**
     * Returns the global Python installation, installing Python if necessary.
     *
     * @return The global Python installation.
     * @throws IllegalStateException if no usable Python installation is found and
     *                               Python cannot be installed.
     */
    public static PythonInstallation global() {
        // This first configured(null) call is outside any try, so a pinned version that cannot be
        // found throws instead of leading to a uv install. uv is reached only when both lookups
        // come back empty.
        return configured(null).or(PythonInstallation::findGlobal).orElseGet(PythonInstallation::installPythonWithUv);
    }

    public static PythonInstallation requireForRepository(@Nullable RepositorySpec<RepositoryDirectory.Partition> repository) {
        // A pinned version wins without the usability probe. If the pin names only versions below
        // the minimum, configured() returns empty and the automatic search runs instead.
        return configured(repository)
                .orElseGet(() -> installed(repository).stream()
                        .filter(PythonInstallation::meetsMinimumVersion)
                        // Only pick an installation whose stdlib is actually loadable.
                        .filter(PythonInstallation::isUsable)
                        .findFirst()
                        .orElseThrow(() -> new CommandException("No Python " +
                                MIN_MAJOR_VERSION + "." + MIN_MINOR_VERSION + "+ installation found",
                                "Install Python " + MIN_MAJOR_VERSION + "." + MIN_MINOR_VERSION + " or higher.",
                                "List detected Python installations through `" + CommandName.get() + " config python installation list`",
                                "Configure a Python installation through `" + CommandName.get() + " config python installation edit`")));
    }

    private static PythonInstallation installPythonWithUv() {
        // Resolving uv may itself download or install uv before any Python install starts.
        Path uv = uvExecutable();
        try {
            // Install the newest 3.x interpreter using a major-version selector.
            ExecShell.shellCommand(uv, Path.of("."))
                    .arg("python")
                    .arg("install")
                    .arg("3")
                    .run();
        } catch (ExecShell.Failed e) {
            throw new IllegalStateException("Failed to install Python using uv: " + e.getMessage(), e);
        }
        synchronized (PythonInstallation.class) {
            // Uses the same monitor as the static synchronized installed(), so the cache is never
            // cleared while it is being filled. The next call rediscovers, new interpreter
            // included.
            INSTALLED.clear();
        }

        // Look only in uv's managed root, and do not require the usability probe here.
        return uvManaged().stream()
                .filter(PythonInstallation::meetsMinimumVersion)
                .max(Comparator.comparing(PythonInstallation::getMajorVersion)
                        .thenComparing(PythonInstallation::getMinorVersion))
                .orElseThrow(() -> new IllegalStateException("No Python " +
                        MIN_MAJOR_VERSION + "." + MIN_MINOR_VERSION +
                        "+ installation found and uv failed to install one"));
    }

    /**
     * The directory under the configuration root where uv is managed.
     */
    private static Path uvToolDir() {
        // Holds both the bin directory with the managed binary and the venv used by the pip
        // bootstrap.
        return ConfigurationDirectory.getRootDir().resolve("tools").resolve("uv");
    }

    /**
     * Returns a runnable {@code uv} executable, resolving it on demand through a
     * cheapest-path-first search:
     * <ol>
     *   <li>the managed binary under {@code tools/uv/bin} in the configuration
     *       directory;</li>
     *   <li>any {@code uv} already on {@code $PATH};</li>
     *   <li>a fresh {@code pip install uv} into an embedded venv if any
     *       Python is available;</li>
     *   <li>the {@code uv} standalone installer ({@code curl | sh} or
     *       {@code powershell | iex}), as a last resort.</li>
     * </ol>
     */
    public static Path uvExecutable() {
        // Each step runs only when the one before it produced nothing runnable. A managed binary
        // that exists but cannot start, such as a link into a deleted venv, falls through to the
        // next step.
        Path binary = managedUvBinary();
        if (isRunnableUv(binary)) {
            return binary;
        }
        Path fromPath = findUvOnPath();
        if (fromPath != null) {
            return fromPath;
        }
        Path bootstrapped = bootstrapUvWithPip();
        if (bootstrapped != null) {
            return bootstrapped;
        }
        return installUvStandalone();
    }

    /**
     * Verifies that {@code candidate} is an executable that can actually start a
     * process. The probe runs the binary with {@code --version} and treats any
     * failure as not runnable.
     */
    static boolean isRunnableUv(Path candidate) {
        // isExecutable is also false for a missing file, so no process is launched for an absent
        // path.
        if (!Files.isExecutable(candidate)) {
            return false;
        }
        try {
            ExecShell.shellCommand(candidate, Path.of("."))
                    .arg("--version")
                    .readString();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Looks for a {@code uv} already on {@code $PATH} using {@code which} (POSIX)
     * or {@code where} (Windows). Returns the first match if it is runnable, or
     * {@code null} otherwise.
     */
    @Nullable
    static Path findUvOnPath() {
        Path workingDir = Path.of(".");
        try {
            String command = OperatingSystem.isWindows() ? "where" : "which";
            // A missing command or a non-zero exit throws, and the method then returns null.
            String output = ExecShell.shellCommand(command, workingDir)
                    .param("uv")
                    .readString()
                    .trim();
            if (output.isEmpty()) {
                return null;
            }
            // Only the first line of the output is considered.
            String first = output.split("\\R")[0].trim();
            Path candidate = Path.of(first);
            if (isRunnableUv(candidate)) {
                // Made absolute because `which` can print a relative path when PATH has relative
                // entries.
                return candidate.toAbsolutePath();
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Bootstraps uv via {@code pip install uv} into an embedded venv using any
     * Python already on this machine, then links the venv's uv binary into the
     * managed tool dir. Returns the path of the new binary, or {@code null} if
     * no Python is found or any step of the bootstrap fails.
     */
    @Nullable
    static Path bootstrapUvWithPip() {
        // Any detected interpreter will do here; no version or usability check is applied.
        Optional<Path> basePython = anyPython();
        if (basePython.isEmpty()) {
            return null;
        }
        Path workingDir = Path.of(".");
        // The venv sits next to bin. On POSIX the managed binary is a symlink into this venv, so
        // deleting the venv leaves the link dangling.
        Path venvDir = uvToolDir().resolve("venv");
        try {
            // Only the parent is created here; the venv module creates venvDir itself.
            Files.createDirectories(uvToolDir());
            ExecShell.shellCommand(basePython.get(), workingDir)
                    .arg("-m")
                    .arg("venv")
                    .param(venvDir.toString())
                    .run();
            // The venv layout puts executables under Scripts on Windows and bin elsewhere.
            Path binDir = venvDir.resolve(OperatingSystem.isWindows() ? "Scripts" : "bin");
            Path venvPython = binDir.resolve(OperatingSystem.isWindows() ? "python.exe" : "python");
            ExecShell.shellCommand(venvPython, workingDir)
                    .arg("-m")
                    .arg("pip")
                    .arg("install")
                    .arg("uv")
                    // Pass the HTTP client configuration (proxy, certificates) through to pip.
                    .env(HttpEnvironmentConfig.externalToolHttpClientConfigVars())
                    .run();
            Path venvUv = binDir.resolve(OperatingSystem.isWindows() ? "uv.exe" : "uv");
            // pip can succeed without leaving a uv binary at the expected path. Returning null
            // then lets uvExecutable move on to the standalone installer.
            if (!Files.exists(venvUv)) {
                return null;
            }
            return linkManagedUv(venvUv);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Links the given source {@code uv} binary into the managed tool dir so
     * subsequent {@link #uvExecutable()} calls short-circuit on the managed path.
     * Uses a symbolic link, or a plain copy on Windows.
     */
    @SneakyThrows
    static Path linkManagedUv(Path source) {
        Path target = managedUvBinary();
        Files.createDirectories(target.getParent());
        // Removes a stale link or copy first, because both createSymbolicLink and a copy without
        // REPLACE_EXISTING throw when the target already exists.
        Files.deleteIfExists(target);
        if (OperatingSystem.isWindows()) {
            Files.copy(source, target);
        } else {
            Files.createSymbolicLink(target, source);
        }
        return target;
    }

    /**
     * Returns the executable of the first detected Python installation, or empty
     * if none is found. Unlike {@link #findGlobal()}, does not require the
     * interpreter to meet the minimum version or pass a stdlib health probe.
     */
    private static Optional<Path> anyPython() {
        // Takes the first entry in installed(null) order, so a user-provided or PATH interpreter
        // is chosen before any scanned one.
        return installed(null).stream()
                .findFirst()
                .map(PythonInstallation::getExecutable);
    }

    /**
     * Installs uv using the standalone installer ({@code curl} on Linux/macOS,
     * {@code powershell} on Windows) into the managed tool dir. Throws if the
     * install fails or does not produce a runnable binary.
     */
    static Path installUvStandalone() {
        Path workingDir = Path.of(".");
        // Install directly into the directory of the managed binary.
        Path moderneBinDir = managedUvBinary().getParent();
        try {
            java.nio.file.Files.createDirectories(moderneBinDir);
            if (OperatingSystem.isWindows()) {
                ExecShell.shellCommand("powershell", workingDir)
                        .arg("-ExecutionPolicy").arg("ByPass")
                        .arg("-c")
                        .arg("irm https://astral.sh/uv/install.ps1 | iex")
                        .env("UV_INSTALL_DIR", moderneBinDir.toString())
                        .env("UV_NO_MODIFY_PATH", "1")
                        .run();
            } else {
                ExecShell.shellCommand("bash", workingDir)
                        .arg("-c")
                        .arg("curl -LsSf https://astral.sh/uv/install.sh | sh")
                        .env("UV_INSTALL_DIR", moderneBinDir.toString())
                        .env("UV_NO_MODIFY_PATH", "1")
                        .run();
            }
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(
                    "Failed to create uv install directory: " + moderneBinDir, e);
        } catch (ExecShell.Failed e) {
            throw new IllegalStateException("Failed to install uv: " + e.getMessage(), e);
        }
        Path binary = managedUvBinary();
        // A successful installer exit is not enough; the binary must exist at the managed path and
        // answer --version.
        if (!isRunnableUv(binary)) {
            throw new IllegalStateException(
                    "uv installation did not produce a runnable executable at " + binary);
        }
        return binary;
    }

    static Path managedUvBinary() {
        String binaryName = OperatingSystem.isWindows() ? "uv.exe" : "uv";
        return uvToolDir().resolve("bin").resolve(binaryName);
    }

    /**
     * Resolves uv's Python install directory, matching uv's own storage rules so we
     * can discover interpreters it downloaded.
     */
    private static Path getUvPythonDir() {
        Path override = envPath("UV_PYTHON_INSTALL_DIR");
        if (override != null) {
            return override;
        }
        if (OperatingSystem.isWindows()) {
            Path appData = envPath("APPDATA");
            return appData != null
                    ? appData.resolve("uv").resolve("python")
                    : Path.of(System.getProperty("user.home"), "AppData", "Roaming", "uv", "python");
        }
        Path xdgDataHome = envPath("XDG_DATA_HOME");
        Path dataHome = xdgDataHome != null ? xdgDataHome : Path.of(System.getProperty("user.home"), ".local", "share");
        return dataHome.resolve("uv").resolve("python");
    }

    /**
     * Given the selectedPython version requirement, based on property configuration, find and return the first matching Python version.
     *
     * @param repository The repository to check for a configured Python version.
     * @return The configured Python installation, if one is found and meets the requirements.
     */
    public static Optional<PythonInstallation> configured(@Nullable RepositorySpec<RepositoryDirectory.Partition> repository) {
        // Determine if the user has configured a specific Python version, or left it on "auto".
        String selectedPythonVersion = SELECTED_PYTHON.get(repository);
        if (StringUtils.isBlank(selectedPythonVersion) || "auto".equals(selectedPythonVersion)) {
            return Optional.empty();
        }

        // The user has explicitly configured a Python version, so we need to find it or fail.
        List<PythonInstallation> pythonVersions = installed(repository).stream()
                .filter(installation -> installation.getNames().contains(selectedPythonVersion))
                .toList();
        // Throws only when no name matches. If matches exist but all are below the minimum, empty
        // is returned and callers fall back to automatic selection.
        if (pythonVersions.isEmpty()) {
            throw new CommandException("Could not find a version of Python that matched the requirement `%s`".formatted(selectedPythonVersion),
                    "Install a version of Python that satisfies the requirements.",
                    "List detected and configured Python installations through `" + CommandName.get() + " config python installation list`",
                    "Configure a Python installation for use through `" + CommandName.get() + " config python installation edit`");
        }

        // Ensure all our matched versions are at least the minimum required used by the CLI.
        return pythonVersions.stream()
                .filter(PythonInstallation::meetsMinimumVersion)
                .findFirst();
    }

    /**
     * The lock is held during discovery, which launches a subprocess for every candidate.
     */
    public static synchronized List<PythonInstallation> installed(@Nullable RepositorySpec<RepositoryDirectory.Partition> repository) {
        // Discovery runs once per process, until installPythonWithUv clears the cache. If it finds
        // nothing, the list stays empty and every later call scans again.
        if (INSTALLED.isEmpty()) {
            // To prioritize runtimes, they are added first, in priority order.
            pathPython().ifPresent(INSTALLED::add); // From the full $PATH.
            // Built-in, or from moderne managed directories.
            addInstallations(macOS());
            // Each OS scanner returns an empty list on other platforms, so only one contributes.
            addInstallations(linux());
            addInstallations(windows());
            addInstallations(pyenv());
            // Last resort: installations uv downloaded itself.
            addInstallations(uvManaged());
        }
        // User-provided installations come first and are resolved per repository.
        List<PythonInstallation> result = new ArrayList<>(byVersionDescending(userProvided(repository)));
        result.addAll(INSTALLED);
        return result;
    }

    /**
     * List.sort is stable, so equal major.minor pairs such as 3.12.1 and 3.12.4 keep their
     * discovery order.
     */
    private static List<PythonInstallation> byVersionDescending(List<PythonInstallation> installations) {
        List<PythonInstallation> ordered = new ArrayList<>(installations);
        ordered.sort(Comparator
                .comparing(PythonInstallation::getMajorVersion)
                .thenComparing(PythonInstallation::getMinorVersion)
                .reversed());
        return ordered;
    }

    /**
     * Discovers Python interpreters that uv downloaded into its managed Python dir.
     */
    private static List<PythonInstallation> uvManaged() {
        Path uvPythonDir = getUvPythonDir();
        if (!Files.isDirectory(uvPythonDir)) {
            return List.of();
        }
        List<PythonInstallation> results = new ArrayList<>();
        try (Stream<Path> dirs = Files.list(uvPythonDir)) {
            // Only entries named "cpython-3" and followed by anything are considered; other
            // interpreter directories are skipped.
            dirs.filter(Files::isDirectory)
                    .filter(dir -> dir.getFileName().toString().startsWith("cpython-3"))
                    .forEach(dir -> {
                        // Flat layout on Windows (python.exe in the dir root), bin/ layout elsewhere.
                        Path python = OperatingSystem.isWindows()
                                ? dir.resolve("python.exe")
                                : dir.resolve("bin").resolve("python3");
                        installation(python, Tool.Uv).ifPresent(results::add);
                    });
        } catch (IOException ignored) {
            // Directory not readable — treat as no managed installations.
        }
        return results;
    }

    private static List<PythonInstallation> userProvided(@Nullable RepositorySpec<RepositoryDirectory.Partition> repository) {
        List<Path> userPaths = LOCATIONS.get(repository);
        if (userPaths == null) {
            return List.of();
        }
        return userPaths.stream()
                .map(path -> installation(path, Tool.UserProvided))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .toList();
    }

    static Optional<PythonInstallation> pathPython() {
        try {
            // Tries the platform's bare name first and then plain "python". An empty result means
            // neither ran.
            return Optional.of(fromCmd(Path.of(pythonExec()), Tool.Path));
        } catch (Exception e) {
            try {
                return Optional.of(fromCmd(Path.of("python"), Tool.Path));
            } catch (Exception ex) {
                return Optional.empty();
            }
        }
    }

    private static String pythonExec() {
        if (OperatingSystem.isWindows()) {
            return "python.exe";
        } else {
            return "python3";
        }
    }

    private static List<PythonInstallation> macOS() {
        if (!OperatingSystem.isMacOS()) {
            return List.of();
        }
        List<PythonInstallation> result = new ArrayList<>();
        // These are the Homebrew prefixes on Apple Silicon and Intel Macs.
        result.addAll(binDirPythons(Path.of("/opt/homebrew/bin")));
        result.addAll(binDirPythons(Path.of("/usr/local/bin")));
        return result;
    }

    private static List<PythonInstallation> linux() {
        if (!OperatingSystem.isLinux()) {
            return List.of();
        }
        List<PythonInstallation> result = new ArrayList<>();
        Path workingDir = Path.of(".");
        try {
            String resolvedPython = ExecShell.shellCommand("which", workingDir)
                    .param("python3")
                    .readString()
                    .trim();

            if (!resolvedPython.isEmpty()) {
                // readlink -f follows the whole link chain, so the entry records the real
                // interpreter file rather than a link such as /usr/bin/python3.
                String executable = ExecShell.shellCommand("readlink", workingDir)
                        .arg("-f", resolvedPython)
                        .readString()
                        .trim();
                installation(Path.of(executable), Tool.Path).ifPresent(result::add);
            }
        } catch (Throwable ignored) {
            // In the event the command fails, ignore it. The installation will be searched elsewhere.
        }

        // Additionally, scanning of `/usr/bin` and `/usr/local/bin` may be necessary if using
        // a raw unarchived source build of python on the system.
        result.addAll(binDirPythons(Path.of("/usr/bin")));
        result.addAll(binDirPythons(Path.of("/usr/local/bin")));
        return result;
    }

    private static List<PythonInstallation> windows() {
        if (!OperatingSystem.isWindows()) {
            return List.of();
        }
        List<PythonInstallation> result = new ArrayList<>();
        Path workingDir = Path.of(".");

        try {
            String output = ExecShell.shellCommand("where", workingDir)
                    .param("python")
                    .readString();
            for (String line : output.split("\\R")) {
                if (!line.trim().isEmpty()) {
                    installation(Path.of(line.trim()), Tool.Path).ifPresent(result::add);
                }
            }
        } catch (ExecShell.Failed ignored) {
            // Continue with manual search.
        }

        // Each base is listed for "python3"-prefixed folders, each expected to hold a python.exe.
        Path programFiles = Path.of("C:", "Program Files");
        Path programFilesX86 = Path.of("C:", "Program Files (x86)");
        // Uses LOCALAPPDATA when it is set, otherwise home\AppData\Local.
        Path localAppData = Path.of(System.getenv("LOCALAPPDATA") != null
                ? System.getenv("LOCALAPPDATA")
                : Path.of(System.getProperty("user.home"), "AppData", "Local").toString());

        addWindowsPythonVersions(result, Path.of("C:"));
        addWindowsPythonVersions(result, programFiles.resolve("Python"));
        addWindowsPythonVersions(result, programFilesX86.resolve("Python"));
        addWindowsPythonVersions(result, localAppData.resolve("Programs").resolve("Python"));
        addWindowsPythonVersions(result, localAppData.resolve("Microsoft").resolve("WindowsApps"));

        return result;
    }

    private static void addWindowsPythonVersions(List<PythonInstallation> results, Path baseDir) {
        if (!Files.exists(baseDir)) {
            return;
        }
        try (Stream<Path> dirs = Files.list(baseDir)) {
            // The case-insensitive prefix matches names such as Python312 or python3.11.
            dirs.filter(dir -> dir.getFileName().toString().toLowerCase().startsWith("python3"))
                    .forEach(versionDir -> {
                        Path pythonExe = versionDir.resolve("python.exe");
                        installation(pythonExe, Tool.OperatingSystem).ifPresent(results::add);
                    });
        } catch (IOException ignored) {
            // Skip unreadable directories.
        }
    }

    private static List<PythonInstallation> binDirPythons(Path binDir) {
        if (!Files.isDirectory(binDir)) {
            return List.of();
        }
        try (Stream<Path> files = Files.list(binDir)) {
            return files
                    .filter(path -> path.getFileName().toString().matches("python3(\\.\\d+)?"))
                    .map(path -> installation(path, Tool.OperatingSystem))
                    .filter(Optional::isPresent)
                    .map(Optional::get)
                    .toList();
        } catch (IOException e) {
            return List.of();
        }
    }

    static List<PythonInstallation> pyenv() {
        Path pyenvRoot = envPath("PYENV_ROOT");
        if (pyenvRoot == null) {
            pyenvRoot = Path.of(System.getProperty("user.home"), ".pyenv");
        }
        return listPythonVersions(pyenvRoot.resolve("versions"), Tool.OperatingSystem);
    }

    static List<PythonInstallation> listPythonVersions(Path versionsDir, Tool tool) {
        // A missing directory gives an empty list. A listing failure propagates as an
        // UncheckedIOException, unlike the other scanners.
        if (!Files.exists(versionsDir)) {
            return List.of();
        }
        try (Stream<Path> dirs = Files.list(versionsDir)) {
            return dirs
                    .map(dir -> dir.resolve("bin").resolve("python"))
                    .map(pythonExe -> installation(pythonExe, tool))
                    .filter(Optional::isPresent)
                    .map(Optional::get)
                    .toList();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static @Nullable Path envPath(String name) {
        String value = System.getenv(name);
        // An unset or empty variable gives null.
        return value == null || value.isEmpty() ? null : Path.of(value);
    }

    private static void addInstallations(List<PythonInstallation> additions) {
        // Order by version, in descending order.
        List<PythonInstallation> ordered = new ArrayList<>(additions);
        // Each source is sorted on its own, newest first. Because sources are appended in call
        // order, an older interpreter from an earlier source still comes before a newer one from a
        // later source.
        ordered.sort(Comparator
                .comparing(PythonInstallation::getMajorVersion)
                .thenComparing(PythonInstallation::getMinorVersion)
                .reversed());

        // Add them to the set.
        INSTALLED.addAll(ordered);
    }

    public static Optional<PythonInstallation> installation(Path executable, Tool tool) {
        executable = resolveExecutable(executable);
        if (!Files.exists(executable)) {
            return Optional.empty();
        }

        try {
            return Optional.of(fromCmd(executable, tool));
        } catch (Throwable e) {
            // Python may fail for invalid executables, version parsing,
            // and other odd edge cases. In this case, any errors are silently suppressed.
            // That would allow later installation searches to find a valid executable.
            return Optional.empty();
        }
    }

    /**
     * Given a file or directory path, attempt to resolve the actual executable.
     */
    private static Path resolveExecutable(Path path) {
        // A non-directory is returned unchanged even if it does not exist; the caller checks
        // existence.
        if (!Files.isDirectory(path)) {
            return path;
        }

        // It's a directory, so look for either a Python.exe (on Windows) or a Python3 on other platforms.
        return (OperatingSystem.isWindows()
                ? List.of(
                path.resolve("python.exe"),
                path.resolve("Scripts").resolve("python.exe"),
                path.resolve("python.cmd"),
                path.resolve("python.bat"))
                : List.of(
                path.resolve("bin").resolve("python3"),
                path.resolve("bin").resolve("python"),
                path.resolve("python3"),
                path.resolve("python")))
                .stream()
                .filter(Files::exists)
                .findFirst()
                .orElse(path);
    }

    /**
     * Given the path of the Python executable, get the version and return it as a Python installation.
     */
    private static PythonInstallation fromCmd(Path executable, Tool tool) {
        String actualVersion = ExecShell.shellCommand(executable, Path.of("."))
                .arg("--version")
                .readString()
                .trim();
        // "Python 3.12.1" gives "3.12.1"; 7 is the length of "Python ". Output without that prefix
        // is kept as is, and parsing it may fail later.
        String version = actualVersion.startsWith("Python ")
                ? actualVersion.substring(7)
                : actualVersion;
        return new PythonInstallation(tool, executable, version);
    }
}
