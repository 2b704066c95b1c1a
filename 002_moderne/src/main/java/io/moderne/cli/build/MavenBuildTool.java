/*
 * Builds a repository's LST by running Maven with a plugin goal that writes LSTs to an output
 * directory. The constructor picks the Maven executable, preferring a wrapper script found between
 * the Maven root and the repository root, then environment variables and well-known install paths.
 * It reads the Maven version from the wrapper properties or from the output of mvn --version.
 * checkVersion enforces a minimum version, and build installs the plugin, chooses a Java runtime,
 * and runs Maven with many skip properties and offline mode when the job requests it. A failing
 * build is reported with a command line the user can rerun.
 */
package io.moderne.cli.build;

import io.moderne.cli.CommandException;
import io.moderne.cli.ExecShell;
import io.moderne.cli.ui.Icons;
import io.moderne.cli.ui.Links;
import io.moderne.cli.ui.ModerneColors;
import io.moderne.cli.config.ModJavaArtifacts;
import io.moderne.cli.config.ModerneConfig;
import io.moderne.cli.config.Versions;
import io.moderne.cli.utils.OperatingSystem;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.fusesource.jansi.Ansi;
import org.openrewrite.internal.StringUtils;
import org.openrewrite.polyglot.RemoteProgressBarReceiver;

public final class MavenBuildTool extends BuildTool {
    /**
     * Finds the first run of three dot-separated numbers, such as 3.8.6 inside a distribution URL.
     */
    private static final Pattern VERSION_PATTERN = Pattern.compile("(\\d+\\.\\d+\\.\\d+)");
    /**
     * Directory Maven runs in; it is also where the wrapper search starts and the base for the
     * relativized path returned by relativeMavenRoot.
     */
    private final Path mavenRoot;
    private final String mvnExecutable;
    private final String mavenVersion;
    /**
     * Passed to the plugin as moderne.mavenCacheFile and read back by build to learn which Java
     * versions were requested.
     */
    private final Path mavenCacheFile;

    public MavenBuildTool(Path rootDir, Path mavenRoot, Path mavenCacheFile) {
        this.mavenRoot = mavenRoot;
        this.mavenCacheFile = mavenCacheFile;

        // mavenRoot must already be assigned here, because detectMavenVersion, a possible fallback
        // below, runs Maven from it.
        Optional<Path> mvnw = findMvnWrapper(rootDir, mavenRoot);
        if (mvnw.isPresent()) {
            File mvnwWrapperFile = mvnw.get().toFile();
            this.mvnExecutable = mvnwWrapperFile.getAbsolutePath();
            // Tries to mark the wrapper executable when it is not; if that fails, construction
            // stops with a CommandException.
            if (mvnwWrapperFile.exists() && (mvnwWrapperFile.canExecute() || mvnwWrapperFile.setExecutable(true))) {
                // The wrapper's properties file is consulted first; detectMavenVersion runs the
                // wrapper only when that file gives no version.
                this.mavenVersion = readWrapperVersion(mvnw.get().getParent()).orElseGet(this::detectMavenVersion);
            } else {
                throw new CommandException(String.format("Unable to execute %s in %s%n", mvnwWrapperFile.getName(), mvnwWrapperFile.getParent()));
            }
        } else {
            // Lookup order is MAVEN_HOME, then MVN_HOME, then the SDKMAN current Maven, then
            // /usr/local/bin/mvn, then /usr/bin/mvn, and finally the bare executable name with no
            // directory.
            String mavenExecutableName = OperatingSystem.isWindows() ? "mvn.cmd" : "mvn";

            String mavenHomeEnv = System.getenv("MAVEN_HOME");
            String mvnHomeEnv = System.getenv("MVN_HOME");
            Path sdkmanMaven = Paths.get(System.getProperty("user.home")).resolve(".sdkman/candidates/maven/current/bin/mvn");

            if (!StringUtils.isBlank(mavenHomeEnv)) {
                this.mvnExecutable = mavenHomeEnv + File.separator + "bin" + File.separator + mavenExecutableName;
            } else if (!StringUtils.isBlank(mvnHomeEnv)) {
                this.mvnExecutable = mvnHomeEnv + File.separator + "bin" + File.separator + mavenExecutableName;
            } else if (Files.exists(sdkmanMaven)) {
                this.mvnExecutable = sdkmanMaven.toString();
            } else if (Files.exists(Paths.get("/usr/local/bin/mvn"))) {
                this.mvnExecutable = "/usr/local/bin/mvn";
            } else if (Files.exists(Paths.get("/usr/bin/mvn"))) {
                this.mvnExecutable = "/usr/bin/mvn";
            } else {
                this.mvnExecutable = mavenExecutableName;
            }
            // Runs after mvnExecutable is set, since detectMavenVersion launches that executable.
            this.mavenVersion = detectMavenVersion();
        }
    }

