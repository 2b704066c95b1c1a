/*
 * Resolves one recipe artifact from an artifact repository and installs its recipes into a recipe
 * index file. The coordinates come from command-line options or from the constructor. doRun turns
 * them into a lookup version and resolves the jar, appending progress to the command's log file.
 * It then reports the chosen version and the recipe count, and writes the result under the output
 * directory, tagged with the job id. Any failure is rethrown as a RemoteException that points the
 * user to that log.
 */
package io.moderne.cli.modjava.commands.recipe;

import io.moderne.cli.ui.Links;
import io.moderne.cli.config.ConfigurationDirectory;
import io.moderne.cli.modjava.ArtifactRepositoryOptions;
import io.moderne.cli.modjava.commands.ModJavaCommand;
import io.moderne.cli.recipe.InstallableRecipeJar;
import io.moderne.commons.recipe.RecipeMarketplace;
import io.moderne.cli.recipe.RecipeResolver;

import java.io.PrintWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import lombok.SneakyThrows;
import org.openrewrite.internal.lang.Nullable;
import org.openrewrite.maven.tree.GroupArtifactVersion;
import org.openrewrite.maven.tree.ResolvedGroupArtifactVersion;
import org.openrewrite.polyglot.ProgressBar;
import org.openrewrite.polyglot.RemoteException;

import picocli.CommandLine.Command;
import picocli.CommandLine.Mixin;
import picocli.CommandLine.Option;

@Command(
        name = "install-recipes"
)
public class InstallRecipes extends ModJavaCommand {
    @Mixin
    ArtifactRepositoryOptions repository;

    @Option(names = "--job-id", required = true)
    String jobId;

    @Option(names = "--group-id", required = true)
    String groupId;

    @Option(names = "--artifact-id", required = true)
    String artifactId;

    @Option(names = "--version", required = true)
    String version;

    @Option(names = "--dated-snapshot-version")
    @Nullable
    String datedSnapshotVersion;

    @Option(names = "--output-dir", required = true)
    Path outputDir;

    @Option(names = "--include-default-repositories")
    boolean isIncludeDefaultRepositories;

    /**
     * Used by picocli, which creates the command and then injects the option fields.
     */
    public InstallRecipes() {
    }

    /**
     * Builds the command for use from other code. It does not set logFile, which doRun opens, so
     * the caller must assign it before running, as ModerneSync does.
     */
    public InstallRecipes(final ArtifactRepositoryOptions repository, final String jobId, final String groupId,
                          final String artifactId, final String version, final String datedSnapshotVersion,
                          final Path outputDir, final boolean isIncludeDefaultRepositories) {
        this.repository = repository;
        this.jobId = jobId;
        this.groupId = groupId;
        this.artifactId = artifactId;
        this.version = version;
        this.datedSnapshotVersion = datedSnapshotVersion;
        this.outputDir = outputDir;
        this.isIncludeDefaultRepositories = isIncludeDefaultRepositories;
    }

    @Override
    @SneakyThrows
    public void doRun(ProgressBar progressBar) {
        ResolvedGroupArtifactVersion gav = new ResolvedGroupArtifactVersion(
                null,
                groupId,
                artifactId,
                version,
                datedSnapshotVersion
        );

        // Opening with CREATE and APPEND keeps earlier log content, so several runs that share one
        // log file add to it instead of overwriting it.
        try (Writer outWriter =
                     Files.newBufferedWriter(logFile, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
             PrintWriter out = new PrintWriter(outWriter)) {
            out.println("Resolving recipes from repository " + repository.repositoryUrl());
            out.println();
            // A dated snapshot version, when given, is preferred so the resolver targets that
            // exact build; otherwise the plain version is used.
            GroupArtifactVersion maybeSnapshotGav = new GroupArtifactVersion(
                    gav.getGroupId(),
                    gav.getArtifactId(),
                    gav.getDatedSnapshotVersion() == null ? gav.getVersion() : gav.getDatedSnapshotVersion()
            );
            InstallableRecipeJar recipeJar = RecipeResolver.resolve(
                    maybeSnapshotGav,
                    repository.toArtifactRepository(),
                    out,
                    repository.isSkipSsl(),
                    isIncludeDefaultRepositories,
                    new RecipeMarketplace(),
                    resolvingGav -> progressBar.setExtraMessage(gav.toString())
            );

            String selectedVersion = recipeJar.getRecipeGav().getVersion();
            // Reports the version only when the resolver picked something other than both
            // requested forms; for example, a request for 2.0.0 answered with 2.0.1 prints
            // "Selected version 2.0.1".
            if (!selectedVersion.equals(gav.getVersion()) && !selectedVersion.equals(gav.getDatedSnapshotVersion())) {
                progressBar.intermediateResult(String.format("Selected version %s", selectedVersion));
            }
            progressBar.intermediateResult(String.format("Found %d recipes", recipeJar.getRecipes().size()));
            // The index is written to recipe.index inside the output directory, and the job id is
            // passed along to the install call.
            new RecipeMarketplace().install(recipeJar, jobId, outputDir.resolve("recipe.index"));
        } catch (Exception e) {
            // Catching Exception covers resolution, install and log-file errors alike. The
            // original is kept as the cause, and the suggestions name the log file.
            throw RemoteException.builder(e.getMessage())
                    .cause(e)
                    .fixSuggestions("Examine the recipe installation log at " + Links.link(logFile, ConfigurationDirectory.dotModerne()),
                            "Retry the recipe installation in case of a transient network error"
                    )
                    .build();
        }
    }
}
