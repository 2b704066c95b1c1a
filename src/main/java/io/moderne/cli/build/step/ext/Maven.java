/*
 * Locates and drives a Maven installation for one project directory of a repository. validate
 * picks the executable: the nearest complete wrapper found walking up toward the repository root,
 * otherwise MAVEN_HOME, MVN_HOME, SDKMAN, /usr/local/bin, /usr/bin or the bare name. It then reads
 * that executable's version and rejects versions below the minimum. build and prebuild both go
 * through invokeGoal, which assembles a shell command carrying the JDK, CLI environment variables,
 * skip flags, settings and user arguments. validate must run before getVersion, getExecutablePath,
 * build or prebuild, because executable and version are assigned only there.
 */
package io.moderne.cli.build.step.ext;

import io.moderne.cli.CommandException;
import io.moderne.cli.ExecShell;
import io.moderne.cli.RepositoryDirectory;
import io.moderne.cli.build.BuildEnvironmentVariables;
import io.moderne.cli.build.BuildJob;
import io.moderne.cli.build.JavaRuntime;
import io.moderne.cli.build.MultiPartitionInclusion;
import io.moderne.cli.build.java.MavenJavaVersionDetector;
import io.moderne.cli.build.prebuild.PrebuildStore;
import io.moderne.cli.build.step.MavenSettingsConfiguration;
import io.moderne.cli.constraints.JavaVersionConstraint;
import io.moderne.cli.config.DurationProperty;
import io.moderne.cli.config.ObjectProperty;
import io.moderne.cli.config.Property;
import io.moderne.cli.config.Versions;
import io.moderne.cli.config.ConfigDirectories;
import io.moderne.cli.ui.Hyperlink;
import io.moderne.cli.ui.Links;
import io.moderne.cli.ui.ModerneColors;
import io.moderne.cli.utils.LogUtils;
import io.moderne.cli.utils.OperatingSystem;
import io.moderne.organizations.RepositorySpec;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Getter;
import lombok.Setter;

import org.fusesource.jansi.Ansi;
import org.jspecify.annotations.Nullable;
import org.openrewrite.internal.StringUtils;
import org.openrewrite.polyglot.ProgressBar;
import org.openrewrite.polyglot.RemoteProgressBarReceiver;
import org.openrewrite.semver.Semver;
import org.openrewrite.semver.VersionComparator;

public class Maven extends JvmExternalBuildTool {
    /**
     * Compared with the semver comparator at the end of validate; a detected "3.2.5" sorts below
     * "3.3.1" and validate throws, while "3.9.6" passes.
     */
    private static final String MINIMUM_MAVEN_VERSION = "3.3.1";

    /**
     * Finds the first three-part number in a wrapper distribution URL; for a URL ending
     * "apache-maven-3.8.7-bin.zip", find() yields "3.8.7". A two-part version such as "4.0" does
     * not match, so version detection falls back to running Maven.
     */
    private static final Pattern MAVEN_VERSION_PATTERN = Pattern.compile("(\\d+\\.\\d+\\.\\d+)");

    /**
     * Build arguments for a partition: an explicitly configured value wins; otherwise the
     * repository's ingest Maven arguments become a single-element list, which invokeGoal joins
     * back into one string.
     */
    public static final Property<List<String>> BUILD_ARGUMENTS = new ObjectProperty<RepositorySpec<RepositoryDirectory.Partition>, List<String>>("maven.build.arguments") {
        @Override
        public @Nullable List<String> get(@Nullable RepositorySpec<RepositoryDirectory.Partition> repositorySpec) {
            List<String> arguments = super.get(repositorySpec);
            // The fallback applies only when a spec is given and nothing is configured; with a
            // null spec the configured value, possibly null, is returned as is.
            if (repositorySpec != null && arguments == null) {
                String mavenArgs;
                if ((mavenArgs = repositorySpec.getIngestSpec().getMavenArgs()) == null) {
                    return null;
                }
                return List.of(mavenArgs);
            }
            return arguments;
        }
    };

    /**
     * getDefault is overridden to return one hour; invokeGoal reads this property and sets it as
     * the timeout of each Maven command it builds, so go-offline, effective-pom and the LST build
     * are each bounded separately.
     */
    public static final DurationProperty TIMEOUT = new DurationProperty("maven.build.timeout", Duration.ofMinutes(10), Duration.ofDays(1)) {
        @Override
        public Duration getDefault() {
            return Duration.ofHours(1);
        }
    };

