package io.moderne.cli.build;

import io.moderne.cli.CommandException;
import io.moderne.cli.ExecShell;
import io.moderne.cli.RepositoryDirectory;
import io.moderne.cli.RepositoryDirectory.Partition;
import io.moderne.cli.build.node.NodeVersionDetector;
import io.moderne.cli.constraints.JavaVersionConstraint;
import io.moderne.cli.constraints.UnsatisfiedConstraints;
import io.moderne.cli.constraints.VersionConstraints;
import io.moderne.cli.config.ObjectProperty;
import io.moderne.cli.config.Property;
import io.moderne.cli.config.StringProperty;
import io.moderne.cli.utils.OperatingSystem;
import io.moderne.organizations.RepositorySpec;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.NavigableSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import org.jspecify.annotations.Nullable;
import org.openrewrite.internal.StringUtils;

/**
 * Equality covers all five fields, so the same executable found by two tools gives unequal
 * instances.
 */
@AllArgsConstructor
@Getter
@EqualsAndHashCode
@ToString
public final class NodeInstallation {

    /**
     * The paths of user-provided Node.js installations
     */
    public static final Property<List<Path>> LOCATIONS = new ObjectProperty<List<String>, List<Path>>(
            "node.installations",
            (paths, strings) -> strings
                    .stream()
                    .map(Path::of)
                    .toList(),
            it -> it
                    .stream()
                    .map(path -> path.toAbsolutePath().toString())
                    .toList()
    ) {
        @Override
        public List<Path> get(@Nullable RepositoryDirectory repositoryDirectory) {
            // The configured list is copied because it may be immutable. Repository-local paths go
            // to index 0, so they are tried, and deduplicated, before global ones.
            List<Path> paths = new ArrayList<>(Optional.ofNullable(get()).orElse(List.of()));
            if (repositoryDirectory != null) {
                //If the repository is available, add the repository-local values to the front
                paths.addAll(0, Optional.ofNullable(getLocal(repositoryDirectory)).orElse(List.of()));
            }
            return paths;
        }
    };

    /**
     * One of "auto" or the name of a Node.js installation previously listed.
     */
    public static final Property<String> SELECTED_NODE = new StringProperty("node.selectedInstallation") {
        @Override
        public String getDefault() {
            return "auto";
        }
    };

    /**
     * Records how an installation was found. The description is the human-readable label for that
     * source.
     */
    public enum Tool {
        Path("$PATH"),
        OperatingSystem("OS directory"),
        Nvm("nvm"),
        Fnm("fnm"),
        Volta("Volta"),
        Homebrew("Homebrew"),
        UserProvided("User provided");

        @Getter
        private final String description;

        Tool(String description) {
            this.description = description;
        }
    }

    /**
     * Lazily computed and cached list of Node.js that are installed.
     */
    private static final List<NodeInstallation> INSTALLED = new ArrayList<>();

    private static @Nullable List<Path> installedLocations;

    private final Tool tool;
    private final Path nodeExecutable;
    private final Path npmExecutable;
    private final Path npxExecutable;
    private final String version;

    public static void clearInstalled() {
        INSTALLED.clear();
    }

    /**
     * Example: with node at /opt/node/bin/node and PATH "/usr/bin", this returns
     * "/opt/node/bin:/usr/bin". The selected node, npm and npx then shadow any others on PATH.
     * Returns null only when the node has no parent directory and PATH is unset.
     */
    public @Nullable String getPathEnv() {
        Path nodeDir = nodeExecutable.getParent();
        String existingPath = System.getenv(OperatingSystem.getPathEnvVarName());

        if (nodeDir != null) {
            if (existingPath != null) {
                return nodeDir + File.pathSeparator + existingPath;
            } else {
                return nodeDir.toString();
            }
        }

        return existingPath;
    }

