/*
 * Commits a repository with two files, builds it, and reads the build id from the one folder under
 * .moderne/build. It checks that the audit listing streams that build and that analyze without a
 * selector asks for one. The rest runs only when a node executable is on PATH: analyze
 * --last-build runs on another thread, and the test finds the trace-server.js child process and
 * takes its port from the --port argument. It then polls /api/traces and checks the build, path
 * and outcome. The server process is destroyed in finally, after which the command's output is
 * awaited.
 */
package io.moderne.cli.commands.trace;

import io.moderne.cli.commands.audit.Audit;
import io.moderne.cli.commands.build.Build;
import io.moderne.cli.commands.config.ConfigTestSupport;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.openrewrite.jgit.api.Git;
import org.openrewrite.jgit.transport.URIish;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/**
 * After {@code mod build}, the build shows in {@code audit builds list} and in the trace analyzer that
 * {@code trace builds analyze --last-build} starts.
 */
class TraceBuildsTest extends ConfigTestSupport {

    @Test
    void lastBuildIsAuditedAndAnalyzed() throws Exception {
        Path repo = home.resolve("work/res");
        Files.createDirectories(repo);
        Files.writeString(repo.resolve("application.yml"), "server:\n  port: 8080\n");
        Files.writeString(repo.resolve("data.json"), "{\"name\": \"res\"}\n");
        try (Git git = Git.init().setDirectory(repo.toFile()).setInitialBranch("main").call()) {
            git.add().addFilepattern(".").call();
            git.commit().setMessage("init").setAuthor("t", "t@example.com").setCommitter("t", "t@example.com").call();
            git.remoteAdd().setName("origin").setUri(new URIish("https://example.com/acme/res.git")).call();
        }
        String built = run(new Build(), repo.toString());
        assertEquals(0, exitCode, built);
        String buildId;
        try (var builds = Files.list(repo.resolve(".moderne/build"))) {
            buildId = builds.findFirst().orElseThrow().getFileName().toString();
        }

        // --streaming prints each build as it is found, with a counter such as [1 of 1] and the
        // repository as path@branch.
        String audit = run(new Audit(), "builds", "list", repo.toString(), "--streaming");
        assertEquals(0, exitCode, audit);
        assertTrue(audit.contains("[1 of 1] " + buildId + "=[acme/res@main]"), audit);

        String noSelector = run(new Trace(), "builds", "analyze", repo.toString());
        assertTrue(noSelector.contains("Specify a build using --last-build or --build <buildId>"), noSelector);

        // assumeTrue skips the rest instead of failing when no PATH entry holds an executable
        // node.
        assumeTrue(Stream.of(System.getenv("PATH").split(File.pathSeparator)).anyMatch(dir -> Files.isExecutable(Path.of(dir, "node"))),
                "Node.js on the PATH is needed for the analyzer");
        // Run asynchronously so this thread can find and query the server the command starts.
        CompletableFuture<String> analyze = CompletableFuture.supplyAsync(
                () -> run(new Trace(), "builds", "analyze", repo.toString(), "--last-build"));
        ProcessHandle server = null;
        // Up to 300 checks 100 ms apart, about 30 seconds, stopping early once the server is found
        // or the command has already returned.
        for (int i = 0; i < 300 && server == null && !analyze.isDone(); i++) {
            server = ProcessHandle.current().descendants()
                    .filter(p -> p.info().arguments().map(List::of).orElse(List.of()).contains("trace-server.js"))
                    .findFirst().orElse(null);
            Thread.sleep(100);
        }
        // getNow("") gives the command's output if it has finished, else an empty string.
        assertNotNull(server, () -> "the analyzer did not start: " + analyze.getNow(""));
        try {
            List<String> args = server.info().arguments().map(List::of).orElseThrow();
            // The port is the argument right after --port.
            String port = args.get(args.indexOf("--port") + 1);
            String traces = null;
            // Up to 100 tries 100 ms apart; an IOException means nothing is listening yet, so it
            // retries, while other failures end the test.
            for (int i = 0; i < 100 && traces == null; i++) {
                try {
                    traces = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/api/traces")).build(),
                            HttpResponse.BodyHandlers.ofString()).body();
                } catch (IOException notYetListening) {
                    Thread.sleep(100);
                }
            }
            assertNotNull(traces);
            assertTrue(traces.contains(buildId) && traces.contains("\"path\":\"acme/res\""), traces);
            assertTrue(traces.contains("\"outcomes\":{\"Succeeded\":1}"), traces);
        } finally {
            server.destroy();
        }
        // Waits at most 30 seconds for the command's output after its server is gone.
        assertTrue(analyze.get(30, TimeUnit.SECONDS).contains("Found build " + buildId));
    }
}