    /**
     * Repository root: the upper limit of the wrapper search and the base for resolving a relative
     * executable path.
     */
    private final Path rootDir;

    @Getter
    private final Path buildDir;

    /**
     * Assigned only in validate: an absolute wrapper path, a path under a Maven home or standard
     * bin directory, or the bare executable name.
     */
    private String executable;
    private final String executableName;
    private final String wrapperName = OperatingSystem.isWindows() ? "mvnw.cmd" : "mvnw";

    /**
     * Null until validate runs, which first sets it to "" so getVersion does not throw afterwards
     * even if version detection then fails.
     */
    private @Nullable String version;

    @Setter
    @Nullable MultiPartitionInclusion multiPartitionInclusion;

    /**
     * Passed to every Maven goal as -Dmoderne.mavenCacheFile and also to the Java version
     * detector.
     */
    private final Path mavenCacheFile;

    public Maven(Path rootDir, Path mavenRoot, Path mavenCacheFile) {
        // Uses mvn.cmd on Windows and mvn elsewhere; the package-private constructor lets the name
        // be supplied directly.
        this(rootDir, mavenRoot, mavenCacheFile, OperatingSystem.isWindows() ? "mvn.cmd" : "mvn");
    }

    Maven(Path rootDir, Path mavenRoot, Path mavenCacheFile, String executableName) {
        this.rootDir = rootDir;
        // buildDir is the working directory of every Maven command and the starting point of the
        // wrapper search.
        buildDir = mavenRoot;
        this.mavenCacheFile = mavenCacheFile;
        this.executableName = executableName;
    }

    @Override
    public void validate(@Nullable Path buildLog) {
        version = "";

        try {
            Optional<Path> wrapper;
            // A wrapper counts only when isMavenWrapperInstallComplete accepts it; otherwise the
            // search falls through to installed Maven distributions.
            if ((wrapper = findWrapper(rootDir, buildDir, buildLog)).isPresent()) {
                Path wrapperPath = wrapper.get();
                executable = wrapperPath.toAbsolutePath().toString();

                // The wrapper's distribution URL gives the version without running anything; only
                // when that yields nothing is the wrapper itself run with --version.
                version = extractVersionFromWrapperProperties(wrapperPath.getParent(), buildLog)
                        .orElseGet(this::extractVersionFromMaven);
            } else {
                String mavenHome = System.getenv("MAVEN_HOME");
                String mvnHome = System.getenv("MVN_HOME");

                Path sdkmanMaven = Path.of(System.getProperty("user.home"))
                        .resolve(".sdkman/candidates/maven/current/bin/" + executableName);

                // Lookup order: MAVEN_HOME, MVN_HOME, the SDKMAN current candidate,
                // /usr/local/bin, /usr/bin, then the bare name. A set home variable wins even when
                // no executable exists under it, and the failure then surfaces when
                // extractVersionFromMaven runs it.
                if (!StringUtils.isBlank(mavenHome)) {
                    executable = mavenHome + File.separator + "bin" + File.separator + executableName;
                } else if (!StringUtils.isBlank(mvnHome)) {
                    executable = mvnHome + File.separator + "bin" + File.separator + executableName;
                } else if (Files.exists(sdkmanMaven)) {
                    executable = sdkmanMaven.toString();
                } else if (Files.exists(Path.of("/usr/local/bin/" + executableName))) {
                    executable = "/usr/local/bin/mvn";
                } else if (Files.exists(Path.of("/usr/bin/" + executableName))) {
                    executable = "/usr/bin/mvn";
                } else {
                    executable = executableName;
                }
                version = extractVersionFromMaven();
            }
        } catch (UncheckedIOException e) {
            if (isCannotFindOrExecuteCommandException(e)) {
                String message;

                // A bare name means every lookup fell through, so the message points at PATH;
                // otherwise it names the resolved path.
                if (executableName.equals(executable)) {
                    message = "'" + executableName + "' executable not found on PATH";
                } else {
                    message = executable + " not found";
                }

                throw CommandException.builder(message)
                        .suggest(
                                Ansi.ansi().a("Set ").bold().a("MAVEN_HOME").reset().a(" to your maven2 installation directory").toString()
                        )
                        .build();
            }

            throw e;
        }

        VersionComparator comparator;
        // Semver.validate on the minimum produces the comparator; requireNonNull throws if none is
        // produced. A result below zero means the detected version is older than the minimum.
        if ((comparator = Objects.requireNonNull(Semver.validate(MINIMUM_MAVEN_VERSION, null).getValue()))
                .compare(null, version, MINIMUM_MAVEN_VERSION) < 0) {
            throw new CommandException(
                    "Maven version " + version + " is not compatible with jvm.config",
                    "Upgrade Maven in the repository to at least version %s%n".formatted(MINIMUM_MAVEN_VERSION));
        }
    }

