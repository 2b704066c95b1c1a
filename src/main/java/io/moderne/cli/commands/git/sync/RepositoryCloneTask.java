/*
 * Clones one repository described by a spec into its materialized directory as a task step,
 * holding a lock per repository id so concurrent tasks for the same id run one after another. run
 * skips when a git repository already exists. Otherwise cloneRepository initializes an empty
 * repository, adds origin from the primary and then each alternate clone URI until a fetch
 * succeeds, checks that the branch exists on the remote, and checks it out. With no changeset the
 * spec is refreshed from the checked-out repository; with one, a checkout task moves to it. Every
 * run appends the sync trace to a CSV file.
 */
package io.moderne.cli.commands.git.sync;

import io.moderne.cli.CommandException;
import io.moderne.cli.ExecShell;
import io.moderne.cli.RepositoryDirectory;
import io.moderne.cli.commands.task.TaskProgressBar;
import io.moderne.cli.commands.task.TaskResult;
import io.moderne.cli.config.DurationProperty;
import io.moderne.cli.trace.CommandTrace;
import io.moderne.cli.trace.Outcome;
import io.moderne.cli.trace.SyncTrace;
import io.moderne.cli.ui.Links;
import io.moderne.cli.ui.SpecRenderer;
import io.moderne.cli.utils.FileUtils;
import io.moderne.cli.utils.LogUtils;
import io.moderne.organizations.Organization;
import io.moderne.organizations.RepositoryId;
import io.moderne.organizations.RepositorySpec;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

import org.jspecify.annotations.Nullable;
import org.openrewrite.internal.StringUtils;

public class RepositoryCloneTask extends RepositoryGitTask {
    /**
     * Limits the fetch and checkout git invocations; getDefault is overridden so the default is
     * ten minutes.
     */
    public static final DurationProperty cloneTimeout = new DurationProperty(
            "clone.timeout",
            Duration.ofMinutes(1),
            Duration.ofDays(1)
    ) {
        @Override
        public Object getDefault() {
            return Duration.ofMinutes(10);
        }
    };

    private final CloneOptions cloneOptions;

    private final Path traceCsv;

    private final Path syncOutputDir;

    /**
     * Passed unchanged to CommandTrace.appendCsv, so it may be null there too.
     */
    private final @Nullable Map<String, String> traceTags;

    /**
     * The lock map is shared by all task instances, so it serializes every run for a repository id.
     */
    private static final Map<RepositoryId, ReentrantLock> locks = new ConcurrentHashMap<>();

    public RepositoryCloneTask(Organization<RepositoryDirectory.Partition> org,
                               RepositorySpec<RepositoryDirectory.Partition> repositorySpec,
                               CloneOptions cloneOptions, Path traceCsv, Path syncOutputDirectory,
                               @Nullable Map<String, String> traceTags) {
        super(org, repositorySpec);
        this.cloneOptions = cloneOptions;
        this.traceCsv = traceCsv;
        this.syncOutputDir = syncOutputDirectory;
        this.traceTags = traceTags;
    }

    /**
     * Returns a skipped, success or failed result. Any Throwable, including a CommandException
     * from cloneRepository, becomes a failed result rather than propagating to the caller.
     */
    @Override
    public TaskResult run(TaskProgressBar progressBar) {
        SyncTrace.Sample sample = SyncTrace.start(organization, syncOutputDir);
        RepositoryDirectory directory = spec.getMaterialized().getDirectory();
        Path cloneInto = directory.getRootDir();

        // only let one task run for each repository id at a time
        ReentrantLock lock = locks.computeIfAbsent(spec.getId(), id -> new ReentrantLock());
        // Taken before the try, so the finally block only unlocks a lock this thread holds.
        lock.lock();
        try {
            // Because this check runs under the lock, two tasks for the same id cannot both see no
            // repository and both clone into one directory.
            if (directory.isGitRepository()) {
                return progressBar.recordSkipped("Repository already exists",
                        () -> sample.record(Outcome.Skipped, spec));
            }
            cloneRepository(spec, cloneOptions, cloneInto, sample, syncOutputDir);

            // With no changeset, the spec is rebuilt from the clone: the branch actually checked
            // out and the HEAD commit, whose first seven characters are shown.
            if (spec.getChangeset() == null) {
                spec = updateFromGitRepository();
                return progressBar.recordSuccess("Checked out %s on branch %s".formatted(
                        Objects.requireNonNull(spec.getChangeset()).substring(0, 7),
                        spec.getId().getBranch()), () -> sample.recordSuccess(spec));
            } else {
                // Success is recorded before the checkout task runs; that task then reports its
                // own result through the same progress bar.
                sample.recordSuccess(spec);
                return new RepositoryCheckoutTask(organization, spec, syncOutputDir).run(progressBar);
            }
        } catch (Throwable t) {
            return progressBar.recordFailed(t, () -> sample.recordFailed(spec));
        } finally {
            lock.unlock();
            // Runs after unlock on every path, including skipped and failed runs; requireNonNull
            // throws if SyncTrace.read returns nothing.
            CommandTrace.appendCsv(
                    traceCsv,
                    Objects.requireNonNull(SyncTrace.read(syncOutputDir)),
                    traceTags
            );
        }
    }

