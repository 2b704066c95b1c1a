package io.moderne.cli.commands.git.sync;

import io.moderne.cli.RepositoryDirectory;
import io.moderne.cli.commands.task.ActionStep;
import io.moderne.organizations.Organization;
import io.moderne.organizations.RepositorySpec;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Objects;

import lombok.AllArgsConstructor;

import org.openrewrite.jgit.lib.ObjectId;

@AllArgsConstructor
public abstract class RepositoryGitTask implements ActionStep {
    protected final Organization<RepositoryDirectory.Partition> organization;
    protected RepositorySpec<RepositoryDirectory.Partition> spec;

    /**
     * Reads the checked out branch name and HEAD commit from the repository and
     * updates its spec.
     *
     * @return An updated repository spec.
     */
    protected final RepositorySpec<RepositoryDirectory.Partition> updateFromGitRepository() {
        RepositoryDirectory directory = spec.getMaterialized().getDirectory();
        // Drops any cached repository so the check and the reads below see the fresh clone.
        directory.clearGitRepository();
        if (directory.isGitRepository()) {
            try {
                // The spec is removed and re-added while holding the collection's monitor, because
                // its id and changeset change and other tasks may touch the same collection.
                synchronized (organization.getRepositories()) {
                    organization.getRepositories().remove(spec);
                    // If the spec provided branch is different than what was checked out,
                    // track which branch was checked out so we always know.
                    spec = spec.withId(spec.getId().withBranch(
                            Objects.requireNonNull(directory.getGitRepository()).getBranch()
                    ));
                    ObjectId head = directory.getGitRepository().resolve("HEAD");
                    // HEAD resolves to null in a repository with no commits; the changeset is then
                    // left as it was.
                    if (head != null) {
                        spec.setChangeset(head.getName());
                    }
                    organization.getRepositories().add(spec);
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return spec;
    }
}