    @Override
    public String getVersion() {
        if (version == null) {
            throw new IllegalStateException("Maven#validate must be called prior to Maven#getVersion");
        }
        return version;
    }

    /// Find the Maven executable to use for running the build.
    @Override
    public Path getExecutablePath() {
        Path path;
        if ((path = Path.of(executable)).isAbsolute()) {
            return path;
        }

        // Try to resolve the executable relative to the root directory, if it is a relative path.
        Path relative;
        if (Files.exists(relative = rootDir.resolve(executable))) {
            return relative;
        }

        return path;
    }

    /**
     * Walks from dir up through its parents, checking each one for the wrapper and stopping once
     * rootDir has been checked; dir must be rootDir or below it for the climb to end there. The
     * nearest wrapper decides: if it is incomplete, the search ends empty rather than looking
     * further up.
     */
    private Optional<Path> findWrapper(Path rootDir, Path dir, @Nullable Path buildLog) {
        for (; ; ) {
            Path wrapper;
            if (Files.exists(wrapper = dir.resolve(wrapperName))) {
                if (!isMavenWrapperInstallComplete(wrapper, buildLog)) {
                    return Optional.empty();
                }
                return Optional.of(wrapper);
            }

            // Tested after the lookup so that rootDir itself is searched too.
            if (dir.equals(rootDir)) {
                return Optional.empty();
            } else {
                dir = dir.getParent();
            }
        }
    }

    @Override
    public void build(BuildJob job, Path outputDir, ProgressBar progressBar) {
        Path mavenSettings = MavenSettingsConfiguration.CONFIGURED.get(job.getRepositorySpec());
        Path buildLog = job.getBuildLog();

        // Resolves the JDK for this repository first; its home becomes JAVA_HOME and is put ahead
        // of PATH for every command below.
        JavaRuntime javaRuntime = getJavaRuntime(job.getRepositorySpec(), progressBar, buildLog);

        progressBar.setExtraMessage("Installing Maven plugin for LST compilation");

        // Returns the goal prefix used below as prefix:compileLst.
        String pluginPrefix = ConfigDirectories.installPlugin(buildDir, "modmaven", mavenSettings,
                "META-INF/maven/plugin.xml");

        // Ensure the JDK used for the Maven build process is available on the PATH.
        Path javaHome = javaRuntime.getJavaHome();
        String pathEnv = pathEnv(javaHome);

        progressBar.setExtraMessage("Resolving dependencies");
        // The receiver's port reaches each Maven process as MODERNE_CLI_PORT; the receiver is
        // closed at the end of this method.
        RemoteProgressBarReceiver receiver = new RemoteProgressBarReceiver(progressBar);
        // Resolves dependencies up front, excluding runtime scope and plugin dependencies; its
        // wall-clock time is measured below and handed to the LST goal.
        ExecShell shell = invokeGoal(job, pathEnv, Objects.requireNonNull(javaHome).toString(), receiver.getPort(), javaRuntime, outputDir, mavenSettings,
                null, "dependency:go-offline",
                "-DexcludeScope=runtime",
                "-DexcludePluginDependencies=true",
                "-Dsilent=true").build();

        long startTime = System.currentTimeMillis();
        // A failed go-offline only logs a warning; the build continues and still reports the
        // elapsed time.
        if (shell.run() != 0) {
            LogUtils.logWarning(buildLog, "Failed to calculate dependency resolution time using `dependency:go-offline` task");
        }
        // Example: a run from 1000 ms to 4500 ms gives 3500, sent as
        // -DdependencyResolutionTimeMillis=3500.
        long elapsedMillis = System.currentTimeMillis() - startTime;

        progressBar.setExtraMessage("Asking Maven to build an LST");

        // Use "package" if module-info.java is in src/test or the effective POM requires packaging.
        String lifecyclePhase = hasTestModuleInfo(buildDir) || effectivePomRequiresPackaging(job, pathEnv, Objects.requireNonNull(javaHome).toString(),
                receiver.getPort(), javaRuntime, outputDir, mavenSettings) ? "package" : "process-test-classes";

        // The lifecycle phase precedes the compileLst goal on the same command line, so it runs
        // first.
        ExecShell buildShell = invokeGoal(job, pathEnv, javaHome.toString(), receiver.getPort(), javaRuntime, outputDir, mavenSettings,
                lifecyclePhase,
                pluginPrefix + ":compileLst",
                "-DdependencyResolutionTimeMillis=%d".formatted(elapsedMillis))
                .argIf("-Dmoderne.inclusionFile",
                        () -> multiPartitionInclusion.writeToFile(outputDir.resolve("moderne.inclusion")).toAbsolutePath(),
                        multiPartitionInclusion != null)
                .build();

        if (multiPartitionInclusion != null) {
            LogUtils.logInfo(buildLog, "Partition inclusion: " + multiPartitionInclusion.toDisplayString());
        }

        // On failure the message includes a link to the log and the full command, prefixed with a
        // cd into buildDir, so the user can rerun it by hand.
        if (buildShell.run() != 0) {
            throw new CommandException("The Maven build failed",
                    "Examine the " + Hyperlink.render(new Hyperlink.LinkTarget("log", buildLog), "log at " + Links.link(buildLog, job.getRootDir())),
                    "Reproduce the Maven build mod attempted with:\n" +
                            ModerneColors.Grey.highlight("    cd " + buildDir + " &&\\\n" + buildShell));
        }

        receiver.close();
    }

