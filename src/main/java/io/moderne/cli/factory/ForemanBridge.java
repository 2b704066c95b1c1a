package io.moderne.cli.factory;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.jspecify.annotations.Nullable;

/**
 * The Foreman: a long-lived Node.js sidecar ({@code foreman.mjs} of the Pi SDK bridge) that follows the
 * whole factory run. It is told the goal and the repositories at start, gets a context update at each
 * step, answers review questions, and can steer the run by sending actions (pause, resume, stop,
 * skip_repo, inject_technician, update_seed_prompt).
 * <p>
 * Protocol (JSON lines on the child's stdin/stdout):
 * <ul>
 *   <li>Java sends {@code {"type":"start","goal":…,"repos":[…],"workingSet":…}}</li>
 *   <li>Java sends {@code {"type":"context_update","phase":…,"repoId":…,"repoRoot":…,"events":[…],"warnings":[…]}}</li>
 *   <li>Java sends {@code {"type":"ask","id":…,"prompt":…}}; the Foreman answers {@code {"type":"answer","id":…,"text":…}}</li>
 *   <li>The Foreman sends {@code {"type":"action","action":…,"target":…,"value":…}}</li>
 *   <li>Java sends {@code {"type":"shutdown"}} on close</li>
 * </ul>
 * The Foreman is optional: when it isn't running, updates are dropped and questions fail.
 */
public class ForemanBridge implements AutoCloseable {

    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * orTimeout fails a waiting answer with a TimeoutException once this many minutes pass.
     */
    private static final long ANSWER_TIMEOUT_MINUTES = 5;

    /**
     * Receives the actions the Foreman (or a person talking through a channel) asks for.
     */
    @FunctionalInterface
    public interface ActionHandler {
        void onAction(String action, @Nullable String target, @Nullable String value);
    }

    /**
     * An answer of the Foreman.
     */
    public record ForemanResponse(String text) {
    }

    private final Path npxPath;
    private final PrintWriter out;
    private final String goal;
    private final List<String> repoIds;
    private final Path workingSetPath;

    /**
     * Whole lines are written under this lock, so messages sent from different threads never
     * interleave on the child's stdin.
     */
    private final Object writeLock = new Object();
    /**
     * Question id to waiting future. An entry is removed when it is answered, times out, fails to
     * send, or the Foreman exits or is closed.
     */
    private final Map<String, CompletableFuture<ForemanResponse>> pending = new ConcurrentHashMap<>();
    /**
     * Ids start at 1 and are unique per bridge. They are sent as strings and matched against the
     * answer's id as text.
     */
    private final AtomicLong nextId = new AtomicLong();

    private volatile @Nullable Process process;
    private volatile @Nullable BufferedWriter toNode;
    private volatile @Nullable ActionHandler actionHandler;

    public ForemanBridge(Path npxPath, PrintWriter out, String goal, List<String> repoIds, Path workingSetPath) {
        this.npxPath = npxPath;
        this.out = out;
        this.goal = goal;
        this.repoIds = repoIds;
        this.workingSetPath = workingSetPath;
    }

    /**
     * An action that arrives before a handler is set is dropped, not queued.
     */
    public void setActionHandler(ActionHandler actionHandler) {
        this.actionHandler = actionHandler;
    }

    /**
     * Installs the bridge when needed, starts {@code foreman.mjs} in the working set and sends it the
     * goal and repositories.
     */
    public void start() throws IOException {
        // npm is taken from the directory of npx. A bare npx path falls back to "npm" from the
        // PATH.
        Path npmPath = npxPath.getParent() != null ? npxPath.getParent().resolve("npm") : Path.of("npm");
        Path sdkDir;
        try {
            sdkDir = PiSdkInstaller.ensureInstalled(npmPath, out);
        } catch (InterruptedException e) {
            // The interrupt flag is restored before the failure is rethrown as an IOException.
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while installing the agent runtime", e);
        }
        Process p = NodeProcessHelper.spawnNode(npxPath, sdkDir.resolve("foreman.mjs"), workingSetPath, sdkDir);
        NodeProcessHelper.addShutdownHook(p, "foreman-cleanup");
        NodeProcessHelper.startStderrLogger(p, null, "foreman-stderr-reader");
        // Both process and toNode must be set before the start message, because write refuses to
        // send until both are in place.
        process = p;
        toNode = new BufferedWriter(new OutputStreamWriter(p.getOutputStream(), StandardCharsets.UTF_8));

        // The reader starts before the start message so that nothing the Foreman prints first is
        // missed. As a daemon thread it does not keep the JVM alive.
        Thread reader = new Thread(() -> readLoop(p), "foreman-reader");
        reader.setDaemon(true);
        reader.start();

        ObjectNode start = JSON.createObjectNode();
        start.put("type", "start");
        start.put("goal", goal);
        ArrayNode repos = start.putArray("repos");
        repoIds.forEach(repos::add);
        start.put("workingSet", workingSetPath.toString());
        // write returns false when the child has already exited or its stdin failed.
        if (!write(start)) {
            throw new IOException("Foreman exited on start");
        }
    }

