/*
 * Runs Gradle builds for a repository: it finds a Gradle executable, works out its version, then
 * runs Gradle with an init script either to write LSTs or to list project directories. `validate`
 * must run first, because it sets `executable` and `version`, which `getVersion`, `build` and
 * `getAllProjectDirectories` all read. The executable is looked up in this order: a wrapper script
 * searched upward from `buildDir` to `rootDir`, then a configured installation, then
 * `GRADLE_HOME/bin`, then the bare name on PATH. When the version is below 4.10, `validate`
 * rewrites the wrapper properties and keeps the original bytes in fields. The `finally` block of
 * `build` writes those bytes back through `revertWrapperProperties`.
 */
package io.moderne.cli.build.step.ext;

import io.moderne.cli.CommandException;
import io.moderne.cli.ExecShell;
import io.moderne.cli.RepositoryDirectory;
import io.moderne.cli.build.BuildEnvironmentVariables;
import io.moderne.cli.build.BuildJob;
import io.moderne.cli.build.GradleInstallation;
import io.moderne.cli.build.JavaRuntime;
import io.moderne.cli.build.MultiPartitionInclusion;
import io.moderne.cli.build.java.GradleJavaVersionDetector;
import io.moderne.cli.build.step.MavenSettingsConfiguration;
import io.moderne.cli.constraints.JavaVersionConstraint;
import io.moderne.cli.commands.config.java.JvmOptions;
import io.moderne.cli.config.ConfigDirectories;
import io.moderne.cli.config.ConfigurationDirectory;
import io.moderne.cli.config.DurationProperty;
import io.moderne.cli.config.ObjectProperty;
import io.moderne.cli.config.Property;
import io.moderne.cli.ui.Hyperlink;
import io.moderne.cli.utils.OperatingSystem;
import io.moderne.organizations.RepositorySpec;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;

import org.jspecify.annotations.Nullable;
import org.openrewrite.internal.StringUtils;
import org.openrewrite.maven.tree.Version;
import org.openrewrite.polyglot.ProgressBar;
import org.openrewrite.polyglot.RemoteProgressBarReceiver;

import static io.moderne.cli.ExecShell.shellCommand;
import static io.moderne.cli.build.java.GradleJavaVersionDetector.getGradleJavaVersionConstraint;
import static io.moderne.cli.config.Versions.getAstWriteVersion;
import static io.moderne.cli.config.Versions.getCliVersion;
import static io.moderne.cli.ui.Links.link;
import static io.moderne.cli.ui.ModerneColors.Grey;
import static io.moderne.cli.utils.LogUtils.logInfo;
import static io.moderne.cli.utils.LogUtils.logWarning;
import static org.fusesource.jansi.Ansi.ansi;

/**
 * Lombok generates a constructor taking `rootDir`, `buildDir` and `executableName` in declaration
 * order; `wrapperName` is left out because it is initialised inline, and the non-final fields are
 * left out as well.
 */
@RequiredArgsConstructor
public class Gradle extends JvmExternalBuildTool {
    /**
     * An explicitly configured value wins. If none is configured and a repository spec is given,
     * the ingest spec's Gradle arguments are returned as a one-element list. Callers join the list
     * with spaces and hand it to `parseArgsIf`.
     */
    public static final Property<List<String>> BUILD_ARGUMENTS = new ObjectProperty<>("gradle.build.arguments") {
        @Override
        @Nullable
        public List<String> get(@Nullable RepositorySpec<RepositoryDirectory.Partition> repositorySpec) {
            List<String> arguments = super.get(repositorySpec);
            String gradleArgs;
            // The assignment to `gradleArgs` happens only after the first two checks pass, because
            // `&&` short-circuits, so `getIngestSpec` is never reached for a null spec.
            return repositorySpec != null && arguments == null && (gradleArgs = repositorySpec.getIngestSpec().getGradleArgs()) != null ?
                    List.of(gradleArgs) :
                    arguments;
        }
    };

    /**
     * The `getDefault` override returns one hour, whatever durations are passed to the
     * constructor.
     */
    public static final DurationProperty TIMEOUT = new DurationProperty("gradle.build.timeout", Duration.ofMinutes(10), Duration.ofDays(1)) {
        @Override
        public Duration getDefault() {
            return Duration.ofHours(1);
        }
    };