    /**
     * The search path with the JDK's bin prepended, only when PATH is set and does not already
     * contain javaHome as a substring. If PATH is unset, the result is null.
     */
    private @Nullable String pathEnv(@Nullable Path javaHome) {
        String pathEnv;
        if ((pathEnv = System.getenv(getPathEnvVarName())) != null
                && javaHome != null
                && !pathEnv.contains(javaHome.toString())) {
            // Example on Linux: PATH "/usr/bin" with javaHome "/opt/jdk17" becomes
            // "/opt/jdk17/bin:/usr/bin"; a PATH that already contains "/opt/jdk17" anywhere is
            // left unchanged.
            pathEnv = javaHome.resolve("bin") + File.pathSeparator + pathEnv;
        }
        return pathEnv;
    }

    /**
     * Records the source sets of every module (main and test) in the repository's prebuild tree
     * through the prebuild-maven plugin, after the modules compiled; compile errors don't stop it.
     */
    public void prebuild(BuildJob job, ProgressBar progressBar) {
        Path mavenSettings = MavenSettingsConfiguration.CONFIGURED.get(job.getRepositorySpec());
        JavaRuntime javaRuntime = getJavaRuntime(job.getRepositorySpec(), progressBar, job.getBuildLog());
        progressBar.setExtraMessage("Installing Maven plugin for prebuild");
        String plugin = ConfigDirectories.installPlugin(buildDir, "prebuild-maven", mavenSettings,
                "META-INF/maven/plugin.xml");
        Path javaHome = Objects.requireNonNull(javaRuntime.getJavaHome());

        progressBar.setExtraMessage("Asking Maven for its source sets");
        // No progress receiver is created here, so port 0 is passed, and job.getBuildDir() fills
        // the output-directory parameter. failOnError=false lets compile errors pass, and both the
        // prebuild tree root and the repository root are passed as absolute paths.
        ExecShell shell = invokeGoal(job, pathEnv(javaHome), javaHome.toString(), 0, javaRuntime, job.getBuildDir(), mavenSettings,
                "process-test-classes", plugin + ":prebuild",
                "-Dmaven.compiler.failOnError=false",
                "-Dmoderne.prebuildDirectory=" + PrebuildStore.treeRoot(rootDir).toAbsolutePath(),
                "-Dmoderne.repositoryRoot=" + rootDir.toAbsolutePath()).build();
        if (shell.run() != 0) {
            throw new CommandException("The Maven prebuild failed",
                    "Examine the " + Hyperlink.render(new Hyperlink.LinkTarget("log", job.getBuildLog()), "log at " + Links.link(job.getBuildLog(), job.getRootDir())));
        }
    }