    /**
     * Precondition: cloneInto is absent, or a directory holding at most .DS_Store and .moderne.
     * Returns the last clone URI tried; run ignores it. On any CommandException the .git directory
     * is deleted, so a later run does not see a half-made repository.
     */
    private static String cloneRepository(RepositorySpec<RepositoryDirectory.Partition> repositorySpec, CloneOptions cloneOptions, Path cloneInto, SyncTrace.Sample trace, Path syncOutputDir) {
        try {
            if (Files.exists(cloneInto)) {
                File file = cloneInto.toFile();
                if (file.isDirectory()) {
                    // listFiles returns null on an I/O error, and requireNonNull turns that into a
                    // NullPointerException, which the CommandException handler below does not
                    // catch.
                    for (File f : Objects.requireNonNull(file.listFiles())) {
                        // .moderne is matched ignoring case and .DS_Store exactly; a directory
                        // holding only ".Moderne" passes, one holding "README" is rejected.
                        if (!f.getName().equals(".DS_Store") /*Ignore .DS_Store which may be present on macOS*/
                                && !f.getName().equalsIgnoreCase(".moderne")) {
                            throw new CommandException("Cloning is only allowed in empty or non-existent directories");
                        }
                    }
                } else {
                    throw new CommandException("The clone destination must be a directory");
                }
            } else {
                FileUtils.createDirectoriesIfNotExists(cloneInto);
            }
            Path log = SyncTrace.syncLog(syncOutputDir);
            // The log's parent is created so git can write to it before anything else has.
            FileUtils.createDirectoriesIfNotExists(log.getParent());
            // An empty repository is initialized first; the remote is attached separately below so
            // each candidate URI can be tried against the same repository.
            int returnCode = ExecShell.CustomShell.executeGit(cloneInto)
                    .log(log)
                    .params("init")
                    .run();
            if (returnCode != 0) {
                throw new CommandException("The clone failed",
                        "Examine the log at " + Links.link(log)
                );
            }

            List<String> uris = new ArrayList<>();
            uris.add(repositorySpec.getCloneUri());
            uris.addAll(repositorySpec.getAlternateCloneUris());

            String branch = repositorySpec.getId().getBranch();
            String usedUri = "no clone uri";
            // The log accumulates output from every attempt, not just the last one.
            for (String uri : uris) {
                usedUri = uri;
                trace.cloneUri(uri);
                // A failing remote add stops the clone at once instead of moving to the next URI.
                returnCode = ExecShell.CustomShell.executeGit(cloneInto)
                        .log(log)
                        .params("remote", "add", "origin", uri)
                        .run();
                if (returnCode != 0) {
                    throw new CommandException("The clone failed",
                            "Examine the log at " + Links.link(log)
                    );
                }
                try {
                    // The default branch is looked up only until one attempt resolves it; later
                    // URIs reuse it. A symref-less remote with no commits throws CommandException
                    // here, which this loop does not catch.
                    if (branch == null) {
                        branch = resolveDefaultBranch(cloneInto, log);
                    }
                    // With singleBranch only the resolved branch is fetched; otherwise every
                    // branch of origin is fetched.
                    if (cloneOptions.singleBranch) {
                        fetchBranch(cloneOptions, cloneInto, log, branch);
                    } else {
                        fetchBranch(cloneOptions, cloneInto, log, null);
                    }
                } catch (ExecShellFailedException e) {
                    // Clean up for when we try the next clone URI
                    ExecShell.CustomShell.executeGit(cloneInto)
                            .log(log)
                            .params("remote", "remove", "origin")
                            .run();
                    // Keeps the failing exit code: with two URIs where both fetches exit 128,
                    // returnCode ends as 128; if the second succeeds, it stays 0 from its remote
                    // add.
                    returnCode = e.exitCode;
                    continue;
                }
                // Stops at the first URI whose fetch succeeds.
                break;
            }
            if (returnCode != 0) {
                // Scans the whole log for a not-found message; credentials are redacted from the
                // URIs before they appear in the error.
                if (isRepositoryNotFound(log)) {
                    String redacted = LogUtils.redactUrlCredentials(String.join(", ", uris));
                    throw new CommandException(uris.size() == 1
                            ? "Repository not found at " + redacted
                            : "Repository not found at any of: " + redacted,
                            "Verify the cloneUrl in your repos.csv is correct, and that you have access to the repository",
                            "Examine the log at " + Links.link(log));
                }
                throw new CommandException("The clone failed",
                        "Examine the log at " + Links.link(log)
                );
            }

            if (repositorySpec.getMaterialized() != null) {
                repositorySpec.getMaterialized().getDirectory().excludeDotModerne();
            }

            // Confirms the remote-tracking ref exists; on failure an empty ls-remote listing
            // separates an uninitialized remote from a missing branch.
            returnCode = ExecShell.CustomShell.executeGit(cloneInto)
                    .log(log)
                    .params("rev-parse", "--verify", "origin/" + branch)
                    .run();
            if (returnCode != 0) {
                if (isRemoteEmpty(cloneInto, log)) {
                    throw new CommandException("Remote repository is uninitialized (has no commits)",
                            "Push at least one commit to the remote, or remove the repository from your repos.csv");
                } else {
                    throw new CommandException("Branch '%s' does not exist on remote".formatted(branch),
                            "Verify the branch name in your repos.csv is correct");
                }
            }

            // Creates a local branch of the same name starting at the fetched remote branch.
            returnCode = ExecShell.CustomShell.executeGit(cloneInto)
                    .log(log)
                    .timeout((Duration) cloneTimeout.get())
                    .params("checkout", "-b", branch, "origin/" + branch)
                    .run();
            if (returnCode != 0) {
                throw new CommandException("The clone failed",
                        "Examine the log at " + Links.link(log)
                );
            }
            return usedUri;
        } catch (CommandException e) {
            // Only .git is removed; the directory itself is left. A deletion failure is attached
            // as suppressed so the clone error is still the one reported.
            try {
                FileUtils.deleteDirectory(cloneInto.resolve(".git"));
            } catch (Exception ex) {
                e.addSuppressed(ex);
            }
            throw e;
        }
    }