    /**
     * Get the major version number from the version string.
     *
     * @return The major version (e.g., 18 from "18.17.0")
     */
    public int getMajorVersion() {
        try {
            // Example: "18.17.0" gives 18. An empty or non-numeric first segment throws
            // CommandException. Sorting in addNodes and filtering in selectNode both pass that on.
            return Integer.parseInt(version.split("\\.")[0]);
        } catch (NumberFormatException e) {
            throw new CommandException("Unable to parse Node.js version: " + version, e);
        }
    }

    public List<String> getNames() {
        // Example: version "18.17.0" yields [18.17.0, 18, 18, 18.17, 18.17.0]. Duplicates are
        // harmless because callers only test membership.
        List<String> names = new ArrayList<>(List.of(version, Integer.toString(getMajorVersion())));
        StringJoiner sj = new StringJoiner(".");
        for (String part : version.split("\\.")) {
            sj.add(part);
            names.add(sj.toString());
        }
        return names;
    }

    public static Optional<Path> findGlobalNpxInstallation() {
        return findGlobal().map(NodeInstallation::getNpxExecutable);
    }

    public static NodeInstallation getGlobal() {
        return findGlobal().orElseThrow(() -> new IllegalStateException("No Node.js installation found"));
    }

    /**
     * Selects a Node.js installation by looking at the globally configured and internally detected Node installations.
     */
    public static Optional<NodeInstallation> findGlobal() {
        // configured(null) throws when a named selection matches nothing. That happens before any
        // detected installation is considered.
        return Optional.ofNullable(configured(null).orElseGet(() -> installed(null).stream().findFirst().orElse(null)));
    }

    public static Optional<NodeInstallation> forRepository(@Nullable RepositorySpec<Partition> repositorySpec,
                                                           Path rootDir,
                                                           @Nullable Path javaVersionLog) {
        // Precedence is an explicitly configured installation, then constraints detected in the
        // repository, then the global choice.
        return Optional.ofNullable(configured(repositorySpec).orElseGet(() -> {
            Collection<JavaVersionConstraint> versionConstraints = NodeVersionDetector.getNodeVersionConstraints(rootDir, repositorySpec, javaVersionLog);
            if (!versionConstraints.isEmpty()) {
                return selectNode(versionConstraints, repositorySpec);
            }
            // With no detected constraints, the global choice applies. It checks the globally
            // configured selection first, then takes the first detected installation.
            return findGlobal().orElse(null);
        }));
    }

    /**
     * The installation {@link #forRepository} picks, or a failure saying none was found.
     */
    public static NodeInstallation requireForRepository(@Nullable RepositorySpec<Partition> repositorySpec,
                                                        Path rootDir,
                                                        @Nullable Path javaVersionLog) {
        return forRepository(repositorySpec, rootDir, javaVersionLog).orElseThrow(() -> new CommandException("No Node.js installation found",
                "Install a version of Node.js that satisfies the requirements of the repository.",
                "List detected and configured Node.js installations through `mod config node installation list`",
                "Configure a Node.js installation for use through `mod config node installation edit`"));
    }

    public static Optional<NodeInstallation> configured(@Nullable RepositorySpec<Partition> repositorySpec) {
        String configured = SELECTED_NODE.get(repositorySpec);
        // A blank value or "auto" means automatic selection. Any other value must equal one of an
        // installation's names, such as "20", "20.11" or "20.11.1", or this throws instead of
        // falling back to detection.
        if (!StringUtils.isBlank(configured) && !"auto".equals(configured)) {
            Optional<NodeInstallation> defaultNode = installed(repositorySpec).stream()
                    .filter(it -> it.getNames().contains(configured))
                    .findFirst();
            if (defaultNode.isPresent()) {
                return defaultNode;
            } else {
                throw new CommandException("Could not find a version of Node.js that matched the requirement `%s`".formatted(configured),
                        "Install a version of Node.js that satisfies the requirements of the repository.",
                        "List detected and configured Node.js installations through `mod config node installation list`",
                        "Configure a Node.js installation for use through `mod config node installation edit`");
            }
        }
        return Optional.empty();
    }

