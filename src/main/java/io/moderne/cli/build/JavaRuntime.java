/*
 * Finds the Java installations on this machine, records each one as an immutable value, and picks
 * one whose major version fits a set of version constraints. installed() fills a static cache
 * once. It probes configured locations, PATH, the running JVM's java.home, JAVA_HOME, OS
 * directories, SDKMAN, Gradle toolchains, ~/.jdks and JDK* environment variables. Each candidate
 * goes through javaHome and fromCmd, which launch the binary and parse its reported properties.
 * Selection intersects the caller's constraints with the installed major versions and the LTS
 * list, takes the highest version left, and on macOS prefers a binary that matches the host
 * architecture.
 */
package io.moderne.cli.build;

import io.moderne.cli.CommandException;
import io.moderne.cli.ExecShell;
import io.moderne.cli.RepositoryDirectory;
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
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.StringJoiner;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

import org.jspecify.annotations.Nullable;
import org.openrewrite.polyglot.ProgressBar;

import static io.moderne.cli.ExecShell.shellCommand;
import static org.openrewrite.internal.StringUtils.isBlank;

/**
 * Lombok builds the constructor from the final fields in declaration order and makes equality
 * value-based over all six fields, including tool, so the same binary found through two different
 * tools gives two unequal entries.
 */
@RequiredArgsConstructor
@Getter
@EqualsAndHashCode
@ToString
public final class JavaRuntime {
    private final Product product;
    private final Tool tool;
    /**
     * Set in fromCmd only when a javac path was given and exists, so runtimes found through
     * pathJava, which passes no compiler path, always count as JREs.
     */
    private final boolean jdk;
    /**
     * Usually an absolute path to the executable, because fromCmd resolves a bare command name
     * such as "java" against the home directory before building the record.
     */
    private final Path java;
    /**
     * Either the directory that was probed or, when none was given, the java.home property the
     * launched JVM reported about itself.
     */
    private final @Nullable Path javaHome;
    /**
     * The raw java.version string, for example "1.8.0_442" or "17.0.5", from which getMajorVersion
     * and getNames derive their values.
     */
    private final String version;

    /**
     * The ordinal is the tie-breaker in addJdks, so for equal major versions constants declared
     * earlier sort first; reordering them changes which runtime getJavaRuntimeByName and selection
     * pick.
     */
    public enum Product {
        Temurin("tem"),
        Oracle("oracle"),
        Azul("zulu"),
        Microsoft("ms"),
        J9("openj9"),
        SAP("sapmchn"),
        LibRCA("librca"),
        JetBrains("jetbrains"),
        Corretto("corretto"),
        Unknown("other"),
        Graal("graal"),
        GraalCE("graalce");

        @Getter
        private final String suffix;

        Product(String suffix) {
            this.suffix = suffix;
        }
    }

    /**
     * Records which discovery source produced a runtime; execJava launches Path runtimes by
     * command string and all others by Path.
     */
    public enum Tool {
        Path("$PATH"),
        JavaHome("$JAVA_HOME"),
        Sdkman("SDKMAN"),
        GradleToolchain("Gradle toolchain"),
        OperatingSystem("OS directory"),
        UserProvided("User provided");

        @Getter
        private final String description;

        Tool(String description) {
            this.description = description;
        }
    }

    /**
     * Both branches add -Djava.awt.headless=true, so launched JVMs start without a display. The
     * only difference is the string or Path form of the command handed to shellCommand.
     */
    public ExecShell.Builder execJava(Path executionDirectory) {
        return tool == Tool.Path ?
                shellCommand(java.toString(), executionDirectory).arg("-Djava.awt.headless", "true") :
                shellCommand(java, executionDirectory).arg("-Djava.awt.headless", "true");
    }

    /**
     * Get a list of the known names of a runtime. These are the values
     * that can be configured for {@link #SELECTED_JDK} to select this JVM.
     *
     * <p>Examples:
     * <ul>
     *     <li>8.0.442-tem</li>
     *     <li>8-tem</li>
     *     <li>tem</li>
     *     <li>8</li>
     *     <li>8.0</li>
     * </ul>
     *
     * @return List of known names.
     */
    public List<String> getNames() {
        // The full-version alias comes first because doSelectJavaHome shows names.get(0) in its
        // progress message. Example for Temurin "17.0.5": "17.0.5-tem", "17-tem", "tem", "17",
        // then the loop adds "17", "17.0", "17.0.5". "17" appears twice, which is harmless for
        // contains().
        List<String> names = new ArrayList<>(List.of(
                version + "-" + product.getSuffix(),
                getMajorVersion() + "-" + product.getSuffix(),
                product.getSuffix(),
                Integer.toString(getMajorVersion())));
        StringJoiner sj = new StringJoiner(".");
        // Adds each dot-separated prefix of the version. For "1.8.0_442" the pieces are "1", "8"
        // and "0_442", giving "1", "1.8" and "1.8.0_442". A legacy Java 8 runtime therefore also
        // answers to the name "1".
        for (String ver : version.split("\\.")) {
            sj.add(ver);
            names.add(sj.toString());
        }
        return names;
    }

