package io.moderne.cli.factory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.jspecify.annotations.Nullable;

/**
 * Starts the Node.js parts of the factory (the agent and the Foreman) as child processes that speak
 * JSON lines on stdin/stdout.
 */
final class NodeProcessHelper {

    private NodeProcessHelper() {
    }

    /**
     * Runs {@code node <script>} in {@code workDir}, with the node binary that sits beside
     * {@code npx} (else {@code node} from the PATH) and the bridge's {@code node_modules} on
     * {@code NODE_PATH}.
     */
    static Process spawnNode(Path npxPath, Path script, Path workDir, Path sdkDir) throws IOException {
        // The script is run by node directly, not through npx.
        ProcessBuilder pb = new ProcessBuilder(resolveNodePath(npxPath).toString(), script.toString());
        pb.directory(workDir.toFile());
        // NODE_PATH lets the script load the bridge's packages even though it runs in workDir. Any
        // NODE_PATH inherited from the environment is replaced.
        pb.environment().put("NODE_PATH", sdkDir.resolve("node_modules").toString());
        // Stdout and stderr are left as pipes. Callers must drain both, or the child may block
        // once a pipe buffer fills.
        return pb.start();
    }

    /**
     * Ends the child when the JVM exits first.
     */
    static void addShutdownHook(Process process, String threadName) {
        // One hook is registered per process and is never removed.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            if (process.isAlive()) {
                process.destroy();
            }
        }, threadName));
    }

    /**
     * Drains the child's stderr on a daemon thread, copying each line to the log when there is one.
     */
    static void startStderrLogger(Process process, @Nullable PrintWriter log, String threadName) {
        Thread reader = new Thread(() -> {
            try (BufferedReader err = new BufferedReader(
                    new InputStreamReader(process.getErrorStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = err.readLine()) != null) {
                    // Without a log, lines are still read and discarded so the child never blocks
                    // on a full stderr pipe.
                    if (log != null) {
                        log.println("    [node] " + line);
                        log.flush();
                    }
                }
            } catch (IOException ignored) {
                // the process ended
            }
        }, threadName);
        reader.setDaemon(true);
        reader.start();
    }

    /**
     * The node binary that sits beside {@code npx}, else {@code node} from the PATH.
     */
    static Path resolveNodePath(Path npxPath) {
        Path dir = npxPath.getParent();
        if (dir != null) {
            // node.exe covers Windows installs. The first executable match wins.
            for (String name : new String[]{"node", "node.exe"}) {
                Path node = dir.resolve(name);
                if (Files.isExecutable(node)) {
                    return node;
                }
            }
        }
        // A bare "node" is resolved from the PATH by the operating system when the process starts.
        return Path.of("node");
    }
}