    public static final List<Path> GRADLE_BUILD_SCRIPTS = List.of(
            Path.of("build.gradle"),
            Path.of("build.gradle.kts"),
            Path.of("settings.gradle"),
            Path.of("settings.gradle.kts")
    );

    /**
     * Minimum Gradle version required by init.gradle for LST generation.
     */
    private static final Version MINIMUM_SUPPORTED_GRADLE_VERSION = new Version("4.10");

    /**
     * Read once when the class loads. A null or blank value makes `validate` fall back to the bare
     * executable name, resolved through PATH.
     */
    private static final String GRADLE_HOME = System.getenv("GRADLE_HOME");

    /**
     * Repository root; the upward wrapper search stops here, and relative executables are resolved
     * against it in `getExecutablePath`.
     */
    private final Path rootDir;
    /**
     * Directory Gradle runs in; the wrapper search starts here, and project paths are made
     * relative to it when `buildSrc` is filtered out.
     */
    @Getter
    private final Path buildDir;
    /**
     * Fallback executable name, `gradle` or `gradle.bat`, used when neither a wrapper nor an
     * installation supplies one.
     */
    private final String executableName;
    private final String wrapperName = OperatingSystem.isWindows() ? "gradlew.bat" : "gradlew";
    /**
     * Set by `validate` to the wrapper's absolute path, a configured installation's executable, a
     * `GRADLE_HOME` path or the bare name.
     */
    private String executable;
    /**
     * Stays null until `validate` runs; during `validate` the empty string means no version has
     * been found yet.
     */
    private @Nullable String version;
    @Setter
    @Getter
    @Nullable
    MultiPartitionInclusion multiPartitionInclusion;
    @Setter
    private @Nullable RepositorySpec<RepositoryDirectory.Partition> repositorySpec;
    /** Original content of gradle-wrapper.properties, if temporarily modified */
    private @Nullable byte[] originalWrapperPropertiesContent;
    /** Path to the modified gradle-wrapper.properties file */
    private @Nullable Path wrapperPropertiesPath;

    /**
     * Uses the platform-specific fallback name, so a caller only needs to supply the repository
     * root and the Gradle build directory.
     */
    public Gradle(Path rootDir, Path gradleRoot) {
        this(rootDir, gradleRoot, OperatingSystem.isWindows() ? "gradle.bat" : "gradle");
    }

