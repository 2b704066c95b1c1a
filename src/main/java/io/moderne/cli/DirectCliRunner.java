/*
 * Runs each CliRunner operation inside the current process by building the matching command object
 * and calling its run() directly. Every public method follows the same path: build the command
 * from its arguments plus this runner's directories, pass it through configure() to set the shared
 * progress bar port, log file and metrics path, then run it. The five fields are fixed at
 * construction and shared by all commands, and nothing else is kept between calls.
 */
package io.moderne.cli;

import io.moderne.cli.config.ArtifactRepository;
import io.moderne.cli.commands.run.RunTask;
import io.moderne.cli.config.ArtifactStore;
import io.moderne.cli.config.Tenant;
import io.moderne.cli.modjava.ArtifactRepositoryOptions;
import io.moderne.cli.modjava.commands.log.AppendBuildLogManifest;
import io.moderne.cli.modjava.commands.Build;
import io.moderne.cli.modjava.commands.BuildBazel;
import io.moderne.cli.modjava.commands.ModJavaCommand;
import io.moderne.cli.modjava.commands.recipe.InstallRecipes;
import io.moderne.cli.modjava.commands.recipe.ModerneSync;
import io.moderne.cli.modjava.commands.run.Run;
import io.moderne.cli.modjava.commands.study.Study;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import org.openrewrite.internal.lang.Nullable;
import org.openrewrite.maven.tree.ResolvedGroupArtifactVersion;

@RequiredArgsConstructor
final class DirectCliRunner implements CliRunner {
    private final Path repositoryDir;
    private final Path targetDir;
    private final Path log;
    /**
     * May be null when the builder was given no metrics path; configure() copies it into each
     * command as is.
     */
    private final Path metrics;
    private final int progressBarPort;

    @Override
    public void appendLog(Path logManifest, String buildId) {
        configure(new AppendBuildLogManifest(logManifest, buildId)).run();
    }

    @Override
    public void build(List<Path> manifests, Path outputDir) {
        // Uses targetDir, which the builder sets to repositoryDir when no separate target was
        // given.
        configure(new Build(targetDir, manifests, outputDir)).run();
    }

    @Override
    public void buildBazel(String rule, Path outputDir) {
        // Unlike build(), the Bazel build works from repositoryDir rather than targetDir.
        configure(new BuildBazel(repositoryDir, rule, outputDir)).run();
    }

    @Override
    public void installRecipes(ResolvedGroupArtifactVersion artifact, ArtifactRepository artifactRepository, boolean includeDefaultRepositories, String jobId, Path installDir) {
        // The artifact is split into group, artifact, version and dated snapshot version, and the
        // repository is converted by toRepositoryOptions before being handed over.
        configure(new InstallRecipes(
                toRepositoryOptions(artifactRepository),
                jobId,
                artifact.getGroupId(),
                artifact.getArtifactId(),
                artifact.getVersion(),
                artifact.getDatedSnapshotVersion(),
                installDir,
                includeDefaultRepositories
        )).run();
    }

    @Override
    public void moderneSync(Tenant tenant, ArtifactRepository artifactRepository, boolean isEnableDefaultRecipeRepositories, Path installDir) {
        // The tenant's host, API host, token and SSL flag are unpacked into separate command
        // arguments.
        configure(new ModerneSync(toRepositoryOptions(artifactRepository), tenant.getHost(), tenant.getApiHost(),
                tenant.getApiToken(), tenant.isSkipSsl(), installDir,
                isEnableDefaultRecipeRepositories
        )).run();
    }

    /**
     * Copies the URL and SSL flag across; a null authorization stays null, otherwise its name and
     * value are copied into the command's own Authorization type.
     */
    private static ArtifactRepositoryOptions toRepositoryOptions(ArtifactRepository artifactRepository) {
        return new ArtifactRepositoryOptions(
                artifactRepository.getUrl(),
                artifactRepository.isSkipSsl(),
                artifactRepository.getAuthorization() == null ? null : new ArtifactRepositoryOptions.Authorization(
                        artifactRepository.getAuthorization().getName(),
                        artifactRepository.getAuthorization().getValue()
                )
        );
    }

    @Override
    public void runRecipe(Path lstJar, String recipe, @Nullable Map<String, Object> options, @Nullable Path mavenSettings, boolean streaming) {
        // The run-config flag is read from the settings on every call, and
        // Boolean.TRUE.equals turns a null flag into false.
        configure(new Run(targetDir, lstJar, Boolean.TRUE.equals(ArtifactStore.INLINE_DIFF.get()), mavenSettings, new RunTask.RecipeRunInput(recipe, false), options, streaming)).run();
    }

    @Override
    public void runSavedRecipes(Path lstJar, @Nullable Map<String, Object> options, @Nullable Path mavenSettings, boolean streaming) {
        // Same as runRecipe except that the input carries no recipe name and its second flag is
        // true, the reverse of runRecipe.
        configure(new Run(targetDir, lstJar, Boolean.TRUE.equals(ArtifactStore.INLINE_DIFF.get()), mavenSettings, new RunTask.RecipeRunInput(null, true), options, streaming)).run();
    }

    @Override
    public void study(Path runDir, String recipeRun, String dataTableName, @Nullable List<String> jsonFields,
                      @Nullable Path outputFile) {
        configure(new Study(runDir, recipeRun, dataTableName, jsonFields, outputFile)).run();
    }

    /**
     * Mutates and returns the same command so the call chains straight into run(); all three
     * fields are set on every command before it runs.
     */
    private <M extends ModJavaCommand> M configure(M command) {
        command.progressBarPort = progressBarPort;
        command.logFile = log;
        command.metricsPath = metrics;

        return command;
    }
}
