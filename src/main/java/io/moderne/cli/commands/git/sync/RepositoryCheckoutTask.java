/*
 * Moves an existing clone onto the commit the organization records for its branch and recreates
 * the local branch there, tracking origin. run stops early on cancellation or uncommitted changes,
 * fetches from origin only when the target commit is missing locally, then checks it out. It
 * deletes and recreates the branch, sets its upstream, refreshes the spec from the repository, and
 * reports the short commit. All git output is appended to the sync log in syncOutputDir.
 */
package io.moderne.cli.commands.git.sync;

import io.moderne.cli.ExecShell;
import io.moderne.cli.RepositoryDirectory;
import io.moderne.cli.commands.git.GitUtils;
import io.moderne.cli.commands.task.TaskProgressBar;
import io.moderne.cli.commands.task.TaskResult;
import io.moderne.cli.trace.SyncTrace;
import io.moderne.cli.ui.SpecRenderer;
import io.moderne.cli.utils.FileUtils;
import io.moderne.organizations.Organization;
import io.moderne.organizations.RepositorySpec;

import java.nio.file.Path;
import java.util.Objects;

import org.jspecify.annotations.Nullable;
import org.openrewrite.jgit.api.Git;

public class RepositoryCheckoutTask extends RepositoryGitTask {

    /**
     * The directory whose sync log receives the output of every git command this task runs.
     */
    private final Path syncOutputDir;
    // Taken when queued, before a sync records the commit on disk in the same spec
    private final @Nullable String changeset;

    public RepositoryCheckoutTask(Organization<RepositoryDirectory.Partition> org, RepositorySpec<RepositoryDirectory.Partition> repositorySpec, Path syncOutputDir) {
        super(org, repositorySpec);
        this.syncOutputDir = syncOutputDir;
        this.changeset = repositorySpec.getChangeset();
    }

    @Override
    public TaskResult run(TaskProgressBar progressBar) {
        if (progressBar.isCanceled()) {
            return progressBar.recordCanceled("Sync canceled by user", () -> {});
        }

        Path repositoryRoot = spec.getMaterialized().getDirectory().getRootDir();
        final Path syncLog = SyncTrace.syncLog(syncOutputDir);
        // The log's parent directory must exist before the git commands append to it.
        FileUtils.createDirectoriesIfNotExists(syncLog.getParent());
        try {
            // Don't checkout if there are uncommitted changes
            try (Git git = Git.open(repositoryRoot.toFile())) {
                if(GitUtils.hasUncommittedChanges(git)) {
                    return progressBar.recordFailed("Branch has uncommitted changes");
                }
            }

            // Check out the changeset (or origin/{branch} without one), fetching it from origin
            // when it isn't here yet, then recreate the local branch at it tracking origin/{branch}
            String branch = spec.getId().getBranch();
            // For example, with no changeset and branch "main", the target becomes "origin/main".
            String target = changeset != null ? changeset : "origin/" + branch;
            // rev-parse with "^{commit}" exits non-zero when the target does not resolve to a
            // local commit, so the network fetch happens only in that case.
            if (ExecShell.CustomShell.executeGit(repositoryRoot).log(syncLog).params("rev-parse", "--verify", "-q", target + "^{commit}").run() != 0) {
                ExecShell.CustomShell.executeGit(repositoryRoot).log(syncLog).timeout(RepositoryCloneTask.cloneTimeout.get())
                        .params("fetch", "origin").run();
            }
            ExecShell.CustomShell.executeGit(repositoryRoot).log(syncLog).timeout(RepositoryCloneTask.cloneTimeout.get())
                    .params("checkout", target).readString();

            // After checking out the target, HEAD is detached, so the old local branch can be
            // deleted. Its exit code is ignored, so a missing branch does not stop the rest of the
            // steps.
            ExecShell.CustomShell.executeGit(repositoryRoot).log(syncLog).params("branch", "-D", branch).run();
            // Recreating the branch at the detached HEAD puts the local branch exactly on the
            // target commit before its upstream is set.
            ExecShell.CustomShell.executeGit(repositoryRoot).log(syncLog).params("checkout", "-b", branch).run();
            ExecShell.CustomShell.executeGit(repositoryRoot).log(syncLog).params("branch", "-u", "origin/" + branch).run();

            // The spec is refreshed from the repository before the message reads
            // spec.getChangeset, which must then be non-null and at least 7 characters for the
            // short hash.
            updateFromGitRepository();

            progressBar.recordSuccess("Checked out %s on branch %s".formatted(Objects.requireNonNull(spec.getChangeset()).substring(0, 7), branch));
        } catch (Throwable throwable) {
            // Any throwable, including git failures, becomes a failed result, and run still
            // returns CONTINUE.
            progressBar.recordFailed(throwable);
        }

        return TaskResult.CONTINUE;
    }

    @Override
    public final String getName() {
        // The task's display name is the spec rendered as plain text without its partition.
        return SpecRenderer.partitionlessPlain.toAnsi(spec);
    }
}
