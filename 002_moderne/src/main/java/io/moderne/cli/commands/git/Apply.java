/*
 * Applies the fix.patch of a recipe run to the working tree of each selected repository using
 * JGit. Metadata-only clones and repositories with no patch for the run are reported and skipped.
 * Each successful apply adds one to the count of patched repositories. When at least one patch was
 * applied, the command prints the follow-up git add command to run on the same path.
 */
package io.moderne.cli.commands.git;

import io.moderne.cli.CommandException;
import io.moderne.cli.ui.Links;
import io.moderne.cli.Repository;
import io.moderne.cli.ui.IndentProgressBar;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import lombok.SneakyThrows;

import org.fusesource.jansi.Ansi;
import org.openrewrite.jgit.api.errors.GitAPIException;

import picocli.CommandLine;

/**
 * A command to apply any available recipe patches for a set of repositories.
 */
@CommandLine.Command(name = "apply", header = "Performs the equivalent of @|bold git apply|@ on multiple repositories.",
        description = "Rather than applying one patch at a time, this operates on multiple repositories.")
public class Apply extends PostRecipeRunCommand {

    @SneakyThrows
    @Override
    public void run() {
        // The run is required because it names the folder under each repository's run directory
        // that holds the patch.
        String recipeRun = requireRecipeRun();

        List<Repository> repositories = listRepositories();
        printAction("Applying patches");
        int repos = 0;

        try (IndentProgressBar progressBar = createProgressBar()) {
            progressBar.setMax(repositories.size());

            for (Repository repo : repositories) {
                printRepository(progressBar, repo);
                progressBar.indent();
                if (repo.isMetadataOnly()) {
                    progressBar.intermediateResult("This repository was cloned with metadata only. Git operations require a full clone.");
                    progressBar.unindent().step();
                    continue;
                }

                Path patchFile = repo.runDir().resolve(recipeRun).resolve("fix.patch");
                if (Files.exists(patchFile)) {
                    progressBar.intermediateResult("Applying patch " + Links.link(patchFile, repo.getRootDir()));
                    // Both the repository and the patch stream are closed after the apply. An
                    // IOException or GitAPIException ends the whole command instead of moving on
                    // to the next repository.
                    try (org.openrewrite.jgit.api.Git git = org.openrewrite.jgit.api.Git.open(repo.getRootDir().toFile());
                         InputStream inputStream = Files.newInputStream(patchFile)) {
                        git.apply().setPatch(inputStream).call();
                        repos++;
                    } catch (IOException e) {
                        throw new CommandException("Git metadata missing or corrupt", e);
                    } catch (GitAPIException e) {
                        throw new CommandException("Failed to apply patch", e);
                    }
                } else {
                    progressBar.intermediateResult("No patch to apply.");
                }
                progressBar.unindent().step();
            }

            progressBar.finish("Applied " + repos + " patch files");

            // When repos is zero nothing was changed, so no follow-up hint is printed.
            if (repos > 0) {
                // The hint reuses this command's path together with --last-recipe-run, which
                // resolves to the newest run across the group.
                spec.commandLine().getOut().println(Ansi.ansi()
                        .a("Run ")
                        .bold()
                        .a(String.format("mod git add %s --last-recipe-run", path))
                        .boldOff()
                        .a(" to add the changes to the index"));
            }
        }

    }
}