    @Override
    public void validate(@Nullable Path buildLog) {
        // Reset to the empty string so that each lookup below can tell whether an earlier one
        // already found a version.
        version = "";
        Path gradleRoot = null;

        try {
            Optional<Path> foundWrapper;
            // When a wrapper is found, `gradleRoot` is the wrapper's directory, where
            // `gradle/wrapper/gradle-wrapper.properties` is expected.
            if ((foundWrapper = findWrapper(rootDir, buildDir)).isPresent()) {
                Path path = foundWrapper.get();
                gradleRoot = path.getParent();
                executable = path.toAbsolutePath().toString();
                // The version in the properties file is used only if the script is executable and
                // both the wrapper jar and the properties file exist.
                if (isGradleWrapperInstallComplete(path, buildLog)) {
                    Optional<String> versionOptional;
                    if ((versionOptional = extractVersionFromWrapperProperties(buildLog, gradleRoot)).isPresent()) {
                        version = versionOptional.get();
                    }
                }

                // Reached, for example, when the wrapper jar is missing, or when no part of the
                // `distributionUrl` file name starts with a digit.
                if ("".equals(version)) {
                    // No version from the wrapper files; ask the wrapper itself.
                    try {
                        version = extractVersionFromGradleVersionTask();
                    } catch (UncheckedIOException e) {
                        logWarningOnce(buildLog, executable + " exists but failed to execute: " + e.getMessage());
                    }
                }
            } else {
                // No wrapper script was found, but stray wrapper files at the repository root are
                // reported so the missing script is noticed.
                warnIfGradleWrapperDirectoryExists(rootDir, buildLog, wrapperName);
            }

            // A configured installation comes first; otherwise the executable is
            // `GRADLE_HOME/bin/<name>`, or just `<name>` when `GRADLE_HOME` is blank.
            if ("".equals(version)) {
                Optional<GradleInstallation> installationOptional;
                if ((installationOptional = GradleInstallation.configured(repositorySpec)).isPresent()) {
                    executable = installationOptional.get().getGradleExecutable().toString();
                    version = installationOptional.get().getVersion();
                } else {
                    @SuppressWarnings("SpellCheckingInspection")
                    String exe = StringUtils.isBlank(GRADLE_HOME) ? executableName :
                            GRADLE_HOME + File.separator + "bin" + File.separator + executableName;
                    executable = exe;
                    // Unlike the wrapper case, a failure here is not caught locally; an
                    // `UncheckedIOException` is turned into an error by the handler below.
                    version = extractVersionFromGradleVersionTask();
                }
            }
        } catch (UncheckedIOException e) {
            if (isCannotFindOrExecuteCommandException(e)) {
                // A bare name means PATH was searched, so the message names PATH; otherwise it
                // names the explicit path that failed.
                throw CommandException.builder(executableName.equals(executable) ? ("'" + executableName + "' executable not found on PATH") : (executable + " not found"))
                        .suggest("Visit https://gradle.org/install for steps to reinstall gradle for your project")
                        .build();
            } else {
                throw e;
            }
        }

        // Versions are compared as versions, not as text: "4.4.1" ranks below "4.10" because 4 is
        // less than 10, so it takes this branch.
        if (new Version(version).compareTo(MINIMUM_SUPPORTED_GRADLE_VERSION) < 0) {
            // Try to temporarily upgrade the wrapper to the minimum supported version
            Path wrapperProperties;
            // An upgrade is only possible when a wrapper was found and its properties file exists;
            // a system or configured Gradle falls through to the error.
            if (gradleRoot != null &&
                Files.exists(wrapperProperties = Path.of(gradleRoot.toString(), "gradle", "wrapper", "gradle-wrapper.properties"))) {
                try {
                    // Store original content for restoration
                    originalWrapperPropertiesContent = Files.readAllBytes(wrapperProperties);
                    // Recording the path marks the file as modified, so the `finally` in `build`
                    // restores it even if the build fails.
                    wrapperPropertiesPath = wrapperProperties;

                    // Modify the wrapper version
                    modifyWrapperVersion(wrapperProperties, version, MINIMUM_SUPPORTED_GRADLE_VERSION.toString());

                    // The warning shows the old version, because `version` is only reassigned
                    // after this call.
                    logWarning(buildLog,
                        "Gradle wrapper version " + version + " is below minimum supported " +
                            MINIMUM_SUPPORTED_GRADLE_VERSION + ". Temporarily upgrading wrapper to " +
                            MINIMUM_SUPPORTED_GRADLE_VERSION + " for LST generation.");

                    // Update version for subsequent operations
                    version = MINIMUM_SUPPORTED_GRADLE_VERSION.toString();
                    // Returning skips the incompatibility error; later checks in `build` and
                    // `getAllProjectDirectories` now see "4.10".
                    return;
                } catch (IOException e) {
                    logWarning(buildLog, "Failed to modify gradle-wrapper.properties: " + e.getMessage());
                    // Fall through to the incompatibility error
                }
            }

            // Reached when the version is too old and the wrapper could not be rewritten.
            throw new CommandException(
                    "Gradle wrapper version " + version + " is not compatible with init.gradle.",
                    "Upgrade Gradle in the repository to at least version %s%n".formatted(MINIMUM_SUPPORTED_GRADLE_VERSION)
            );
        }
    }

    @Override
    public String getVersion() {
        // Guards against use before `validate`, the only method that assigns `version`.
        if (version == null) {
            throw new IllegalStateException("Gradle#validate must be called prior to Gradle#getVersion");
        }
        return version;
    }

