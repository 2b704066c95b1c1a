/*
 * Reports whether a JGit repository has uncommitted changes, not counting files that are only
 * missing from the working tree.
 */
package io.moderne.cli.commands.git;

import java.util.Set;

import lombok.SneakyThrows;

import org.openrewrite.jgit.api.Status;

public class GitUtils {

    /**
     * Private so the helper cannot be instantiated.
     */
    private GitUtils() {
    }

    @SneakyThrows
    public static boolean hasUncommittedChanges(org.openrewrite.jgit.api.Git git) {
        Status status = git.status().call();
        Set<String> uncommittedChanges = status.getUncommittedChanges();
        uncommittedChanges.removeAll(status.getMissing());
        return !uncommittedChanges.isEmpty();
    }

}