    /**
     * Parses ls-remote --symref output. The symbolic HEAD line wins; otherwise the branch whose id
     * equals HEAD's is chosen, trying init.defaultBranch, then master, then each branch in listing
     * order. For "abc HEAD" and "abc refs/heads/dev" with no symref, config or master, "dev" is
     * returned.
     */
    private static String resolveDefaultBranch(Path cloneInto, Path log) {
        try {
            String refs = ExecShell.CustomShell.executeGit(cloneInto)
                    .log(log)
                    .params("ls-remote", "--symref", "origin")
                    .readString();
            String headSha = findRefId(refs, "HEAD");
            if (headSha == null) {
                throw new CommandException("Remote repository is empty");
            }
            Matcher headRefMatcher = Pattern.compile("ref:\\s+refs/heads/(\\S+)\\s+HEAD").matcher(refs);
            if (headRefMatcher.find()) {
                return headRefMatcher.group(1);
            }
            String configDefaultBranch;
            try {
                configDefaultBranch = ExecShell.CustomShell.executeGit(cloneInto)
                        .log(log)
                        .params("config", "init.defaultBranch")
                        .readString();
            } catch (ExecShell.Failed unset) {
                // git config exits non-zero when the key is unset, which is read as having no
                // configured default.
                configDefaultBranch = null;
            }

            // Without a symbolic HEAD ref, match the HEAD ref ID against known branches.
            String defaultBranchSha = configDefaultBranch == null ? null : findRefId(refs, "refs/heads/" + configDefaultBranch);
            if (headSha.equals(defaultBranchSha)) {
                return configDefaultBranch;
            }
            if (headSha.equals(findRefId(refs, "refs/heads/master"))) {
                return "master";
            }
            Matcher refMatcher = Pattern.compile("([a-f0-9]+)\\s+refs/heads/(\\S+)").matcher(refs);
            while (refMatcher.find()) {
                String refSha = refMatcher.group(1);
                String ref = refMatcher.group(2);
                if (ref.equals("HEAD")) {
                    // skip a branch named "HEAD"
                    continue;
                }
                if (headSha.equals(refSha)) {
                    return ref;
                }
            }
            throw new CommandException("Failed to get remote default branch");
        } catch (ExecShell.Failed failed) {
            // A failed listing is reported with exit code 128 so the caller's loop moves on to the
            // next clone URI.
            throw new ExecShellFailedException("Could not read from remote repository", 128);
        }
    }

