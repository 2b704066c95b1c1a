/*
 * Commits staged changes with one message in every repository that has recipe results in a
 * required, selected run, and can sign the commit with GPG. prepare() selects the run first; the
 * progress total, the patch check and the choice of partition all depend on that selection. Each
 * repository that reaches JGit gets a trace sample that joins the latest add or apply trace, and
 * the finally block appends it as a CSV row. complete() copies the session's trace CSV to the
 * global store and suggests push commands when anything was committed.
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
import io.moderne.cli.trace.CommandTrace;
import io.moderne.cli.trace.CommitTrace;
import io.moderne.cli.trace.Outcome;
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
import java.util.concurrent.atomic.AtomicInteger;

import org.fusesource.jansi.Ansi;
import org.jspecify.annotations.Nullable;
import org.openrewrite.jgit.api.CommitCommand;
import org.openrewrite.jgit.api.errors.CanceledException;
import org.openrewrite.jgit.api.errors.EmptyCommitException;
import org.openrewrite.jgit.api.errors.ServiceUnavailableException;

import picocli.CommandLine;

@CommandLine.Command(name = "commit",
        header = "Performs the equivalent of @|bold git commit|@ on multiple repositories.",
        description = "Rather than applying one commit at a time, this operates on multiple repositories.")
public class Commit extends OrganizationWalkingCommand {
    @CommandLine.Mixin
    public TraceTags traceTags;

    /**
     * Required by picocli, so the commit message is never null when visitRepository runs.
     */
    @CommandLine.Option(names = {"-m", "--message"},
            required = true,
            description = "The commit message to use.")
    String message;

    @CommandLine.Option(names = "--allow-empty", description = "Whether or not to allow making empty commits.")
    boolean allowEmpty;

    /**
     * Asks for signing when neither --no-gpg-sign nor a key path is given. The signing then
     * follows the repository's own setup.
     */
    @CommandLine.Option(names = {"-S", "--gpg-sign"},
            description = "GPG sign the commit. Uses the local GPG keyring, or a key file if @|bold --gpg-private-key-path|@ is provided.")
    boolean gpgSign;

    @CommandLine.Option(names = "--no-gpg-sign",
            description = "Override @|bold commit.gpgsign|@ configuration and create an unsigned commit.")
    boolean noGpgSign;

    /**
     * A key path takes precedence over --gpg-sign, and the commit is signed in memory with this
     * key instead of the keyring.
     */
    @CommandLine.Option(names = "--gpg-private-key-path",
            description = "Path to an armored PGP private key file for signing. Implies @|bold --gpg-sign|@.")
    @Nullable
    Path gpgPrivateKeyPath;

    @CommandLine.Option(names = "--gpg-passphrase-path",
            description = "Path to a file containing the passphrase for the GPG private key.")
    @Nullable
    Path gpgPassphrasePath;

    /**
     * multiplicity "1" makes picocli require a run selection, so this field is set before
     * prepare() runs.
     */
    @SuppressWarnings("NotNullFieldNotInitialized")
    @CommandLine.ArgGroup(multiplicity = "1")
    RunFilter runFilter;

    /**
     * Counts successful commits. complete() reads it for the summary and to decide whether push
     * steps are shown.
     */
    final AtomicInteger committedCount = new AtomicInteger();
    @Nullable
    Path logFile;
    @SuppressWarnings("NotNullFieldNotInitialized")
    Path traceFile;

    @Override
    public void prepare() {
        // Must run before the walking action is added, because every later requireRunId() and
        // countDirectories() call reads this selection.
        runFilter.selectRequired(this);
        logFile = path.resolve(".moderne").resolve("git-commit.log");
        // Each session writes its own trace CSV, which complete() copies to the global location.
        traceFile = path.resolve(".moderne").resolve("commit").resolve(sessionId).resolve("trace.csv");
        FileUtils.touchOrTruncate(logFile);
        addWalkingAction(new OrganizationWalkingAction(this, "Executing " + ModerneColors.Purple.highlight("git commit"), () -> runFilter.getSelected().countDirectories()) {
            @Override
            public TaskResult visitRepository(RepositoryWalker repoWalker) {
                repoWalker.setStepFormatter(SpecRenderer.partitionlessGitStatus);
                return runStep(repoWalker, bar -> {
                    RepositoryDirectory repoDir = repoWalker.getDirectory();

                    // Skip-only clones have no working tree, so they return before any trace
                    // sample is created and add no CSV row.
                    if (!repoDir.isGitRepository()) {
                        return bar.recordSkipped("Skipped because this repository was synced without source code; git operations require a full clone");
                    }

                    // A repository counts as having results only if some partition has a fix.patch
                    // in the selected run's Run output directory.
                    if (repoWalker.getPartitions().stream().noneMatch(spec -> Files.exists(spec.getMaterialized().commandOutputDir(RepositoryDirectory.ModCommand.Run, runFilter.getSelected().requireRunId()).resolve("fix.patch")))) {
                        return bar.recordSkipped("Skipped because there are no recipe results to commit");
                    }

                    // Chooses the first partition that actually has a patch, so the commit output
                    // and the joined traces come from a partition with results. The first spec is
                    // only a fallback.
                    RepositoryDirectory.Partition firstPartition = repoWalker.getPartitions().stream()
                            .filter(spec -> Files.exists(spec.getMaterialized().commandOutputDir(RepositoryDirectory.ModCommand.Run, runFilter.getSelected().requireRunId()).resolve("fix.patch")))
                            .map(RepositorySpec::getMaterialized)
                            .findFirst()
                            .orElse(repoWalker.getFirstSpec().getMaterialized());

                    Path outputDir = firstPartition.commandOutputDir(RepositoryDirectory.ModCommand.Commit, sessionId);
                    FileUtils.createDirectoriesIfNotExists(outputDir);
                    CommitTrace.Sample traceSample = CommitTrace.start(repoWalker.getOrganization(), repoWalker.getFirstSpec(), outputDir);

                    // Join in trace data from the last add, or else the last apply
                    Path addOutputDir = firstPartition.latestCommandOutputDir(RepositoryDirectory.ModCommand.Add);
                    if (addOutputDir != null && Files.exists(addOutputDir.resolve("trace.json"))) {
                        traceSample.add(repoWalker.getOrganization().getId(), repoWalker.getFirstSpec(), addOutputDir);
                    } else {
                        Path applyOutputDir = firstPartition.latestCommandOutputDir(RepositoryDirectory.ModCommand.Apply);
                        if (applyOutputDir != null && Files.exists(applyOutputDir.resolve("trace.json"))) {
                            traceSample.apply(repoWalker.getOrganization().getId(), repoWalker.getFirstSpec(), applyOutputDir);
                        }
                    }

                    LogUtils.logCommand(logFile, "git commit", repoDir.getRootDir());

                    try (org.openrewrite.jgit.api.Git git = org.openrewrite.jgit.api.Git.open(repoDir.getRootDir().toFile())) {
                        // The current branch is recorded before committing, so a failed commit
                        // still shows the branch it targeted.
                        traceSample.branch(git.getRepository().getBranch());
                        CommitCommand commitCommand = git.commit()
                                .setMessage(message)
                                .setAllowEmpty(allowEmpty);

                        // The signing options are applied in a fixed order of precedence.
                        // --no-gpg-sign wins over everything, then --gpg-private-key-path, then
                        // --gpg-sign. With none of them, setSign is not called.
                        if (noGpgSign) {
                            commitCommand.setSign(false);
                        } else if (gpgPrivateKeyPath != null) {
                            // The passphrase file is read whole, with leading and trailing
                            // whitespace stripped, so a trailing newline is not part of the
                            // passphrase. Without a path the passphrase is null.
                            char[] passphrase = gpgPassphrasePath != null
                                    ? Files.readString(gpgPassphrasePath).strip().toCharArray()
                                    : null;
                            commitCommand.setSign(true);
                            commitCommand.setGpgSigner(InMemoryGpgSigner.fromArmoredKeyFile(gpgPrivateKeyPath, passphrase));
                        } else if (gpgSign) {
                            commitCommand.setSign(true);
                        }

                        // Exceptions thrown here are sorted by the catches below. The specific
                        // GitAPIException subtypes come before IOException and the final
                        // Throwable.
                        commitCommand.call();

                        committedCount.incrementAndGet();
                        GitUtils.updateRepositories(repoWalker, git);
                        traceSample.record(Outcome.Succeeded);
                        return bar.recordSuccess("Committed changes.");
                    } catch (EmptyCommitException e) {
                        traceSample.record(Outcome.Failed);
                        LogUtils.logStackTrace(logFile, "git commit failed with an exception", e);
                        return bar.recordFailed(CommandException.builder("There are no staged changes for this repository")
                                        .cause(e)
                                        .suggest(
                                                "Run @|bold " + CommandName.get() + " git add|@ to stage changes",
                                                "Run @|bold " + CommandName.get() + " git commit --allow-empty|@ to allow for empty commits to be created"
                                        ).showStack(true),
                                () -> {
                                }, logFile);
                    } catch (ServiceUnavailableException e) {
                        traceSample.record(Outcome.Failed);
                        LogUtils.logStackTrace(logFile, "git commit GPG signing failed", e);
                        return bar.recordFailed(CommandException.builder("GPG signing is configured but no signing service is available")
                                        .cause(e)
                                        .suggest(
                                                "Provide a GPG private key with @|bold --gpg-private-key-path|@",
                                                "Disable GPG signing with @|bold --no-gpg-sign|@"
                                        ),
                                () -> {
                                }, logFile);
                    } catch (CanceledException e) {
                        traceSample.record(Outcome.Failed);
                        LogUtils.logStackTrace(logFile, "git commit GPG signing was cancelled", e);
                        return bar.recordFailed(CommandException.builder("GPG signing failed")
                                        .cause(e)
                                        .suggest(
                                                "Provide a passphrase with @|bold --gpg-passphrase-path|@",
                                                "Disable GPG signing with @|bold --no-gpg-sign|@"
                                        ),
                                () -> {
                                }, logFile);
                    } catch (IOException e) {
                        traceSample.record(Outcome.Failed);
                        LogUtils.logStackTrace(logFile, "git commit failed with an exception", e);
                        return bar.recordFailed(CommandException.builder("Git metadata missing or corrupt")
                                        .cause(e),
                                () -> {
                                }, logFile);
                    } catch (Throwable e) {
                        traceSample.record(Outcome.Failed);
                        LogUtils.logStackTrace(logFile, "git commit failed with an exception", e);
                        return bar.recordFailed(e, () -> {
                        }, logFile);
                    } finally {
                        // Appends this repository's trace row whichever branch of the try/catch
                        // returned, using the same outputDir as the sample.
                        CommandTrace.appendCsv(traceFile, CommitTrace.read(
                                repoWalker.getOrganization().getId(),
                                repoWalker.getFirstSpec(),
                                outputDir), traceTags.tags);
                    }
                });
            }

            @Override
            public TaskResult visitOrganizationEnd(OrganizationWalker orgWalker) {
                OrganizationLockWriter.writeLockFile(loadOrganization(), orgWalker.getOrganization(), orgWalker.getEtag(), path);
                return super.visitOrganizationEnd(orgWalker);
            }
        }).describe("Command output will be written to " + Hyperlinks.linkOrText(new Hyperlinks.Link("log", logFile), Links.link(logFile)));
    }

    @Override
    public MultiTaskCommand.Completion complete() {
        // Copies the session CSV to the global trace store under the "commit" name before the
        // summary is built.
        CommandTrace.copyToGlobal(traceFile, "commit", sessionId);

        // For example, 0 commits gives "0 repositories" and hides both push steps. 2 commits gives
        // "2 repositories" and shows them, with the run filter rendered by its toString().
        return MultiTaskCommand.Completion.builder()
                .summary(MessageFormat.format("Committed changes for {0,choice,0#0 repositories|1#1 repository|1<{0} repositories}.", committedCount.get()))
                .addStepsIf(committedCount.get() > 0, Ansi.ansi().render("Run @|bold %s git push %s %s|@ to push the changes to your remote repository", CommandName.get(), path, runFilter))
                .addStepsIf(committedCount.get() > 0, Ansi.ansi().render("Run @|bold %s git push %s %s --set-upstream|@ to push and track the changes to your remote repository", CommandName.get(), path, runFilter))
                .failure(buildFailure(RepositoryWalker.class, "to commit"))
                .build();
    }
}
