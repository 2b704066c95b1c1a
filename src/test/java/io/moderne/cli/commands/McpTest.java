/*
 * Starts mod mcp once as a separate JVM inside a temporary git repository whose committed build
 * folder holds an LST written with LstWriter. The tests then talk JSON-RPC to it over the
 * process's stdin and stdout. Every request takes a fresh id from a shared counter. A daemon
 * reader thread parses stdout lines into a queue, and request polls that queue until the reply
 * with its id arrives. Tool calls are repeated by callToolUntilReady until the answer passes a
 * predicate. Setup and the initialize handshake happen once in @BeforeAll, so all tests share one
 * server process and its state until @AfterAll closes its stdin.
 */
package io.moderne.cli.commands;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import io.moderne.serialization.LanguageRuntime;
import io.moderne.serialization.LstWriter;
import io.moderne.serialization.SourceSetId;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openrewrite.InMemoryExecutionContext;
import org.openrewrite.SourceFile;
import org.openrewrite.java.JavaParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * {@code mod mcp} over its stdin/stdout, on a repository whose committed LST the test writes with
 * the program's LST writer.
 */
class McpTest {
    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * The only source file, both committed and parsed into the LST;
     * searchLeavesTheWorkingTreeUnchanged compares the file on disk against this exact text.
     */
    private static final String SOURCE = """
            package com.example;

            import java.util.List;

            public class Greeter {
                List<String> names;

                String greet() {
                    return "hello from greeter";
                }
            }
            """;

    @TempDir
    static Path tmp;

    private static Process server;
    private static OutputStream toServer;
    private static Thread reader;
    /**
     * Filled by the reader thread and drained by request; any message polled whose id doesn't
     * match the pending request is discarded.
     */
    private static final BlockingQueue<JsonNode> fromServer = new LinkedBlockingQueue<>();
    /**
     * Source of JSON-RPC ids; incrementAndGet makes the first id 1, so no request uses the -1 that
     * request reads for a missing id.
     */
    private static final AtomicInteger ids = new AtomicInteger();

