/*
 * Defines the operations the CLI can hand off: appending a build log, building from manifests or a
 * Bazel rule, installing or syncing recipes, running recipes against an LST jar, and studying a
 * data table. The builder collects optional settings and, in build(), first tries to create a
 * ModJavaProcess. Only when that constructor throws FileNotFoundException does it fall back to
 * DirectCliRunner, which gets the directories, log, metrics and port but not the JVM options or
 * Java home. Any other IOException from that constructor surfaces as an UncheckedIOException.
 */
package io.moderne.cli;

import io.moderne.cli.config.ArtifactRepository;
import io.moderne.cli.config.Tenant;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import org.openrewrite.internal.lang.Nullable;
import org.openrewrite.maven.tree.ResolvedGroupArtifactVersion;

public interface CliRunner {
    void appendLog(Path logManifest, String buildId);
    void build(List<Path> manifests, Path outputDir);
    void buildBazel(String rule, Path outputDir);
    void installRecipes(ResolvedGroupArtifactVersion artifact, ArtifactRepository artifactRepository,
                        boolean includeDefaultRepositories, String jobId, Path installDir);
    void moderneSync(Tenant tenant, ArtifactRepository artifactRepository, boolean enableDefaultRecipeRepositories, Path installDir);
    void runRecipe(Path lstJar, String recipe, @Nullable Map<String, Object> options, @Nullable Path mavenSettings, boolean streaming);
    void runSavedRecipes(Path lstJar, @Nullable Map<String, Object> options, @Nullable Path mavenSettings, boolean streaming);
    void study(Path runDir, String recipeRun, String dataTableName, @Nullable List<String> jsonFields, @Nullable Path outputFile);

    /**
     * The three arguments are fixed for the builder's lifetime; everything else is set through the
     * with-methods before build().
     */
    static CliRunnerBuilder builder(Path repositoryDir, Path log, int progressBarPort) {
        return new CliRunnerBuilder(repositoryDir, log, progressBarPort);
    }

    /**
     * Creates a new {@link CliRunnerBuilder} with the specified repository directory and log path.
     */
    @RequiredArgsConstructor
    @SuppressWarnings({"UnusedReturnValue", "unused"})
    final class CliRunnerBuilder {
        private final Path repositoryDir;
        private final Path log;
        private final int progressBarPort;
        // Stays null unless withJvmOpts is called, and is passed on only to ModJavaProcess.
        private List<String> jvmOpts;
        @Nullable
        private Path metrics;
        @Nullable
        private Path javaHome;
        // When left null, build() uses repositoryDir as the target directory for whichever runner
        // it creates.
        @Nullable
        private Path targetDir;

        public CliRunnerBuilder withTargetDir(Path targetDir) {
            this.targetDir = targetDir;
            return this;
        }

        public CliRunnerBuilder withMetrics(@Nullable Path metrics) {
            this.metrics = metrics;
            return this;
        }

        public CliRunnerBuilder withJvmOpts(List<String> jvmOpts) {
            this.jvmOpts = jvmOpts;
            return this;
        }

        public CliRunnerBuilder withJavaHome(@Nullable Path javaHome) {
            this.javaHome = javaHome;
            return this;
        }

        public CliRunner build() {
            try {
                // Java requires the FileNotFoundException catch to come before the IOException one
                // because it is a subclass, and that order is what makes the fallback below
                // reachable.
                return new ModJavaProcess(repositoryDir, targetDir == null ? repositoryDir : targetDir, log, metrics, jvmOpts, javaHome, progressBarPort);
            } catch (FileNotFoundException ignored) {
                return new DirectCliRunner(
                        repositoryDir,
                        targetDir == null ? repositoryDir : targetDir,
                        log,
                        metrics,
                        progressBarPort
                );
            } catch (IOException e) {
                throw new UncheckedIOException("Failed to extract internal CLI component for use in parsing.", e);
            }
        }
    }
}
