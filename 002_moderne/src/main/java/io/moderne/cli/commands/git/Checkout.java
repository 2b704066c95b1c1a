/*
 * Switches each selected repository to a named branch and can create that branch. Unlike the patch
 * commands, the recipe run is optional here. With no run resolved, every full clone is processed;
 * otherwise only repositories with a fix.patch for that run are. Repositories already on the
 * branch are left alone, and a repository with uncommitted changes is skipped unless branch
 * creation was requested.
 */
package io.moderne.cli.commands.git;

import io.moderne.cli.CommandException;
import io.moderne.cli.ui.Icons;
import io.moderne.cli.Repository;
import io.moderne.cli.ui.IndentProgressBar;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import lombok.SneakyThrows;

import org.openrewrite.jgit.api.errors.GitAPIException;
import org.openrewrite.jgit.lib.Ref;

import picocli.CommandLine;

/**
 * A command to check out a branch in a set of repositories.
 */
@CommandLine.Command(name = "checkout", header = "Performs the equivalent of @|bold git checkout|@ on multiple repositories.",
        description = "Rather than checking out one repository at a time, this operates on multiple repositories.")
public class Checkout extends PostRecipeRunCommand {

    /**
     * The second positional parameter. It is compared with the current branch name and with the
     * local ref refs/heads/<branch>.
     */
    @CommandLine.Parameters(index = "1",
            description = "The branch to checkout.")
    private String branch;

    /**
     * When set, uncommitted changes no longer block the switch, and a branch missing from the
     * local list is created.
     */
    @CommandLine.Option(names = {"-b", "-B"},
            description = "Causes a new branch to be created as if git-branch were called and then checked out.")
    private boolean createBranch;

    @SneakyThrows
    @Override
    public void run() {
        // May be null, which here means repositories are not filtered by recipe run.
        String recipeRun = resolveRecipeRun();

        List<Repository> repositories = listRepositories();
        printAction("Checkout");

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
                        // If the repository is already on the branch, nothing is checked out and
                        // no result line is printed.
                        if(!git.getRepository().getBranch().equals(branch)) {
                            if(GitUtils.hasUncommittedChanges(git) && !createBranch) {
                                progressBar.intermediateResult(Icons.WARNING + " Skipping because of uncommitted changes");
                            } else {
                                // Only local branches are listed, so a branch that exists only on
                                // a remote is not found here.
                                List<Ref> branches = git.branchList().call();
                                boolean branchFound = false;
                                for (Ref ref : branches) {
                                    if (ref.getName().equals("refs/heads/" + branch)) {
                                        branchFound = true;
                                        git.checkout().setName(branch).call();
                                        progressBar.intermediateResult("Switched to branch " + branch);
                                        break;
                                    }
                                }
                                // Without -b this asks JGit to check out a name that has no local
                                // branch. If that fails, the GitAPIException becomes a
                                // CommandException with a hint to run git checkout by hand.
                                if (!branchFound) {
                                    git.checkout().setCreateBranch(createBranch).setName(branch).call();
                                    progressBar.intermediateResult("Switched to branch " + branch);
                                }
                            }
                        }
                    } catch (IOException | GitAPIException e) {
                        throw new CommandException("Failed to checkout repository", e, String.format("Run `git checkout %s` on %s", branch, repo.getRootDir()));
                    } finally {
                        // Runs after success or failure, so the bar advances once for each
                        // repository that reaches this block.
                        progressBar.unindent().step();
                    }
                } else {
                    progressBar.intermediateResult("No results to commit.");
                    progressBar.unindent().step();
                }
            }
        }
    }
}
