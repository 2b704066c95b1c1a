package io.moderne.cli.commands.git;

import io.moderne.cli.OrganizationLockWriter;
import io.moderne.cli.commands.task.RepositoryWalker;
import io.moderne.organizations.RepositorySpec;

import java.io.IOException;
import java.util.Set;

import org.openrewrite.jgit.api.Git;
import org.openrewrite.jgit.api.Status;
import org.openrewrite.jgit.api.errors.GitAPIException;
import org.openrewrite.jgit.lib.ObjectId;

/**
 * Static helpers over JGit status and organization repository specs; not instantiable.
 */
public class GitUtils {
    private GitUtils() {}

    public static boolean hasUncommittedChanges(Git git) throws GitAPIException {
        Status status = git.status().call();
        Set<String> uncommittedChanges = status.getUncommittedChanges();
        // Missing files do not count as uncommitted changes
        uncommittedChanges.removeAll(status.getMissing());
        if (!uncommittedChanges.isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * True when any file is untracked; ignored files do not appear in the untracked set.
     */
    public static boolean hasUntrackedFiles(Git git) throws GitAPIException {
        Status status = git.status().call();
        Set<String> untracked = status.getUntracked();
        if (!untracked.isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * After a git command that updates the repository, repository specs in the organization
     * are out of sync and need to be updated to the actual repositories.
     *
     * @param task The task containing the organization and repositories to update.
     * @param git  The Git instance used to check the repository's state.
     */
    public static void updateRepositories(RepositoryWalker task, Git git) throws IOException {
        for (RepositorySpec spec : task.getPartitions()) {
            // The old spec is removed before the updated one is added, so the organization never
            // holds both the stale and the refreshed spec for one repository.
            task.getOrganization().getRepositories().remove(spec);
            RepositorySpec updatedSpec = spec.withId(spec.getId().withBranch(git.getRepository().getBranch()));
            ObjectId id;
            // HEAD resolves to null in a repository with no commits; the changeset is then left as
            // it was.
            if ((id = git.getRepository().resolve("HEAD")) != null) {
                updatedSpec.setChangeset(id.getName());
            }
            task.getOrganization().getRepositories().add(updatedSpec);
            // Each partition's lock file is rewritten right away, so specs already processed stay
            // persisted even if a later one throws.
            OrganizationLockWriter.writeLockFileForRepository(task.getOrganization(), updatedSpec);
        }
    }
}
