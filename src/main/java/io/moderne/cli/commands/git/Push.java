/*
 * Implements the multi-repository `push` command. For each repository that has the recipe run
 * chosen by a required run filter, it runs the git executable's push with the requested flags,
 * remote and refspecs. Each attempt records a PushTrace sample in a push output directory for the
 * session, linked to the latest commit trace when one exists. The sample is appended as a CSV row
 * to the session trace file whether the push succeeds or fails. complete() copies that trace file
 * to the global location and reports how many pushes succeeded.
 */
package io.moderne.cli.commands.git;

import io.moderne.cli.CommandName;
import io.moderne.cli.ExecShell;
import io.moderne.cli.RepositoryDirectory;
import io.moderne.cli.commands.RunFilter;
import io.moderne.cli.commands.TraceTags;
import io.moderne.cli.commands.task.MultiTaskCommand;
import io.moderne.cli.commands.task.OrganizationWalkingCommand;
import io.moderne.cli.commands.task.RepositoryWalker;
import io.moderne.cli.commands.task.TaskResult;
import io.moderne.cli.trace.CommandTrace;
import io.moderne.cli.trace.Outcome;
import io.moderne.cli.trace.PushTrace;
import io.moderne.cli.ui.Hyperlinks;
import io.moderne.cli.ui.Links;
import io.moderne.cli.ui.ModerneColors;
import io.moderne.cli.ui.SpecRenderer;
import io.moderne.cli.utils.FileUtils;
import io.moderne.cli.utils.LogUtils;
import io.moderne.organizations.RepositorySpec;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import org.fusesource.jansi.Ansi;
import org.jspecify.annotations.Nullable;
import org.openrewrite.jgit.api.Git;

import picocli.CommandLine;

@CommandLine.Command(name = "push", header = "Performs the equivalent of @|bold git push|@ on multiple repositories.", description = "Rather than pushing one repository at a time, this operates on multiple repositories.")
public class Push extends OrganizationWalkingCommand {

    /**
     * Its tags are appended to every CSV trace row this command writes.
     */
    @CommandLine.Mixin
    public TraceTags traceTags;

    @CommandLine.Option(names = {"-u", "--set-upstream"}, description = "For every branch that is up to date or successfully pushed, add upstream (tracking) reference.")
    boolean setUpstream;

    @CommandLine.Option(names = {"-f", "--force"}, description = "Same as corresponding flag in `git`. Overwrites the remote branch with your local branch, even if it would result in losing commits that exist on the remote.")
    boolean force;

    /**
     * This is actually the `<remote>` parameter of `git push`
     */
    @CommandLine.Parameters(index = "1", arity = "0..1")
    @Nullable
    String repository;

    /**
     * Refspecs are forwarded only when a remote is also given; without one they are dropped.
     */
    @CommandLine.Parameters(index = "2..*", arity = "0..*", description = "Specify what destination ref to update with what source object.")
    @Nullable
    List<String> refspec;

    /**
     * multiplicity = "1" makes picocli require the run-selector group on the command line.
     */
    @CommandLine.ArgGroup(multiplicity = "1")
    RunFilter runFilter;

    /**
     * Incremented only after git push returns without failure; complete() reads it.
     */
    final AtomicInteger pushedCount = new AtomicInteger();

    @Nullable
    Path logFile;

    /**
     * Per-session CSV at <path>/.moderne/push/<sessionId>/trace.csv; every attempt adds a row to
     * it.
     */
    Path traceFile;