    /**
     * Builds, but does not run, one Maven command in buildDir. The order is: optional lifecycle
     * phase, goal, fixed properties, skip flags, settings, user build arguments, the offline flag
     * and the environment from BuildEnvironmentVariables, with additionalArgs last. Callers may
     * chain argIf before build().
     */
    private ExecShell.Builder invokeGoal(BuildJob job, @Nullable String pathEnv, String javaHome, int port, JavaRuntime javaRuntime, Path outputDir,
                                         @Nullable Path mavenSettings, @Nullable String lifecyclePhase, String goal, String... additionalArgs) {
        // JAVA_HOME is passed through WindowsPathHandling.safeWindowsPath before it is set.
        String safeJavaHome = WindowsPathHandling.safeWindowsPath(javaHome);
        ExecShell.Builder builder = ExecShell.shellCommand(executable, buildDir)
                .log(job.getBuildLog())
                .timeout(TIMEOUT.get(job.getRepositorySpec()))
                .tool("Maven")
                .env(getPathEnvVarName(), pathEnv)
                .env("JAVA_HOME", safeJavaHome)
                .env("MODERNE_CLI", Versions.getCliVersion())
                .env("MODERNE_AST_WRITE_VERSION", Versions.getAstWriteVersion())
                .env("MODERNE_CLI_PORT", port)
                .env("MAVEN_OPTS", String.join(" ", job.getJvmOptions(javaRuntime)))
                .paramIf(lifecyclePhase, lifecyclePhase != null)
                .param(goal)
                .arg("-e")
                .arg("-Dmoderne.lstOutputDirectory", outputDir.toAbsolutePath())
                .arg("-Dmaven.repo.local", ConfigDirectories.localRepository(buildDir, mavenSettings))
                .arg("-Dmoderne.mavenCacheFile", mavenCacheFile)
                .param("--batch-mode");
        applyStandardSkipFlags(builder);

        builder.arg("--settings", mavenSettings)
                .parseArgs(Optional.ofNullable(BUILD_ARGUMENTS.get(job.getRepositorySpec()))
                        .map(args -> String.join(" ", args))
                        .orElse(""))
                .argIf(() -> "--offline", job.isOffline());

        // Adds environment variables derived from the process environment and the materialized
        // repository directory.
        BuildEnvironmentVariables.applyEnvironment(
                System.getenv(),
                job.getRepositorySpec().getMaterialized().getDirectory(),
                builder
        );
        for (String arg : additionalArgs) {
            builder.arg(arg);
        }
        return builder;
    }

    /**
     * Adds a fixed set of -D properties that switch off tests, static analysis, license checks,
     * signing, formatting, javadoc, coverage and frontend tool plugins that honour them, then
     * returns the same builder for chaining.
     */
    static ExecShell.Builder applyStandardSkipFlags(ExecShell.Builder builder) {
        return builder
                .arg("-Darchetype.test.skip", Boolean.TRUE)
                .arg("-Darchunit.skip", Boolean.TRUE)
                .arg("-Dcheckstyle.skip", Boolean.TRUE)
                .arg("-Dcpd.skip", Boolean.TRUE)
                .arg("-Denforcer.skip", Boolean.TRUE)
                .arg("-Dfindbugs.skip", Boolean.TRUE)
                .arg("-Dgpg.skip", Boolean.TRUE)
                .arg("-Dproguard.skip", Boolean.TRUE)
                .arg("-Dlicense.skipCheckLicense", Boolean.TRUE)
                .arg("-Dlicense.skip", Boolean.TRUE)
                .arg("-Dmaven.findbugs.enable", Boolean.FALSE)
                .arg("-Dmaven.javadoc.skip", Boolean.TRUE)
                .arg("-Dpgpverify.skip", Boolean.TRUE)
                .arg("-Dpmd.skip", Boolean.TRUE)
                .arg("-Drat.numUnapprovedLicenses", 1000)
                .arg("-Drat.skip", Boolean.TRUE)
                .arg("-Dskip.bower")
                .arg("-Dskip.grunt")
                .arg("-Dskip.gulp")
                .arg("-DskipITs")
                .arg("-Djacoco.skip", Boolean.TRUE)
                .arg("-Dskip.jspm")
                .arg("-Dskip.karma")
                .arg("-Dskip.npm")
                .arg("-DskipSource")
                .arg("-DskipTests")
                .arg("-Dskip.webpack")
                .arg("-Dskip.yarn")
                .arg("-Dspotbugs.skip", Boolean.TRUE)
                .arg("-Dspotless.check.skip", Boolean.TRUE)
                .arg("-Dspotless.apply.skip", Boolean.TRUE)
                .arg("-Dspring-javaformat.skip", Boolean.TRUE)
                .arg("-Dsurefire.skip", Boolean.TRUE)
                .arg("-Dtest.skip", Boolean.TRUE)
                .arg("-DupdatePomFile", Boolean.FALSE)
                .arg("-Daether.dependencyCollector.impl", "bf")
                .arg("-DuseDependencyReducedPomInJar", Boolean.FALSE);
    }