    @Override
    public Path getExecutablePath() {
        // An absolute wrapper or installation path is returned unchanged.
        Path execPath = Path.of(executable);

        if (!execPath.isAbsolute()) {
            // First try relative to rootDir
            Path resolvedPath = rootDir.resolve(executable);
            if (Files.exists(resolvedPath)) {
                return resolvedPath;
            }
            // Otherwise return the path as given
        }

        return execPath;
    }

    /**
     * Search from a directory upward to the repository root for the Gradle wrapper script.
     *
     * @param rootDir Root of repository search.
     * @param dir Directory to start the search from.
     * @return Path of the gradle wrapper script, or empty if none is found up to the root of the repository.
     */
    @SuppressWarnings("NullAway")
    private Optional<Path> findWrapper(final Path rootDir, Path dir) {
        // Checks `dir` first, then each parent, and stops after checking `rootDir`; `dir` is
        // expected to be `rootDir` or a directory below it.
        Path path;
        while (!Files.exists(path = dir.resolve(wrapperName))) {
            if (dir.equals(rootDir)) {
                return Optional.empty();
            }
            dir = dir.getParent();
        }
        return Optional.of(path);
    }

    @Override
    public void build(BuildJob job, Path outputDir, ProgressBar progressBar) {
        try {
            Path buildLog = job.getBuildLog();
            // May return null; in that case `JAVA_HOME` is passed as whatever `safeWindowsPath`
            // makes of null, and PATH is left unchanged.
            JavaRuntime javaRuntime = getJavaRuntime(job.getRepositorySpec(), progressBar, buildLog);
            progressBar.setExtraMessage("Installing Gradle plugin for LST compilation");

            Path mavenSettings = MavenSettingsConfiguration.CONFIGURED.get(job.getRepositorySpec());
            Path classpathDir = ConfigDirectories.getClasspathDir();
            // The list returned by the job is extended here with the classpath directory
            // properties, then joined into `-Dorg.gradle.jvmargs`.
            List<String> jvmOptions = job.getJvmOptions(javaRuntime);
            jvmOptions.add("-Dmoderne.classpath.dir=" + classpathDir.toAbsolutePath());
            jvmOptions.add("-Dmoderne.rewrite.classpath.dir=" + classpathDir.toAbsolutePath());

            List<String> buildArgs = BUILD_ARGUMENTS.get(job.getRepositorySpec());

            Path javaHome = (javaRuntime == null ? null : javaRuntime.getJavaHome());
            String safeJavaHome = WindowsPathHandling.safeWindowsPath(javaHome);
            String pathEnv = System.getenv(getPathEnvVarName());
            // The JDK's `bin` directory is put in front of PATH only if PATH does not already
            // contain the Java home, so repeated builds do not stack entries.
            if (pathEnv != null && javaHome != null && !pathEnv.contains(javaHome.toString())) {
                pathEnv = javaHome.resolve("bin") + File.pathSeparator + pathEnv;
            }

            // Set up a server for receiving progress messages from the build
            RemoteProgressBarReceiver receiver = new RemoteProgressBarReceiver(progressBar);

            // Runs the `moderneLst` task through `init-mod.gradle`, with the LST output directory
            // and the symlink-resolved repository root passed as project properties.
            ExecShell.Builder builder = shellCommand(executable, buildDir).log(buildLog)
                    .timeout(TIMEOUT.get(job.getRepositorySpec()))
                    .tool("Gradle")
                    .env(getPathEnvVarName(), pathEnv)
                    .env("JAVA_HOME", safeJavaHome)
                    .env("MODERNE_CLI", getCliVersion())
                    .env("MODERNE_AST_WRITE_VERSION", getAstWriteVersion())
                    .env("MODERNE_CLI_PORT", receiver.getPort())
                    .param("moderneLst")
                    .arg("-Dmaven.repo.local", ConfigDirectories.getMavenLocalRepository(buildDir, mavenSettings))
                    // Configure all projects, not only those the requested task needs
                    .arg("-Dorg.gradle.configureondemand", false)
                    .arg("-Pmoderne.lstOutputDirectory", outputDir.toAbsolutePath())
                    .arg("-Pmoderne.repositoryRoot", resolveSymlinks(rootDir))
                    .argIf("-Pmoderne.inclusionFile", () -> multiPartitionInclusion.writeToFile(outputDir.resolve("moderne.inclusion")).toAbsolutePath(),
                            multiPartitionInclusion != null)
                    .arg("--no-daemon")
                    .arg("--stacktrace")
                    .argIf(() -> "--no-configuration-cache", Objects.requireNonNull(version).compareTo("6.6") >= 0)
                    .arg("-Dkotlin.environment.keepalive", false)
                    .arg("-Dkotlin.daemon.autoshutdown.idleseconds", 120)
                    .arg("--init-script", ConfigurationDirectory.getClasspathResource("init-mod.gradle"))
                    .arg("-Dorg.gradle.jvmargs", String.join(" ", jvmOptions))
                    .parseArgsIf(() -> String.join(" ", Objects.requireNonNull(buildArgs)), buildArgs != null)
                    .argIf(() -> "--offline", job.isOffline());

            // Applied after the fixed environment entries above, using this process's environment
            // and the materialized repository directory.
            BuildEnvironmentVariables.applyEnvironment(
                    System.getenv(),
                    job.getRepositorySpec().getMaterialized().getDirectory(),
                    builder
            );

            progressBar.setExtraMessage("Asking Gradle to build an LST");

            ExecShell build = builder.build();

            if (multiPartitionInclusion != null) {
                logInfo(buildLog, "Partition inclusion: " + multiPartitionInclusion.toDisplayString());
            }

            // A non-zero exit becomes a `CommandException` with a link to the log and the full
            // command, prefixed by `cd` into `buildDir`, to reproduce it.
            if (build.run() != 0) {
                throw new CommandException(
                        "The Gradle build failed.",
                        "Examine the " +
                                Hyperlink.render(new Hyperlink.LinkTarget("log", buildLog), "log at " + link(buildLog, job.getRootDir())),
                        "Reproduce the Gradle build mod attempted with:\n" +
                                Grey.highlight("    cd " + buildDir + " &&\\\n" + build));
            }

            // Cleanly close the progress receiver connection
            receiver.close();
        } finally {
            // Ensure gradle-wrapper.properties is restored even if an exception occurs
            revertWrapperProperties();
        }
    }

