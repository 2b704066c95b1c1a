/*
 * Runs git status through JGit on each repository that the organization walk visits, and prints a
 * one-line summary per category of staged, unstaged and conflicting changes on that repository's
 * progress bar. prepare creates a per-run log under the walk root and registers the walking
 * action. Each visit logs the command, reads the status, and records a skip or a failure, with
 * stack traces going to that log. Visits update shared state: an atomic count of repositories
 * whose status was read, and two flags for whether any staged or unstaged changes were seen.
 * complete turns that state into the summary message and the suggested git add and git commit
 * follow-ups.
 */
package io.moderne.cli.commands.git;

import io.moderne.cli.CommandException;
import io.moderne.cli.CommandName;
import io.moderne.cli.RepositoryDirectory;
import io.moderne.cli.commands.task.MultiTaskCommand;
import io.moderne.cli.commands.task.OrganizationWalkingCommand;
import io.moderne.cli.commands.task.RepositoryWalker;
import io.moderne.cli.commands.task.TaskResult;
import io.moderne.cli.ui.Hyperlinks;
import io.moderne.cli.ui.Links;
import io.moderne.cli.ui.ModerneColors;
import io.moderne.cli.ui.SpecRenderer;
import io.moderne.cli.utils.FileUtils;
import io.moderne.cli.utils.LogUtils;

import java.io.IOException;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.concurrent.atomic.AtomicInteger;

import org.fusesource.jansi.Ansi;
import org.jspecify.annotations.Nullable;
import org.openrewrite.jgit.api.Git;
import org.openrewrite.jgit.api.errors.GitAPIException;

import picocli.CommandLine;

@CommandLine.Command(name = "status", header = "Performs the equivalent of @|bold git status|@ on multiple repositories.", description = "Rather than applying @|bold git status|@ one at a time, this operates on multiple repositories.")
public class Status extends OrganizationWalkingCommand {
    /**
     * Counts repositories whose status was read, clean ones included; skipped and failed
     * repositories are not counted. It is atomic because visits update it through the shared
     * command instance.
     */
    final AtomicInteger listedCount = new AtomicInteger();

    /**
     * Null until prepare assigns it, and every visit and the note read it after that.
     */
    @Nullable
    Path logPath;
    /**
     * Set when any visited repository has missing, modified or untracked files, and never reset;
     * complete uses it to suggest git add.
     */
    boolean hasUnstaged;
    /**
     * Set when any visited repository has added, removed or changed index entries; complete uses
     * it to suggest git commit.
     */
    boolean hasStaged;

