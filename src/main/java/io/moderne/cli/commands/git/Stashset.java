/*
 * Moves uncommitted changes across many git repositories through one shared stash file kept in the
 * Moderne configuration directory's "stash" folder. Push walks each repository and runs git stash
 * push where there are changes. It appends a "repository=commit hash" line to a file named by a
 * random id, then drops the entry from git's own stash list. Apply loads such a file as
 * properties, looks up each walked repository by its string form, and runs git stash apply with
 * the recorded hash. In both commands, prepare sets up the log and the walking action before the
 * walk, and complete reports counts and failures after it.
 */
package io.moderne.cli.commands.git;

import io.moderne.cli.CommandException;
import io.moderne.cli.ExecShell;
import io.moderne.cli.IdGenerator;
import io.moderne.cli.RepositoryDirectory;
import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.commands.task.MultiTaskCommand;
import io.moderne.cli.commands.task.OrganizationWalkingCommand;
import io.moderne.cli.commands.task.RepositoryWalker;
import io.moderne.cli.commands.task.TaskResult;
import io.moderne.cli.config.ConfigurationDirectory;
import io.moderne.cli.ui.Hyperlink;
import io.moderne.cli.ui.Links;
import io.moderne.cli.ui.ModerneColors;
import io.moderne.cli.ui.TaskStatus;
import io.moderne.cli.utils.FileUtils;
import io.moderne.cli.utils.LogUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.text.MessageFormat;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import org.jspecify.annotations.Nullable;
import org.openrewrite.internal.StringUtils;
import org.openrewrite.jgit.api.Git;
import org.openrewrite.jgit.api.errors.GitAPIException;

import picocli.CommandLine;

/**
 * Parent command with no behavior of its own here; picocli routes the work to the Apply or Push
 * subcommand.
 */
@CommandLine.Command(
        name = "stashset",
        aliases = "atomicstash",
        header = "Performs the equivalent of @|bold git stash|@ on multiple repositories.",
        description = "Rather than applying one stash at a time, this operates on multiple repositories.\n" +
                      "\n" +
                      "This command does not affect the stash log of the repository, but rather stores the otherwise untracked commit in a multi-repository stash file in Moderne configuration, so the whole 'stashset' can be applied at once atomically.",
        subcommands = {Stashset.Apply.class, Stashset.Push.class}
)
public class Stashset extends StandardCommand {

    @CommandLine.Command(
            name = "apply",
            header = "Performs the equivalent of @|bold git stash apply|@ on multiple repositories.",
            description = {""},
            descriptionHeading = " "
    )
    public static class Apply extends OrganizationWalkingCommand {

        // Used as the file name under the stash folder exactly as given, with no suffix added, so
        // it must name the full file such as "abc.stash"; when omitted, prepare picks a file
        // itself.
        @CommandLine.Parameters(index = "1", description = "The stash ref to apply.", arity = "0..1")
        @Nullable String ref;

        @CommandLine.Option(names = "--force", description = "Pop the stash after applying it, regardless of whether it made a change.")
        boolean force;

        // Incremented from the per-repository visit callbacks and read in complete, which uses it
        // both for the summary and to decide whether the stash file is deleted.
        final AtomicInteger appliedCount = new AtomicInteger(0);
        // Keys are repository names in the same string form Push writes, values are stash commit
        // hashes; filled once in prepare before any repository is visited.
        final Properties stashEntries = new Properties();

        private Path stashFile;

        @Nullable
        Path applyLog;

