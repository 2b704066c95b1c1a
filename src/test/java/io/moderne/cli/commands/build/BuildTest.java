/*
 * Tests of the build command against real git repositories created under the test home. A
 * repository holding only a YAML file is expected to build and leave an LST and an scm.properties
 * file under .moderne/build. Gradle projects are expected to fail when no gradle executable is
 * found, in both the default and the streaming mode. Each test creates and commits its repository
 * with an origin remote, passes its path to run, and checks the captured output and exit code.
 */
package io.moderne.cli.commands.build;

import io.moderne.cli.commands.config.ConfigTestSupport;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.openrewrite.jgit.api.Git;
import org.openrewrite.jgit.transport.URIish;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/**
 * {@code mod build} on a checked-out repository writes its LST under {@code .moderne/build}.
 */
class BuildTest extends ConfigTestSupport {

    @Test
    void buildWritesTheLstOfARepository() throws Exception {
        Path repo = home.resolve("work/res");
        Files.createDirectories(repo);
        Files.writeString(repo.resolve("application.yml"), "server:\n  port: 8080\n");
        // The commit and origin remote come before the build; the output check below expects this
        // one directory to count as one repository.
        commitWithOrigin(repo, "res");

        String output = run(new Build(), repo.toString());

        assertEquals(0, exitCode, output);
        assertTrue(output.contains("Built 1 repository"), output);
        // Files.walk keeps directory handles open, so the stream is closed by try-with-resources;
        // it throws if .moderne/build was never created.
        try (Stream<Path> files = Files.walk(repo.resolve(".moderne/build"))) {
            // Path.endsWith compares whole name elements, so it matches only a file named exactly
            // scm.properties, while the String check catches any name ending in .lst.
            List<Path> built = files.filter(f -> f.toString().endsWith(".lst") || f.endsWith("scm.properties")).toList();
            // assertFalse of noneMatch is the same as anyMatch: at least one .lst file must exist.
            assertFalse(built.stream().noneMatch(f -> f.toString().endsWith(".lst")), output);
            assertTrue(built.stream().anyMatch(f -> f.endsWith("scm.properties")), output);
        }
    }

    @Test
    void gradleRepositoryWithoutGradleFailsWithTheMissingToolMessage() throws Exception {
        Path repo = gradleRepositoryWithoutGradle();

        String output = run(new Build(), repo.toString());

        // The exit code is not asserted here; the streaming test below checks it.
        assertTrue(output.contains("'gradle' executable not found on PATH"), output);
        assertTrue(output.contains("1 repository failed to build"), output);
        assertFalse(output.contains("Built 1 repository"), output);
    }

    @Test
    void streamingBuildWithAFailedRepositoryExitsWithTheFailure() throws Exception {
        Path repo = gradleRepositoryWithoutGradle();

        String output = run(new Build(), "--streaming", repo.toString());

        // In streaming mode the one failed repository is expected to give exit code -1.
        assertEquals(-1, exitCode, output);
        assertTrue(output.contains("1 repository failed to build"), output);
    }

    /**
     * A committed Gradle project with an origin; the test is skipped where Gradle is installed.
     */
    private Path gradleRepositoryWithoutGradle() throws Exception {
        // assumeTrue skips the test rather than failing it when GRADLE_HOME is set or any PATH
        // directory holds an executable named gradle.
        assumeTrue(System.getenv("GRADLE_HOME") == null && Stream.of(System.getenv("PATH").split(File.pathSeparator))
                .noneMatch(p -> Files.isExecutable(Path.of(p, "gradle"))), "gradle is installed");
        Path repo = home.resolve("work/app");
        Files.createDirectories(repo.resolve("src/main/java/acme"));
        // The build file and one Java source make the directory a Gradle Java project, which is
        // what leads the build to look for gradle.
        Files.writeString(repo.resolve("build.gradle"), "plugins { id 'java' }\n");
        Files.writeString(repo.resolve("src/main/java/acme/App.java"), "package acme;\n\nclass App {\n}\n");
        commitWithOrigin(repo, "app");
        return repo;
    }

    private static void commitWithOrigin(Path repo, String name) throws Exception {
        // setInitialBranch fixes the branch name so it does not depend on the default branch
        // setting.
        try (Git git = Git.init().setDirectory(repo.toFile()).setInitialBranch("main").call()) {
            git.add().addFilepattern(".").call();
            // Author and committer are set explicitly so the commit does not depend on a name and
            // email in git config.
            git.commit().setMessage("init").setAuthor("t", "t@example.com").setCommitter("t", "t@example.com").call();
            git.remoteAdd().setName("origin").setUri(new URIish("https://example.com/acme/" + name + ".git")).call();
        }
    }
}
