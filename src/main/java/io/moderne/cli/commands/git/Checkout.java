/*
 * Switches many repositories to one branch, optionally creating it, and can be limited to
 * repositories that have results in a selected recipe run. prepare() resolves the run filter, sets
 * up the log and trace paths, and registers a walking action whose visitRepository() checks out a
 * single repository. That action updates the shared counter and flag that complete() later reads
 * to build the summary, the warning and the next steps. Every repository that reaches the JGit
 * block adds one row to the session's trace CSV, whatever its outcome.
 */
package io.moderne.cli.commands.git;

import io.moderne.cli.CommandException;
import io.moderne.cli.CommandName;
import io.moderne.cli.OrganizationLockWriter;
import io.moderne.cli.RepositoryDirectory;
import io.moderne.cli.commands.RunFilter;
import io.moderne.cli.commands.TraceTags;
import io.moderne.cli.commands.task.MultiTaskCommand;
import io.moderne.cli.commands.task.OrganizationWalker;
import io.moderne.cli.commands.task.OrganizationWalkingCommand;
import io.moderne.cli.commands.task.RepositoryWalker;
import io.moderne.cli.commands.task.TaskResult;
import io.moderne.cli.trace.CheckoutTrace;
import io.moderne.cli.trace.CommandTrace;
import io.moderne.cli.trace.Outcome;
import io.moderne.cli.ui.Hyperlinks;
import io.moderne.cli.ui.Links;
import io.moderne.cli.ui.ModerneColors;
import io.moderne.cli.ui.SpecRenderer;
import io.moderne.cli.utils.FileUtils;
import io.moderne.cli.utils.LogUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import org.fusesource.jansi.Ansi;
import org.jspecify.annotations.Nullable;
import org.openrewrite.jgit.api.errors.GitAPIException;
import org.openrewrite.jgit.lib.Ref;

import picocli.CommandLine;

@CommandLine.Command(name = "checkout",
        header = "Performs the equivalent of @|bold git checkout|@ on multiple repositories.",
        description = "Rather than checking out one repository at a time, this operates on multiple repositories.")
public class Checkout extends OrganizationWalkingCommand {

    @CommandLine.Mixin
    public TraceTags traceTags;

    /**
     * Branch name to switch to, taken from the second positional parameter.
     */
    @CommandLine.Parameters(index = "1", description = "The branch to checkout.")
    String branch;

    /**
     * With -b or -B, a missing branch is created. Uncommitted changes also stop causing a skip.
     */
    @CommandLine.Option(names = {"-b", "-B"}, description = "Causes a new branch to be created as if git-branch were called and then checked out.")
    boolean createBranch;

    /**
     * Optional selection of a recipe run. When set, only repositories with a fix.patch in that run
     * are checked out.
     */
    @CommandLine.ArgGroup
    @Nullable
    RunFilter runFilter;

    /**
     * Incremented once per successful checkout and read only by complete() to choose the summary
     * and the next steps.
     */
    final AtomicInteger checkedOutCount = new AtomicInteger();
    /**
     * Set when at least one repository is skipped for uncommitted changes without -b. It is never
     * reset within one invocation.
     */
    boolean uncommittedChanges;
    /**
     * Run id of the selected recipe run, filled in prepare(). Null means repositories are not
     * filtered by run results.
     */
    @Nullable
    String recipeRunId;
    @Nullable
    Path logFile;
    Path traceFile;