    @Override
    public final void prepare() {
        runFilter.selectRequired(this);
        logFile = path.resolve(".moderne").resolve("git-push.log");
        traceFile = path.resolve(".moderne").resolve("push").resolve(sessionId).resolve("trace.csv");
        FileUtils.touchOrTruncate(logFile);
        addWalkingAction(new OrganizationWalkingCommand.OrganizationWalkingAction(this,
                "Executing " + ModerneColors.Purple.highlight("git push"),
                () -> runFilter.getSelected().countDirectories()) {
            @Override
            public TaskResult visitRepository(RepositoryWalker task) {
                task.setStepFormatter(SpecRenderer.partitionlessGitStatus);

                return runStep(task, bar -> {
                    RepositoryDirectory directory = task.getDirectory();
                    if (!directory.isGitRepository()) {
                        return bar.recordSkipped("Skipped because this repository was synced without source code; git operations require a full clone");
                    }
                    String runId = runFilter.getSelected().getRunId();
                    // Repositories without the selected recipe run are skipped before any trace is
                    // started, so they add no CSV row.
                    if (!RepositoryDirectory.Partition.repositoryHasRecipeRun(task.getOrganization(), task.getFirstSpec(), runId)) {
                        return bar.recordSkipped("Does not match the recipe run selector");
                    }
                    // Prefers the partition whose run output contains fix.patch; e.g. if
                    // partitions A and B exist and only B has the patch, B's directory receives
                    // the push trace; otherwise the first spec's partition is used.
                    RepositoryDirectory.Partition partition = task.getPartitions().stream()
                            .filter(spec -> Files.exists(spec.getMaterialized().commandOutputDir(RepositoryDirectory.ModCommand.Run, runId).resolve("fix.patch")))
                            .map(RepositorySpec::getMaterialized)
                            .findFirst()
                            .orElse(task.getFirstSpec().getMaterialized());
                    // Keyed by sessionId, so each push session gets its own output directory
                    // inside the partition.
                    Path commandOutputDir = partition.commandOutputDir(RepositoryDirectory.ModCommand.Push, sessionId);

                    FileUtils.createDirectoriesIfNotExists(commandOutputDir);
                    // The sample is started before git runs so that the finally block always has
                    // output to read back.
                    PushTrace.Sample trace = PushTrace.start(task.getOrganization(), task.getFirstSpec(), commandOutputDir);
                    Path latestCommitTrace = partition.latestCommandOutputDir(RepositoryDirectory.ModCommand.Commit);
                    // Links the push to the latest commit run only if that run left a trace.json.
                    if (latestCommitTrace != null && Files.exists(latestCommitTrace.resolve("trace.json"))) {
                        Path commitDir = latestCommitTrace;
                        trace.commit(task.getOrganization().getId(), task.getFirstSpec(), commitDir);
                    }
                    trace.setUpstream(setUpstream);
                    // Records the remote and refspecs as one string; e.g. "origin" with refspecs
                    // ["main", "feature"] gives "origin main feature".
                    if (repository != null) {
                        StringBuilder remoteBranch = new StringBuilder(repository);
                        if (refspec != null && !refspec.isEmpty()) {
                            remoteBranch.append(" ").append(String.join(" ", refspec));
                        }
                        trace.remoteBranch(remoteBranch.toString());
                    }
                    try {
                        // Arguments come out in the order push, then -u, --force and the remote,
                        // each only when set, followed by any refspecs.
                        ExecShell.Builder command = ExecShell.CustomShell.executeGit(directory.getRootDir())
                                .log(logFile)
                                .param("push")
                                .argIf(() -> "-u", setUpstream)
                                .argIf(() -> "--force", force)
                                .argIf(() -> Objects.requireNonNull(repository), repository != null);
                        if (repository != null && refspec != null) {
                            for (String ref : refspec) {
                                command.arg(ref);
                            }
                        } else if (setUpstream && repository == null) {
                            // With set-upstream but no explicit remote, push the current branch to 'origin'
                            try (Git gitRepo = Git.open(directory.getRootDir().toFile())) {
                                // Used as the refspec, so a -u push without a remote becomes "git
                                // push -u origin <current branch>".
                                String currentBranch = gitRepo.getRepository().getBranch();
                                command.arg("origin").arg(currentBranch);
                            } catch (IOException e) {
                                // Wrapping the I/O error routes it through the same failure
                                // handling as a failed git command.
                                throw new ExecShell.Failed(e);
                            }
                        }
                        // Runs git; a failing run surfaces as ExecShell.Failed and is handled by
                        // the catch below.
                        String result = command.readString();
                        pushedCount.getAndIncrement();
                        trace.record(Outcome.Succeeded);
                        return bar.recordSuccess(result);
                    } catch (ExecShell.Failed e) {
                        trace.record(Outcome.Failed);
                        LogUtils.logStackTrace(logFile, "git push failed with an exception", e);
                        // A failed push records the Failed outcome in the trace and points the
                        // user at the shared log.
                        return bar.recordFailed(e, () -> {
                        }, logFile);
                    } finally {
                        // Runs on success and on failure alike, reading the sample back from
                        // commandOutputDir and adding one row to the session CSV.
                        CommandTrace.appendCsv(traceFile, PushTrace.read(task.getOrganization().getId(), task.getFirstSpec(), commandOutputDir), traceTags.tags);
                    }
                });
            }

        }).describe(
                "Command output will be written to " +
                Hyperlinks.linkOrText(new Hyperlinks.Link("log", logFile), Links.link(logFile))
        );
    }

    @Override
    public final MultiTaskCommand.Completion complete() {
        // Runs before the summary is built, so the session's trace rows also reach the global
        // trace location.
        CommandTrace.copyToGlobal(traceFile, "push", sessionId);
        return MultiTaskCommand.Completion.builder()
                .withFinishMessage(MessageFormat.format(
                        "Pushed changes for {0,choice,0#0 repositories|1#1 repository|1<{0} repositories}.", pushedCount.get()))
                .addSteps(
                        Ansi.ansi()
                                .render("Run @|bold " + CommandName.get() + " exec /path/to/project -- gh pr create --title \"refactor: Title\" --body \"Description\"|@ to open a GitHub Pull Request"))
                .addSteps(
                        Ansi.ansi()
                                .render("Run @|bold " + CommandName.get() + " exec /path/to/project -- glab mr create --title \"refactor: Title\" --description \"Description\"|@ to open a GitLab Merge Request"))
                .withException(buildFailure(RepositoryWalker.class, "to push"))
                .build();
    }
}
