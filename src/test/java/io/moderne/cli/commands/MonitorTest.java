/*
 * Builds a committed repository, then starts the monitor command on a free port in a background
 * thread. It polls the /prometheus endpoint until it answers, checks the Prometheus text content
 * type, and expects a heap memory gauge labelled with the build command.
 */
package io.moderne.cli.commands;

import io.moderne.cli.commands.build.Build;
import io.moderne.cli.commands.config.ConfigTestSupport;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.openrewrite.jgit.api.Git;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * {@code monitor} serves the metrics the last command recorded in the Prometheus text format.
 */
class MonitorTest extends ConfigTestSupport {

    @Test
    void servesTheMetricsOfABuild() throws Exception {
        Path repo = home.resolve("work/res");
        Files.createDirectories(repo);
        Files.writeString(repo.resolve("data.json"), "{\"name\": \"res\"}\n");
        try (Git git = Git.init().setDirectory(repo.toFile()).setInitialBranch("main").call()) {
            git.add().addFilepattern(".").call();
            git.commit().setMessage("init").setAuthor("t", "t@example.com").setCommitter("t", "t@example.com").call();
        }
        assertEquals(0, exitCode, run(new Build(), repo.toString()));

        int port;
        // Binding port 0 gets a free port from the system; the socket is closed again so the
        // monitor can bind that port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Thread monitor = new Thread(() -> run(new Monitor(), "--port", Integer.toString(port)));
        monitor.start();
        try {
            HttpResponse<String> metrics = null;
            // Up to 100 tries, sleeping 100 ms after each failed connection, so the monitor has
            // about ten seconds to start listening.
            for (int i = 0; i < 100 && metrics == null; i++) {
                try {
                    metrics = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/prometheus")).build(),
                            HttpResponse.BodyHandlers.ofString());
                } catch (IOException notYetListening) {
                    Thread.sleep(100);
                }
            }
            assertNotNull(metrics);
            assertEquals(200, metrics.statusCode());
            assertTrue(metrics.headers().firstValue("Content-Type").orElse("").startsWith("text/plain; version=0.0.4"));
            // The heap gauge must carry command="build", the command run before the monitor.
            assertTrue(metrics.body().contains("jvm_memory_used_bytes{area=\"heap\",command=\"build\""), metrics.body());
        } finally {
            // Interrupts the monitor thread whether or not the assertions passed.
            monitor.interrupt();
        }
    }
}
