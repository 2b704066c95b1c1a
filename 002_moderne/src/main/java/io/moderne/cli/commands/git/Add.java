/*
 * Stages the files that a recipe run changed across many repositories. For each selected
 * repository it skips metadata-only clones and repositories with no fix.patch for the required
 * run. Otherwise it reads the patch line by line, takes each touched path from the diff headers
 * and stages it with JGit. Progress is reported per repository on a shared indented progress bar,
 * and a final line counts the repositories that had files staged.
 */
package io.moderne.cli.commands.git;

import io.moderne.cli.CommandException;
import io.moderne.cli.Repository;
import io.moderne.cli.ui.IndentProgressBar;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import lombok.SneakyThrows;

import org.openrewrite.jgit.api.errors.GitAPIException;

import picocli.CommandLine;

/**
 * A command to add files to the index for a set of repositories.
 */
@CommandLine.Command(name = "add", header = "Performs the equivalent of @|bold git add|@ on multiple repositories.",
        description = "Rather than applying @|bold git add|@ one at a time, this operates on multiple repositories.")
public class Add extends PostRecipeRunCommand {

    @SneakyThrows
    @Override
    public void run() {
        // Throws unless a run is named or found, because the location of the patch depends on it.
        String recipeRun = requireRecipeRun();

        List<Repository> repositories = listRepositories();
        printAction("Adding files to index");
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
                if (!Files.exists(patchFile)) {
                    progressBar.intermediateResult("No results to commit.");
                    progressBar.unindent().step();
                    continue;
                }

                // An IOException or GitAPIException stops the whole command, not just this
                // repository, and the finally block still advances the progress bar.
                try (org.openrewrite.jgit.api.Git git = org.openrewrite.jgit.api.Git.open(repo.getRootDir().toFile())) {
                    int files = 0;
                    String oldHeader = null;
                    for (String l : Files.readAllLines(patchFile)) {
                        if (l.startsWith("---")) {
                            // Keeps the most recent old-side header so the next "+++" line can
                            // fall back to it or compare against it.
                            oldHeader = l;
                        }
                        // Each "+++" line marks one file; for a deleted file it names the null device,
                        // so the preceding "---" line names the file instead. Everything up to the first
                        // slash is stripped, so "+++ b/src/A.java" becomes "src/A.java".
                        if (l.startsWith("+++")) {
                            String header = l.startsWith("+++ /dev/null") && oldHeader != null ? oldHeader : l;
                            String filename = header.substring(header.indexOf('/') + 1);
                            // A plain add stages new and modified files but not deletions. The
                            // second call, with update set, stages the removal of tracked files,
                            // so a deleted path such as src/A.java is staged too.
                            git.add().addFilepattern(filename).call();
                            git.add().setUpdate(true).addFilepattern(filename).call();
                            // A moved or renamed file also stages the removal of its old path.
                            String oldName = oldHeader == null ? null : oldHeader.substring(oldHeader.indexOf('/') + 1);
                            // For a new file the old header is "--- /dev/null", which strips to
                            // "dev/null" and is excluded. For "--- a/src/Old.java" followed by
                            // "+++ b/src/New.java", src/Old.java differs from src/New.java, so its
                            // removal is staged.
                            if (oldName != null && !oldName.equals(filename) && !"dev/null".equals(oldName)) {
                                git.add().setUpdate(true).addFilepattern(oldName).call();
                            }
                            files++;
                        }
                    }
                    progressBar.intermediateResult("Added " + files + " files to index.");
                    repos++;
                } catch (IOException e) {
                    throw new CommandException("Git metadata missing or corrupt", e);
                } catch (GitAPIException e) {
                    throw new CommandException("Failed to add to index", e);
                } finally {
                    progressBar.unindent().step();
                }
            }

            progressBar.finish("Added files to index in " + repos + " repositories");
        }
    }
}
