/*
 * Maven goal that parses a project's sources and writes them as LST jar fragments into the output
 * directory, with Prometheus metrics in metrics.txt beside them. The @Execute annotation forks the
 * lifecycle up to process-test-classes first, so compiled classes and test classes exist before
 * parsing. In a multi-module build each project marks itself pending, and only an execution that
 * finds all projects marked does the work. That path runs from execute, which opens the metrics
 * writer, the H2-backed POM cache and a progress bar, to parse. Parse builds a rewrite Environment
 * to pick styles and hands the execution project to MavenMojoProjectParser. The POM cache is
 * installed in a static field on that parser before parsing starts.
 */
package io.moderne.maven;

import io.micrometer.core.instrument.Tags;
import io.moderne.cli.metrics.CoreMetrics;
import io.moderne.cli.metrics.ScheduledMetricsWriter;
import io.moderne.cli.metrics.ScheduledPrometheusMeterRegistryWriter;
import io.moderne.cli.parsing.Autodetections;
import io.moderne.cli.parsing.LstJarFileFragmentWriter;
import io.moderne.cli.parsing.ProgressExecutionContext;
import io.moderne.cli.maven.H2MvStorePomCache;
import io.moderne.cli.maven.MavenPomCacheUsageStatistics;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.maven.artifact.DependencyResolutionRequiredException;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.Component;
import org.apache.maven.plugins.annotations.Execute;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.plugins.annotations.ResolutionScope;
import org.apache.maven.project.MavenProject;
import org.apache.maven.rtinfo.RuntimeInformation;
import org.apache.maven.settings.crypto.SettingsDecrypter;
import org.openrewrite.SourceFile;
import org.openrewrite.config.Environment;
import org.openrewrite.config.YamlResourceLoader;
import org.openrewrite.marker.LstProvenance;
import org.openrewrite.maven.ConfigurableRewriteMojo;
import org.openrewrite.maven.MavenMojoProjectParser;
import org.openrewrite.polyglot.NoopProgressBar;
import org.openrewrite.polyglot.ProgressBar;
import org.openrewrite.polyglot.RemoteProgressBarSender;
import org.openrewrite.style.NamedStyles;

@Mojo(
        name = "compileLst",
        requiresDependencyResolution = ResolutionScope.TEST,
        threadSafe = true,
        defaultPhase = LifecyclePhase.PROCESS_TEST_CLASSES
)
@Execute(
        phase = LifecyclePhase.PROCESS_TEST_CLASSES
)

public class ModerneCompileLstMojo extends ConfigurableRewriteMojo {
    @Parameter(defaultValue = "${project}", readonly = true, required = true)
    private MavenProject project;

    @Component
    private RuntimeInformation runtime;

    @Component
    private SettingsDecrypter settingsDecrypter;

    /**
     * Passed to MavenMojoProjectParser as its size threshold in megabytes, with a default of 10.
     */
    @Parameter(property = "sizeThresholdMb", defaultValue = "10")
    protected int sizeThresholdMb;

    /**
     * Holds both the LST fragments and metrics.txt, and execute creates it when it is missing.
     */
    @Parameter(property = "moderne.lstOutputDirectory", defaultValue = "${project.build.directory}/.moderne/build/testrun", required = true)
    private File outputPath;

    /**
     * H2 store file that backs the POM cache; it is required and has no default.
     */
    @Parameter(property = "moderne.mavenCacheFile", required = true)
    private File mavenCacheFile;

