/*
 * Runs each CLI operation as a separate Java process that executes a bundled jar, turning the
 * method's arguments into a subcommand and its flags. The constructor resolves the Java runtime
 * and the jar path once, and every operation reuses them. Each operation starts from newShell,
 * which sets the java executable, any JVM options and the -jar path. It then adds its own
 * subcommand and flags and hands the shell to execute. execute appends the shared progress-bar
 * port, log and metrics flags, runs the process and turns a non-zero exit code into a
 * CommandException.
 */
package io.moderne.cli;

import io.moderne.cli.build.JavaRuntime;
import io.moderne.cli.config.ArtifactRepository;
import io.moderne.cli.config.ModJavaArtifacts;
import io.moderne.cli.config.Tenant;
import io.moderne.cli.recipe.RecipeMarketplaceConfiguration;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;
import org.openrewrite.internal.lang.Nullable;
import org.openrewrite.maven.tree.ResolvedGroupArtifactVersion;
import org.openrewrite.polyglot.NoopProgressBar;

import static java.util.Objects.requireNonNull;

final class ModJavaProcess implements CliRunner {

    private final Path repositoryDir;
    private final Path targetDir;
    private final Path logFile;
    @Nullable
    private final Path metricsFile;
    private final List<String> jvmOpts;
    private final JavaRuntime javaInstallation;
    private final Path modJavaJar;
    /**
     * Passed unchanged to every child process as --progress-bar-port.
     */
    private final int progressBarPort;

    @SneakyThrows
    public ModJavaProcess(Path repositoryDir, Path targetDir, Path log, @Nullable Path metrics, List<String> jvmOpts,
                          @Nullable Path javaHome, int progressBarPort) throws IOException {
        this.repositoryDir = repositoryDir;
        this.targetDir = targetDir;
        this.logFile = log;
        this.metricsFile = metrics;
        this.jvmOpts = jvmOpts;
        this.progressBarPort = progressBarPort;
        // The manifest resource is only checked for existence and then closed. If it is missing,
        // construction fails with FileNotFoundException before any runtime is selected.
        try (InputStream manifest = CliRunner.class.getResourceAsStream("/META-INF/modjava/manifest.txt")) {
            if (manifest == null) {
                throw new FileNotFoundException("/META-INF/modjava/modjava-all.jar doesn't exist.");
            }

            // With no explicit home, selectModJavaHome picks a runtime and is given a no-op
            // progress bar. An explicit home that javaHome cannot turn into a runtime fails with a
            // CommandException that names it.
            this.javaInstallation = javaHome == null ?
                    JavaRuntime.selectModJavaHome(new NoopProgressBar(), null, null) :
                    JavaRuntime.javaHome(javaHome).orElseThrow(() -> new CommandException("Invalid JAVA_HOME " + javaHome));
            this.modJavaJar = ModJavaArtifacts.jarPath();
        }
    }

    @Override
    public final void appendLog(Path logManifest, String buildId) {
        execute(newShell()
                .params("append-build-log-manifest", logManifest, buildId));
    }

    @Override
    public final void build(List<Path> manifests, Path outputDir) {
        // targetDir is the first positional argument, followed by every manifest path in list
        // order; the output directory comes after them as a flag.
        execute(newShell()
                .params("build", targetDir)
                .params(manifests.toArray())
                .arg("--output-dir", outputDir));
    }

    @Override
    public final void buildBazel(String rule, Path outputDir) {
        // Catching Throwable also catches the CommandException that execute throws on a non-zero
        // exit. Callers therefore always see "Bazel Build Failed", with the underlying failure as
        // its cause.
        try {
            execute(newShell()
                    .params("build-bazel", repositoryDir, rule)
                    .arg("--output-dir", outputDir));
        } catch (Throwable t) {
            throw new CommandException("Bazel Build Failed", t);
        }
    }

    @Override
    public final void installRecipes(ResolvedGroupArtifactVersion artifact, ArtifactRepository artifactRepository,
                                     boolean includeDefaultRepositories, String jobId, Path installDir) {
        // The dated snapshot flag is added only when the artifact has a dated snapshot version,
        // and the default-repositories flag only when requested. withRepositoryArgs adds its
        // repository flags after --output-dir, and execute adds the common flags after those.
        execute(
                withRepositoryArgs(
                        newShell()
                                .param("install-recipes")
                                .arg("--job-id", jobId)
                                .arg("--group-id", artifact.getGroupId())
                                .arg("--artifact-id", artifact.getArtifactId())
                                .arg("--version", artifact.getVersion())
                                .argIf(() -> "--include-default-repositories", includeDefaultRepositories)
                                .argIf("--dated-snapshot-version", artifact::getDatedSnapshotVersion,
                                        artifact.getDatedSnapshotVersion() != null)
                                .arg("--output-dir", installDir),
                        artifactRepository));
    }