    /**
     * Determines whether the project requires the "package" lifecycle instead of
     * "process-test-classes" by running {@code help:effective-pom}.
     * Returns true if the goal fails, if the build log cannot be read, or if the
     * output written to the build log mentions {@code copy-dependencies}.
     */
    private boolean effectivePomRequiresPackaging(BuildJob job, @Nullable String pathEnv,
                                                   String javaHome, int port, JavaRuntime javaRuntime,
                                                   Path outputDir, @Nullable Path mavenSettings) {
        Path buildLog = job.getBuildLog();
        // Records the log's current size so only output written by effective-pom is searched; with
        // 5000 characters already in the log, scanning starts at index 5000.
        long logOffset = 0;
        try {
            logOffset = java.nio.file.Files.exists(buildLog) ? java.nio.file.Files.size(buildLog) : 0;
        } catch (IOException ignored) {
            // Build log may not exist yet; offset 0 will capture all output
        }

        ExecShell helpShell = invokeGoal(job, pathEnv, javaHome, port, javaRuntime, outputDir,
                mavenSettings, null, "help:effective-pom").build();

        if (helpShell.run() != 0) {
            return true;
        }

        try {
            String fullLog = java.nio.file.Files.readString(buildLog);
            String output = fullLog.substring((int) logOffset);

            return output.contains("copy-dependencies");
        } catch (IOException e) {
            return true;
        }
    }