    @Override
    public final void checkVersion() {
        // Compares version strings as text: for 3.2.5 the comparison is positive and the build is
        // refused, while 3.8.1 and 3.9.6 pass.
        if ("3.3.1".compareTo(mavenVersion) > 0) {
            throw new CommandException(
                    "The Maven version is not compatible with jvm.config",
                    String.format("Upgrade Maven in the repository to at least version %s%n", "3.3.1"));
        }
    }

    /**
     * Walks from dir up through its parents and stops at rootDir, so dir must be rootDir or lie
     * beneath it. On Windows mvnw.cmd wins over mvnw in the same directory, and the nearest
     * directory that has a wrapper is chosen.
     */
    private Optional<Path> findMvnWrapper(Path rootDir, Path dir) {
        if (OperatingSystem.isWindows() && Files.exists(dir.resolve("mvnw.cmd"))) {
            return Optional.of(dir.resolve("mvnw.cmd"));
        } else if (Files.exists(dir.resolve("mvnw"))) {
            return Optional.of(dir.resolve("mvnw"));
        }

        if (dir.equals(rootDir)) {
            return Optional.empty();
        } else {
            return findMvnWrapper(rootDir, dir.getParent());
        }
    }

    @Override
    public final String getDescription() {
        return "build with Maven";
    }

    @Override
    public final void build(BuildJob job, Path outputDir, RemoteProgressBarReceiver progressBar) {
        ModerneConfig config = ModerneConfig.getInstance();
        // The Maven settings file is looked up per repository and later passed both to the plugin
        // installer and to Maven through --settings.
        Path mavenSettings = config.getMavenSettings().get(job.getRepository());
        // A Java runtime configured for the repository wins; otherwise one is chosen to fit the
        // Java versions recorded in the Maven cache file for this root.
        JavaRuntime javaRuntime = JavaRuntime.findConfigured(job.getRepository())
                .orElseGet(() -> JavaRuntime.selectCompatibleRuntime(
                        new LstCache.CacheFetcher(mavenCacheFile).readRequestedVersions(mavenRoot, job.getRepository(), job.getBuildLog()),
                        progressBar, job.getRepository()));

        progressBar.setExtraMessage("Installing Maven plugin for LST compilation.");
        // Returns the plugin's coordinate prefix, which is combined with the compileLst goal name
        // to form the goal Maven runs.
        String modMavenArtifactPrefix = ModJavaArtifacts.install("modmaven", mavenSettings, "META-INF/maven/plugin.xml");

        // Environment variables tell the plugin the CLI version, the LST write version and the
        // progress port. MAVEN_OPTS carries the job's JVM options for the chosen runtime. The -D
        // flags switch off tests, linters, signing, license checks and front-end tasks so that
        // only compilation runs. Per-repository extra arguments are joined with spaces and
        // appended after the fixed ones.
        ExecShell exec = new ExecShell(mvnExecutable, mavenRoot)
                .env("JAVA_HOME", javaRuntime.getJavaHome())
                .env("MODERNE_CLI", Versions.getCliVersion())
                .env("MODERNE_AST_WRITE_VERSION", Versions.getAstWriteVersion())
                .env("MODERNE_CLI_PORT", progressBar.getPort())
                .env("MAVEN_OPTS", String.join(" ", job.getJvmOptions(javaRuntime)))
                .param(String.format("%s:compileLst", modMavenArtifactPrefix))
                .arg("-e")
                .arg("-Dmoderne.lstOutputDirectory", outputDir.toAbsolutePath())
                .arg("-Dmoderne.mavenCacheFile", mavenCacheFile)

                // Set mvn arguments
                .param("--batch-mode")

                // Lifecycle and Build Tools set to "skip"
                .arg("-Darchetype.test.skip", true)
                .arg("-Darchunit.skip", true)
                .arg("-Dcheckstyle.skip", true)
                .arg("-Dcpd.skip", true)
                .arg("-Denforcer.skip", true)
                .arg("-Dfindbugs.skip", true)
                .arg("-Dgpg.skip", true)
                .arg("-Dlicense.skipCheckLicense", true)
                .arg("-Dlicense.skip", true)
                .arg("-Dmaven.findbugs.enable", false)
                .arg("-Dmaven.javadoc.skip", true)
                .arg("-Dpgpverify.skip", true)
                .arg("-Dpmd.skip", true)
                .arg("-Drat.numUnapprovedLicenses", 1000)
                .arg("-Drat.skip", true)
                .arg("-Dskip.bower")
                .arg("-Dskip.grunt")
                .arg("-Dskip.gulp")
                .arg("-DskipITs")
                .arg("-Djacoco.skip", true)
                .arg("-Dskip.jspm")
                .arg("-Dskip.karma")
                .arg("-Dskip.npm")
                .arg("-DskipSource")
                .arg("-DskipTests")
                .arg("-Dskip.webpack")
                .arg("-Dskip.yarn")
                .arg("-Dspotbugs.skip", true)
                .arg("-Dspotless.check.skip", true)
                .arg("-Dspotless.apply.skip", true)
                .arg("-Dspring-javaformat.skip", true)
                .arg("-Dsurefire.skip", true)
                .arg("-Dtest.skip", true)

                .arg("-DupdatePomFile", false)
                .arg("-DuseDependencyReducedPomInJar", false)

                .arg("--settings", mavenSettings)
                .args((String) Optional.ofNullable(config.getMavenBuildArguments().get(job.getRepository())).map(args -> String.join(" ", args)).orElse(""))

                // Run Maven offline when the job asks for it
                .argIf(() -> "--offline", job.isOffline());

        progressBar.setExtraMessage("Asking Maven to build an LST.");

        // A non-null debug port means the JVM options carry a debug agent, so the user is told the
        // build will wait for a debugger.
        if(job.getDebugPort() != null) {
            progressBar.intermediateResult(Icons.INFO + " Waiting for remote debugger to attach to port " + job.getDebugPort());
        }

        // The whole Maven output goes to the job's build log; only the exit code decides success.
        int buildExitCode = exec.runAndLog(job.getBuildLog());
        // The error shows the full command as ExecShell renders it, prefixed by a cd into
        // mavenRoot, so the user can reproduce the exact build.
        if (buildExitCode != 0) {
            throw new CommandException(
                    "The Maven build failed.",
                    "Examine the log output at " + Links.link(job.getBuildLog(), job.getRootDir()),
                    "Reproduce the Maven build mod attempted with:\n" + ModerneColors.Grey.highlight("    cd " + mavenRoot + " &&\\\n" + exec));
        }
    }

