/*
 * Runs mod publish on a workspace holding one git repository built with mod build, once with no
 * artifact store, once with a local volume and once with a Maven repository served over HTTP. Each
 * store is configured through the Lsts command before publishing. The test then counts -ast.jar
 * files under the store's acme/widget path, resolves the published LST into a new build folder
 * with LstArtifacts, and counts the .lst files there. The volume test publishes a second time
 * after the download and expects a skip.
 */
package io.moderne.cli.commands;

import io.moderne.cli.ClientCache;
import io.moderne.cli.IdGenerator;
import io.moderne.cli.LstArtifacts;
import io.moderne.cli.OrganizationLoader;
import io.moderne.cli.RepositoryDirectory;
import io.moderne.cli.commands.build.Build;
import io.moderne.cli.commands.config.ConfigTestSupport;
import io.moderne.cli.commands.config.lsts.Lsts;
import io.moderne.organizations.RepositorySpec;
import io.moderne.stub.maven.MavenRepositoryStandIn;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.openrewrite.jgit.api.Git;
import org.openrewrite.jgit.transport.URIish;
import org.openrewrite.polyglot.NoopProgressBar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Publishes a built LST with {@code mod publish} and reads it back through the LST download path.
 */
class PublishTest extends ConfigTestSupport {

    @Test
    void publishWithoutArtifactStoreFails() throws Exception {
        Path workspace = workspaceWithBuiltLst();

        // No store has been configured in this test, so publish must fail and say so.
        String output = run(new Publish(), workspace.toString());

        assertNotEquals(0, exitCode);
        assertTrue(output.contains("No LST artifact store configured"), output);
    }

    @Test
    void publishToVolumeAndDownloadBack() throws Exception {
        Path workspace = workspaceWithBuiltLst();
        Path volume = home.resolve("volume");
        // Points the artifact store at a folder under the test home; the exit code of this step is
        // not checked.
        run(new Lsts(), "artifacts", "volume", "edit", volume.toString());

        String output = run(new Publish(), workspace.toString());

        assertEquals(0, exitCode, output);
        // Exactly one jar under acme/widget, the owner and name taken from the origin remote.
        assertEquals(1, lsts(volume.resolve("acme/widget"), "-ast.jar"), output);
        assertNotEquals(0, lsts(downloadBack(workspace), ".lst"));
        // The download is now the repository's latest build, and a downloaded LST is not published again.
        output = run(new Publish(), workspace.toString());
        assertTrue(output.contains("Skipping because the latest LST was downloaded, not built."), output);
    }

    @Test
    void publishToMavenRepositoryAndDownloadBack() throws Exception {
        Path workspace = workspaceWithBuiltLst();
        Path repoDir = home.resolve("maven-repo");
        // start(0) lets the server pick a free port and returns it, and the store URL is built
        // from that port.
        MavenRepositoryStandIn repository = new MavenRepositoryStandIn(repoDir, null);
        int port = repository.start(0);
        try {
            run(new Lsts(), "artifacts", "maven", "edit", "http://localhost:" + port + "/lsts");

            String output = run(new Publish(), workspace.toString());

            assertEquals(0, exitCode, output);
            assertEquals(1, lsts(repoDir.resolve("lsts/acme/widget"), "-ast.jar"), output);
            // The merged repos-lock.csv names where the LST was published.
            assertTrue(Files.readString(repoDir.resolve("lsts/io/moderne/organization/sources/repos-lock/1.0.0/repos-lock-1.0.0.csv"))
                    .contains("http://localhost:" + port + "/lsts/acme/widget/"));
            assertNotEquals(0, lsts(downloadBack(workspace), ".lst"));
        } finally {
            // Stopped in finally so that a failed assertion doesn't leave the server running.
            repository.stop();
        }
    }

    /**
     * Resolves the published LST of the workspace's only repository into a new build folder of it,
     * as {@code git sync} does.
     */
    private Path downloadBack(Path workspace) throws IOException {
        // Loads the workspace's organizations and gathers their repositories; the workspace must
        // hold exactly one.
        List<RepositorySpec<RepositoryDirectory.Partition>> specs = new ArrayList<>();
        new OrganizationLoader(new NoopProgressBar(), workspace).loadDirectory()
                .forEachOrganization(org -> specs.addAll(org.getRepositories()));
        assertEquals(1, specs.size());
        // A new build folder under a fresh random id, into which the published LST is resolved.
        Path buildDir = specs.get(0).getMaterialized().commandOutputDir(RepositoryDirectory.ModCommand.Build, IdGenerator.randomId());
        // The client cache is closed once resolveLst returns; the returned path is where the .lst
        // files are counted.
        try (ClientCache cache = new ClientCache()) {
            return LstArtifacts.resolveLst(specs.get(0), buildDir, cache);
        }
    }

    /**
     * A workspace with one git repository holding a YAML and a JSON file, built with {@code mod build}.
     */
    private Path workspaceWithBuiltLst() throws Exception {
        Path repo = home.resolve("workspace/widget");
        Files.createDirectories(repo);
        Files.writeString(repo.resolve("application.yml"), "server:\n  port: 8080\n");
        Files.writeString(repo.resolve("data.json"), "{\"a\": 1}\n");
        try (Git git = Git.init().setDirectory(repo.toFile()).setInitialBranch("main").call()) {
            git.add().addFilepattern(".").call();
            // Signing is turned off so the commit doesn't depend on the user's git signing setup.
            git.commit().setMessage("init").setAuthor("t", "t@example.com").setCommitter("t", "t@example.com")
                    .setSign(false).call();
            git.remoteAdd().setName("origin").setUri(new URIish("https://github.com/acme/widget.git")).call();
        }
        // Builds the workspace folder rather than the repository, since that folder is what
        // publish and the organization loader are given.
        String output = run(new Build(), home.resolve("workspace").toString());
        assertEquals(0, exitCode, output);
        return home.resolve("workspace");
    }

    /**
     * Counts files at any depth under dir whose names end with suffix; Files.walk throws if dir
     * doesn't exist.
     */
    private static long lsts(Path dir, String suffix) throws IOException {
        try (Stream<Path> files = Files.walk(dir)) {
            return files.filter(f -> f.getFileName().toString().endsWith(suffix)).count();
        }
    }
}
