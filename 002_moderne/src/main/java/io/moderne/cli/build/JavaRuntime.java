/*
 * Finds Java installations on this machine, probes each by running it, and picks one whose major
 * version meets a set of constraints. discoverRuntimes gathers candidates from user configuration,
 * PATH, java.home/JAVA_HOME, OS-specific directories, SDKMAN, Gradle toolchains, ~/.jdks and JDK*
 * environment variables. It fills the static cachedRuntimes list once, and every later call
 * returns that same list. Each candidate goes through probeInstall and readRuntime, which run the
 * executable and parse its property listing. findConfigured and selectCompatibleRuntime then
 * choose from the cache in its stored order, so the order in which sources are added decides which
 * runtime wins.
 */
package io.moderne.cli.build;

import io.moderne.cli.CommandException;
import io.moderne.cli.ExecShell;
import io.moderne.cli.Repository;
import io.moderne.cli.config.ModerneConfig;
import io.moderne.cli.utils.OperatingSystem;
import io.moderne.cli.versions.UnsatisfiableVersionException;
import io.moderne.cli.versions.VersionConstraint;
import io.moderne.cli.versions.VersionRange;
import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.StringJoiner;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.openrewrite.internal.StringUtils;
import org.openrewrite.internal.lang.Nullable;
import org.openrewrite.polyglot.ProgressBar;

/**
 * One probed installation; instances are created only by readRuntime through the private
 * constructor, and Lombok equality compares every field, so the same install found through two
 * ToolSources counts as two different runtimes.
 */