    /**
     * `toRealPath` requires the path to exist; on any I/O error the absolute path is used instead.
     */
    private static Path resolveSymlinks(Path path) {
        try {
            return path.toRealPath();
        } catch (IOException e) {
            return path.toAbsolutePath();
        }
    }

    @Override
    public Collection<JavaVersionConstraint> getJavaVersionConstraints(RepositorySpec<RepositoryDirectory.Partition> repositorySpec, @Nullable Path buildLog) {
        // Requires `validate` to have run, since `getVersion` throws before then.
        return GradleJavaVersionDetector.getJavaVersionConstraints(buildDir, new Version(getVersion()), repositorySpec, buildLog);
    }

    /**
     * Lists the project directories of this Gradle build, except buildSrc, by running
     * the list-projects init script.
     */
    public List<Path> getAllProjectDirectories(ProgressBar progressBar, RepositorySpec<RepositoryDirectory.Partition> repositorySpec, Path buildLog, boolean offline) {
        try {
            // The JDK is chosen only to satisfy the running Gradle version's Java requirement, not
            // the project's own constraints.
            JavaVersionConstraint gradleJavaVersionConstraint = getGradleJavaVersionConstraint(new Version(getVersion()));
            JavaRuntime runtime = getJavaRuntime(repositorySpec, Collections.singleton(gradleJavaVersionConstraint), progressBar);
            logInfo(buildLog, "Selected JDK " + runtime.getNames().get(0) + " for project listing because " + gradleJavaVersionConstraint);
            Path javaHome = runtime.getJavaHome();
            List<String> jvmArgs = JvmOptions.buildJvmArgs(runtime, repositorySpec, null);
            List<String> buildArgs = BUILD_ARGUMENTS.get(repositorySpec);
            // Runs `:help` with `--dry-run` and `--continue`, so that `list-projects.gradle` can
            // print the projects without doing any real work.
            String output = shellCommand(executable, buildDir)
                    .log(buildLog)
                    .timeout(TIMEOUT.get(repositorySpec))
                    .env("JAVA_HOME", javaHome)
                    .env("MODERNE_CLI", getCliVersion())
                    // No progress receiver is listening while listing projects
                    .env("MODERNE_CLI_PORT", "-1")
                    .argIf("-Dorg.gradle.jvmargs", () -> String.join(" ", jvmArgs), !jvmArgs.isEmpty())
                    .arg("--continue")
                    .arg("--dry-run")
                    .arg("--init-script", ConfigurationDirectory.getClasspathResource("list-projects.gradle"))
                    .arg("--no-daemon")
                    .arg("--stacktrace")
                    .argIf(() -> "--no-configuration-cache", Objects.requireNonNull(version).compareTo("6.6") >= 0)
                    .argIf(() -> "--offline", offline)
                    .parseArgsIf(() -> String.join(" ", Objects.requireNonNull(buildArgs)), buildArgs != null)
                    .tool("Gradle")
                    .param(":help")
                    .readString();
            // A build directory without a Gradle build yields no projects instead of an error.
            if (output.contains("does not contain a Gradle build")) {
                return List.of();
            }
            // Example: the line "__PROJECT__:/repo/app" has its 12-character prefix removed,
            // giving the path /repo/app; lines without the prefix are ignored.
            return Arrays.stream(output.split("\\R"))
                    .filter(line -> line.startsWith("__PROJECT__:"))
                    .map(line -> line.substring(12))
                    .map(Path::of)
                    .filter(path -> {
                        Path relativePath = this.buildDir.relativize(path);
                        // Filter out the buildSrc directory, which is a special folder and not a subproject
                        return !relativePath.toString().equals("buildSrc");
                    })
                    .toList();
        } catch (ExecShell.Failed failed) {
            String message = failed.getMessage();
            // A build directory excluded by the settings file is treated as having no projects.
            if (message.contains("Project directory '") && message.contains("' is not part of the build defined by settings file")) {
                // The build directory is not part of the build, so there are no projects to list.
                return List.of();
            } else if (message.contains("env: sh") && message.contains("No such file or directory")) {
                throw new CommandException("Failed to execute " + executable + " script because the file contains Windows line endings.",
                        ansi().render("Run @|bold dos2unix|@ on " + executable + " to remove Windows line endings and recommit the file.").toString()
                );
            } else {
                throw failed;
            }
        }
    }

