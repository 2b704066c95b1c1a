package io.moderne.cli.commands;

import io.moderne.cli.ClientCache;
import io.moderne.cli.LstArtifacts;
import io.moderne.cli.OrganizationLoader;
import io.moderne.cli.RepositoryDirectory;
import io.moderne.cli.commands.config.ConfigTestSupport;
import io.moderne.cli.commands.config.lsts.Lsts;
import io.moderne.organizations.RepositorySpec;
import io.moderne.stub.maven.MavenRepositoryStandIn;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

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

        String output = run(new Publish(), workspace.toString());

        assertNotEquals(0, exitCode);
        assertTrue(output.contains("No LST artifact store configured"), output);
    }

    @Test
    void publishToVolumeAndDownloadBack() throws Exception {
        Path workspace = workspaceWithBuiltLst();
        Path volume = home.resolve("volume");
        run(new Lsts(), "artifacts", "volume", "edit", volume.toString());

        String output = run(new Publish(), workspace.toString());

        assertEquals(0, exitCode, output);
        assertTrue(Files.exists(volume.resolve("acme/widget/20260101000000000/widget-20260101000000000-ast.jar")), output);
        assertEquals("fake lst", Files.readString(downloadBack(workspace).resolve("java/x.lst")));
    }

    @Test
    void publishToMavenRepositoryAndDownloadBack() throws Exception {
        Path workspace = workspaceWithBuiltLst();
        Path repoDir = home.resolve("maven-repo");
        MavenRepositoryStandIn repository = new MavenRepositoryStandIn(repoDir, null);
        int port = repository.start(0);
        try {
            run(new Lsts(), "artifacts", "maven", "edit", "http://localhost:" + port + "/lsts");

            String output = run(new Publish(), workspace.toString());

            assertEquals(0, exitCode, output);
            assertTrue(Files.exists(repoDir.resolve("lsts/acme/widget/20260101000000000/widget-20260101000000000-ast.jar")), output);
            // The merged repos-lock.csv names where the LST was published.
            assertTrue(Files.readString(repoDir.resolve("lsts/io/moderne/organization/sources/repos-lock/1.0.0/repos-lock-1.0.0.csv"))
                    .contains("http://localhost:" + port + "/lsts/acme/widget/"));
            assertEquals("fake lst", Files.readString(downloadBack(workspace).resolve("java/x.lst")));
        } finally {
            repository.stop();
        }
    }

    /**
     * Resolves the published LST of the workspace's only repository into a fresh directory.
     */
    private Path downloadBack(Path workspace) throws IOException {
        List<RepositorySpec<RepositoryDirectory.Partition>> specs = new ArrayList<>();
        new OrganizationLoader(new NoopProgressBar(), workspace).loadDirectory()
                .forEachOrganization(org -> specs.addAll(org.getRepositories()));
        assertEquals(1, specs.size());
        try (ClientCache cache = new ClientCache()) {
            return LstArtifacts.resolveLst(specs.get(0), home.resolve("download"), cache);
        }
    }

    /**
     * A workspace with one git repository whose latest build holds an assembled LST jar.
     */
    private Path workspaceWithBuiltLst() throws Exception {
        Path repo = home.resolve("workspace/widget");
        Files.createDirectories(repo);
        String change;
        try (Git git = Git.init().setDirectory(repo.toFile()).setInitialBranch("main").call()) {
            Files.writeString(repo.resolve("README.md"), "widget");
            git.add().addFilepattern(".").call();
            change = git.commit().setMessage("init").setAuthor("t", "t@example.com").setCommitter("t", "t@example.com")
                    .setSign(false).call().getName();
            git.remoteAdd().setName("origin").setUri(new URIish("https://github.com/acme/widget.git")).call();
        }
        Path build = repo.resolve(".moderne/build/20260101000000000");
        Files.createDirectories(build);
        String scm = """
                cloneUrl=https://github.com/acme/widget.git
                origin=github.com
                path=acme/widget
                branch=main
                change=%s
                groupId=acme
                artifactId=widget
                version=20260101000000000
                """.formatted(change);
        Files.writeString(build.resolve("scm.properties"), scm);
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(build.resolve("widget-20260101000000000-ast.jar")))) {
            entry(jar, "scm.properties", scm);
            entry(jar, "java/x.lst", "fake lst");
        }
        return home.resolve("workspace");
    }

    private static void entry(JarOutputStream jar, String name, String content) throws IOException {
        jar.putNextEntry(new JarEntry(name));
        jar.write(content.getBytes());
        jar.closeEntry();
    }
}
