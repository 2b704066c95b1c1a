package io.moderne.maven;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ModerneCompileLstMojoTest {

    @Test
    void sourcePathsAreRelativeToTheEnclosingGitRepository(@TempDir Path dir) throws Exception {
        Path repo = dir.resolve("repo");
        Path module = Files.createDirectories(repo.resolve("app/core"));
        Files.createDirectory(repo.resolve(".git"));
        assertEquals(repo, ModerneCompileLstMojo.repositoryRoot(module));

        // Outside any git repository the execution root itself is the base directory.
        Path loose = Files.createDirectories(dir.resolve("loose/app"));
        assertEquals(loose, ModerneCompileLstMojo.repositoryRoot(loose));
    }
}