    public static NodeInstallation selectNode(Collection<JavaVersionConstraint> versionConstraints,
                                              @Nullable RepositorySpec<Partition> repositorySpec) {
        List<NodeInstallation> installed = installed(repositorySpec);
        if (installed.isEmpty()) {
            throw new CommandException("No Node.js installation found",
                    "Install a version of Node.js that satisfies the requirements of the repository.");
        }

        List<JavaVersionConstraint> constraints = new ArrayList<>(versionConstraints);
        // Only major versions take part in constraint solving. Two installations of 20.x are
        // interchangeable here.
        constraints.add(new JavaVersionConstraint("Installed Node.js versions", VersionConstraints.of(installed
                .stream()
                .map(NodeInstallation::getMajorVersion)
                .collect(Collectors.toList()))));
        // The LTS majors (18, 20, 22, 24) are always added on top of the repository's own
        // constraints.
        constraints.add(LTS);

        NavigableSet<Integer> versions = JavaVersionConstraint.satisfying(constraints);
        if (versions.isEmpty()) {
            throw new CommandException("Could not find a version of Node.js that met the requirements of the repository",
                    new UnsatisfiedConstraints(constraints),
                    "Install a version of Node.js that satisfies the requirements of the repository.",
                    "List detected and configured Node.js installations through `mod config node installation list`",
                    "Configure a Node.js installation for use through `mod config node installation edit`");
        }

        // A $PATH installation whose major satisfies every constraint is returned even when a
        // higher satisfying major is installed elsewhere.
        Optional<NodeInstallation> ultimateNode = installed.stream()
                .filter(installation -> installation.getTool() == Tool.Path && versions.contains(installation.getMajorVersion()))
                .findFirst();
        if (ultimateNode.isPresent()) {
            // If there is a version found from the $PATH then allow this to take precedence.
            return ultimateNode.get();
        }

        // The "Installed Node.js versions" constraint is in the set, and orElseThrow relies on it
        // so that the highest satisfying major belongs to some installation. Among installations
        // with that major, the first in detection order is chosen.
        int highestConstrainedVersion = versions.last();
        return installed.stream()
                .filter(installation -> installation.getMajorVersion() == highestConstrainedVersion)
                .findFirst()
                .orElseThrow();
    }

    /**
     * Detects the installed Node.js instances on first use and caches the results until {@link #clearInstalled()} is called.
     *
     * @return The detected Node installations; each detector's results are sorted by version (newest first)
     */
    public static synchronized List<NodeInstallation> installed(@Nullable RepositorySpec<Partition> repositorySpec) {
        // The cache counts as filled only when non-empty, so a machine with no detectable Node.js
        // re-runs every detector on each call. It is filled again when a call's user-provided
        // locations differ from those it was filled with.
        List<Path> locations = LOCATIONS.get(repositorySpec);
        if (!Objects.equals(locations, installedLocations)) {
            INSTALLED.clear();
            installedLocations = locations;
        }
        if (INSTALLED.isEmpty()) {
            // Detector order sets precedence. addNodes keeps the first entry per executable, and
            // selection takes the first match, so user-provided installations win over $PATH, then
            // nvm, fnm, Volta, Homebrew and the Windows `where` lookup.
            addNodes(userProvided(repositorySpec));
            addNodes(pathNode().stream().toList());
            addNodes(nvm());
            addNodes(fnm());
            addNodes(volta());
            addNodes(homebrewNode());
            addNodes(windows());
        }
        return new ArrayList<>(INSTALLED);
    }

    private static List<NodeInstallation> userProvided(@Nullable RepositorySpec<Partition> repositorySpec) {
        List<Path> paths = LOCATIONS.get(repositorySpec);

        return paths == null ? List.of() : paths
                .stream()
                .map(it -> installation(Files.isDirectory(it) ? (OperatingSystem.isWindows() ? it : it.resolve("bin")).resolve(node()) : it, Tool.UserProvided))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .toList();
    }