    @BeforeAll
    static void startServerOnRepositoryWithLst() throws Exception {
        Path repo = Files.createDirectories(tmp.resolve("repo"));
        Path source = repo.resolve("src/main/java/com/example/Greeter.java");
        Files.createDirectories(source.getParent());
        Files.writeString(source, SOURCE);
        // Keeps .moderne/ and .claude/ out of git add, so the build folder written later stays out
        // of the commit.
        Files.writeString(repo.resolve(".gitignore"), ".moderne/\n.claude/\n");
        git(repo, "init", "-q");
        git(repo, "add", ".");
        // Committer name and email are given per command with -c, so the commit doesn't depend on
        // the user's git configuration.
        git(repo, "-c", "user.name=test", "-c", "user.email=test@example.com", "commit", "-q", "-m", "init");
        // The HEAD hash, trimmed of its newline, becomes the change entry of scm.properties, tying
        // the LST to this commit.
        String commit = git(repo, "rev-parse", "HEAD").trim();

        // The LST of a clean build of that commit, as a build leaves it under .moderne/build.
        Path buildDir = repo.resolve(".moderne/build/20260101000000-abcde");
        // Parses SOURCE with a context that prints parse errors, then sets each result's path
        // relative to the repository, so the LST refers to src/main/java/com/example/Greeter.java
        // as the tests expect.
        List<SourceFile> parsed = JavaParser.fromJavaVersion().build()
                .parse(new InMemoryExecutionContext(Throwable::printStackTrace), SOURCE)
                .map(sf -> (SourceFile) sf.withSourcePath(repo.relativize(source)))
                .toList();
        // Writes the LST in format version 3, the same version scm.properties declares, as a
        // single main source set with a Java 21 runtime; the writer is closed before
        // scm.properties is added.
        try (LstWriter writer = LstWriter.create(3, buildDir)) {
            writer.setRepositoryRoot(repo);
            writer.sources().sourceSet(SourceSetId.of("main"), List.of(), new LanguageRuntime("java", "21"))
                    .write(parsed.stream());
        }
        Files.writeString(buildDir.resolve("scm.properties"), "lstFormatVersion=3\nchange=" + commit + "\n");

        // A separate user.home keeps the server's per-user files inside the temp folder.
        Path home = Files.createDirectories(tmp.resolve("home"));
        // Runs the program's main class with this JVM and classpath in the repository folder;
        // stderr goes to a file that both timeout errors print.
        server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"),
                "io.moderne.cli.commands.Mod", "mcp")
                .directory(repo.toFile())
                .redirectError(tmp.resolve("mcp-stderr.txt").toFile())
                .start();
        toServer = server.getOutputStream();
        // Only lines beginning with { are parsed, so any other text on stdout is skipped and
        // doesn't end the reader with a parse error.
        reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    if (line.startsWith("{")) {
                        fromServer.add(JSON.readTree(line));
                    }
                }
            } catch (IOException ignored) {
                // The server went away.
            }
        });
        // Daemon so a readLine still blocked at the end doesn't keep the test JVM alive.
        reader.setDaemon(true);
        reader.start();

        // The handshake needs an initialize request that returns a result, then the initialized
        // notification, which has no id and so is sent without waiting for a reply.
        JsonNode init = request("initialize", Map.of("protocolVersion", "2024-11-05", "capabilities", Map.of(),
                "clientInfo", Map.of("name", "test", "version", "1")));
        assertNotNull(init.get("result"), init.toString());
        send(Map.of("jsonrpc", "2.0", "method", "notifications/initialized"));
    }

    @AfterAll
    static void stopServer() throws Exception {
        if (server != null) {
            // Closing stdin ends the server's input; it gets ten seconds to exit before it is
            // killed.
            toServer.close();
            if (!server.waitFor(10, TimeUnit.SECONDS)) {
                server.destroyForcibly();
            }
        }
    }

    @Test
    void listsToolsAndFindsTypesAndTextInTheLst() throws Exception {
        // tools/list is a plain request; only the tool calls need the retry loop.
        JsonNode tools = request("tools/list", Map.of()).get("result").get("tools");
        List<String> names = tools.findValuesAsText("name");
        assertTrue(names.contains("find_types"), names.toString());
        assertTrue(names.contains("trigrep_search"), names.toString());

        // Retries until the answer contains searchResults; the parsed answer must report one
        // match, located in Greeter.java.
        String types = callUntilReady("find_types", Map.of("fullyQualifiedTypeName", "java.util.List"),
                text -> text.contains("searchResults"));
        JsonNode found = JSON.readTree(types);
        assertEquals(1, found.get("matchCount").asInt(), types);
        assertEquals("src/main/java/com/example/Greeter.java", found.get("searchResults").get(0).get("file").asText());

        // The text search is retried until it names Greeter.java, and it must give the file's full
        // repository path.
        String text = callUntilReady("trigrep_search", Map.of("query", "hello from greeter"),
                t -> t.contains("Greeter.java"));
        assertTrue(text.contains("src/main/java/com/example/Greeter.java"), text);
    }

    @Test
    void searchLeavesTheWorkingTreeUnchanged() throws Exception {
        // A search must leave the source file as it was, so its text still equals SOURCE
        // afterwards.
        callUntilReady("find_types", Map.of("fullyQualifiedTypeName", "java.util.List"),
                text -> text.contains("searchResults"));
        assertEquals(SOURCE, Files.readString(tmp.resolve("repo/src/main/java/com/example/Greeter.java")));
    }

    @Test
    void toolCalledWithoutItsRequiredArgumentAnswersWithItsError() throws Exception {
        // Retries only while the answer is NOT_READY; the first other answer must be the tool's
        // error for the missing query.
        JsonNode result = callToolUntilReady("trigrep_search", Map.of(), t -> !t.contains("NOT_READY"));
        assertTrue(result.get("isError").asBoolean(), result.toString());
        assertEquals("'query' parameter is required", result.get("content").get(0).get("text").asText());
    }

    /**
     * Calls the tool until its answer satisfies the condition; tools answer NOT_READY while the
     * server still takes over the LST.
     */
    private static String callUntilReady(String tool, Map<String, Object> arguments, Predicate<String> ready) throws Exception {
        return callToolUntilReady(tool, arguments, ready).get("content").get(0).get("text").asText();
    }

    /**
     * Sends tools/call every 500 ms until the first content text passes ready or two minutes have
     * passed; the do-while runs at least once, so text is set when the timeout error reports it
     * with the server's stderr.
     */
    private static JsonNode callToolUntilReady(String tool, Map<String, Object> arguments, Predicate<String> ready) throws Exception {
        long deadline = System.nanoTime() + TimeUnit.MINUTES.toNanos(2);
        JsonNode result;
        String text;
        do {
            result = request("tools/call", Map.of("name", tool, "arguments", arguments)).get("result");
            text = result.get("content").get(0).get("text").asText();
            if (ready.test(text)) {
                return result;
            }
            Thread.sleep(500);
        } while (System.nanoTime() < deadline);
        throw new AssertionError(tool + " never became ready: " + text + "\n" + Files.readString(tmp.resolve("mcp-stderr.txt")));
    }

    private static JsonNode request(String method, Map<String, Object> params) throws Exception {
        // Messages with another id are dropped while waiting, and a message with no id reads as
        // -1, so it never matches.
        int id = ids.incrementAndGet();
        send(Map.of("jsonrpc", "2.0", "id", id, "method", method, "params", params));
        long deadline = System.nanoTime() + TimeUnit.MINUTES.toNanos(1);
        // Once the server's output has ended nothing more can come: stop then rather than at the deadline.
        while (System.nanoTime() < deadline && (reader.isAlive() || !fromServer.isEmpty())) {
            JsonNode message = fromServer.poll(1, TimeUnit.SECONDS);
            if (message != null && message.path("id").asInt(-1) == id) {
                return message;
            }
        }
        throw new AssertionError("no answer to " + method + ": " + Files.readString(tmp.resolve("mcp-stderr.txt")));
    }

    /**
     * synchronized so messages from different threads can't interleave; each message is one JSON
     * line, flushed at once so the server gets it without waiting for more output.
     */
    private static synchronized void send(Map<String, Object> message) throws IOException {
        toServer.write((JSON.writeValueAsString(message) + "\n").getBytes(StandardCharsets.UTF_8));
        toServer.flush();
    }

    /**
     * Runs git in dir with stderr merged into stdout; a non-zero exit fails the test with that
     * output, and the output is returned, e.g. rev-parse HEAD gives the hash plus a newline.
     */
    private static String git(Path dir, String... args) throws Exception {
        String[] command = new String[args.length + 1];
        command[0] = "git";
        System.arraycopy(args, 0, command, 1, args.length);
        Process git = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        String out = new String(git.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, git.waitFor(), out);
        return out;
    }
}