    /**
     * Maps legacy "1.x" versions to x. Otherwise it parses the first dot-separated token, so
     * "17.0.5" gives 17 and "21" gives 21.
     */
    public int getMajorVersion() {
        if (version.startsWith("1.8")) {
            return 8;
        } else if (version.startsWith("1.7")) {
            return 7;
        } else if (version.startsWith("1.6")) {
            return 6;
        }
        try {
            return Integer.parseInt(version.split("\\.")[0]);
        } catch (NumberFormatException nfe) {
            // Handles versions such as "21-ea", whose first dot token is not a number. The part
            // before the first dash is parsed, giving 21. Any other shape rethrows the
            // NumberFormatException to the caller.
            if (version.matches(".+-\\w+")) {
                return Integer.parseInt(version.split("-")[0]);
            }
            throw nfe;
        }
    }

    /**
     * buildAllConstraints appends this to every selection, so only the listed majors can ever be
     * chosen, whatever the caller allows.
     */
    private static final JavaVersionConstraint LTS = new JavaVersionConstraint("Java LTS", VersionConstraints.of(List.of(
            6, 7, 8, 11, 17, 21, 25 // update when new LTS releases drop
    ))).setLts(true);

    /**
     * Process-wide cache filled by installed() and read under the class monitor. JDKs come first,
     * JREs last, and each group keeps the discovery order.
     */
    private static final List<JavaRuntime> INSTALLED = new ArrayList<>();

    public static final Property<String> SELECTED_JDK = new StringProperty("java.selectedJdk") {
        @Override
        public String getDefault() {
            return "auto";
        }

        @Override
        public @Nullable String get(@Nullable RepositorySpec<RepositoryDirectory.Partition> repository) {
            // With a repository and an "auto" setting, the Java value from the repository's ingest
            // spec replaces "auto". When the spec has none, "auto" is kept. requireNonNull throws
            // if the parent returns null while a repository is given. Without a repository the
            // configured value passes through unchanged.
            String value = super.get(repository);
            if (repository != null && Objects.requireNonNull(value).equals("auto")) {
                String modGradleJava;
                if ((modGradleJava = repository.getIngestSpec().getJava()) == null) {
                    return "auto";
                }
                return modGradleJava;
            }
            return value;
        }
    };