    @Override
    public final void moderneSync(Tenant tenant, ArtifactRepository artifactRepository,
                                  boolean isEnableDefaultRecipeRepositories, Path installDir) {
        // Tenant host, API host and token are always passed. The SSL-skip flag depends on the
        // tenant alone, separately from the repository's own --skip-ssl, which withRepositoryArgs
        // adds.
        execute(
                withRepositoryArgs(
                        newShell()
                                .param("moderne-sync")
                                .arg("--host", tenant.getHost())
                                .arg("--api-host", tenant.getApiHost())
                                .arg("--api-token", tenant.getApiToken())
                                .argIf(() -> "--include-default-repositories", isEnableDefaultRecipeRepositories)
                                .argIf(() -> "--api-skip-ssl", tenant.isSkipSsl())
                                .arg("--output-dir", installDir),
                        artifactRepository));
    }

    /**
     * Each repository flag appears only when its value is set. The authorization header key and
     * value are tested against the same non-null condition, so they are added as a pair or not at
     * all. The requireNonNull calls repeat that check inside the suppliers.
     */
    private static ExecShell withRepositoryArgs(ExecShell execShell, ArtifactRepository artifactRepository) {
        return execShell
                .argIf("--repository", artifactRepository::getUrl, artifactRepository.getUrl() != null)
                .argIf(() -> "--skip-ssl", artifactRepository.isSkipSsl())
                .argIf("--authorization-header-key",
                        () -> requireNonNull(artifactRepository.getAuthorization()).getName(),
                        artifactRepository.getAuthorization() != null)
                .argIf("--authorization-header-value",
                        () -> requireNonNull(artifactRepository.getAuthorization()).getValue(),
                        artifactRepository.getAuthorization() != null);
    }

    @Override
    public final void runRecipe(Path lstJar, String recipe, @Nullable Map<String, Object> options,
                                @Nullable Path mavenSettings, boolean streaming) {
        // The positional arguments are targetDir, the LST jar and the recipes CSV, taken from a
        // RecipeMarketplaceConfiguration created for this call.
        ExecShell shell = newShell()
                .params("run", targetDir, lstJar, new RecipeMarketplaceConfiguration().getRecipesCsv())
                .arg("--recipe", recipe)
                .arg("--maven-settings", mavenSettings)
                .argIf(() -> "--streaming", streaming);

        if (options != null) {
            // Each option becomes its own flag named -P plus the key, in the map's iteration
            // order. For example, {"fix": true} passes -Pfix with the value true.
            options.forEach((key, value) -> shell.arg("-P" + key, value));
        }

        execute(shell);
    }

    @Override
    public final void runSavedRecipes(Path lstJar, @Nullable Map<String, Object> options,
                                      @Nullable Path mavenSettings, boolean streaming) {
        // Differs from runRecipe only in passing the literal --active-recipe token after the
        // recipes CSV, where runRecipe passes a --recipe flag.
        ExecShell shell = newShell()
                .params("run", targetDir, lstJar, new RecipeMarketplaceConfiguration().getRecipesCsv(), "--active-recipe")
                .arg("--maven-settings", mavenSettings)
                .argIf(() -> "--streaming", streaming);

        if (options != null) {
            options.forEach((key, value) -> shell.arg("-P" + key, value));
        }

        execute(shell);
    }

    @Override
    public final void study(Path runDir, String recipeRun, String dataTableName,
                            @Nullable List<String> jsonFields, @Nullable Path outputFile) {
        // Fields are joined with commas, so ["a", "b"] becomes --json a,b. The output file is made
        // absolute, so a relative path is resolved against this process's working directory.
        execute(newShell()
                .params("study", runDir)
                .arg("--recipe-run", recipeRun)
                .arg("--data-table", dataTableName)
                .argIf("--json", () -> String.join(",", requireNonNull(jsonFields)), jsonFields != null)
                .argIf("--output-file", () -> requireNonNull(outputFile).toAbsolutePath(), outputFile != null));
    }

    /**
     * The common flags go last, after every operation-specific argument. runAndLog writes the
     * process output to the same log file that is passed to the child as --log.
     */
    private void execute(ExecShell exec) {
        int exit = exec
                .arg("--progress-bar-port", progressBarPort)
                .arg("--log", logFile)
                .arg("--metrics", metricsFile)
                .runAndLog(logFile);
        if (exit != 0) {
            throw new CommandException("ModJava process returned exit code " + exit);
        }
    }

    private ExecShell newShell() {
        // JVM options are joined with spaces, so ["-Xmx4g", "-Dx=y"] becomes "-Xmx4g -Dx=y". They
        // are added only when the list is non-null and non-empty. They must come before -jar,
        // because the java launcher treats anything after the jar path as arguments to the
        // program.
        return javaInstallation.execJava(targetDir).build()
                .argsIf(() -> String.join(" ", jvmOpts), jvmOpts != null && !jvmOpts.isEmpty())
                .params("-jar", modJavaJar);
    }
}
