/*
 * Gives a second repository by copying the prepared one next to it, then rewrites the origin of
 * each to an address on a local HTTP server that answers every request with 200. It runs the
 * command once on the parent folder and expects each repository to hold its own patch with the
 * replacement. The server must stay up for the whole run and is stopped in the finally block.
 */
package io.moderne.cli.commands.run;

import com.sun.net.httpserver.HttpServer;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.openrewrite.jgit.api.Git;
import org.openrewrite.jgit.lib.StoredConfig;

import picocli.CommandLine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * {@code mod run} with default options on two repositories whose origins a local HTTP server shows
 * public, so no license is needed.
 */
class RunPublicRepositoriesTest extends RunTestSupport {

    @Test
    void everyRepositoryOfOneRunGetsItsFix() throws Exception {
        // Files.walk visits a directory before its contents, so the first path is repo itself;
        // relativizing it gives an empty path and creates repo2. Copying a directory only creates
        // it empty, so every folder exists before its files arrive.
        Path second = dir.resolve("repo2");
        try (Stream<Path> files = Files.walk(repo)) {
            for (Path f : files.toList()) {
                Files.copy(f, second.resolve(repo.relativize(f).toString()));
            }
        }
        // Port 0 lets the system pick a free port, which is read back when the origin URLs are
        // built; backlog 0 takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            // Length -1 means a response with no body: only the 200 status matters here.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            for (Path r : List.of(repo, second)) {
                try (Git git = Git.open(r.toFile())) {
                    StoredConfig config = git.getRepository().getConfig();
                    config.setString("remote", "origin", "url",
                            "http://localhost:" + server.getAddress().getPort() + "/" + r.getFileName() + ".git");
                    config.save();
                }
            }

            StringWriter out = new StringWriter();
            // Given the parent folder, not a repository, so the command has to find both
            // repositories below it.
            int exitCode = new CommandLine(new Run())
                    .setOut(new PrintWriter(out, true))
                    .setErr(new PrintWriter(out, true))
                    .execute(dir.toString(), "--recipe", "org.openrewrite.text.FindAndReplace", "-Pfind=hello", "-Preplace=goodbye");

            assertEquals(0, exitCode, out.toString());
            for (Path r : List.of(repo, second)) {
                // The run id is generated, so the patch is found by name anywhere under the run
                // folder rather than by a known path.
                try (Stream<Path> files = Files.walk(r.resolve(".moderne").resolve("run"))) {
                    Path patch = files.filter(f -> f.getFileName().toString().equals("fix.patch")).findFirst().orElseThrow();
                    assertTrue(Files.readString(patch).contains("+goodbye world"), patch.toString());
                }
            }
        } finally {
            // Zero means the server closes at once without waiting for open exchanges.
            server.stop(0);
        }
    }
}
