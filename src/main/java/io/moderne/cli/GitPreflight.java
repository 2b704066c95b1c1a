package io.moderne.cli;

import io.moderne.cli.commands.task.MultiTaskCommand;
import io.moderne.organizations.Organization;
import io.moderne.organizations.RepositorySpec;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Checks an organization's full clones before a git command changes any of them, so the command
 * does not stop half way: a repository whose index is locked by another git process
 * ({@code .git/index.lock}) would fail, and the others would already be changed.
 */
public final class GitPreflight {
    private GitPreflight() {
    }

    /**
     * @throws CommandException naming the locked repositories (relative to {@code path}) when any
     *                          repository of the organization has a locked index.
     */
    public static void verify(MultiTaskCommand command,
                              Organization<RepositoryDirectory.Partition> organization,
                              Collection<RepositorySpec<RepositoryDirectory.Partition>> repositorySpecs,
                              Path path) {
        // Partitions of one repository share its root, so each root is checked once.
        Set<Path> locked = new LinkedHashSet<>();
        for (RepositorySpec<RepositoryDirectory.Partition> spec : repositorySpecs) {
            RepositoryDirectory directory = spec.getMaterialized().getDirectory();
            // Only the root's .git/index.lock is checked, and the file merely existing counts as
            // locked.
            if (directory.isGitRepository() && Files.exists(directory.getRootDir().resolve(".git").resolve("index.lock"))) {
                // LinkedHashSet keeps the order in which roots were first seen, so names follow
                // the order of repositorySpecs.
                locked.add(directory.getRootDir());
            }
        }
        if (!locked.isEmpty()) {
            StringBuilder names = new StringBuilder();
            for (Path root : locked) {
                // Roots under path are shown relative to it: /work/org/repo becomes org/repo for
                // path /work. Other roots stay absolute.
                names.append(names.length() == 0 ? "" : ", ").append(root.startsWith(path) ? path.relativize(root) : root);
            }
            // This throws before any repository is changed.
            throw CommandException.builder("Another git process is using " + locked.size() +
                            (locked.size() == 1 ? " repository" : " repositories") + " of " +
                            (organization.isRoot() ? "the repository group" : organization.getName()) + ": " + names)
                    .suggest("Wait for the other git process to finish, or remove the .git/index.lock file it left behind, " +
                             "then run " + command.spec.qualifiedName() + " again.")
                    .build();
        }
    }
}