    public void sendContextUpdate(String phase, @Nullable String repoId, @Nullable Path repoRoot,
                                  List<String> events, List<String> warnings) {
        ObjectNode msg = JSON.createObjectNode();
        msg.put("type", "context_update");
        msg.put("phase", phase);
        if (repoId != null) {
            msg.put("repoId", repoId);
        }
        if (repoRoot != null) {
            msg.put("repoRoot", repoRoot.toString());
        }
        ArrayNode eventsNode = msg.putArray("events");
        events.forEach(eventsNode::add);
        ArrayNode warningsNode = msg.putArray("warnings");
        warnings.forEach(warningsNode::add);
        // The result is ignored, so an update sent while the Foreman isn't running is lost.
        write(msg);
    }

    /**
     * Asks the Foreman a question. The future fails when the Foreman isn't running, exits before
     * answering, or takes longer than five minutes.
     */
    public CompletableFuture<ForemanResponse> askForeman(String prompt) {
        String id = String.valueOf(nextId.incrementAndGet());
        CompletableFuture<ForemanResponse> answer = new CompletableFuture<>();
        // The future is registered before the write, so an answer that comes back at once still
        // finds it.
        pending.put(id, answer);
        ObjectNode msg = JSON.createObjectNode();
        msg.put("type", "ask");
        msg.put("id", id);
        msg.put("prompt", prompt);
        // A question that could not be sent fails immediately, without waiting for the timeout.
        if (!write(msg)) {
            pending.remove(id);
            answer.completeExceptionally(new IllegalStateException("Foreman is not running"));
            return answer;
        }
        // whenComplete removes the entry on every outcome: an answer, a timeout or a failure.
        return answer.orTimeout(ANSWER_TIMEOUT_MINUTES, TimeUnit.MINUTES)
                .whenComplete((r, t) -> pending.remove(id));
    }

    /**
     * Passes an action to the run, as if the Foreman had sent it (used by interactive channels).
     */
    public void handleAction(String action, @Nullable String target, @Nullable String value) {
        // The volatile field is read once, so the null check and the call see the same handler.
        ActionHandler handler = actionHandler;
        if (handler != null) {
            handler.onAction(action, target, value);
        }
    }

    public boolean isRunning() {
        Process p = process;
        return p != null && p.isAlive();
    }

    @Override
    public void close() {
        // Shutdown is sent first so the Foreman can exit by itself. It gets 2 seconds before it is
        // destroyed.
        ObjectNode shutdown = JSON.createObjectNode();
        shutdown.put("type", "shutdown");
        write(shutdown);
        Process p = process;
        if (p != null) {
            try {
                if (!p.waitFor(2, TimeUnit.SECONDS)) {
                    p.destroy();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                p.destroy();
            }
        }
        // With these cleared, later writes return false, so updates are dropped and questions
        // fail.
        process = null;
        toNode = null;
        // This may race with the reader's own failPending. Because removal is per id, each future
        // is still failed only once.
        failPending("Foreman closed");
    }

    private void readLoop(Process p) {
        try (BufferedReader fromNode = new BufferedReader(
                new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = fromNode.readLine()) != null) {
                JsonNode msg;
                try {
                    msg = JSON.readTree(line);
                } catch (IOException e) {
                    // Lines that are not JSON are skipped, so stray output on stdout does not end
                    // the loop.
                    continue; // not a protocol line
                }
                // A missing type reads as "". It falls to default along with any unknown type, and
                // is ignored.
                switch (msg.path("type").asText()) {
                    case "answer" -> {
                        // An answer whose id is unknown or already removed, for example after a
                        // timeout, is dropped.
                        CompletableFuture<ForemanResponse> answer = pending.remove(msg.path("id").asText());
                        if (answer != null) {
                            // An answer without text completes with an empty string.
                            answer.complete(new ForemanResponse(msg.path("text").asText("")));
                        }
                    }
                    // The handler runs on this reader thread, so no further message is read until
                    // it returns.
                    case "action" -> handleAction(msg.path("action").asText(),
                            textOrNull(msg, "target"), textOrNull(msg, "value"));
                    default -> {
                    }
                }
            }
        } catch (IOException ignored) {
            // the Foreman ended
        }
        // This is reached at end of stream or on a read error. Every question still waiting then
        // fails.
        failPending("Foreman exited");
    }

    private boolean write(JsonNode msg) {
        BufferedWriter writer = toNode;
        // The check runs outside the lock. A child that dies after it shows up as an IOException
        // below.
        if (writer == null || !isRunning()) {
            return false;
        }
        synchronized (writeLock) {
            try {
                writer.write(JSON.writeValueAsString(msg));
                writer.newLine();
                writer.flush();
                return true;
            } catch (IOException e) {
                // Write errors are reported as false and never thrown.
                return false;
            }
        }
    }

    private void failPending(String reason) {
        // Removing by key while iterating is allowed on a ConcurrentHashMap. A null from remove
        // means another thread already completed that future.
        for (String id : pending.keySet()) {
            CompletableFuture<ForemanResponse> answer = pending.remove(id);
            if (answer != null) {
                answer.completeExceptionally(new IllegalStateException(reason));
            }
        }
    }

    private static @Nullable String textOrNull(JsonNode msg, String field) {
        JsonNode node = msg.get(field);
        // A missing field and JSON null both give null. Any other value is returned as its text,
        // for example 42 gives "42".
        return node == null || node.isNull() ? null : node.asText();
    }
}