    /**
     * Check the PATH for a node executable.
     */
    @SuppressWarnings("OptionalUsedAsFieldOrParameterType")
    static Optional<NodeInstallation> pathNode() {
        try {
            // The $PATH entry is recorded with the bare relative path "node" (or "node.exe"), so
            // its getParent() is null. getPathEnv() then returns the unchanged PATH, and npm/npx
            // are found through the which/where fallback in toolExecutable.
            return Optional.of(fromCmd(Path.of(node()), Tool.Path));
        } catch (Exception e) {
            return Optional.empty();
        }
    }

    private static String node() {
        return "node" + (OperatingSystem.isWindows() ? ".exe" : "");
    }

    private static List<NodeInstallation> windows() {
        if (OperatingSystem.isWindows()) {
            List<NodeInstallation> nodes = new ArrayList<>();

            Path rootDir = Path.of(".");
            try {
                String result = ExecShell.shellCommand("where", rootDir)
                        .param("node")
                        .readString();

                // `where` can print several matches, one per line. \R splits on any line-break
                // style, including Windows CRLF.
                for (String line : result.split("\\R")) {
                    installation(Path.of(line), Tool.OperatingSystem).ifPresent(nodes::add);
                }
            } catch (ExecShell.Failed ignored) {
            }
            return nodes;
        }

        return List.of();
    }

    /**
     * Check for nvm installations.
     * </p>
     * nvm (Node Version Manager) is a popular tool for managing multiple Node.js versions on Unix systems.
     * It installs Node.js versions in subdirectories under $NVM_DIR/versions/node/.
     * </p>
     * Detection strategy:
     * <ul>
     *   <li>Unix: Checks $NVM_DIR/versions/node/ (explicit env var) and $HOME/.nvm/versions/node/ (default location)</li>
     *   <li>Windows: Checks %NVM_HOME% (explicit env var, only set by nvm-windows) and %APPDATA%\nvm\ (default location)</li>
     * </ul>
     * </p>
     * Priority ensures custom installation paths (via env vars) are always detected first. On Unix, if $NVM_DIR differs
     * from the default, both locations are scanned.
     */
    static List<NodeInstallation> nvm() {
        String node = node();

        if (OperatingSystem.isWindows()) {
            List<NodeInstallation> runtimes = new ArrayList<>();
            Path nvmHome = envPath("NVM_HOME");
            if (nvmHome != null) {
                // nvm-windows keeps node.exe directly inside each version directory, without a bin
                // subdirectory.
                runtimes.addAll(listNodes(nvmHome, home -> home.resolve(node), Tool.Nvm));
            }

            // Default installation location on Windows
            Path appData = envPath("APPDATA");
            if (appData != null) {
                runtimes.addAll(listNodes(appData.resolve("nvm"), home -> home.resolve(node), Tool.Nvm));
            }

            return runtimes;
        } else {
            // Unix systems
            List<NodeInstallation> runtimes = new ArrayList<>();
            Path nvmDir = envPath("NVM_DIR");
            Path home = Path.of(System.getProperty("user.home"));
            Path defaultNvmDir = home.resolve(".nvm");

            // Check $NVM_DIR if set (it takes precedence)
            if (nvmDir != null) {
                // nvm on Unix keeps each version under versions/node/<version>/bin/node.
                runtimes.addAll(listNodes(
                        nvmDir.resolve("versions/node"),
                        home2 -> home2.resolve("bin").resolve(node),
                        Tool.Nvm
                ));
            }

            // Always check default location too if it exists and differs from $NVM_DIR
            if (nvmDir == null || !nvmDir.equals(defaultNvmDir)) {
                runtimes.addAll(listNodes(
                        defaultNvmDir.resolve("versions/node"),
                        home2 -> home2.resolve("bin").resolve(node),
                        Tool.Nvm
                ));
            }

            return runtimes;
        }
    }

