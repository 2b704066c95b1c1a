/*
 * Implements the multi-repository `pull` command. It runs the git executable's pull, optionally
 * with --rebase, in every repository of the organization. All output goes to .moderne/git-pull.log
 * under the working path. Repositories without a full clone, or with uncommitted changes, are
 * skipped. Pulls that bring changes are counted for the final summary. When a pull's output shows
 * neither an up-to-date state nor an "Updating" line, the repository specs are refreshed from the
 * branch and HEAD in the working tree, and the organization lock file is rewritten when the walk
 * ends.
 */
package io.moderne.cli.commands.git;

import io.moderne.cli.CommandException;
import io.moderne.cli.ExecShell;
import io.moderne.cli.OrganizationLockWriter;
import io.moderne.cli.RepositoryDirectory;
import io.moderne.cli.commands.task.MultiTaskCommand;
import io.moderne.cli.commands.task.OrganizationWalker;
import io.moderne.cli.commands.task.OrganizationWalkingCommand;
import io.moderne.cli.commands.task.RepositoryWalker;
import io.moderne.cli.commands.task.TaskResult;
import io.moderne.cli.ui.Hyperlinks;
import io.moderne.cli.ui.Links;
import io.moderne.cli.ui.ModerneColors;
import io.moderne.cli.ui.SpecRenderer;
import io.moderne.cli.utils.FileUtils;
import io.moderne.cli.utils.LogUtils;
import io.moderne.organizations.RepositorySpec;

import java.io.IOException;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.concurrent.atomic.AtomicInteger;

import org.jspecify.annotations.Nullable;
import org.openrewrite.jgit.api.Git;
import org.openrewrite.jgit.api.errors.GitAPIException;

import picocli.CommandLine;

@CommandLine.Command(name = "pull", header = "Performs the equivalent of @|bold git pull|@ on multiple repositories.", description = "Rather than pulling one repository at a time, this operates on multiple repositories.")
public class Pull extends OrganizationWalkingCommand {

    @CommandLine.Option(names = "--rebase", description = "Pull with rebase or not.")
    boolean rebase;

    /**
     * Counts repositories whose pull brought in changes; complete() reads it for the summary
     * message.
     */
    final AtomicInteger pulledCount = new AtomicInteger();

    /**
     * Assigned in prepare before any repository is visited; every later step writes to it.
     */
    @Nullable
    Path logFile;

    @Override
    protected final void prepare() {
        // A single log at <path>/.moderne/git-pull.log is shared by all repositories in this run.
        logFile = path.resolve(".moderne").resolve("git-pull.log");
        FileUtils.touchOrTruncate(logFile);
        // countDistinctRepositories supplies the total used for progress reporting.
        addWalkingAction(new OrganizationWalkingCommand.OrganizationWalkingAction(this,
                "Executing " + ModerneColors.Purple.highlight("git pull"),
                this::countDistinctRepositories) {
            @Override
            public TaskResult visitRepository(RepositoryWalker task) {
                task.setStepFormatter(SpecRenderer.partitionlessGitStatus);

                return runStep(task, bar -> {
                    RepositorySpec spec = task.getFirstSpec();
                    RepositoryDirectory directory = task.getDirectory();
                    // A repository synced without source has no .git, so pulling it is impossible.
                    if (!directory.isGitRepository()) {
                        return bar.recordSkipped("Skipped because this repository was synced without source code; git operations require a full clone");
                    }
                    Path rootDir = directory.getRootDir();

                    // JGit is used only to inspect status and, after some pulls, to read branch
                    // and HEAD; the try block closes the repository.
                    try (Git git = Git.open(rootDir.toFile())) {
                        // Missing files are ignored by this check and untracked files are not
                        // checked at all, so only modified or staged tracked files block the pull.
                        if (GitUtils.hasUncommittedChanges(git)) {
                            return bar.recordSkipped("Skipped because repository has uncommitted changes.");
                        }

                        // TERM=dumb keeps git's output as plain text, so the string checks below
                        // see no color codes.
                        String result = ExecShell.CustomShell.executeGit(rootDir)
                                .log(logFile)
                                .param("pull")
                                .argIf(() -> "--rebase", rebase)
                                .env("TERM", "dumb")
                                .readString();

                        // Checked first: an up-to-date pull is reported as a success but not
                        // counted.
                        if (result.contains("Already up to date.")) {
                            return bar.recordSuccess("Already up to date");
                        }

                        // An "Updating" line marks a merge or fast-forward; it is counted and
                        // shown as the message, while the specs are left unchanged.
                        String message = findUpdatingLine(result);
                        if (message != null) {
                            pulledCount.getAndIncrement();
                            return bar.recordSuccess(message);
                        }

                        // Reached when neither marker appears, for example with --rebase output;
                        // the branch and HEAD commit are written back into the specs and the full
                        // output is printed.
                        pulledCount.getAndIncrement();
                        GitUtils.updateRepositories(task, git);
                        bar.printSuccess(result);
                        return TaskResult.CONTINUE;
                    } catch (ExecShell.Failed | GitAPIException | IOException e) {
                        // The stack trace goes to the shared log, and the failure suggests running
                        // git pull by hand in that directory.
                        LogUtils.logStackTrace(logFile, "git pull failed with an exception", e);
                        return bar.recordFailed(
                                CommandException.builder("Failed to pull repository " + spec.getId())
                                        .cause(e)
                                        .suggest("Run `git pull` on " + rootDir),
                                () -> {
                                },
                                logFile
                        );
                    }
                });
            }

            @Override
            public TaskResult visitOrganizationEnd(OrganizationWalker task) {
                // Writes the lock file from the loaded organization and the walker's organization,
                // whose specs updateRepositories may have replaced, together with the etag.
                OrganizationLockWriter.writeLockFile(loadOrganization(), task.getOrganization(), task.getEtag(), path);
                return super.visitOrganizationEnd(task);
            }
        }).describe(
                "Command output will be written to " +
                Hyperlinks.linkOrText(new Hyperlinks.Link("log", logFile), Links.link(logFile))
        );
    }

    @Override
    public final MultiTaskCommand.Completion complete() {
        // The choice pattern picks the wording: 0 gives "0 repositories", 1 gives "1 repository",
        // 3 gives "3 repositories".
        return MultiTaskCommand.Completion.builder()
                .withFinishMessage(MessageFormat.format(
                        "Pulled changes for {0,choice,0#0 repositories|1#1 repository|1<{0} repositories}.", pulledCount.get()))
                .withException(buildFailure(RepositoryWalker.class, "to pull"))
                .build();
    }

    /**
     * Returns the first line starting with "Updating ", or null; e.g. "Updating
     * 1a2b..3c4d\nFast-forward" yields "Updating 1a2b..3c4d". The split is on "\n" only, so a
     * trailing "\r" is kept.
     */
    static @Nullable String findUpdatingLine(String result) {
        for (String s : result.split("\n")) {
            if (s.startsWith("Updating ")) {
                return s;
            }
        }
        return null;
    }

}