    @Override
    public void execute() throws MojoExecutionException, MojoFailureException {
        // The state is recorded before the check so that allProjectsMarked counts this project
        // too. Until the check passes, the goal logs and returns without ever reaching PROCESSED.
        putState(State.TO_BE_PROCESSED);
        if (!allProjectsMarked()) {
            getLog().info(String.format("Delaying execution to the end of multi-module project for %s:%s:%s",
                    project.getGroupId(), project.getArtifactId(), project.getVersion()));
            return;
        }
        // Resources close in reverse order: the progress bar, then the H2 cache, then the metrics
        // writer. As a result, metrics keep being written until the cache is closed.
        try (ScheduledMetricsWriter metrics = new ScheduledPrometheusMeterRegistryWriter(
                outputPath.toPath().resolve("metrics.txt"),
                CoreMetrics.registry(Tags.of("process", "modmaven", "command", "build"), true))) {
            try (H2MvStorePomCache h2Cache = new H2MvStorePomCache(mavenCacheFile.toPath())) {
                metrics.start();
                MavenPomCacheUsageStatistics cache = new MavenPomCacheUsageStatistics(h2Cache);
                // The parser reads this static field, so it must be set before parse runs. The
                // cache statistics printed below count only lookups made through this wrapper.
                MavenMojoProjectParser.POM_CACHE = cache;

                // If either variable is unset, this throws a NullPointerException carrying the
                // given message, before any output directory is created.
                String cliVersion = Objects.requireNonNull(System.getenv("MODERNE_CLI"),
                        "Environment variable MODERNE_CLI must be set");
                String astWriteVersion = Objects.requireNonNull(System.getenv("MODERNE_AST_WRITE_VERSION"),
                        "Environment variable MODERNE_AST_WRITE_VERSION must be set");
                // Unlike the connect goal, an unset variable here means no remote bar, and -1 is
                // not treated specially.
                String cliPort = System.getenv("MODERNE_CLI_PORT");

                // The directory must exist before the fragment writer and anything else write into
                // it.
                if (!outputPath.exists() && !outputPath.mkdirs()) {
                    throw new MojoExecutionException("Unable to create output directory.");
                }

                try (ProgressBar progressBar = cliPort == null ? new NoopProgressBar() : new RemoteProgressBarSender(Integer.parseInt(cliPort))) {
                    Stream<SourceFile> sources = parse(progressBar);
                    // Autodetections runs over the parsed stream with every detector enabled. The
                    // writer then stores fragments with paths relative to the project base
                    // directory.
                    new LstJarFileFragmentWriter(cliVersion, astWriteVersion, LstProvenance.Type.Maven)
                            .write(new Autodetections(sources).enableAll(), project.getBasedir().toPath(), outputPath.toPath());
                } catch (IOException e) {
                    // IOException has no checked slot in execute's signature, so it is rethrown
                    // unchecked.
                    throw new UncheckedIOException(e);
                } catch (DependencyResolutionRequiredException e) {
                    throw new MojoExecutionException(e);
                }
                // Statistics are printed while the H2 cache is still open, after every fragment
                // has been written.
                cache.printStats(System.out);
            }
        }

        // Reached only when nothing above threw, so a failed run leaves the project in
        // TO_BE_PROCESSED.
        putState(State.PROCESSED);
    }

    protected Environment environment() throws MojoExecutionException {
        Environment.Builder env = Environment.builder(project.getExecutionProject().getProperties())
                .scanRuntimeClasspath()
                .scanUserHome();

        // A relative configLocation such as rewrite.yml under base directory /repo/mod becomes
        // /repo/mod/rewrite.yml.
        Path absoluteConfigLocation = Paths.get(configLocation);
        if (!absoluteConfigLocation.isAbsolute()) {
            absoluteConfigLocation = project.getExecutionProject().getBasedir().toPath().resolve(configLocation);
        }
        File rewriteConfig = absoluteConfigLocation.toFile();
        // A missing file is not an error, and the environment is then built only from the runtime
        // classpath and the user home scan.
        if (rewriteConfig.exists()) {
            try (FileInputStream is = new FileInputStream(rewriteConfig)) {
                env.load(new YamlResourceLoader(is, rewriteConfig.toURI(), project.getExecutionProject().getProperties()));
            } catch (IOException e) {
                throw new MojoExecutionException("Unable to load rewrite configuration", e);
            }
        }

        return env.build();
    }

    private Stream<SourceFile> parse(ProgressBar progressBar) throws MojoExecutionException, MojoFailureException, DependencyResolutionRequiredException {
        // Source paths are resolved against the repository root rather than the module, so
        // fragments from sibling modules share one base.
        Path baseDir = repositoryRoot(Paths.get(mavenSession.getExecutionRootDirectory()));

        Environment env = environment();
        List<NamedStyles> styles = loadStyles(project.getExecutionProject(), env);
        getLog().info(String.format("Using active styles(s) %s", styles.stream().map(NamedStyles::getName).collect(Collectors.toList())));

        MavenMojoProjectParser projectParser = new MavenMojoProjectParser(getLog(), baseDir, pomCacheEnabled,
                pomCacheDirectory, runtime, skipMavenParsing, getExclusions(), getPlainTextMasks(),
                sizeThresholdMb, mavenSession, settingsDecrypter, false, false);

        // Progress during parsing is reported through the execution context built from the bar
        // chosen in execute.
        return projectParser.listSourceFiles(project.getExecutionProject(), styles, ProgressExecutionContext.build(progressBar));
    }

    // Nearest ancestor containing a .git entry, or the execution root if there is none
    static Path repositoryRoot(Path executionRoot) {
        Path maybeBaseDir = executionRoot;
        // For example, with a root of /w/repo/mod and .git in /w/repo, the loop checks
        // /w/repo/mod, moves up, and stops at /w/repo. When no ancestor has .git, getParent
        // eventually returns null and the method falls back to the execution root.
        while (maybeBaseDir != null && !Files.exists(maybeBaseDir.resolve(".git"))) {
            maybeBaseDir = maybeBaseDir.getParent();
        }
        if (maybeBaseDir == null) {
            return executionRoot;
        }
        return maybeBaseDir;
    }
}