@EqualsAndHashCode
@ToString
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public final class JavaRuntime {
    /**
     * Added last to the requirements in selectCompatibleRuntime; it lists majors 6, 7, 8, 11, 17
     * and 21 and is marked soft with asSoft(true), so how it limits the result is decided by
     * VersionConstraint's soft handling.
     */
    private static final VersionConstraint javaLtsConstraint = new VersionConstraint("Java LTS",
            VersionRange.toRanges(Arrays.asList(6, 7, 8, 11, 17, 21)))
            .asSoft(true);

    /**
     * Process-wide cache shared by all static lookups; nothing shown clears it, so the repository
     * passed to the first discoverRuntimes call decides which user-configured locations are
     * included for the rest of the run.
     */
    private static final List<JavaRuntime> cachedRuntimes = new ArrayList<>();

    /**
     * The suffix feeds the aliases built in getAliases, and declaration order is the tie-break in
     * addSorted, so reordering constants changes which vendor is preferred within one major
     * version.
     */
    public enum Vendor {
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

        GraalCE("graalce")
        ;

        @Getter
        private final String suffix;

        Vendor(String suffix) {
            this.suffix = suffix;
        }
    }

    /**
     * Records where a runtime was found; the Path source also changes how createShell launches it.
     */
    public enum ToolSource {
        Path("$PATH"),
        JavaHome("$JAVA_HOME"),
        Sdkman("SDKMAN"),
        GradleToolchain("Gradle toolchain"),
        OperatingSystem("OS directory"),
        UserProvided("User provided"),
        ;

        @Getter
        private final String description;

        ToolSource(String description) {
            this.description = description;
        }
    }

    /**
     * Derived in readRuntime from the java.vm.vendor property; unrecognised or missing vendors
     * become Unknown.
     */
    private final Vendor product;

    @Getter
    private final ToolSource tool;

    /**
     * True when bin/javac exists beside the interpreter, or when no compiler path was checked, as
     * with the PATH probe; false entries are moved to the end of the cache.
     */
    private final boolean jdk;

    @Getter
    private final Path java;

    @Getter
    @Nullable
    private final Path javaHome;

    /**
     * The raw java.version string, such as "17.0.9", "1.8.0_392" or "21-ea", which getMajorVersion
     * and getAliases parse.
     */
    private final String version;

    /**
     * Examples: "1.8.0_392" gives 8 through the prefix checks; "17.0.9" splits on dots and gives
     * 17; "21-ea" fails to parse as a number, matches the suffix pattern, and splitting on "-"
     * gives 21. Any other unparsable version rethrows NumberFormatException, which also escapes
     * from sorting and selection.
     */
    public int getMajorVersion() {
        // handle 1.x version numbering
        if (version.startsWith("1.8")) {
            return 8;
        } else if (version.startsWith("1.7")) {
            return 7;
        } else if (version.startsWith("1.6")) {
            return 6;
        }

        try {
            return Integer.parseInt(version.split("\\.")[0]);
        } catch (NumberFormatException e) {
            // as a fallback, strip a suffix such as "-ea" from versions like "21-ea"
            if (version.matches(".+-\\w+")) {
                return Integer.parseInt(version.split("-")[0]);
            } else {
                throw e;
            }
        }
    }

    /**
     * A blank or "auto" setting returns empty so that callers can select automatically. Any other
     * value must equal one of some discovered runtime's aliases; the first match in cache order
     * wins, so "17" picks the first major-17 runtime. No match throws instead of falling back.
     */
    public static Optional<JavaRuntime> findConfigured(Repository repo) {
        String configured = ModerneConfig.get().selectedJdk().get(repo);
        if (StringUtils.isBlank(configured) || "auto".equals(configured)) {
            return Optional.empty();
        }

        Optional<JavaRuntime> runtime = discoverRuntimes(repo).stream()
                .filter(r -> r.getAliases().contains(configured))
                .findFirst();
        if (runtime.isPresent()) {
            return runtime;
        }
        throw new CommandException(
                String.format("Could not find a version of Java that matched the selected JDK `%s`", configured),
                "Install a JDK satisfying the requirements of the repository.",
                "List detected and configured JDKs through `mod config java jdk list`",
                "Configure a JDK for use through `mod config java jdk edit`");
    }

    /**
     * Uses a single "modjava" constraint built from the range 8 to 21 and otherwise behaves like
     * selectCompatibleRuntime.
     */
    public static JavaRuntime selectRuntime(ProgressBar pb, @Nullable Repository repo) {
        return selectCompatibleRuntime(
                Collections.singletonList(new VersionConstraint("modjava", VersionRange.of(8, 21))),
                pb,
                repo
        );
    }

    /**
     * Combines the caller's constraints with the installed majors and the LTS constraint, resolves
     * them to a version, and returns the first cached runtime with that major version. Every
     * UnsatisfiableVersionException, including the two thrown here, is rethrown as a
     * CommandException with hints for the user.
     */
    public static JavaRuntime selectCompatibleRuntime(Collection<VersionConstraint> constraints,
                                                      ProgressBar pb,
                                                      @Nullable Repository cfgRepo) {
        try {
            pb.setExtraMessage("Checking for a compatible version of Java");
            List<JavaRuntime> allRuntimes = discoverRuntimes(cfgRepo);
            // Thrown here so that the catch below turns it into the same user-facing
            // CommandException.
            if (allRuntimes.isEmpty()) {
                throw new UnsatisfiableVersionException("No JVMs are installed");
            }
            // Copied so that the extra constraints are not added to the caller's collection.
            List<VersionConstraint> requirements = new ArrayList<>(constraints);
            // Restricts resolution to majors actually present; with runtimes 11, 17 and 17
            // installed, the ranges are built from [11, 17, 17].
            requirements.add(new VersionConstraint(
                    "Installed JVMs",
                    VersionRange.toRanges(allRuntimes
                            .stream()
                            .map(JavaRuntime::getMajorVersion)
                            .collect(Collectors.toList()))));
            requirements.add(javaLtsConstraint);
            // The last element of the resolved result is used as the chosen major version.
            int selectedVersion = VersionConstraint.resolve(requirements).last();
            // Scans in cache order, so user-configured entries come first, then PATH and
            // JAVA_HOME, then sorted sources, with JREs last.
            for (JavaRuntime runtime : allRuntimes) {
                if (runtime.getMajorVersion() == selectedVersion) {
                    // Alias 0 is the full version plus vendor suffix, for example "21.0.1-tem".
                    pb.intermediateResult(String.format("Selected the %s JDK", runtime.getAliases().get(0)));
                    return runtime;
                }
            }
            // Reached only if resolution returns a major that no cached runtime has.
            throw new UnsatisfiableVersionException("If a JVM version is selected, it must be installed");
        } catch (UnsatisfiableVersionException e) {
            throw new CommandException("Could not find a version of Java that met the requirements of the repository",
                    e,
                    "Install a JDK satisfying the requirements of the repository.",
                    "List detected and configured JDKs through `mod config java jdk list`",
                    "Configure a JDK for use through `mod config java jdk edit`");
        }
    }

    /**
     * Returns the cache unchanged when it is not empty, so repo matters only on the first call.
     * Each source appends its own block, and sorting happens only inside a block.
     */
    public static List<JavaRuntime> discoverRuntimes(@Nullable Repository repo) {
        if (!cachedRuntimes.isEmpty()) {
            return cachedRuntimes;
        }

        // User-configured locations are added first so that they win both alias matches and
        // version scans.
        List<JavaRuntime> userConfig = fromUserConfig(repo);
        addSorted(userConfig);

        // The PATH and JAVA_HOME results are appended as found, not sorted. An install reached
        // through several sources appears once per source.
        findOnPath().ifPresent(cachedRuntimes::add);
        fromJavaHomeEnv().ifPresent(cachedRuntimes::add);
        addSorted(findMacRuntimes());
        addSorted(findLinuxRuntimes());
        addSorted(findWindowsRuntimes());
        addSorted(findSdkman());
        addSorted(findHomebrewSdkman());
        addSorted(findGradleToolchains());
        addSorted(findUserJdks());
        addSorted(findEnvJdks());

        // Adjust for a JRE not being a viable target
        List<JavaRuntime> jres = new ArrayList<>();
        for (JavaRuntime runtime : cachedRuntimes) {
            if (!runtime.jdk) {
                jres.add(runtime);
            }
        }
        cachedRuntimes.removeAll(jres);
        cachedRuntimes.addAll(jres);
        return cachedRuntimes;
    }

    /**
     * Sorts a copy by descending major version, then by Vendor declaration order, and appends it
     * as one block. For example, [11 Azul, 17 Azul, 17 Temurin] becomes 17 Temurin, 17 Azul, 11
     * Azul.
     */
    private static void addSorted(List<JavaRuntime> runtimes) {
        List<JavaRuntime> copy = new ArrayList<>(runtimes);

        // sort descending
        copy.sort(Comparator.comparing(JavaRuntime::getMajorVersion).reversed()
                // vendors sorted as declared in the enum
                .thenComparing(i -> i.product.ordinal()));
        cachedRuntimes.addAll(copy);
    }

    /**
     * Runs the bare executable name so that the shell resolves it through PATH. With no compiler
     * path the result counts as a JDK, and with no home javaHome is null. Only ExecShell.Failed is
     * caught here.
     */
    private static Optional<JavaRuntime> findOnPath() {
        try {
            String java = javaExecutableName();
            return Optional.ofNullable(readRuntime(java,
                    Paths.get(java),
                    null,
                    null,
                    ToolSource.Path));
        } catch (ExecShell.Failed e) {
            return Optional.empty();
        }
    }

    /**
     * Public entry for probing a given home directory tagged as JavaHome.
     */
    public static Optional<JavaRuntime> fromJavaHome(Path jdk) {
        return probeInstall(jdk, ToolSource.JavaHome);
    }

    /**
     * Expects the layout home/bin/java and home/bin/javac (with .exe on Windows). Any Throwable
     * from running the interpreter, including a missing binary or bad output, yields empty, so
     * broken directories are skipped silently.
     */
    public static Optional<JavaRuntime> probeInstall(Path jdk, ToolSource tool) {
        if (!Files.exists(jdk)) {
            return Optional.empty();
        }
        Path compiler = jdk.resolve("bin").resolve("javac" + (OperatingSystem.isWindows() ? ".exe" : ""));
        Path interpreter = jdk.resolve("bin").resolve(javaExecutableName());
        try {
            return Optional.ofNullable(readRuntime(interpreter.toString(), interpreter, compiler, jdk, tool));
        } catch (Throwable ignored) {
            return Optional.empty();
        }
    }

    /**
     * The java.home system property takes precedence; the JAVA_HOME environment variable is used
     * only as its default when the property is unset.
     */
    public static Optional<JavaRuntime> fromJavaHomeEnv() {
        String javaHome = System.getProperty("java.home", System.getenv("JAVA_HOME"));
        if (StringUtils.isBlank(javaHome)) {
            return Optional.empty();
        }
        return probeInstall(Paths.get(javaHome), ToolSource.JavaHome);
    }

    /**
     * Gradle downloads toolchains into ~/.gradle/jdks; each child directory is probed.
     */
    private static List<JavaRuntime> findGradleToolchains() {
        return listRuntimesIn(
                Paths.get(System.getProperty("user.home"), ".gradle/jdks"),
                ToolSource.GradleToolchain);
    }

    /**
     * Matches variable names case-insensitively by prefix, so JDK17=/opt/jdk-17 or jdk_home would
     * both be probed. Values that are not valid paths are skipped.
     */
    private static List<JavaRuntime> findEnvJdks() {
        List<JavaRuntime> runtimes = new ArrayList<>();

        for (Map.Entry<String, String> entry : System.getenv().entrySet()) {
            try {
                if (entry.getKey().toLowerCase().startsWith("jdk")) {
                    String envVar = entry.getValue();
                    Path path = Paths.get(envVar);
                    Optional<JavaRuntime> installed = probeInstall(path, ToolSource.JavaHome);
                    if (installed.isPresent()) {
                        runtimes.add(installed.get());
                    }
                }
            } catch (InvalidPathException ignored) {
                // skip
            }
        }

        return runtimes;
    }

    /**
     * Each configured path is first probed as a home itself. If that fails and it is a directory,
     * its children are probed instead, so either one JDK home or a folder of JDKs works. A null
     * setting is treated as no locations.
     */
    private static List<JavaRuntime> fromUserConfig(@Nullable Repository cfgRepo) {
        List<Path> userConfigured = ModerneConfig.get().jdkLocations().get(cfgRepo);
        if (userConfigured == null) {
            userConfigured = Collections.emptyList();
        }

        return userConfigured.stream()
                .flatMap(loc -> probeInstall(loc, ToolSource.UserProvided)
                        .map(Stream::of)
                        .orElseGet(() -> {
                            if (loc.toFile().isDirectory()) {
                                return listRuntimesIn(loc, ToolSource.UserProvided).stream();
                            }
                            return Stream.empty();
                        }))
                .collect(Collectors.toList());
    }

    /**
     * Resolves the java command through symlinks with readlink -f, for example /usr/bin/java to
     * /usr/lib/jvm/x/bin/java, then derives the home. Any failure is ignored before /opt/java and
     * /usr/lib/jvm are scanned.
     */
    private static List<JavaRuntime> findLinuxRuntimes() {
        if (OperatingSystem.get() != OperatingSystem.Linux) {
            return Collections.emptyList();
        }

        List<JavaRuntime> runtimes = new ArrayList<>();
        Path wd = Paths.get(".");
        try {
            String out = new ExecShell("which java", wd).run();
            String resolvePath = new ExecShell("readlink", wd)
                    .arg("-f", out)
                    .run();
            fromExecutable(Paths.get(resolvePath)).ifPresent(runtimes::add);
        } catch (Throwable ignored) {
            // ignore
        }

        runtimes.addAll(listRuntimesIn(
                Paths.get("/opt/java"),
                ToolSource.OperatingSystem
        ));

        runtimes.addAll(listRuntimesIn(
                Paths.get("/usr/lib/jvm"),
                ToolSource.OperatingSystem));

        return runtimes;
    }

    /**
     * Probes each executable that "where java" reports, then scans the common vendor install
     * folders on drive C.
     */
    private static List<JavaRuntime> findWindowsRuntimes() {
        if (OperatingSystem.get() != OperatingSystem.Windows) {
            return Collections.emptyList();
        }

        List<JavaRuntime> runtimes = new ArrayList<>();
        Path wd = Paths.get(".");
        // "where" may list several executables, one per line, and each is probed. As in the Linux
        // lookup, a failure here is ignored.
        try {
            String out = new ExecShell("where java", wd).run();
            for (String line : out.split("\\R")) {
                fromExecutable(Paths.get(line)).ifPresent(runtimes::add);
            }
        } catch (ExecShell.Failed ignored) {
            // ignore
        }

        runtimes.addAll(listRuntimesIn(
                Paths.get("C:", "Program Files", "Java"),
                ToolSource.OperatingSystem));
        runtimes.addAll(listRuntimesIn(
                Paths.get("C:", "Program Files (x86)", "Java"),
                ToolSource.OperatingSystem));
        runtimes.addAll(listRuntimesIn(
                Paths.get("C:", "Program Files", "AdoptOpenJdk"),
                ToolSource.OperatingSystem));

        runtimes.addAll(listRuntimesIn(
                Paths.get("C:", "Program Files (x86)", "AdoptOpenJdk"),
                ToolSource.OperatingSystem));

        runtimes.addAll(listRuntimesIn(
                Paths.get("C:", "Program Files", "Eclipse Adoptium"),
                ToolSource.OperatingSystem));

        runtimes.addAll(listRuntimesIn(
                Paths.get("C:", "Program Files (x86)", "Eclipse Adoptium"),
                ToolSource.OperatingSystem));

        runtimes.addAll(listRuntimesIn(
                Paths.get("C:", "hostedtoolcache", "windows"),
                ToolSource.OperatingSystem));
        return runtimes;
    }

    /**
     * Takes the executable's grandparent as the home, so /usr/lib/jvm/x/bin/java gives
     * /usr/lib/jvm/x. A missing file or a path too shallow to have a grandparent gives empty.
     */
    private static Optional<JavaRuntime> fromExecutable(Path executable) {
        if (!Files.exists(executable)) {
            return Optional.empty();
        }
        Path parent = executable.getParent();
        if (parent == null) {
            return Optional.empty();
        }
        Path grandparent = parent.getParent();
        if (grandparent == null) {
            return Optional.empty();
        }
        return probeInstall(grandparent, ToolSource.Path);
    }

    /**
     * Scans only the direct children of candidateDir, mapping macOS bundles to their Contents/Home
     * first. A missing directory gives an empty list, but a listing failure throws
     * UncheckedIOException.
     */
    public static List<JavaRuntime> listRuntimesIn(Path candidateDir, ToolSource tool) {
        if (!Files.exists(candidateDir)) {
            return Collections.emptyList();
        }

        try (Stream<Path> found = Files.list(candidateDir)) {
            return found.map(JavaRuntime::resolveMacHome)
                    .map(p -> probeInstall(p, tool))
                    .filter(Optional::isPresent)
                    .map(Optional::get)
                    .collect(Collectors.toList());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * macOS JDK bundles keep the home under X.jdk/Contents/Home; other layouts use the directory
     * itself.
     */
    private static Path resolveMacHome(Path jdk) {
        Path contentsHome = jdk.resolve("Contents").resolve("Home");
        return Files.exists(contentsHome) ? contentsHome : jdk;
    }

    /**
     * Scans both the system-wide and the per-user JavaVirtualMachines folders.
     */
    private static List<JavaRuntime> findMacRuntimes() {
        if (OperatingSystem.get() != OperatingSystem.MacOS) {
            return Collections.emptyList();
        }

        List<JavaRuntime> runtimes = new ArrayList<>();

        runtimes.addAll(listRuntimesIn(
                Paths.get("/Library/Java/JavaVirtualMachines"),
                ToolSource.OperatingSystem));
        runtimes.addAll(listRuntimesIn(
                Paths.get(System.getProperty("user.home"), "/Library/Java/JavaVirtualMachines"),
                ToolSource.OperatingSystem));

        return runtimes;
    }

    /**
     * Scans ~/.jdks, tagged as an OS directory.
     */
    private static List<JavaRuntime> findUserJdks() {
        return listRuntimesIn(
                Paths.get(System.getProperty("user.home"), ".jdks"),
                ToolSource.OperatingSystem);
    }

    private static List<JavaRuntime> findSdkman() {
        Path sdkman = Paths.get(System.getProperty("user.home")).resolve(".sdkman/candidates/java");
        return findSdkmanCandidates(sdkman);
    }

    private static List<JavaRuntime> findHomebrewSdkman() {
        Path brewSdkman = Paths.get("/opt/homebrew/opt/sdkman-cli").resolve("libexec/candidates/java");
        return findSdkmanCandidates(brewSdkman);
    }

    /**
     * Probes the "current" entry and then every subdirectory. Since "current" is also listed as a
     * directory when it points to one, the same install can appear more than once. requireNonNull
     * throws if the path exists but cannot be listed.
     */
    private static List<JavaRuntime> findSdkmanCandidates(Path sdkman) {
        List<JavaRuntime> runtimes = new ArrayList<>();

        if (Files.exists(sdkman)) {
            probeInstall(sdkman.resolve("current"), ToolSource.Sdkman).ifPresent(runtimes::add);
            for (File candidate : Objects.requireNonNull(sdkman.toFile().listFiles())) {
                if (candidate.isDirectory()) {
                    probeInstall(candidate.toPath(), ToolSource.Sdkman).ifPresent(runtimes::add);
                }
            }
        }
        return runtimes;
    }

    /**
     * Runs the executable with -XshowSettings:properties -version and parses the listing. It
     * returns null when no java.version is reported, which callers wrap as an empty Optional.
     */
    private static @Nullable JavaRuntime readRuntime(String cmd,
                                                     Path javaPath,
                                                     @Nullable Path javaCompilerPath,
                                                     @Nullable Path javaHome,
                                                     ToolSource tool) {
        // Working directory for the probe run; "." is the current directory.
        Path wonky = Paths.get(".");
        String stdout = new ExecShell(cmd, wonky)
                .arg("-XshowSettings:properties")
                .arg("-version")
                .run();

        Properties props = new Properties();
        try {
            // keep only the indented "key = value" lines of the settings listing
            String propertiesStr =
                    Stream.of(stdout.split("\\R"))
                            .filter(line -> {
                                // Only indented lines containing "=" are kept. Continuation lines
                                // of multi-valued properties carry no "=" and are dropped.
                                if (!line.startsWith(" ")) {
                                    return false;
                                }
                                return line.contains("=");
                            })
                            .map(String::trim)
                            .collect(Collectors.joining(System.lineSeparator()));
            // Properties.load accepts the trimmed "key = value" form, treating whitespace around
            // '=' as part of the separator.
            props.load(new StringReader(propertiesStr));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }

        String version = props.getProperty("java.version");
        String vendorString = props.getProperty("java.vm.vendor");

        Vendor vendor = Vendor.Unknown;
        if (vendorString != null) {
            switch (vendorString) {
                case "Azul Systems, Inc.":
                    vendor = Vendor.Azul;
                    break;
                case "Amazon.com Inc.":
                    vendor = Vendor.Corretto;
                    break;
                case "AdoptOpenJDK":
                case "Temurin":
                case "Eclipse Adoptium":
                    vendor = Vendor.Temurin;
                    break;
                case "GraalVM Community":
                    vendor = Vendor.GraalCE;
                    break;
                case "Microsoft":
                    vendor = Vendor.Microsoft;
                    break;
                case "Eclipse OpenJ9":
                    vendor = Vendor.J9;
                    break;
                // GraalVM builds also report this vendor, so java.vendor.version is checked to
                // tell them apart.
                case "Oracle Corporation":
                    String vendorVersion = props.getProperty("java.vendor.version");
                    if (vendorVersion != null && vendorVersion.contains("GraalVM")) {
                        vendor = Vendor.Graal;
                    } else {
                        vendor = Vendor.Oracle;
                    }
                    break;
                case "SAP SE":
                    vendor = Vendor.SAP;
                    break;
                case "BellSoft":
                    vendor = Vendor.LibRCA;
                    break;
                case "JetBrains s.r.o.":
                    vendor = Vendor.JetBrains;
                    break;
            }
        }

        // The vendor is worked out first, but without a version the probe counts as failed and no
        // runtime is made.
        if (version == null) {
            return null;
        }

        return new JavaRuntime(
                vendor,
                tool,
                javaCompilerPath == null || Files.exists(javaCompilerPath),
                javaPath,
                javaHome,
                version
        );
    }

    private static String javaExecutableName() {
        return "java" + (OperatingSystem.isWindows() ? ".exe" : "");
    }

    /**
     * PATH-sourced runtimes pass the command as a String, which for findOnPath is the bare name
     * resolved through PATH again. Other sources pass the stored Path. Every shell gets the
     * headless AWT flag.
     */
    public ExecShell createShell(Path executionDirectory) {
        if (tool == ToolSource.Path) {
            return new ExecShell(java.toString(), executionDirectory)
                    .arg("-Djava.awt.headless", "true");
        }
        return new ExecShell(java, executionDirectory)
                .arg("-Djava.awt.headless", "true");
    }

    /**
     * For "21.0.1" Temurin this gives "21.0.1-tem", "21-tem", "tem", "21", then the dotted
     * prefixes "21", "21.0" and "21.0.1". Duplicates are kept. For "1.8.0_392", the prefixes are
     * "1", "1.8" and "1.8.0_392", while the major-based aliases use 8.
     */
    public List<String> getAliases() {
        List<String> aliases = new ArrayList<>(Arrays.asList(
                version + "-" + product.getSuffix(), // 21.0.1-tem
                getMajorVersion() + "-" + product.getSuffix(), // 21-tem
                product.getSuffix(),  // tem
                Integer.toString(getMajorVersion()) // 21
        ));

        StringJoiner prefixBuilder = new StringJoiner(".");
        for (String part : version.split("\\.")) {
            prefixBuilder.add(part);
            aliases.add(prefixBuilder.toString()); // 21, 21.0, 21.0.5,
        }

        return aliases;
    }
}