    @Override
    public void prepare() {
        // The run must be selected before the walk starts, because the progress total and the
        // per-repository patch check both read the selection.
        if (runFilter != null) {
            runFilter.select(this);
            recipeRunId = runFilter.getSelected().getRunId();
        }
        // The log is shared by all repositories and truncated on each invocation. The trace CSV is
        // scoped to this session's id, so earlier sessions keep their own files.
        logFile = path.resolve(".moderne").resolve("git-checkout.log");
        traceFile = path.resolve(".moderne").resolve("checkout").resolve(sessionId).resolve("trace.csv");
        FileUtils.touchOrTruncate(logFile);
        // The progress total is the selected run's directory count when a filter is given, and
        // otherwise the number of distinct repositories.
        addWalkingAction(new OrganizationWalkingAction(this, "Executing " + ModerneColors.Purple.highlight("git checkout"), () -> runFilter != null ? runFilter.getSelected().countDirectories() : countDistinctRepositories()) {
            @Override
            public TaskResult visitRepository(RepositoryWalker repoWalker) {
                repoWalker.setStepFormatter(SpecRenderer.partitionlessGitStatus);
                return runStep(repoWalker, bar -> {
                    RepositoryDirectory repoDir = repoWalker.getDirectory();
                    if (!repoDir.isGitRepository()) {
                        return bar.recordSkipped("Skipped because this repository was synced without source code; git operations require a full clone");
                    }
                    // recipeRunId is non-null only when runFilter was set, so requireNonNull holds
                    // here. The repository is skipped if none of its partitions has a fix.patch in
                    // that run's output directory.
                    if (recipeRunId != null && repoWalker.getPartitions().stream().noneMatch(spec -> Files.exists(spec.getMaterialized().commandOutputDir(RepositoryDirectory.ModCommand.Run, Objects.requireNonNull(runFilter).getSelected().requireRunId()).resolve("fix.patch")))) {
                        return bar.recordSkipped("Skipped because there are no results to commit");
                    }
                    // The trace sample and its output directory always use the first partition,
                    // even when a later partition holds the patch.
                    RepositoryDirectory.Partition firstPartition = repoWalker.getFirstSpec().getMaterialized();
                    Path outputDir = firstPartition.commandOutputDir(RepositoryDirectory.ModCommand.Checkout, sessionId);
                    FileUtils.createDirectoriesIfNotExists(outputDir);
                    CheckoutTrace.Sample traceSample = CheckoutTrace.start(repoWalker.getOrganization(), repoWalker.getFirstSpec(), outputDir)
                            .branch(branch);

                    // Join in trace data from the last apply
                    Path commandOutputDir = firstPartition.latestCommandOutputDir(RepositoryDirectory.ModCommand.Apply);
                    // Apply trace data is merged only if the latest apply output directory exists
                    // and contains trace.json.
                    if (commandOutputDir != null && Files.exists(commandOutputDir.resolve("trace.json"))) {
                        traceSample.apply(repoWalker.getOrganization().getId(), repoWalker.getFirstSpec(), commandOutputDir);
                    }
                    LogUtils.logCommand(logFile, "git checkout " + branch, repoDir.getRootDir());
                    try (org.openrewrite.jgit.api.Git git = org.openrewrite.jgit.api.Git.open(repoDir.getRootDir().toFile())) {
                        // getBranch() gives the short name of the current branch, so a plain name
                        // like "main" compares directly.
                        if (git.getRepository().getBranch().equals(branch)) {
                            traceSample.record(Outcome.Skipped);
                            return bar.recordSkipped("Skipped because branch '" + branch + "' is already checked out");
                        } else if (GitUtils.hasUncommittedChanges(git) && !createBranch) {
                            uncommittedChanges = true;
                            traceSample.uncommittedChanges(true).record(Outcome.Skipped);
                            return bar.recordSkipped("Skipped because branch has uncommitted changes");
                        }

                        // Check whether the branch already exists locally
                        boolean branchExists = false;
                        // Only local heads are scanned, by matching the full ref name
                        // "refs/heads/<branch>".
                        for (Ref ref : git.branchList().call()) {
                            if (ref.getName().equals("refs/heads/" + branch)) {
                                branchExists = true;
                                break;
                            }
                        }
                        // For a branch that does not exist locally, creation happens only with -b.
                        // Otherwise the checkout depends on the name resolving, and a failure
                        // reaches the catch as a GitAPIException.
                        if (!branchExists) {
                            git.checkout()
                                    .setCreateBranch(createBranch)
                                    .setName(branch)
                                    .call();
                            checkedOutCount.getAndIncrement();
                            GitUtils.updateRepositories(repoWalker, git);
                            traceSample.record(Outcome.Succeeded);
                            return bar.recordSuccess("Switched to branch " + branch);
                        }
                        // For an existing local branch -b is ignored, so the branch is switched to
                        // rather than recreated.
                        git.checkout()
                                .setName(branch)
                                .call();
                        checkedOutCount.getAndIncrement();
                        GitUtils.updateRepositories(repoWalker, git);
                        traceSample.record(Outcome.Succeeded);
                        return bar.recordSuccess("Switched to branch " + branch);
                    } catch (IOException | GitAPIException e) {
                        traceSample.record(Outcome.Failed);
                        CommandException.Builder error = CommandException.builder("Failed to checkout branch")
                                .suggest(Ansi.ansi().render("Run @|bold git checkout %s|@ on %s", branch, repoDir.getRootDir()))
                                .cause(e);
                        LogUtils.logStackTrace(logFile, "git checkout failed with an exception", e);
                        return bar.recordFailed(error, logFile);
                    } finally {
                        // Runs after success, failure and the two skips inside the try. It reads
                        // the sample back from outputDir and appends it with the user's trace
                        // tags. Earlier skips return before the sample exists and add no row.
                        CommandTrace.appendCsv(traceFile, CheckoutTrace.read(repoWalker.getOrganization().getId(), repoWalker.getFirstSpec(), outputDir), traceTags.tags);
                    }
                });
            }

            @Override
            public TaskResult visitOrganizationEnd(OrganizationWalker orgWalker) {
                // After the organization's repositories are visited, the lock file is written
                // under path with the organization's etag, and then the default end handling runs.
                OrganizationLockWriter.writeLockFile(loadOrganization(), orgWalker.getOrganization(), orgWalker.getEtag(), path);
                return super.visitOrganizationEnd(orgWalker);
            }
        }).describe("Command output will be written to " + Hyperlinks.linkOrText(new Hyperlinks.Link("log", logFile), Links.link(logFile)));
    }