    /**
     * Reads `distributionUrl` from `<wrapperDir>/gradle/wrapper/gradle-wrapper.properties`. It
     * takes the last path segment, splits it on '-' and returns the first part that starts with a
     * digit. Example: "gradle-8.5-bin.zip" splits into "gradle", "8.5" and "bin.zip", giving
     * "8.5".
     */
    public static Optional<String> extractVersionFromWrapperProperties(@Nullable Path buildLog,
                                                                       Path wrapperDir) {
        Path wrapperProperties = Path.of(wrapperDir.toString(), "gradle", "wrapper", "gradle-wrapper.properties");
        Properties props = new Properties();
        try (InputStream is = Files.newInputStream(wrapperProperties)) {
            props.load(is);
        } catch (IllegalArgumentException | IOException | ArrayIndexOutOfBoundsException e) {
            logWarning(buildLog, "Failed to load " + wrapperProperties + ": " + e.getMessage());
            return Optional.empty();
        }
        String distributionUrl = props.getProperty("distributionUrl");
        // A file without `distributionUrl` yields empty, so `validate` goes on to run `--version`.
        if (distributionUrl == null) {
            logWarning(buildLog, "No distributionUrl found inside " + wrapperProperties);
            return Optional.empty();
        }
        for (String component : distributionUrl.substring(distributionUrl.lastIndexOf('/') + 1).split("-")) {
            if (Character.isDigit(component.charAt(0))) {
                return Optional.of(component);
            }
        }
        return Optional.empty();
    }

