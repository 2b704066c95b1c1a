/*
 * Runs GitHelper on a fresh repository: create a run branch, commit a checkpoint only when a tool
 * left the working tree changed, then check out the ref recorded before the run, which restores
 * the files from that ref.
 */
package io.moderne.cli.factory;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openrewrite.jgit.api.Git;
import org.openrewrite.jgit.revwalk.RevCommit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class GitHelperTest {

    @Test
    void toolChangesAreCheckpointedOnTheRunBranchAndTheRepoGoesBackAfterwards(@TempDir Path repo) throws Exception {
        try (Git git = Git.init().setDirectory(repo.toFile()).setInitialBranch("main").call()) {
            Files.writeString(repo.resolve("A.java"), "class A {}");
            git.add().addFilepattern(".").call();
            // The initial commit is needed so that main exists and currentRef has a ref to report.
            git.commit().setMessage("init").setAuthor("t", "t@example.com").setCommitter("t", "t@example.com").call();

            // Recorded before branching so the repository can be returned to it at the end.
            String original = GitHelper.currentRef(repo);
            assertTrue(GitHelper.createBranch(repo, "factory/run1", null));
            Files.writeString(repo.resolve("A.java"), "class A { int x; }");
            GitHelper.checkpointIfChanged(repo, "edit_code", null);
            GitHelper.checkpointIfChanged(repo, "grep", null); // nothing changed: no commit

            RevCommit head = git.log().setMaxCount(1).call().iterator().next();
            // The message names the tool; the grep call made no commit, so this one is still at
            // the top of the log.
            assertEquals("factory: checkpoint after edit_code", head.getFullMessage());
            assertEquals("factory/run1", GitHelper.currentRef(repo));

            GitHelper.checkout(repo, original);
            assertEquals("main", GitHelper.currentRef(repo));
            assertEquals("class A {}", Files.readString(repo.resolve("A.java")));
        }
    }
}