    /**
     * Check for fnm (Fast Node Manager) installations.
     * </p>
     * fnm is a fast, lightweight Node.js version manager written in Rust.
     * It respects $FNM_DIR if set, otherwise uses platform-standard data directories.
     * </p>
     * fnm stores installations with a different directory structure than nvm or volta:
     * <ul>
     *   <li>Unix: {dataDir}/fnm/node-versions/{version}/installation/bin/node</li>
     *   <li>Windows: {dataDir}\fnm\node-versions\{version}\installation\node.exe</li>
     * </ul>
     * </p>
     * Note: The base directory is hardcoded to {@code fnm}.
     */
    static List<NodeInstallation> fnm() {
        String node = node();

        if (OperatingSystem.isWindows()) {
            // fnm directory structure by running `fnm info` on windows
            // dir_config: C:/Users/USER/AppData/Roaming/fnm
            // dir_data: C:/Users/USER/AppData/Roaming/fnm/node-versions
            // multishell_path: C:/Users/USER/AppData/Local/Temp/fnm_multishells
            // and the path to a symlink with node under multishell_path was:
            // C:/Users/USER/AppData/Local/Temp/fnm_multishells/3004_1750107725593/node.exe

            List<NodeInstallation> runtimes = new ArrayList<>();

            Path fnmdir = envPath("FNM_DIR");
            if (fnmdir != null) {
                // version directories are looked up under $FNM_DIR/node-versions
                runtimes.addAll(listNodes(
                        fnmdir.resolve("node-versions"),
                        home -> home.resolve("installation").resolve(node),
                        Tool.Fnm
                ));
            }

            Path appData = envPath("APPDATA");
            if (appData != null) {
                runtimes.addAll(listNodes(
                        appData.resolve("fnm/node-versions"),
                        home -> home.resolve("installation").resolve(node),
                        Tool.Fnm
                ));
            }
            return runtimes;
        } else {
            List<NodeInstallation> runtimes = new ArrayList<>();

            // If a fnm_dir is environment variable found 'FNM_DIR' then it takes precedence and there should be a directory '$FNM_DIR/node-versions'
            Path fnmdir = envPath("FNM_DIR");
            if (fnmdir != null) {
                // Unix structure: $FNM_DIR/node-versions/{version}/installation/bin/node
                runtimes.addAll(listNodes(
                        fnmdir.resolve("node-versions"),
                        home -> home.resolve("installation/bin").resolve(node),
                        Tool.Fnm
                ));
            }

            // Default location
            Path home = Path.of(System.getProperty("user.home"));
            // fnm's default data directory on macOS is under Library/Application Support, not the
            // XDG location.
            if (OperatingSystem.isMacOS()) {
                runtimes.addAll(listNodes(
                        home.resolve("Library/Application Support/fnm/node-versions"),
                        home2 -> home2.resolve("installation/bin").resolve(node),
                        Tool.Fnm
                ));
            } else {
                // On Unix, data_local_dir is $XDG_DATA_HOME or $HOME/.local/share, with name appended to it.
                String data = System.getenv("XDG_DATA_HOME");
                Path dataPath = data != null ? Path.of(data) :
                        home.resolve(".local/share");
                runtimes.addAll(listNodes(
                        dataPath.resolve("fnm/node-versions"),
                        home2 -> home2.resolve("installation/bin").resolve(node),
                        Tool.Fnm
                ));
            }

            return runtimes;
        }
    }

