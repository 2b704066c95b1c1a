package io.moderne.cli.commands.telemetry;

import io.moderne.cli.commands.build.Build;
import io.moderne.cli.commands.config.ConfigTestSupport;
import io.moderne.cli.commands.config.moderne.Moderne;
import io.moderne.stub.tenant.TenantStandIn;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.openrewrite.jgit.api.Git;
import org.openrewrite.jgit.transport.URIish;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * {@code telemetry publish} sends the trace a build recorded to the tenant; a token the tenant refuses
 * leaves it queued for a later push.
 */
class TelemetryPublishTest extends ConfigTestSupport {

    @Test
    void buildTraceReachesTheTenant() throws Exception {
        Path repo = home.resolve("work/res");
        Files.createDirectories(repo);
        Files.writeString(repo.resolve("application.yml"), "server:\n  port: 8080\n");
        try (Git git = Git.init().setDirectory(repo.toFile()).setInitialBranch("main").call()) {
            git.add().addFilepattern(".").call();
            git.commit().setMessage("init").setAuthor("t", "t@example.com").setCommitter("t", "t@example.com").call();
            git.remoteAdd().setName("origin").setUri(new URIish("https://example.com/acme/res.git")).call();
        }
        assertEquals(0, exitCode, run(new Build(), repo.toString()));
        String buildId;
        // The only entry is the build just made, so its folder name is the build id.
        try (var builds = Files.list(repo.resolve(".moderne/build"))) {
            buildId = builds.findFirst().orElseThrow().getFileName().toString();
        }

        // The CSV gives the clone URL and branch matching the origin and branch of the repository,
        // with Acme in the org1 column.
        Path reposCsv = Files.writeString(home.resolve("repos.csv"), "cloneUrl,branch,org1\nhttps://example.com/acme/res.git,main,Acme\n");
        Path store = home.resolve("store");
        TenantStandIn tenant = new TenantStandIn(reposCsv, "s3cret", store);
        String host = "http://localhost:" + tenant.start(0);
        try {
            run(new Moderne(), "edit", host, "--token", "wrong");
            String refused = run(new Telemetry(), "publish");
            assertEquals(0, exitCode, refused);
            // The refused push reports the HTTP 401 status next to build/<id> and leaves one trace
            // queued.
            assertTrue(refused.contains("[401]    build/" + buildId) && refused.contains("Queued: 1"), refused);

            run(new Moderne(), "edit", host, "--token", "s3cret");
            String published = run(new Telemetry(), "publish");
            assertEquals(0, exitCode, published);
            assertTrue(published.contains("Pushed: 1  Failed: 0  Queued: 0"), published);
            String received = Files.readString(store.resolve("telemetry/traces/build/" + buildId + ".csv"));
            assertTrue(received.startsWith("id,org,origin,path,branch,buildOutcome"), received);
            assertTrue(received.contains(buildId + ",") && received.contains(",acme/res,main,Succeeded,"), received);
            // The received trace must not contain the name build.log.
            assertFalse(received.contains("build.log"), received);

            assertTrue(run(new Telemetry(), "publish").contains("No telemetry queued."));
        } finally {
            tenant.stop();
        }
    }
}