    /**
     * Returns false when the listing itself fails, so the caller reports a missing branch instead.
     */
    private static boolean isRemoteEmpty(Path cloneInto, Path log) {
        try {
            String refs = ExecShell.CustomShell.executeGit(cloneInto)
                    .log(log)
                    .params("ls-remote", "origin")
                    .readString();
            return StringUtils.isBlank(refs);
        } catch (ExecShell.Failed failed) {
            return false;
        }
    }

    /**
     * Returns the hexadecimal id on the first line where whitespace is followed by the ref text,
     * or null when no line matches.
     */
    private static @Nullable String findRefId(String refs, String ref) {
        Matcher matcher = Pattern.compile("([a-f0-9]+)\\s+" + ref).matcher(refs);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return null;
    }

    /**
     * Matches git's error messages for nonexistent repositories.
     */
    private static final Pattern notFoundPattern = Pattern.compile(
            "repository '[^']*' not found|" +
            "repository '[^']*' does not exist|" +
            "repository not found|" +
            "project you were looking for could not be found",
            Pattern.CASE_INSENSITIVE
    );

    /**
     * A missing or unreadable log counts as not found, so the caller throws its generic clone
     * failure.
     */
    private static boolean isRepositoryNotFound(Path log) {
        if (!Files.exists(log)) {
            return false;
        }
        try {
            return notFoundPattern.matcher(Files.readString(log)).find();
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * A null branch fetches every branch. GIT_SSH_COMMAND is set to batch mode only when the
     * environment leaves it blank, so ssh fails rather than waiting for a prompt.
     */
    private static void fetchBranch(CloneOptions cloneOptions, Path cloneInto, Path log, @Nullable String branch) {
        int exitCode = ExecShell.CustomShell.executeGit(cloneInto)
                .log(log)
                .timeout((Duration) cloneTimeout.get())
                .params("fetch")
                .arg("--filter", cloneOptions.filter)
                .arg("--depth", cloneOptions.depth)
                .param("origin")
                .paramIf(branch, branch != null)
                .envIf("GIT_SSH_COMMAND", "ssh -oBatchMode=yes", StringUtils.isBlank(System.getenv("GIT_SSH_COMMAND")))
                .run();
        if (exitCode != 0) {
            throw new ExecShellFailedException("Failed to fetch branch(es)", exitCode);
        }
    }

    /**
     * Marks git failures that the clone loop retries with the next URI. The generated getter
     * overrides Throwable.getMessage, and the constructor takes message and exit code.
     */
    @RequiredArgsConstructor
    @EqualsAndHashCode(callSuper = true)
    @ToString
    static final class ExecShellFailedException extends RuntimeException {
        @Getter
        private final String message;
        private final int exitCode;

    }

    /**
     * Renders the spec without its partition.
     */
    @Override
    public final String getName() {
        return SpecRenderer.partitionlessPlain.toAnsi(spec);
    }
}
