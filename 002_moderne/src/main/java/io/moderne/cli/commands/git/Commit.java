/*
 * Creates a commit with the required message in each selected full-clone repository, using JGit on
 * whatever is already staged. A recipe run is optional. When none resolves, every full clone gets
 * a commit; otherwise only repositories with a fix.patch for that run do. The final line counts
 * the repositories where the commit call succeeded.
 */
package io.moderne.cli.commands.git;

import io.moderne.cli.CommandException;
import io.moderne.cli.Repository;
import io.moderne.cli.ui.IndentProgressBar;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import lombok.SneakyThrows;

import org.openrewrite.jgit.api.errors.GitAPIException;

import picocli.CommandLine;

@CommandLine.Command(name = "commit", header = "Performs the equivalent of @|bold git commit|@ on multiple repositories.",
        description = "Rather than applying one commit at a time, this operates on multiple repositories.")
public class Commit extends PostRecipeRunCommand {

    @CommandLine.Option(names = {"-m", "--message"}, required = true,
            description = "The commit message to use.")
    private String message;

    @SneakyThrows
    @Override
    public void run() {
        // Unlike add and apply, a missing run is allowed here and simply turns off the patch
        // filter.
        String recipeRun = resolveRecipeRun();

        List<Repository> repositories = listRepositories();
        printAction("Committing");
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

                if (recipeRun == null || Files.exists(repo.runDir().resolve(recipeRun).resolve("fix.patch"))) {
                    try (org.openrewrite.jgit.api.Git git = org.openrewrite.jgit.api.Git.open(repo.getRootDir().toFile())) {
                        // A failure while opening the repository or committing stops the command
                        // for all remaining repositories. The message is passed to JGit as given.
                        git.commit().setMessage(message).call();
                        repos++;
                    } catch (IOException e) {
                        throw new CommandException("Git metadata missing or corrupt", e);
                    } catch (GitAPIException e) {
                        throw new CommandException("Failed to commit", e);
                    }
                } else {
                    // Reached only when a run was resolved and this repository has no patch for
                    // it.
                    progressBar.intermediateResult("Does not match the recipe run selector, skipping");
                }
                progressBar.unindent().step();
            }

            progressBar.finish("Committed to " + repos + " repositories");
        }
    }
}