        @Override
        protected final void prepare() {
            // Truncated at the start of each run, so the log holds only this run's git output and
            // stack traces.
            applyLog = path.resolve(".moderne").resolve("git-stash-apply.log");
            FileUtils.touchOrTruncate(applyLog);

            Apply apply = this;

            Path stashPath = ConfigurationDirectory.dotModerne().resolve("stash");
            Path stash = null;
            if (apply.ref != null) {
                stash = stashPath.resolve(apply.ref);
            } else {
                if (Files.exists(stashPath)) {
                    // listFiles returns null when the path is not a readable directory, which this
                    // turns into a NullPointerException instead of a silent empty loop.
                    for (File stashFile : Objects.requireNonNull(stashPath.toFile().listFiles())) {
                        if (stashFile.getName().endsWith(".stash")) {
                            // Keeps the ".stash" file with the greatest name by String comparison;
                            // for example, with "a1.stash" and "b2.stash" present, "b2.stash" is
                            // chosen, and files without the suffix are ignored.
                            if (stash == null || stash.toFile().getName().compareTo(stashFile.getName()) < 0) {
                                stash = stashFile.toPath();
                            }
                        }
                    }
                }
            }
            // Reached only without a ref, when the folder is missing or holds no ".stash" file; a
            // given ref is not checked here, so a missing file fails when it is opened below.
            if (stash == null) {
                throw new CommandException("No stash found");
            }
            // Kept in a field so complete can delete this exact file after the walk.
            this.stashFile = stash;

            // Properties parsing treats the "#" header line Push writes as a comment, leaving only
            // the repository-to-hash pairs.
            try (InputStream inputStream = Files.newInputStream(stashFile)) {
                this.stashEntries.load(inputStream);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }

            // The repository count from countDistinctRepositories sizes the progress display for
            // this action.
            addWalkingAction(new OrganizationWalkingAction(this, "Executing " + ModerneColors.Purple.highlight("git stash apply"), this::countDistinctRepositories) {
                @Override
                public TaskResult visitRepository(RepositoryWalker task) {
                    task.setStatus(TaskStatus.INDETERMINATE);
                    return runStep(task, bar -> {
                        RepositoryDirectory repository = task.getRepositoryDirectory();
                        // Repositories synced without a working git clone cannot run git stash, so
                        // they are skipped rather than failed.
                        if (!repository.isGitRepository()) {
                            return bar.recordSkipped("Skipped because this repository was synced without source code; git operations require a full clone");
                        }

                        try {
                            // A repository absent from the stash file yields null and is skipped
                            // below, so applying a file to a different set of repositories touches
                            // only the overlap.
                            String hash = Apply.this.stashEntries.getProperty(task.toString());
                            if (hash != null) {
                                bar.intermediateResult("Applying stash entry " + hash);
                                // Applies by commit hash rather than stash@{n}, because Push
                                // dropped the entry from the repository's stash list; any
                                // exception from the run is caught below and recorded as a
                                // failure.
                                ExecShell.CustomShell.executeGit(repository.getRootDir())
                                        .log(Apply.this.applyLog)
                                        .params("stash", "apply", hash)
                                        .readString();

                                // Only successful applies are counted. A count above zero is what
                                // lets complete remove the stash file when no repository failed.
                                appliedCount.incrementAndGet();

                                return bar.recordSuccess("Stashed changes applied");
                            }
                            return bar.recordSkipped("Skipped because no stashed changes were found");
                        } catch (Exception e) {
                            //noinspection ConstantConditions
                            LogUtils.logStackTrace(applyLog, "git stash apply failed with an exception", e);
                            // The failure points to the apply log, where the stack trace was just
                            // written.
                            return bar.recordFailed(e, () -> {
                            }, applyLog);
                        }
                    });
                }
            }).note(
                    "Command output will be written to " + Hyperlink.render(new Hyperlink.LinkTarget("log", applyLog), Links.link(applyLog))
            );
        }

        @Override
        public final MultiTaskCommand.Completion complete() {
            // The file is deleted once a repository applied and none failed. Otherwise, without
            // --force, it is kept, so the same stash can be applied again.
            CommandException.Builder failure = buildFailure(RepositoryWalker.class, "to apply stashed changes");
            // For example, three repositories with two applied and one failed give a non-null
            // failure, so the file is kept unless --force; zero applied with no failures also
            // keeps it.
            if ((appliedCount.get() > 0 && failure == null) || force) {
                // Remove the stash file once it was applied, or when --force was used
                FileUtils.deleteIfExists(stashFile);
            }

            return MultiTaskCommand.Completion.builder()
                    .message(MessageFormat.format("Applied stashed changes to {0,choice,0#0 repositories|1#1 repository|1<{0} repositories}.", appliedCount.get()))
                    .exception(failure)
                    .build();
        }
    }


    @CommandLine.Command(
            name = "push",
            header = "Performs the equivalent of @|bold git stash push|@ on multiple repositories.",
            description = {""},
            descriptionHeading = " "
    )
    public static class Push extends OrganizationWalkingCommand {

        // Affects both the decision to stash, which then also counts untracked files, and the -u
        // flag passed to git stash push.
        @CommandLine.Option(names = {"-u", "--include-untracked"}, description = "Include untracked files.")
        boolean includeUntracked;

        // One id per command run, so every repository stashed in this run appends to the same
        // file.
        final String stashId = IdGenerator.randomId();
        final AtomicInteger stashedCount = new AtomicInteger(0);

