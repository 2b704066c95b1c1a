/*
 * Talks to a separate tray process over HTTP. A caller first runs `ensureRunning`, which finds the
 * tray's port or starts the tray and polls for it, and then registers a session, pushes updates
 * and finally deregisters it. Each of those calls goes through `send`, which does nothing while
 * `port` is 0. Only a successful `connect` sets `port`, and `close` clears it.
 */
package io.moderne.cli.mcp;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.moderne.cli.config.ConfigurationDirectory;

import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Reports an MCP session to the {@code mod tray} process: registers the session, pushes its LST status,
 * tool calls and parsing events to the tray's HTTP API on 127.0.0.1, and deregisters it at the end.
 * The tray announces its port in {@code ~/.moderne/tray/server.port}. The tray is optional: every call
 * is best effort and never throws, and while no tray answers, calls are dropped.
 */
public class TrayClient implements AutoCloseable {

    /**
     * Read again on every `connect`, so a tray that starts later or moves to a new port is picked
     * up on the next attempt.
     */
    private static final Path portFile = ConfigurationDirectory.dotModerne("tray").resolve("server.port");
    /**
     * Total polling time after starting the tray; with the 200 ms sleep that gives about 25
     * connect attempts.
     */
    private static final Duration startupWait = Duration.ofSeconds(5);

    private final ObjectMapper mapper = new ObjectMapper();
    private final HttpClient client = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(2))
            .build();

    /**
     * 0 means no tray is connected. The field is volatile because `close` may clear it from
     * another thread while `send` is reading it.
     */
    private volatile int port;

    /**
     * Connects to a running tray, or starts {@code tray} in its own process (the same Java runtime and
     * class path as this one) and waits a few seconds for it to announce its port.
     */
    public void ensureRunning() {
        if (connect()) {
            return;
        }
        try {
            String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
            List<String> command = new ArrayList<>(List.of(java, "-cp", System.getProperty("java.class.path", "")));
            String scriptPath = System.getProperty("mod.script.path");
            if (scriptPath != null) {
                command.add("-Dmod.script.path=" + scriptPath);
            }
            command.add("io.moderne.cli.commands.Mod");
            command.add("tray");
            // The child's output is discarded and its input comes from the null device (`NUL` on
            // Windows), so it neither reads from nor writes to this process's standard streams.
            new ProcessBuilder(command)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .redirectError(ProcessBuilder.Redirect.DISCARD)
                    .redirectInput(ProcessBuilder.Redirect.from(new File(File.separatorChar == '\\' ? "NUL" : "/dev/null")))
                    .start();
        } catch (Exception e) {
            // If the process cannot be started, `port` stays 0 and every later call is dropped.
            return;
        }
        // Uses `nanoTime`, which is monotonic, so a change to the wall clock can't stretch or cut
        // the wait.
        long deadline = System.nanoTime() + startupWait.toNanos();
        while (System.nanoTime() < deadline) {
            if (connect()) {
                return;
            }
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and gives up; no tray is connected at that point.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    public void registerSession(String sessionId, String repoRoot, int sideChannelPort) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("id", sessionId);
        body.put("repoRoot", repoRoot);
        body.put("sideChannelPort", sideChannelPort);
        // The tray drops sessions whose process is gone.
        body.put("pid", ProcessHandle.current().pid());
        send("POST", "/sessions", body);
    }

    public void updateStatus(String sessionId, Map<String, Object> status) {
        send("POST", "/sessions/" + encode(sessionId) + "/status", status);
    }

    public void recordToolCall(String sessionId, String toolName, String argsSummary, long durationMs, boolean isError) {
        Map<String, Object> body = new LinkedHashMap<>();
        // The timestamp is taken when the call is reported, not when the tool started; the caller
        // supplies `durationMs`.
        body.put("timestamp", Instant.now().toString());
        body.put("toolName", toolName);
        body.put("argsSummary", argsSummary);
        body.put("durationMs", durationMs);
        body.put("isError", isError);
        send("POST", "/sessions/" + encode(sessionId) + "/tools", body);
    }

    public void recordParsingEvent(String sessionId, String filePath, String sourceFileType, long durationMs,
                                   @Nullable String buildStep, long parsedAtMillis) {
        Map<String, Object> body = new LinkedHashMap<>();
        // Converts epoch milliseconds to ISO-8601 text, for example 0 becomes
        // `1970-01-01T00:00:00Z`.
        body.put("timestamp", Instant.ofEpochMilli(parsedAtMillis).toString());
        body.put("filePath", filePath);
        body.put("sourceFileType", sourceFileType);
        body.put("durationMs", durationMs);
        // The key is left out of the JSON entirely rather than sent as null.
        if (buildStep != null) {
            body.put("buildStep", buildStep);
        }
        send("POST", "/sessions/" + encode(sessionId) + "/parsing", body);
    }

    public void deregisterSession(String sessionId) {
        send("DELETE", "/sessions/" + encode(sessionId), null);
    }

    @Override
    public void close() {
        // Only forgets the port: the tray keeps running, and a session still registered is not
        // removed, because any `deregisterSession` after this is dropped.
        port = 0;
    }

    /**
     * Reads the tray's port file and checks that the tray answers there.
     */
    private boolean connect() {
        try {
            // With no port file there is no tray to reach, so no request is made.
            if (!Files.exists(portFile)) {
                return false;
            }
            // The trim allows a trailing newline; non-numeric content throws and ends up in the
            // catch below as "no tray".
            int candidate = Integer.parseInt(Files.readString(portFile).trim());
            HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + candidate + "/sessions"))
                    .timeout(Duration.ofSeconds(2))
                    .GET()
                    .build();
            // Only a 200 reply counts. Any other status leaves `port` unchanged and returns false.
            if (client.send(request, HttpResponse.BodyHandlers.discarding()).statusCode() == 200) {
                port = candidate;
                return true;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Exception ignored) {
            // no tray listening
        }
        return false;
    }

    private void send(String method, String path, @Nullable Map<String, Object> body) {
        // Read once into a local, so a concurrent `close` can't change the port between the check
        // and the URL.
        int p = port;
        if (p == 0) {
            return;
        }
        try {
            HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + p + path))
                    .timeout(Duration.ofSeconds(5));
            // DELETE requests have no body, so no Content-Type header is sent either.
            if (body == null) {
                request.method(method, HttpRequest.BodyPublishers.noBody());
            } else {
                request.header("Content-Type", "application/json")
                        .method(method, HttpRequest.BodyPublishers.ofByteArray(mapper.writeValueAsBytes(body)));
            }
            // The response is discarded and its status never checked, so an error reply from the
            // tray is ignored just like a connection failure.
            client.send(request.build(), HttpResponse.BodyHandlers.discarding());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Exception ignored) {
            // the tray is optional
        }
    }

    private static String encode(String segment) {
        // `URLEncoder` does form encoding, which turns spaces into `+`; replacing `+` with `%20`
        // makes the result valid in a path. A literal `+` is already `%2B` by then, so only spaces
        // change. For example, `a b/c` becomes `a%20b%2Fc`.
        return URLEncoder.encode(segment, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