    /**
     * Check for Volta installations.
     * </p>
     * Volta is a JavaScript tool manager that provides fast installation of Node.js and other runtimes.
     * It installs Node.js versions in subdirectories under $VOLTA_HOME/tools/image/node/.
     * </p>
     * Detection strategy:
     * <ul>
     *   <li>Unix: Checks $VOLTA_HOME/tools/image/node/ (explicit env var) and $HOME/.volta/tools/image/node/ (default location)</li>
     *   <li>Windows: Checks $VOLTA_HOME/tools/image/node/ (explicit env var) and %LOCALAPPDATA%\Volta\tools\image\node\ (default location)</li>
     * </ul>
     * </p>
     * Priority ensures custom installation paths (via env var) are always detected first,
     * followed by the default Volta installation location.
     */
    static List<NodeInstallation> volta() {
        String node = node();
        Path voltaHome = envPath("VOLTA_HOME");

        if (OperatingSystem.isWindows()) {
            List<NodeInstallation> runtimes = new ArrayList<>();

            if (voltaHome != null) {
                runtimes.addAll(listNodes(
                        voltaHome.resolve("tools/image/node"),
                        home -> home.resolve(node),
                        Tool.Volta
                ));
            }

            Path localAppData = envPath("LOCALAPPDATA");
            if (localAppData != null) {
                runtimes.addAll(listNodes(
                        localAppData.resolve("Volta/tools/image/node"),
                        home -> home.resolve(node),
                        Tool.Volta
                ));
            }

            return runtimes;
        } else {
            List<NodeInstallation> runtimes = new ArrayList<>();
            if (voltaHome != null) {
                runtimes.addAll(listNodes(
                        voltaHome.resolve("tools/image/node"),
                        home -> home.resolve("bin").resolve(node),
                        Tool.Volta
                ));
            }

            // Default location: check $HOME/.volta/tools/image/node
            Path home = Path.of(System.getProperty("user.home"));
            Path defaultVoltaHome = home.resolve(".volta");
            // The default Volta home is always scanned, even when $VOLTA_HOME points elsewhere.
            runtimes.addAll(listNodes(
                    defaultVoltaHome.resolve("tools/image/node"),
                    home2 -> home2.resolve("bin").resolve(node),
                    Tool.Volta
            ));

            return runtimes;
        }
    }

    /**
     * Check for Node.js installed via Homebrew on macOS.
     * </p>
     * Homebrew installs Node.js (and versioned variants like node@20) as keg-only packages,
     * meaning they are not linked into the standard PATH but are installed in /opt/homebrew/opt/
     * (Apple Silicon) or /usr/local/opt/ (Intel).
     * </p>
     * The method scans for directories matching the pattern: node or node@* (e.g., node, node@18, node@20)
     * and checks if they contain valid Node.js executables.
     */
    static List<NodeInstallation> homebrewNode() {
        if (!OperatingSystem.isMacOS()) {
            return List.of();
        }

        String node = node();
        List<NodeInstallation> runtimes = new ArrayList<>();
        // Both prefixes are checked because Homebrew uses /opt/homebrew on Apple Silicon and
        // /usr/local on Intel Macs.
        String[] homebrewPaths = {
                "/opt/homebrew/opt",
                "/usr/local/opt",
        };

        for (String path : homebrewPaths) {
            Path homebrewOpt = Path.of(path);
            if (Files.isDirectory(homebrewOpt)) {
                try (Stream<Path> stream = Files.list(homebrewOpt)) {
                    stream
                            .filter(p -> {
                                String name = p.getFileName().toString();
                                // Matches "node" and versioned kegs such as "node@20", but not
                                // unrelated formulae that merely start with "node".
                                return name.equals("node") || name.startsWith("node@");
                            })
                            .forEach(nodePath -> installation(nodePath.resolve("bin").resolve(node), Tool.Homebrew)
                                    .ifPresent(runtimes::add));
                } catch (IOException ignored) {
                }
            }
        }

        return runtimes;
    }

    static List<NodeInstallation> listNodes(Path parentDir, Function<Path, Path> mapper,
                                            Tool tool) {
        // given a directory containing a number of folders containing installations, map the two together into NodeInstallations
        if (!Files.isDirectory(parentDir)) {
            return List.of();
        }
        // Files.list holds an open directory handle, so it is closed by try-with-resources. An
        // unreadable directory yields no installations.
        try (Stream<Path> stream = Files.list(parentDir)) {
            return stream
                    .map(mapper)
                    .map(it -> installation(it, tool))
                    .filter(Optional::isPresent)
                    .map(Optional::get)
                    .toList();
        } catch (IOException e) {
            return List.of();
        }
    }

    /**
     * Get an environment variable as a Path, or null if not set or empty.
     */
    private static @Nullable Path envPath(String name) {
        String value = System.getenv(name);
        // An empty variable is treated the same as an unset one. Path.of("") would otherwise
        // resolve against the working directory.
        return value != null && !value.isEmpty() ? Path.of(value) : null;
    }