    /**
     * The first function turns the configured strings into Paths and ignores the current value.
     * The second turns Paths back into canonical path strings, wrapping any IOException from
     * canonicalisation in UncheckedIOException.
     */
    public static final Property<List<Path>> JDK_LOCATIONS = new ObjectProperty<List<String>, List<Path>>("java.jdks",
            (current, configured) -> configured.stream().map(Path::of).toList(),
            list -> list.stream().map(path -> {
                try {
                    return path.toFile().getCanonicalFile().toString();
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }).toList()
    ) {
    };

    /**
     * @param repositorySpec The repository whose configuration is consulted.
     * @return The runtime name configured through {@link #SELECTED_JDK}, if it is set and not "auto".
     */
    public static Optional<String> getConfiguredRuntimeName(RepositorySpec<RepositoryDirectory.Partition> repositorySpec) {
        // SELECTED_JDK.get has already replaced "auto" with the repository's ingest value when
        // there is one. Only a blank value or a final "auto" yields empty here.
        String selected = SELECTED_JDK.get(repositorySpec);
        if (!isBlank(selected) && !"auto".equals(selected)) {
            return Optional.of(selected);
        }
        return Optional.empty();
    }

    /**
     * Linear scan in installed() order. An ambiguous name such as "17" or "tem" resolves to the
     * first matching entry, so configured locations beat PATH and JDKs beat JREs.
     */
    public static Optional<JavaRuntime> getJavaRuntimeByName(String name) {
        return installed().stream()
                .filter(runtime -> runtime.getNames().contains(name))
                .findFirst();
    }

    /**
     * Selects a runtime suitable for running mod itself.
     *
     * @param progressBar    Optional progress bar to report status to.
     * @param repositorySpec Optional repository to calculate environment JDKs against.
     * @return The suitable JDK to use.
     */
    public static synchronized JavaRuntime selectModJavaHome(
            ProgressBar progressBar,
            @Nullable RepositorySpec<RepositoryDirectory.Partition> repositorySpec,
            @Nullable Path projectDir) {
        // The caller allows 8 through 25. After intersecting with the installed majors and the LTS
        // list, the highest installed LTS in that range wins. This method and installed()
        // synchronise on the same class monitor.
        return selectJavaHome(
                // mod supports Java 8 through 25
                List.of(new JavaVersionConstraint("modjava", VersionConstraints.of(8, 25))),
                progressBar,
                repositorySpec,
                projectDir
        );
    }

    /**
     * Choose a java installed runtime that satisfies all the given version constraints.
     * <p>
     * Include the constraints for the installed JVMs and `LTS` by default.
     *
     * @param versionConstraints The constraints of whatever software you want to run.
     * @param progressBar        Optional progress bar to report status to.
     * @param repositorySpec     Optional repository to calculate environment JDKs against.
     * @return The suitable JDK to use.
     * @throws CommandException If no suitable runtime could be found.
     */
    public static JavaRuntime selectJavaHome(
            Collection<JavaVersionConstraint> versionConstraints,
            @Nullable ProgressBar progressBar,
            @Nullable RepositorySpec<RepositoryDirectory.Partition> repositorySpec,
            @Nullable Path projectDir) {
        if (progressBar != null) {
            progressBar.setExtraMessage("Checking for a compatible version of Java");
        }

        // Detection failures throw here with a message distinct from the unsatisfied-constraints
        // error below.
        List<JavaRuntime> installedJdks = installed();
        if (installedJdks.isEmpty()) {
            throw new CommandException("No JDK found on the system", "Install a JDK satisfying the requirements of the repository.");
        }

        List<JavaVersionConstraint> allConstraints = buildAllConstraints(installedJdks, versionConstraints);
        // The same constraint list that failed is passed to UnsatisfiedConstraints, so the error
        // detail names every constraint, including the added "Installed JVMs" and LTS ones.
        return doSelectJavaHome(installedJdks, allConstraints, progressBar, repositorySpec, projectDir).orElseThrow(() -> {
            UnsatisfiedConstraints details = new UnsatisfiedConstraints(allConstraints);
            return new CommandException(
                    "Could not find a version of Java that met the requirements of the repository",
                    details,
                    "Install a JDK satisfying the requirements of the repository.",
                    "List detected and configured JDKs through `mod config java installation list`",
                    "Configure a JDK for use through `mod config java installation edit`"
            );
        });
    }

    /**
     * A JDK satisfying the constraints, chosen without reporting progress and without
     * repository-specific JDKs.
     */
    public static Optional<JavaRuntime> trySelectJavaHome(Collection<JavaVersionConstraint> versionConstraints) {
        // Passes no progress bar, repository or project directory, so nothing is reported and the
        // selection message is skipped.
        return trySelectJavaHome(versionConstraints, null, null, null);
    }

    /**
     * Same as selectJavaHome but accounts for the possibility that a suitable JDK could not be found.
     *
     * @param versionConstraints The constraints of whatever software you want to run.
     * @param progressBar        Optional progress bar to report status to.
     * @param repositorySpec     Optional repository to calculate environment JDKs against.
     * @return The suitable JDK that can be used if present.
     */
    public static Optional<JavaRuntime> trySelectJavaHome(
            Collection<JavaVersionConstraint> versionConstraints,
            @Nullable ProgressBar progressBar,
            @Nullable RepositorySpec<RepositoryDirectory.Partition> repositorySpec,
            @Nullable Path projectDir) {
        if (progressBar != null) {
            progressBar.setExtraMessage("Checking for a compatible version of Java");
        }

        List<JavaRuntime> installedJdks = installed();
        // Unlike selectJavaHome, an empty detection result is reported as an empty Optional rather
        // than a CommandException.
        if (installedJdks.isEmpty()) {
            return Optional.empty();
        }
        List<JavaVersionConstraint> allConstraints = buildAllConstraints(installedJdks, versionConstraints);
        return doSelectJavaHome(installedJdks, allConstraints, progressBar, repositorySpec, projectDir);
    }

    /**
     * Copies the caller's constraints, then adds one built from the installed major versions and
     * one for LTS. Selection can therefore only land on a version that is installed and LTS as
     * well as allowed by the caller.
     */
    private static List<JavaVersionConstraint> buildAllConstraints(List<JavaRuntime> installedJdks, Collection<JavaVersionConstraint> versionConstraints) {
        List<JavaVersionConstraint> allConstraints = new ArrayList<>(versionConstraints);
        // Duplicate majors are passed as they are, one per installed runtime.
        allConstraints.add(new JavaVersionConstraint("Installed JVMs", VersionConstraints.of(
                installedJdks.stream().map(JavaRuntime::getMajorVersion).collect(Collectors.toList())
        )));
        allConstraints.add(LTS);
        return allConstraints;
    }

    private static Optional<JavaRuntime> doSelectJavaHome(
            List<JavaRuntime> installedJdks,
            List<JavaVersionConstraint> allConstraints,
            @Nullable ProgressBar progressBar,
            @Nullable RepositorySpec<RepositoryDirectory.Partition> repositorySpec,
            @Nullable Path projectDir) {
        // Worked example: the caller allows 8–25, the installed majors are 11, 17 and 22, and LTS
        // allows 6, 7, 8, 11, 17, 21 and 25. The intersection is {11, 17} and the target becomes
        // 17.
        NavigableSet<Integer> versions = JavaVersionConstraint.intersect(allConstraints);
        if (versions.isEmpty()) {
            return Optional.empty();
        }
        int targetVersion = versions.last();

        List<JavaRuntime> matchingJdks = new ArrayList<>();
        for (JavaRuntime java : installedJdks) {
            // Compares major versions only, so every Java 17 runtime found, JDK or JRE, is a
            // candidate, in installed() order.
            if (java.getMajorVersion() == targetVersion) {
                matchingJdks.add(java);
            }
        }
        if (matchingJdks.isEmpty()) {
            return Optional.empty();
        }

        // Falls back to the first candidate, normally a JDK, because installed() moves JREs to the
        // end.
        JavaRuntime selected = matchingJdks.get(0);

        // On macOS, prefer a JDK whose architecture matches this host.
        // Multiple JDKs of the same version may be installed with different architectures
        // (e.g. one aarch64 and one x86_64).
        if (OperatingSystem.isMacOS() && matchingJdks.size() > 1) {
            String hostArch = detectHostArch();
            if (hostArch != null) {
                for (JavaRuntime jdk : matchingJdks) {
                    if (hostArch.equals(detectJdkArch(jdk.getJava()))) {
                        selected = jdk;
                        break;
                    }
                }
            }
        }

        if (progressBar != null) {
            // names.get(0) is the full version plus product suffix, such as "17.0.5-tem".
            String alias = selected.getNames().get(0);
            String message;
            if (repositorySpec != null && projectDir != null) {
                // Path.relativize throws IllegalArgumentException unless projectDir and this
                // directory are both absolute or both relative.
                Path repoDir = repositorySpec.getMaterialized().getDirectory().getRootDir().getParent();
                Path relativePath = repoDir.relativize(projectDir);
                message = String.format("Selected the %s JDK for %s", alias, relativePath);
            } else {
                message = String.format("Selected the %s JDK", alias);
            }
            progressBar.intermediateResult(message);
        }
        return Optional.of(selected);
    }

    /**
     * Detect the host's hardware architecture.
     *
     * @return {@code "aarch64"} if the hardware supports arm64, otherwise {@code "x86_64"}, or null if the check could not be run.
     */
    private static @Nullable String detectHostArch() {
        // sysctl prints "1" for hw.optional.arm64 on arm64 hardware. Any other result, including a
        // non-zero exit, a timeout or a missing key, is treated as x86_64. Only a failure to run
        // the command at all gives null.
        Process proc = null;
        try {
            proc = new ProcessBuilder("sysctl", "-n", "hw.optional.arm64")
                    .redirectErrorStream(true).start();
            // readAllBytes blocks until the process closes its output, so the ten-second wait only
            // limits how long to wait for exit after the output ends. The finally block
            // force-kills the process in every case.
            String output = new String(proc.getInputStream().readAllBytes()).trim();
            boolean finished = proc.waitFor(10, TimeUnit.SECONDS);
            if (finished && proc.exitValue() == 0 && "1".equals(output)) {
                return "aarch64";
            }
            return "x86_64";
        } catch (Exception ignored) {
            return null;
        } finally {
            if (proc != null) {
                proc.destroyForcibly();
            }
        }
    }

    /**
     * Detect the architecture of a JDK by inspecting the output of the {@code file} command on its {@code java} executable.
     *
     * @param javaBinary Path to the {@code java} binary.
     * @return {@code "aarch64"}, {@code "x86_64"}, or null on failure.
     */
    private static @Nullable String detectJdkArch(Path javaBinary) {
        Process proc = null;
        try {
            // The arm64 test runs before the x86_64 one, so output that names both architectures
            // reports "aarch64". Output naming neither, a non-zero exit or a timeout yields null,
            // which never equals the host value.
            proc = new ProcessBuilder("file", javaBinary.toString())
                    .redirectErrorStream(true).start();
            String output = new String(proc.getInputStream().readAllBytes()).trim();
            boolean finished = proc.waitFor(10, TimeUnit.SECONDS);
            if (!finished || proc.exitValue() != 0) {
                return null;
            }
            if (output.contains("arm64")) {
                return "aarch64";
            } else if (output.contains("x86_64")) {
                return "x86_64";
            }
            return null;
        } catch (Exception ignored) {
            return null;
        } finally {
            if (proc != null) {
                proc.destroyForcibly();
            }
        }
    }

    /**
     * @return A list of known JDKs installed on this system, including JREs.
     * Known JDKs are listed earlier in the list than JREs.
     */
    public static synchronized List<JavaRuntime> installed() {
        // The cache is filled only while empty. If every source finds nothing, the next call
        // probes again, launching processes each time. The call order sets priority:
        // user-configured locations first, then PATH, the running JVM, JAVA_HOME and the directory
        // scans. Entries are not deduplicated.
        if (INSTALLED.isEmpty()) {
            addJdks(configuredJdks());
            pathJava().ifPresent(INSTALLED::add);
            javaHome().ifPresent(INSTALLED::add);
            javaHomeEnvVar().ifPresent(INSTALLED::add);
            addJdks(osxLibraryJava());
            addJdks(linuxJava());
            addJdks(windowsJava());
            addJdks(sdkman());
            addJdks(homebrewSdkman());
            addJdks(gradleToolchains());
            addJdks(intellijJdkTools());
            addJdks(alternateEnvironmentVariables());
            List<JavaRuntime> jres = new ArrayList<>();

            // Stable partition: JREs are removed and appended in their original order, so JDKs
            // precede JREs while each group keeps its discovery order.
            for (JavaRuntime java : INSTALLED) {
                if (!java.isJdk()) {
                    jres.add(java);
                }
            }

            INSTALLED.removeAll(jres);
            INSTALLED.addAll(jres);
        }
        return INSTALLED;
    }

    /**
     * Copies the input, because callers pass immutable lists from List.of or toList. Each batch is
     * sorted by major version, highest first, then by Product ordinal. Example: [11 Temurin, 17
     * Azul, 17 Temurin] becomes [17 Temurin, 17 Azul, 11 Temurin].
     */
    private static void addJdks(List<JavaRuntime> paths) {
        paths = new ArrayList<>(paths);
        paths.sort(Comparator.<JavaRuntime, Integer>comparing(JavaRuntime::getMajorVersion)
                .reversed()
                .thenComparing(jvm -> jvm.getProduct().ordinal()));
        INSTALLED.addAll(paths);
    }

    static Optional<JavaRuntime> pathJava() {
        try {
            // Runs "java" by name, relying on the shell's PATH lookup. fromCmd fills in the home
            // from the JVM's own java.home. Only ExecShell.Failed is treated as "not on PATH";
            // other exceptions propagate.
            String java = javaExec();
            return Optional.ofNullable(fromCmd(java, Path.of(java), null, null, Tool.Path));
        } catch (ExecShell.Failed e) {
            // java is not on the path
            return Optional.empty();
        }
    }

    public static Optional<JavaRuntime> javaHome(Path javaHome) {
        return javaHome(javaHome, Tool.JavaHome);
    }

    /**
     * The directory must exist, and bin/java must launch and report a version. Any Throwable,
     * including a missing binary or unparsable output, turns into an empty result. The javac path
     * decides the JDK flag.
     */
    public static Optional<JavaRuntime> javaHome(Path javaHome, Tool tool) {
        if (!Files.exists(javaHome)) {
            return Optional.empty();
        }

        Path javaCompilerPath = javaHome.resolve("bin").resolve(javaCompilerExec());
        Path javaPath = javaHome.resolve("bin").resolve(javaExec());
        try {
            return Optional.ofNullable(fromCmd(javaPath.toString(), javaPath, javaCompilerPath, javaHome, tool));
        } catch (Throwable ignored) {
            // may not be a valid java home
            return Optional.empty();
        }
    }

    public static Optional<JavaRuntime> javaHome() {
        // This is the home of the JVM running this code, so the current process's own runtime is
        // always a candidate when the property is set.
        String javaHome = System.getProperty("java.home");
        if (isBlank(javaHome)) {
            return Optional.empty();
        }
        return javaHome(Path.of(javaHome));
    }

    static Optional<JavaRuntime> javaHomeEnvVar() {
        String javaHome = System.getenv("JAVA_HOME");
        if (isBlank(javaHome)) {
            return Optional.empty();
        }
        return javaHome(Path.of(javaHome));
    }

    static List<JavaRuntime> gradleToolchains() {
        // Each child of ~/.gradle/jdks is treated as a candidate home.
        return listJdks(Path.of(System.getProperty("user.home"), ".gradle/jdks"), Tool.GradleToolchain);
    }

    /**
     * Supports ad hoc specification of JDK homes through environment
     * variables whose names start with JDK rather than JAVA_HOME,
     * for example: JDK_11, JDK_17
     */
    static List<JavaRuntime> alternateEnvironmentVariables() {
        List<JavaRuntime> envJdks = new ArrayList<>();
        for (Map.Entry<String, String> entry : System.getenv().entrySet()) {
            try {
                // Lower-casing makes the prefix check case-insensitive: JDK_17, jdk17 and Jdk all
                // match. A value that is not a Java home fails in javaHome and is skipped. An
                // unparsable value is skipped through InvalidPathException.
                String key = entry.getKey().toLowerCase();
                String value = entry.getValue();
                if (key.startsWith("jdk")) {
                    Path path = Path.of(value);
                    javaHome(path).ifPresent(envJdks::add);
                }
            } catch (InvalidPathException ignored) {
                // Not a valid path
            }
        }
        return envJdks;
    }

    static List<JavaRuntime> configuredJdks() {
        List<Path> configured = JDK_LOCATIONS.get();
        // Each configured path is tried first as a Java home itself. If that fails and it is a
        // directory, its children are scanned as homes, so a folder holding several JDKs can be
        // configured directly.
        return (configured == null ? List.<Path>of() : configured).stream()
                .flatMap(p -> javaHome(p, Tool.UserProvided)
                        .map(Stream::of)
                        .orElseGet(() -> {
                            if (p.toFile().isDirectory()) {
                                return listJdks(p, Tool.UserProvided).stream();
                            }
                            return Stream.empty();
                        })
                )
                .toList();
    }

    static List<JavaRuntime> linuxJava() {
        if (!OperatingSystem.isLinux()) {
            return List.of();
        }
        List<JavaRuntime> jvms = new ArrayList<>();

        Path workingDir = Path.of(".");

        try {
            // readlink -f follows every symbolic link, so a launcher such as /usr/bin/java
            // resolves to the real binary inside its installation. Any failure on the way is
            // ignored and only the directory scans below remain.
            String which = shellCommand("which", workingDir).param("java").readString();
            String symLinkTarget = shellCommand("readlink", workingDir).arg("-f", which).readString();
            Optional<JavaRuntime> pathJvm = jdkFromJavaExecutable(Path.of(symLinkTarget));
            pathJvm.ifPresent(jvms::add);
        } catch (Throwable e) {
            // java could not be resolved from the path
        }

        // Each child of these directories is probed as a home. Directories that don't exist
        // contribute nothing.
        jvms.addAll(listJdks(Path.of("/opt/java"), Tool.OperatingSystem));
        jvms.addAll(listJdks(Path.of("/opt/zing"), Tool.OperatingSystem));
        jvms.addAll(listJdks(Path.of("/usr/lib/jvm"), Tool.OperatingSystem));

        return jvms;
    }

    static List<JavaRuntime> windowsJava() {
        if (!OperatingSystem.isWindows()) {
            return List.of();
        }
        List<JavaRuntime> jvms = new ArrayList<>();

        Path workingDir = Path.of(".");

        try {
            // where prints one match per line, and each is turned into a runtime. Only
            // ExecShell.Failed is caught here, unlike the broader catch in linuxJava.
            String which = shellCommand("where", workingDir).param("java").readString();
            for (String path : which.split("\\R")) {
                Optional<JavaRuntime> pathJvm = jdkFromJavaExecutable(Path.of(path));
                pathJvm.ifPresent(jvms::add);
            }
        } catch (ExecShell.Failed e) {
            // java is not on the path
        }

        jvms.addAll(listJdks(Path.of("C:", "Program Files", "Java"), Tool.OperatingSystem));
        jvms.addAll(listJdks(Path.of("C:", "Program Files (x86)", "Java"), Tool.OperatingSystem));
        jvms.addAll(listJdks(Path.of("C:", "Program Files", "Amazon Corretto"), Tool.OperatingSystem));
        jvms.addAll(listJdks(Path.of("C:", "Program Files (x86)", "Amazon Corretto"), Tool.OperatingSystem));
        jvms.addAll(listJdks(Path.of("C:", "Program Files", "AdoptOpenJdk"), Tool.OperatingSystem));
        jvms.addAll(listJdks(Path.of("C:", "Program Files (x86)", "AdoptOpenJdk"), Tool.OperatingSystem));
        jvms.addAll(listJdks(Path.of("C:", "Program Files", "Eclipse Adoptium"), Tool.OperatingSystem));
        jvms.addAll(listJdks(Path.of("C:", "Program Files (x86)", "Eclipse Adoptium"), Tool.OperatingSystem));
        jvms.addAll(listJdks(Path.of("C:", "hostedtoolcache", "windows"), Tool.OperatingSystem));

        return jvms;
    }

    /**
     * Derives the home as the executable's grandparent, so /opt/jdk-17/bin/java gives /opt/jdk-17.
     * Runtimes found this way are tagged Tool.Path.
     */
    private static Optional<JavaRuntime> jdkFromJavaExecutable(Path javaExecutable) {
        if (!Files.exists(javaExecutable)) {
            return Optional.empty();
        }

        Path javaHome;
        Path bin;

        if ((bin = javaExecutable.getParent()) == null) {
            return Optional.empty();
        }
        if ((javaHome = bin.getParent()) == null) {
            return Optional.empty();
        }

        return javaHome(javaHome, Tool.Path);
    }

    /**
     * A missing directory gives an empty list. A path that exists but is not a directory makes
     * Files.list throw, which is rethrown unchecked.
     */
    public static List<JavaRuntime> listJdks(Path dir, Tool tool) {
        if (!Files.exists(dir)) {
            return List.of();
        }

        // Some JDK distributions keep their home under a "Contents/Home" directory of the extracted artifact
        try (Stream<Path> children = Files.list(dir)) {
            // Children that are not valid Java homes drop out through the empty Optionals. The
            // order follows Files.list and is not sorted here; addJdks sorts it later.
            return children
                    .map(JavaRuntime::maybeOSX)
                    .map(p -> javaHome(p, tool))
                    .filter(Optional::isPresent)
                    .map(Optional::get)
                    .toList();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Example: /Library/Java/JavaVirtualMachines/temurin-17.jdk becomes
     * .../temurin-17.jdk/Contents/Home when that directory exists. Otherwise the child is used
     * unchanged.
     */
    private static Path maybeOSX(Path p) {
        // OSX puts JDKs under a /Contents/Home
        Path maybeOSJavaHome;
        if (Files.exists(maybeOSJavaHome = p.resolve("Contents").resolve("Home"))) {
            return maybeOSJavaHome;
        }
        return p;
    }

    static List<JavaRuntime> osxLibraryJava() {
        if (!OperatingSystem.isMacOS()) {
            return List.of();
        }

        List<JavaRuntime> jvms = new ArrayList<>();
        jvms.addAll(listJdks(Path.of("/Library/Java/JavaVirtualMachines"), Tool.OperatingSystem));
        // Path.of joins the elements with the separator, so the leading slash in the second
        // element still gives a path under the user's home.
        jvms.addAll(listJdks(Path.of(System.getProperty("user.home"), "/Library/Java/JavaVirtualMachines"), Tool.OperatingSystem));
        return jvms;
    }


    /**
     * These runtimes are tagged OperatingSystem, not a tool of their own.
     */
    static List<JavaRuntime> intellijJdkTools() {
        // For example: $HOME/.jdks/temurin-17.0.5
        return listJdks(Path.of(System.getProperty("user.home"), ".jdks"), Tool.OperatingSystem);
    }

    static List<JavaRuntime> sdkman() {
        Path sdkmanDir = Path.of(System.getProperty("user.home"))
                .resolve(".sdkman/candidates/java");
        // SDKMAN keeps one directory per installed Java candidate under this root.
        return listSdkmanCandidates(sdkmanDir);
    }

    static List<JavaRuntime> homebrewSdkman() {
        Path sdkmanDir = Path.of("/opt/homebrew/opt/sdkman-cli")
                .resolve("libexec/candidates/java");
        return listSdkmanCandidates(sdkmanDir);
    }

    private static List<JavaRuntime> listSdkmanCandidates(Path sdkmanDir) {
        List<JavaRuntime> jvms = new ArrayList<>();
        if (Files.exists(sdkmanDir)) {
            // listFiles returns null when the path is not a readable directory, and requireNonNull
            // then throws. "current" is accepted even when not a directory. When it points at
            // another candidate, that runtime is listed twice under different paths.
            for (File child : Objects.requireNonNull(sdkmanDir.toFile().listFiles())) {
                if ("current".equals(child.getName()) || child.isDirectory()) {
                    javaHome(child.toPath(), Tool.Sdkman).ifPresent(jvms::add);
                }
            }
        }
        return jvms;
    }

    /**
     * @param java         java command or javaHome
     * @param javaPath     path to java executable
     * @param javaHome     path to java home
     * @param javaCompiler path to a Java compiler executable
     * @param tool         The tool used to configure the JVM
     * @return A detected JDK by launching the specified command and parsing
     * the output, or null if no version or executable could be determined.
     * @throws CommandException If the output could not be read.
     */
    private static @Nullable JavaRuntime fromCmd(String java, Path javaPath, @Nullable Path javaCompiler, @Nullable Path javaHome, Tool tool) {
        // Asks the JVM to print its system properties, then exit after printing the version.
        // Launch failures propagate to the caller; javaHome and pathJava catch them.
        String jshellOut = shellCommand(java, Path.of(".")).arg("-XshowSettings:properties").arg("-version").readString();

        Properties props = new Properties();
        try {
            // Keeps only indented "key = value" lines and drops headers and value lines without
            // '='. Backslashes are doubled because Properties.load treats them as escapes;
            // otherwise a Windows path such as C:\Program Files would lose its separators.
            String stripped = Stream.of(jshellOut.split("\\R"))
                    .filter(line -> line.startsWith(" ") && line.contains("="))
                    .map(line -> line.replace("\\", "\\\\"))
                    .map(String::trim)
                    .collect(Collectors.joining(System.lineSeparator()));
            props.load(new StringReader(stripped));
        } catch (Exception e) {
            throw new CommandException("Unable to read Java version from command: " + java, e);
        }

        String version = props.getProperty("java.version");
        String product = props.getProperty("java.vm.vendor");
        Product distribution = Product.Unknown;
        // A home reported by the JVM is used only when the caller supplied none. Callers that
        // probe a home keep their own path.
        if (javaHome == null) {
            String javaHomeFromProps = props.getProperty("java.home");
            if (javaHomeFromProps != null) {
                javaHome = Path.of(javaHomeFromProps);
            }
        }
        // A bare command name such as "java" has no parent and is resolved to home/bin/java.
        // Without any home the runtime cannot be located and null is returned.
        if (javaPath.getParent() == null) {
            if (javaHome == null) {
                // if that doesn't exist for some reason, neither will
                // a resolved version of the java executable. This should
                // never really happen
                return null;
            }

            // resolve the java executable within the home directory
            javaPath = javaHome.resolve("bin").resolve(javaPath.getFileName());
        }
        if (product != null) {
            // Maps the exact java.vm.vendor string to a Product. Unlisted vendors stay Unknown,
            // with suffix "other". An Oracle vendor whose vendor version mentions GraalVM is
            // classified as Graal, not Oracle.
            switch (product) {
                case "Oracle Corporation":
                    String vendorVersion = props.getProperty("java.vendor.version");
                    if (vendorVersion != null && vendorVersion.contains("GraalVM")) {
                        distribution = Product.Graal;
                    } else {
                        distribution = Product.Oracle;
                    }
                    break;
                case "JetBrains s.r.o.":
                    distribution = Product.JetBrains;
                    break;
                case "GraalVM Community":
                    distribution = Product.GraalCE;
                    break;
                case "AdoptOpenJDK", "Eclipse Adoptium", "Temurin":
                    distribution = Product.Temurin;
                    break;
                case "Azul Systems, Inc.":
                    distribution = Product.Azul;
                    break;
                case "Eclipse OpenJ9":
                    distribution = Product.J9;
                    break;
                case "Microsoft":
                    distribution = Product.Microsoft;
                    break;
                case "SAP SE":
                    distribution = Product.SAP;
                    break;
                case "BellSoft":
                    distribution = Product.LibRCA;
                    break;
                case "Amazon.com Inc.":
                    distribution = Product.Corretto;
                    break;
            }
        }

        // A missing java.version gives null even after the vendor was classified. javaHome maps
        // that null to an empty result.
        if (version == null) {
            return null;
        }

        // The runtime counts as a JDK only when a compiler path was supplied and the file exists.
        return new JavaRuntime(distribution, tool, javaCompiler != null && Files.exists(javaCompiler), javaPath, javaHome, version);
    }

    private static String javaExec() {
        // Adds .exe on Windows so that both the PATH lookup and the bin/ resolution name the real
        // file.
        return "java" + (OperatingSystem.isWindows() ? ".exe" : "");
    }

    private static String javaCompilerExec() {
        return "javac" + (OperatingSystem.isWindows() ? ".exe" : "");
    }
}
