package io.moderne.cli.factory;

import java.io.PrintWriter;
import java.nio.file.Path;

import org.jspecify.annotations.Nullable;
import org.openrewrite.jgit.api.Git;
import org.openrewrite.jgit.api.Status;
import org.openrewrite.jgit.lib.ObjectId;
import org.openrewrite.jgit.lib.Repository;

/**
 * The git steps of a factory run on a repository: a branch for the run, a commit after each tool
 * call that changed files, and going back to where the repository was. Failures are reported to
 * the log (when there is one) and never thrown: a repository that git can't handle is still
 * processed, just without checkpoints.
 */
public final class GitHelper {

    private GitHelper() {
    }

    /**
     * The checked-out branch, or the commit id when HEAD is detached; null when it can't be read.
     */
    public static @Nullable String currentRef(Path repoRoot) {
        try (Git git = Git.open(repoRoot.toFile())) {
            Repository repository = git.getRepository();
            String branch = repository.getBranch();
            // A null branch falls back to resolving HEAD directly.
            if (branch != null) {
                return branch;
            }
            ObjectId head = repository.resolve("HEAD");
            return head == null ? null : head.getName();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Creates the branch at HEAD (or reuses it when it exists) and checks it out.
     *
     * @return whether the branch is now checked out
     */
    public static boolean createBranch(Path repoRoot, String branch, @Nullable PrintWriter log) {
        try (Git git = Git.open(repoRoot.toFile())) {
            // Asking to create a branch that exists makes checkout fail, so creation is requested
            // only when the ref is absent. An existing branch is checked out where it points and
            // is not moved to HEAD.
            boolean exists = git.getRepository().findRef("refs/heads/" + branch) != null;
            git.checkout().setName(branch).setCreateBranch(!exists).call();
            return true;
        } catch (Exception e) {
            warn(log, "Could not create branch " + branch + ": " + e.getMessage());
            return false;
        }
    }

    public static void checkout(Path repoRoot, @Nullable String ref) {
        // A null ref means currentRef could not read one, so there is nothing to go back to.
        if (ref == null) {
            return;
        }
        try (Git git = Git.open(repoRoot.toFile())) {
            git.checkout().setName(ref).call();
        } catch (Exception ignored) {
            // the repository stays on the factory branch
        }
    }

    /**
     * Commits every change in the working tree after a tool that changed it, so each step of the
     * agent can be seen and undone on its own.
     */
    public static void checkpointIfChanged(Path repoRoot, String toolName, @Nullable PrintWriter log) {
        try (Git git = Git.open(repoRoot.toFile())) {
            Status status = git.status().call();
            // A clean tree makes no commit, so no empty checkpoints are created.
            if (status.isClean()) {
                return;
            }
            // The plain add stages new and modified files. The second add, with setUpdate, also
            // stages deletions of tracked files.
            git.add().addFilepattern(".").call();
            git.add().addFilepattern(".").setUpdate(true).call();
            git.commit().setMessage("factory: checkpoint after " + toolName).call();
        } catch (Exception e) {
            warn(log, "Checkpoint after " + toolName + " failed: " + e.getMessage());
        }
    }

    /**
     * Commits one file. A file outside the repository is not the repository's to commit, and is
     * left alone.
     */
    public static void commitFile(Path repoRoot, Path file, String message, @Nullable PrintWriter log) {
        Path root = repoRoot.toAbsolutePath().normalize();
        Path target = file.toAbsolutePath().normalize();
        // After normalization a path with ".." that leaves the repository fails this
        // component-wise prefix check.
        if (!target.startsWith(root)) {
            return;
        }
        try (Git git = Git.open(root.toFile())) {
            // Git file patterns are relative to the root and use '/', so Windows separators are
            // converted.
            String pattern = root.relativize(target).toString().replace('\\', '/');
            git.add().addFilepattern(pattern).call();
            // When the path shows as neither changed nor added, there is nothing to commit and the
            // method returns.
            if (git.status().addPath(pattern).call().getChanged().isEmpty() &&
                git.status().addPath(pattern).call().getAdded().isEmpty()) {
                return;
            }
            // setOnly commits just this path and leaves other staged changes out of the commit.
            git.commit().setOnly(pattern).setMessage(message).call();
        } catch (Exception e) {
            warn(log, "Could not commit " + target.getFileName() + ": " + e.getMessage());
        }
    }

    private static void warn(@Nullable PrintWriter log, String message) {
        // Without a log, warnings are dropped.
        if (log != null) {
            log.println("  [warn] " + message);
            log.flush();
        }
    }
}