        @Nullable
        Path pushLog;

        @Override
        protected final void prepare() {
            // Truncated at each run, like Apply's log.
            pushLog = path.resolve(".moderne").resolve("git-stash-push.log");
            FileUtils.touchOrTruncate(pushLog);

            addWalkingAction(new OrganizationWalkingAction(this, "Executing " + ModerneColors.Purple.highlight("git stash push"), this::countDistinctRepositories) {
                @Override
                public TaskResult visitRepository(RepositoryWalker task) {
                    return runStep(task, bar -> {
                        RepositoryDirectory repository = task.getRepositoryDirectory();
                        if (!repository.isGitRepository()) {
                            return bar.recordSkipped("Skipped because this repository was synced without source code; git operations require a full clone");
                        }
                        try (Git git = Git.open(repository.getRootDir().toFile())) {
                            // Only create a stash if there are uncommitted changes or (if includeUntracked) untracked files
                            if (GitUtils.hasUncommittedChanges(git) || (includeUntracked && GitUtils.hasUntrackedFiles(git))) {
                                // Pushes onto the repository's own stash first; the resulting
                                // commit is then read back and recorded.
                                ExecShell.CustomShell.executeGit(repository.getRootDir())
                                        .log(pushLog)
                                        .params("stash", "push")
                                        .argIf(() -> "-u", includeUntracked)
                                        .readString();
                                // stash@{0} is the commit just pushed, and its hash is what Apply
                                // later passes to git stash apply; a blank result skips recording
                                // and leaves git's stash entry in place.
                                String commitHash = ExecShell.CustomShell.executeGit(repository.getRootDir())
                                        .params("rev-parse", "stash@{0}")
                                        .readString().trim();
                                if (!StringUtils.isBlank(commitHash)) {
                                    Path moderne = ConfigurationDirectory.dotModerne().resolve("stash");
                                    FileUtils.createDirectoriesIfNotExists(moderne);
                                    Path stashFile = moderne.resolve(stashId + ".stash");
                                    // Locks the Push instance so that, when visits run in
                                    // parallel, only one of them writes the "# path" header when
                                    // the file is first created.
                                    synchronized (Push.this) {
                                        if (!Files.exists(stashFile)) {
                                            Files.writeString(stashFile, "# " + Push.this.path + "\n", StandardOpenOption.CREATE);
                                        }
                                    }

                                    // One "repository=hash" line per repository, in the property
                                    // format Apply reads back.
                                    Files.writeString(stashFile, task + "=" + commitHash + "\n", StandardOpenOption.APPEND);

                                    bar.intermediateResult("Created stash entry " + commitHash);
                                    // Runs only after the entry is written, so the stash log entry
                                    // is dropped only once its stash reference is saved.
                                    ExecShell.CustomShell.executeGit(repository.getRootDir())
                                            .log(pushLog)
                                            .params("stash", "drop")
                                            .readString();

                                    // Counted only after the drop succeeds, so the summary
                                    // reflects repositories whose changes now live only in the
                                    // stash file.
                                    stashedCount.incrementAndGet();
                                    return bar.recordSuccess("Stashed changes");
                                }
                            }

                            return bar.recordSkipped("Skipped because there were no changes to stash");
                        } catch (GitAPIException | IOException e) {
                            // Git.open and the file writes throw these, and they are reported with
                            // a short message only; other exceptions get a full stack trace in the
                            // push log.
                            return bar.recordFailed("Failed to read git metadata: " + e.getMessage());
                        } catch (Exception e) {
                            //noinspection ConstantConditions
                            LogUtils.logStackTrace(pushLog, "git stash push failed with an exception", e);

                            return bar.recordFailed(e);
                        }
                    });
                }
            }).note(
                    "Command output will be written to " + Hyperlink.render(new Hyperlink.LinkTarget("log", pushLog), Links.link(pushLog))
            );
        }

        @Override
        public final MultiTaskCommand.Completion complete() {
            // Unlike Apply, nothing is cleaned up here; the stash file stays for a later apply.
            return MultiTaskCommand.Completion.builder()
                    .message(MessageFormat.format("Stashed changes for {0,choice,0#0 repositories|1#1 repository|1<{0} repositories}.", stashedCount.get()))
                    .exception(buildFailure(RepositoryWalker.class, "to stash changes"))
                    .build();
        }
    }
}