    /**
     * Add nodes to INSTALLED, deduplicating by node executable and preserving existing entries.
     * New nodes are sorted by major version (newest first) before being appended.
     * Nodes whose executable is already in INSTALLED are skipped.
     */
    static void addNodes(List<NodeInstallation> nodes) {
        // Sort new nodes by version (newest first)
        List<NodeInstallation> sorted = new ArrayList<>(nodes);
        // Sort descending by version (reverseOrder for newest first)
        sorted.sort(Comparator.comparing(NodeInstallation::getMajorVersion).reversed());

        // Deduplication uses Path equality, which compares path strings without touching the file
        // system. One binary reached through two different paths, such as a symlink and its
        // target, is kept twice.
        Set<Path> existingExecutables = INSTALLED.stream().map(NodeInstallation::getNodeExecutable).collect(Collectors.toSet());
        // Add only nodes with a new executable
        for (NodeInstallation node : sorted) {
            if (existingExecutables.add(node.getNodeExecutable())) {
                INSTALLED.add(node);
            }
        }
    }

    /**
     * Checks if the provided path is the executable of a Node.js installation.
     * Returns empty if it's not a valid Node.js installation rather than throwing an exception.
     *
     * @param nodePath The path pointing to the Node.js executable
     * @param tool     The tool through which the Node.js installation was found
     * @return The Node.js installation information or empty if not a valid installation
     */
    public static Optional<NodeInstallation> installation(Path nodePath, Tool tool) {
        // The existence check avoids spawning a process for paths that are absent. Any failure
        // afterwards, including a missing npm or npx, drops the candidate instead of aborting
        // detection.
        if (!Files.exists(nodePath)) {
            return Optional.empty();
        }

        try {
            return Optional.of(fromCmd(nodePath, tool));
        } catch (Throwable t) {
            return Optional.empty();
        }
    }

    /**
     * Create a NodeInstallation by parsing the Node version and locating npm/npx.
     */
    private static NodeInstallation fromCmd(Path nodePath, Tool tool) {
        String nodeVersion = ExecShell.shellCommand(nodePath, Path.of("."))
                .arg("--version")
                .readString()
                .trim();

        // `node --version` prints a leading "v", for example "v20.11.1". That prefix is stripped
        // so the version splits as "20.11.1".
        if (nodeVersion.startsWith("v")) {
            nodeVersion = nodeVersion.substring(1);
        }

        return new NodeInstallation(
                tool,
                nodePath,
                toolExecutable(nodePath, "npm"),
                toolExecutable(nodePath, "npx"),
                nodeVersion
        );
    }

    private static Path toolExecutable(Path nodePath, String tool) {
        boolean windows = OperatingSystem.isWindows();
        // On Windows npm and npx ship as .cmd scripts next to node.exe. Elsewhere they are plain
        // siblings in the same bin directory.
        Path toolExe = nodePath.resolveSibling(windows ? tool + ".cmd" : tool);
        if (!Files.exists(toolExe)) {
            Path rootDir = Path.of(".");
            try {
                String result;
                if (windows) {
                    result = ExecShell.shellCommand("where", rootDir)
                            .param(tool + ".cmd")
                            .readString()
                            .trim();
                } else {
                    result = ExecShell.shellCommand("which", rootDir)
                            .param(tool)
                            .readString()
                            .trim();
                }
                toolExe = Path.of(result);
            } catch (Throwable ignored) {
                toolExe = null;
            }
        }
        if (toolExe != null && Files.exists(toolExe)) {
            return toolExe;
        }
        // Throwing here makes installation() treat a node without npm or npx as invalid, and makes
        // pathNode() return empty.
        throw new CommandException(tool + " executable not found alongside node executable at " + nodePath);
    }

    /**
     * Major versions treated as LTS when selecting an installation.
     */
    private static final JavaVersionConstraint LTS = new JavaVersionConstraint("Node.js LTS", VersionConstraints.of(List.of(18, 20, 22, 24))).withLts(true);
}
