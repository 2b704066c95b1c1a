/*
 * Runs a git reset across every repository in an organization walk, logging to a fresh log file
 * under the working path and tallying how many repositories were actually reset. prepare must run
 * first: it assigns logFile and registers the walking action whose visitRepository does the
 * per-repository work, while visitOrganizationStart runs a git preflight check before any
 * repository is visited. complete then reports the tally together with any recorded failures.
 */
package io.moderne.cli.commands.git;

import io.moderne.cli.CommandException;
import io.moderne.cli.GitPreflight;
import io.moderne.cli.RepositoryDirectory;
import io.moderne.cli.commands.task.MultiTaskCommand;
import io.moderne.cli.commands.task.OrganizationWalker;
import io.moderne.cli.commands.task.OrganizationWalkingCommand;
import io.moderne.cli.commands.task.RepositoryWalker;
import io.moderne.cli.commands.task.TaskResult;
import io.moderne.cli.ui.Hyperlink;
import io.moderne.cli.ui.Links;
import io.moderne.cli.ui.ModerneColors;
import io.moderne.cli.ui.TaskStatus;
import io.moderne.cli.utils.FileUtils;
import io.moderne.cli.utils.LogUtils;

import java.io.IOException;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.concurrent.atomic.AtomicInteger;

import org.openrewrite.jgit.api.Git;
import org.openrewrite.jgit.api.ResetCommand;
import org.openrewrite.jgit.api.errors.GitAPIException;
import org.openrewrite.jgit.lib.Ref;
import org.jspecify.annotations.Nullable;

import picocli.CommandLine;

@CommandLine.Command(name = "reset",
        header = "Performs the equivalent of @|bold git reset|@ on multiple repositories.",
        description = "Rather than applying one stash at a time, this operates on multiple repositories.")
public class Reset extends OrganizationWalkingCommand {
    @CommandLine.Option(names = "--hard", description = "Resets the index and working tree.")
    boolean hard;

    /**
     * An AtomicInteger, so increments from repository visits stay correct even if those visits run
     * on different threads.
     */
    final AtomicInteger resetCount = new AtomicInteger();

    /**
     * Stays null until prepare assigns it; the step callbacks and the note both read it, so
     * prepare has to run before either of them.
     */
    @Nullable Path logFile;

    @Override
    protected final void prepare() {
        logFile = path.resolve(".moderne").resolve("git-reset.log");
        // The log is touched or truncated, so each run starts with an empty log rather than
        // appending to the previous run's output.
        FileUtils.touchOrTruncate(logFile);

        this.addWalkingAction(new OrganizationWalkingAction(this, "Executing " + ModerneColors.Purple.highlight("git reset"), this::countDistinctRepositories) {
            @Override
            public final TaskResult visitRepository(RepositoryWalker task) {
                task.setStatus(TaskStatus.GIT);
                return runStep(task, bar -> {
                    RepositoryDirectory directory;
                    // A repository synced without source code has no git metadata to reset, so it
                    // is recorded as skipped rather than failed.
                    if (!(directory = task.getRepositoryDirectory()).isGitRepository()) {
                        return bar.recordSkipped("Skipped because this repository was synced without source code; git operations require a full clone");
                    }
                    LogUtils.logCommand(logFile, "git reset", directory.getRootDir());
                    try (Git git = Git.open(directory.getRootDir().toFile())) {
                        //Check if there are changes
                        if (!GitUtils.hasUncommittedChanges(git)) {
                            // A clean working tree is skipped, so it is neither reset nor counted.
                            return bar.recordSkipped("Skipped because there are no changes to reset.");
                        }
                        // Without --hard, no mode is set and the reset uses the library's default
                        // mode; --hard also discards working-tree changes.
                        ResetCommand resetCmd = git.reset();
                        if(hard){
                            resetCmd.setMode(ResetCommand.ResetType.HARD);
                        }
                        Ref res = resetCmd.call();

                        // Incremented only on a successful reset, after call() returns; skipped
                        // and failed repositories never reach this line.
                        resetCount.getAndIncrement();
                        GitUtils.updateRepositories(task, git);
                        return bar.recordSuccess("HEAD is now at " + res.getObjectId().name());
                    } catch (IOException e) {
                        LogUtils.logStackTrace(logFile, "git reset failed with an exception", e);
                        // An IOException from opening or reading the repository is wrapped with a
                        // message about missing or corrupt metadata, while a GitAPIException is
                        // passed through unwrapped.
                        return bar.recordFailed(CommandException.builder("Git metadata missing or corrupt").cause(e), () -> {
                        }, logFile);
                    } catch (GitAPIException e) {
                        LogUtils.logStackTrace(logFile, "git reset failed with an exception", e);
                        return bar.recordFailed(e, () -> {
                        }, logFile);
                    }
                });
            }
            @Override
            public final TaskResult visitOrganizationStart(OrganizationWalker task) {
                // The preflight check over the organization's repositories runs before the
                // superclass starts visiting repositories.
                GitPreflight.verify(Reset.this, task.getOrganization(), task.getOrganization().getRepositories(), path);
                return super.visitOrganizationStart(task);
            }
        }).note("Command output will be written to " +
                Hyperlink.render(new Hyperlink.LinkTarget("log", logFile), Links.link(logFile)));
    }

    @Override
    public final MultiTaskCommand.Completion complete() {
        return MultiTaskCommand.Completion.builder()
                .message(MessageFormat.format("Reset {0,choice,0#0 repositories|1#1 repository|1<{0} repositories}.",
                        resetCount.get()))
                .exception(buildFailure(RepositoryWalker.class, "to reset"))
                .build();
    }
}