    private static boolean hasTestModuleInfo(Path buildDir) {
        // Walks at most 10 levels below buildDir; any module-info.java whose path contains src
        // followed by the platform separator and test means package is needed. An IOException
        // opening the walk yields false.
        try (var paths = java.nio.file.Files.walk(buildDir, 10)) {
            return paths.anyMatch(p -> p.getFileName().toString().equals("module-info.java") &&
                    p.toString().contains("src" + java.io.File.separator + "test"));
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public Collection<JavaVersionConstraint> getJavaVersionConstraints(RepositorySpec<RepositoryDirectory.Partition> repositorySpec, Path buildLog) {
        // Delegates to MavenJavaVersionDetector for buildDir, sharing this tool's cache file.
        return new MavenJavaVersionDetector(mavenCacheFile).getJavaVersionConstraints(buildDir, repositorySpec, buildLog);
    }

    /**
     * Extracts the Maven version from the {@code <wrapperDir>/.mvn/wrapper/maven-wrapper.properties} file.
     */
    static Optional<String> extractVersionFromWrapperProperties(Path wrapperDir, @Nullable Path buildLog) {
        Path wrapperProperties;
        // Looks only in wrapperDir/.mvn/wrapper; a missing file returns empty without logging,
        // unlike a load failure.
        if (!java.nio.file.Files.exists(wrapperProperties = Path.of(wrapperDir.toString(), ".mvn", "wrapper", "maven-wrapper.properties"))) {
            return Optional.empty();
        }

        Properties properties = new Properties();
        try (InputStream stream = java.nio.file.Files.newInputStream(wrapperProperties)) {
            properties.load(stream);
            return Maven.extractVersionFromWrapperProperties(properties);
        } catch (IllegalArgumentException | IOException | ArrayIndexOutOfBoundsException e) {
            LogUtils.logWarning(buildLog, "Failed to load " + wrapperProperties + ": " + e.getMessage());
        }
        return Optional.empty();
    }

    /**
     * Extracts the Maven version from the {@code distributionUrl} wrapper property.
     */
    static Optional<String> extractVersionFromWrapperProperties(Properties properties) {
        String distributionUrl;
        Matcher matcher;
        // A missing or blank distributionUrl, or one with no x.y.z number, gives empty.
        if (!StringUtils.isBlank(distributionUrl = (String) properties.get("distributionUrl")) && (matcher = MAVEN_VERSION_PATTERN.matcher(distributionUrl)).find()) {
            return Optional.of(matcher.group(1));
        }
        return Optional.empty();
    }

    String extractVersionFromMaven() {
        // Runs in buildDir without the JDK, PATH or environment that invokeGoal sets.
        ExecShell shell = ExecShell.shellCommand(executable, buildDir)
                .arg("--version")
                .arg("--batch-mode")
                .build();

        String output = shell.readString();
        // Lines are split on any line ending, and ANSI escape sequences are stripped so the tokens
        // are plain text. Example: "Apache Maven 3.9.6 (hash)" splits on spaces into "Apache",
        // "Maven", "3.9.6", … and yields "3.9.6".
        for (String line : output.split("\\R")) {
            String stripped = line.replaceAll("[\\u001B\\u009B]\\[[()#;?]*(?:[0-9]{1,4}(?:;[0-9]{0,4})*)?[0-9A-ORZcf-nqry=><]", "");
            if (stripped.contains("Apache Maven")) {
                return stripped.split(" ")[2];
            }
        }
        // Reached when no line mentions Apache Maven; the message carries the command and its
        // whole output.
        throw new CommandException("Cannot determine a Maven version from '%s' output '%s'".formatted(shell, output));
    }

    /**
     * Checks that:
     * <ul>
     * <li>The wrapper is executable, or can be made executable.
     * <li>The {@code .mvn/wrapper/maven-wrapper.properties} file exists and can be loaded.
     * <li>If the distribution type is source, that {@code MavenWrapperDownloader.java} is present.
     * <li>If the distribution type is bin, script or absent, that {@code maven-wrapper.jar} is present.
     * </ul>
     * Any other distribution type is accepted.
     */
    static boolean isMavenWrapperInstallComplete(Path wrapperPath, @Nullable Path buildLog) {
        Path wrapperDir;
        // A wrapper lacking the execute bit is made executable when possible; only if that also
        // fails is it rejected.
        if (!java.nio.file.Files.isExecutable(wrapperPath) && !wrapperPath.toFile().setExecutable(true)) {
            LogUtils.logWarning(buildLog, wrapperPath + " is not executable");
            return false;
        }

        Path propertiesFile;
        // wrapperDir is the .mvn/wrapper directory beside the wrapper script, reused below for the
        // jar and downloader checks.
        if (!java.nio.file.Files.exists(propertiesFile = (wrapperDir = Path.of(wrapperPath.getParent().toString(), ".mvn", "wrapper")).resolve("maven-wrapper.properties"))) {
            LogUtils.logWarning(buildLog, propertiesFile + " is missing from project");
            return false;
        }

        Properties properties = new Properties();
        try {
            properties.load(java.nio.file.Files.newInputStream(propertiesFile));
        } catch (IOException e) {
            LogUtils.logWarning(buildLog, "Failed to load " + propertiesFile + ": " + e.getMessage());
            return false;
        }

        String distributionType;
        // A null distributionType goes to the else branch along with bin and script, so
        // maven-wrapper.jar is required in that case.
        if ((distributionType = properties.getProperty("distributionType")) != null && !"bin".equals(distributionType) && !"script".equals(distributionType)) {
            if ("source".equals(distributionType)) {
                Path downloader;
                boolean exists;
                if (!(exists = java.nio.file.Files.exists(downloader = wrapperDir.resolve("MavenWrapperDownloader.java")))) {
                    LogUtils.logWarning(buildLog, downloader + " is missing from project");
                }
                return exists;
            }
            // Types other than bin, script and source are accepted without checking any file.
            return true;
        } else {
            Path wrapperJar;
            boolean exists;
            if (!(exists = java.nio.file.Files.exists(wrapperJar = wrapperDir.resolve("maven-wrapper.jar")))) {
                LogUtils.logWarning(buildLog, wrapperJar + " is missing from project");
            }
            return exists;
        }
    }
}