    private static Optional<String> readWrapperVersion(Path mvnwParent) {
        // Looks only in the .mvn/wrapper directory next to the wrapper script that was found.
        Path wrapperProperties = mvnwParent.resolve(".mvn/wrapper/maven-wrapper.properties");
        if (!Files.exists(wrapperProperties)) {
            return Optional.empty();
        }
        Properties properties = new Properties();
        try {
            properties.load(Files.newInputStream(wrapperProperties));
            // distributionUrl is tried first and wrapperUrl second; for a URL ending in
            // apache-maven-3.8.6-bin.zip, the first x.y.z match gives 3.8.6.
            String distributionUrl = (String) properties.get("distributionUrl");
            if(StringUtils.isBlank(distributionUrl)) {
                // Fall back to wrapperUrl when distributionUrl is absent
                distributionUrl = (String) properties.get("wrapperUrl");
            }
            if (!StringUtils.isBlank(distributionUrl)) {
                Matcher versionMatcher = VERSION_PATTERN.matcher(distributionUrl);
                if(versionMatcher.find()) {
                    return Optional.of(versionMatcher.group(1));
                }
            }
            // The wrapperVersion entry is the wrapper's own version, used only when no URL gives one.
            String wrapperVersion = (String) properties.get("wrapperVersion");
            if (!StringUtils.isBlank(wrapperVersion)) {
                return Optional.of(wrapperVersion);
            }
        } catch (IOException | ArrayIndexOutOfBoundsException e) {
            // ignore
        }
        // Any read or parse failure ends here with an empty result, so the constructor falls back
        // to running Maven for its version.
        return Optional.empty();
    }

    final String detectMavenVersion() {
        try {
            // mvnExecutable and mavenRoot are read here, so both must be set before this is called
            // from the constructor.
            ExecShell mvn = new ExecShell(mvnExecutable, mavenRoot)
                    .arg("--version")
                    .arg("--batch-mode");

            String stdOut = mvn.run();
            for (String line : stdOut.split("\\R")) {
                // Removes ANSI escape sequences, such as colour codes, that Maven may add, so the
                // text match and the split below see plain words.
                String stripped = line.replaceAll("[\\u001b\\u009b]\\[[()#;?]*(?:[0-9]{1,4}(?:;[0-9]{0,4})*)?[0-9A-ORZcf-nqry=><]", "");

                if (stripped.contains("Apache Maven")) {
                    // For a line like Apache Maven 3.9.6 (abc), splitting on spaces gives Apache,
                    // Maven, 3.9.6 and more, so index 2 is the version.
                    return stripped.split(" ")[2];
                }
            }

            // Reached when Maven ran but no output line contained Apache Maven.
            throw new CommandException(String.format("Cannot determine a Maven version from '%s' output '%s'", mvn, stdOut));
        } catch (ExecShell.Failed failed) {
            // A failure to launch Maven at all is reported with a hint to set MAVEN_HOME, the
            // first place the constructor looks.
            throw new CommandException(
                    String.format("Cannot execute Maven from '%s'", mvnExecutable),
                    failed,
                    Ansi.ansi().a("Set ").bold().a("MAVEN_HOME").reset().a(" to your maven2 installation directory").toString()
            );
        }
    }

    @Override
    public final Path relativeMavenRoot(BuildJob job) {
        // With rootDir /repo and mavenRoot /repo/service, the result is service; if both are the
        // same, it is an empty path.
        return job.getRootDir().relativize(mavenRoot);
    }

    public final String getVersion() {
        return mavenVersion;
    }
}