    /**
     * Modifies gradle-wrapper.properties to use a new Gradle version.
     * Also removes the distributionSha256Sum line to prevent verification failure.
     */
    static void modifyWrapperVersion(Path propsPath, String oldVersion, String newVersion) throws IOException {
        // The `distributionSha256Sum` line is dropped because its checksum would not match the new
        // distribution.
        String content = Files.readString(propsPath);

        String modified = content.lines()
            .filter(line -> !line.startsWith("distributionSha256Sum="))
            .map(line -> {
                if (line.startsWith("distributionUrl=")) {
                    // Only the first literal occurrence of the old version on the
                    // `distributionUrl` line is replaced. Example: ".../gradle-4.4.1-bin.zip" with
                    // old version "4.4.1" becomes ".../gradle-4.10-bin.zip".
                    return line.replaceFirst(Pattern.quote(oldVersion), newVersion);
                }
                return line;
            })
            .collect(Collectors.joining("\n"));

        // Preserve trailing newline if original had one
        if (content.endsWith("\n")) {
            modified = modified + "\n";
        }

        Files.writeString(propsPath, modified);
    }

    /**
     * Restores the original gradle-wrapper.properties if it was temporarily modified.
     */
    void revertWrapperProperties() {
        // Does nothing unless `validate` stored both the original bytes and the path.
        if (originalWrapperPropertiesContent != null && wrapperPropertiesPath != null) {
            try {
                Files.write(wrapperPropertiesPath, originalWrapperPropertiesContent);
            } catch (IOException e) {
                // No build log is available here, so the warning is logged without one.
                logWarning((Path) null, "Failed to revert gradle-wrapper.properties: " + e.getMessage());
            }
            // Both fields are cleared even when the write fails, so a second call is a no-op.
            originalWrapperPropertiesContent = null;
            wrapperPropertiesPath = null;
        }
    }

    /**
     * Runs `<executable> --version` in `buildDir`, so `executable` must already be set. It returns
     * the second word of the first line that starts with "Gradle" and looks like "8.5" or "7.6.1".
     * A line such as "Gradle 8.5-rc-1" does not match, and if no line matches, a
     * `CommandException` is thrown.
     */
    String extractVersionFromGradleVersionTask() {
        for (String line : shellCommand(executable, buildDir)
                .arg("--version")
                .readString().split("\\R")) {
            if (line.startsWith("Gradle")) {
                String[] words = line.split(" ");
                if (words.length > 1) {
                    String version = words[1].trim();
                    if (version.matches("\\d+\\.\\d+(\\.\\d+)?")) {
                        return version;
                    }
                }
            }
        }
        throw new CommandException("Cannot determine a Gradle version.");
    }

    static boolean isGradleWrapperInstallComplete(Path wrapperPath, @Nullable Path buildLog) {
        boolean complete = true;
        // An execute bit is set when it is missing; only if that also fails is the script reported
        // as not executable.
        if (!Files.isExecutable(wrapperPath) && !wrapperPath.toFile().setExecutable(true)) {
            logWarning(buildLog, wrapperPath + " is not executable");
            complete = false;
        }
        Path wrapperDir = Path.of(wrapperPath.getParent().toString(), "gradle", "wrapper");
        // Every check runs even after one fails, so each missing file is logged before false is
        // returned.
        for (Path requiredFile : List.of(
                wrapperDir.resolve("gradle-wrapper.jar"),
                wrapperDir.resolve("gradle-wrapper.properties")
        )) {
            Path file;
            if (!Files.exists(file = requiredFile)) {
                logWarningOnce(buildLog, file + " is missing from project");
                complete = false;
            }
        }
        return complete;
    }

    /**
     * Only called when no wrapper script was found; it warns for each wrapper file that exists at
     * `projectPath` without the script beside it.
     */
    private static void warnIfGradleWrapperDirectoryExists(Path projectPath, @Nullable Path buildLog, String wrapperName) {
        Path wrapperDir = Path.of(projectPath.toString(), "gradle", "wrapper");
        Path wrapperScript = projectPath.resolve(wrapperName);
        for (Path requiredFile : List.of(
                wrapperDir.resolve("gradle-wrapper.jar"),
                wrapperDir.resolve("gradle-wrapper.properties")
        )) {
            Path file;
            if (Files.exists(file = requiredFile)) {
                logWarningOnce(buildLog, file + " exists but " + wrapperScript + " not found");
            }
        }
    }
}