    @Override
    public MultiTaskCommand.Completion complete() {
        // The warning fires only when nothing was checked out, some repository was skipped for
        // uncommitted changes, and -b was not given.
        if (checkedOutCount.get() == 0 && uncommittedChanges && !createBranch) {
            setWarning(CommandException.builder("You are trying to checkout an existing branch with uncommitted changes, do you mean to create a new branch instead?")
                    .showStack(false)
                    .showCause(false)
                    .suggest(Ansi.ansi().render("use @|bold %s git checkout %s %s -b %s|@",
                            CommandName.get(),
                            path,
                            branch,
                            Optional.ofNullable(runFilter).map(RunFilter::toString).orElse("<recipe-run-id>")
                    ))
                    .build());
        }
        // Run reference used in the suggested follow-up commands. It falls back to the literal
        // "--last-recipe-run" when no filter was given.
        String lastRecipeRunId = Optional.ofNullable(runFilter).map(RunFilter::toString).map(String::valueOf).orElse(
                "--last-recipe-run");
        // The choice pattern gives "0 repositories" for 0, "1 repository" for 1, and "5
        // repositories" for 5. The apply step also needs -b, at least one checkout, a run filter
        // and no uncommitted-change skip. The commit step needs only a checkout and a filter.
        return MultiTaskCommand.Completion.builder()
                .summary(MessageFormat.format("Checked out {0,choice,0#0 repositories|1#1 repository|1<{0} repositories}.", checkedOutCount.get()))
                .addStepsIf(createBranch && checkedOutCount.get() > 0 && runFilter != null && !uncommittedChanges,
                        Ansi.ansi().render("Run @|bold %s git apply %s %s|@ to apply the changes", CommandName.get(), path, lastRecipeRunId))
                .addStepsIf(checkedOutCount.get() > 0 && runFilter != null,
                        Ansi.ansi().render("Commit your changes using @|bold %s git commit %s -m \"commit message\" %s|@.", CommandName.get(), path, lastRecipeRunId))
                .failure(buildFailure(RepositoryWalker.class, "to checkout"))
                .build();
    }
}