    /**
     * logPath is declared nullable, but it is assigned first thing here, before the action that
     * reads it is registered.
     */
    @Override
    @SuppressWarnings("NullAway")
    protected final void prepare() {
        this.logPath = path.resolve(".moderne").resolve("git-status.log");
        // The log file is touched or truncated here, once per run, before any repository appends
        // to it.
        FileUtils.touchOrTruncate(logPath);

        // The anonymous action visits each repository, and withNote attaches a link to the log
        // file. countDistinctRepositories is passed in as a method reference.
        addWalkingAction(new OrganizationWalkingAction(this,
                "Executing " + ModerneColors.Purple.highlight("git status"),
                this::countDistinctRepositories) {
            @Override
            public final TaskResult visitRepository(RepositoryWalker task) {
                // The formatter is set before runStep so this step is rendered with it.
                task.setStepFormatter(SpecRenderer.partitionlessGitStatus);
                return runStep(task, bar -> {
                    RepositoryDirectory dir = task.getDirectory();
                    // A repository synced without sources has no git working tree, so it is
                    // recorded as skipped rather than failed and is left out of listedCount.
                    if (!dir.isGitRepository()) {
                        return bar.recordSkipped("Skipped because this repository was synced without source code; git operations require a full clone");
                    }
                    // The command is logged before Git.open, so the log names the repository even
                    // when opening it throws.
                    LogUtils.logCommand(logPath, "git status", dir.getRootDir());
                    // try-with-resources closes the Git handle for each repository, including when
                    // status throws.
                    try (Git git = Git.open(dir.getRootDir().toFile())) {
                        org.openrewrite.jgit.api.Status status = git.status().call();
                        // JGit reports clean only when every added, changed, removed, missing,
                        // modified, untracked and conflicting set is empty, so the else branch
                        // always has at least one of these to print.
                        if (status.isClean()) {
                            bar.printInfo("No changes to commit");
                        } else {
                            // Staged means the index differs from HEAD: added, removed or changed
                            // entries.
                            if (!status.getAdded().isEmpty() || !status.getRemoved().isEmpty() || !status.getChanged().isEmpty()) {
                                StringBuilder text = new StringBuilder("Staged changes: ");
                                hasStaged = true;
                                // added tracks whether a part is already written, so the next part
                                // gets a ", " separator. The last part never needs to set it.
                                boolean added = false;
                                if (!status.getAdded().isEmpty()) {
                                    added = true;
                                    text.append(status.getAdded().size()).append(" new");
                                }
                                if (!status.getRemoved().isEmpty()) {
                                    if (added) {
                                        text.append(", ");
                                    }
                                    added = true;
                                    text.append(status.getRemoved().size()).append(" removed");
                                }
                                if (!status.getChanged().isEmpty()) {
                                    if (added) {
                                        text.append(", ");
                                    }
                                    text.append(status.getChanged().size()).append(" modified");
                                }
                                text.append(" file");
                                // The suffix is "file(s)" when at least one count is 1 and another
                                // is above 1, "file" when every nonzero count is 1, and "files"
                                // otherwise. For example, 1 new and 3 modified gives "1 new, 3
                                // modified file(s)", 1 removed gives "1 removed file", and 2 new
                                // gives "2 new files".
                                if (status.getAdded().size() == 1 || status.getRemoved().size() == 1 || status.getChanged().size() == 1) {
                                    if (status.getAdded().size() > 1 || status.getRemoved().size() > 1 || status.getChanged().size() > 1) {
                                        text.append("(s)");
                                    }
                                } else {
                                    text.append("s");
                                }

                                bar.printInfo(text.toString());
                            }
                            // Unstaged means the working tree differs from the index (missing or
                            // modified files), and untracked files are counted here too. The
                            // separator and plural rules match the staged block.
                            if (!status.getMissing().isEmpty() || !status.getModified().isEmpty() || !status.getUntracked().isEmpty()) {
                                StringBuilder text = new StringBuilder("Unstaged changes: ");
                                hasUnstaged = true;
                                boolean added = false;
                                if (!status.getMissing().isEmpty()) {
                                    added = true;
                                    text.append(status.getMissing().size()).append(" missing");
                                }
                                if (!status.getModified().isEmpty()) {
                                    if (added) {
                                        text.append(", ");
                                    }
                                    added = true;
                                    text.append(status.getModified().size()).append(" modified");
                                }
                                if (!status.getUntracked().isEmpty()) {
                                    if (added) {
                                        text.append(", ");
                                    }
                                    text.append(status.getUntracked().size()).append(" untracked");
                                }
                                text.append(" file");
                                if (status.getMissing().size() == 1 || status.getModified().size() == 1 || status.getUntracked().size() == 1) {
                                    if (status.getMissing().size() > 1 || status.getModified().size() > 1 || status.getUntracked().size() > 1) {
                                        text.append("(s)");
                                    }
                                } else {
                                    text.append("s");
                                }

                                bar.printInfo(text.toString());
                            }
                            // Conflicts are printed on their own line and set neither flag, so
                            // they alone add no follow-up step.
                            if (!status.getConflicting().isEmpty()) {
                                bar.printInfo("Conflicting changes: " + status.getConflicting().size() + " conflicted files");
                            }
                        }
                        // Reached for both clean and dirty repositories, so the count covers every
                        // repository whose status was read.
                        listedCount.getAndIncrement();
                        return TaskResult.CONTINUE;
                    } catch (IOException e) {
                        // The IOException comes from Git.open when the metadata can't be read. It
                        // is wrapped in a CommandException with a readable message, and logPath is
                        // passed so the failure can point at the log.
                        LogUtils.logStackTrace(logPath, "git status failed with an exception", e);
                        return bar.recordFailed(CommandException
                                .builder("Git metadata missing or corrupt")
                                .cause(e), () -> {}, logPath);
                    } catch (GitAPIException e) {
                        // A GitAPIException from status().call() is recorded as it is, after its
                        // stack trace is written to the same log.
                        LogUtils.logStackTrace(logPath, "git status failed with an exception", e);
                        return bar.recordFailed(e, () -> {}, logPath);
                    }
                });
            }
        })
                .withNote("Command output will be written to " + Hyperlinks.linkOrText(new Hyperlinks.Link("log", logPath), Links.link(logPath)));
    }

    @Override
    public final MultiTaskCommand.Completion complete() {
        // The choice format picks the wording from the count: 0 gives "0 repositories", 1 gives "1
        // repository", and 3 gives "3 repositories". Each follow-up step is added only if its flag
        // was set during the walk.
        return MultiTaskCommand.Completion.builder()
                .message(MessageFormat.format("Listed status for {0,choice,0#0 repositories|1#1 repository|1<{0} repositories}.", listedCount.get()))
                .addStepsIf(hasUnstaged, Ansi.ansi()
                        .a("Run ")
                        .bold()
                        .a(CommandName.get() + " git add " + path + " --last-recipe-run")
                        .boldOff()
                        .a(" to add the changes to the index"))
                .addStepsIf(hasStaged, Ansi.ansi()
                        .a("Run ")
                        .bold()
                        .a(CommandName.get() + " git commit " + path + " -m <message> --last-recipe-run")
                        .boldOff()
                        .a(" to commit indexed changes"))
                .failure(buildFailure(RepositoryWalker.class, "to list status"))
                .build();
    }
}
