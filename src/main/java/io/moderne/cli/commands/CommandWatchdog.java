package io.moderne.cli.commands;

import io.moderne.cli.utils.LogUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;

import org.jspecify.annotations.Nullable;

/**
 * The watchdog watches an org-wide run command:
 * <ol>
 *   <li><b>Time limit.</b> The run is canceled if it exceeds a configured duration.</li>
 *   <li><b>Manual cancellation.</b> A run can be canceled by creating a file called "cancel" in
 *       the run folder.</li>
 *   <li><b>Exit trail.</b> A "state" file records the run as running and, on exit, as
 *       completed or canceled.</li>
 * </ol>
 */
public class CommandWatchdog {
    /**
     * These files live in the same folder as the log, so all metadata about a run is together.
     * <ul>
     *   <li><code>heartbeat</code> — an ISO timestamp rewritten every second by the watchdog
     *       thread. It is removed when the process shuts down.</li>
     *   <li><code>state</code> — "RUNNING" while the run executes, then "COMPLETED" or
     *       "CANCELED" on exit.</li>
     *   <li><code>cancel</code> — if present, the watchdog cancels the run.</li>
     * </ul>
     */
    private final Path commandDir;
    private final Path cancelFile;
    private final Path heartbeatFile;
    private final Path stateFile;
    private final Path logFile;
    private final Duration timeout;
    private final Instant deadline;
    private volatile boolean canceled;
    private volatile boolean timedOut;
    private final Thread thread;

    private CommandWatchdog(Path commandDir, String command, Duration timeout) {
        this.commandDir = commandDir;
        this.cancelFile = commandDir.resolve("cancel");
        this.heartbeatFile = commandDir.resolve("heartbeat");
        this.stateFile = commandDir.resolve("state");
        this.logFile = commandDir.resolve(command + ".log");
        this.timeout = timeout;
        // The deadline is fixed at construction, so the timeout runs from when the watchdog is
        // created, not from when its thread starts.
        this.deadline = Instant.now().plus(timeout);
        this.thread = new Thread(() -> {
            writeHeartbeat();
            try {
                // Once canceled, the loop stops and the heartbeat is no longer refreshed. The file
                // keeps its last timestamp until shutdown.
                while (!Thread.currentThread().isInterrupted() && !canceled) {
                    if (Files.exists(cancelFile)) {
                        LogUtils.logWarning(logFile, "Recipe run canceled by user request");
                        // A cancel file ends the thread after the check, so a timeout is not
                        // reported after a manual cancel.
                        canceled = true;
                        return;
                    }

                    if (Instant.now().isAfter(deadline)) {
                        LogUtils.logWarning(logFile, "Recipe run canceled after exceeding timeout of " + timeout);
                        timedOut = true;
                        canceled = true;
                        return;
                    }

                    writeHeartbeat();
                    Thread.sleep(1000);
                }
            } catch (InterruptedException e) {
                // The interrupt flag is restored so the thread's interrupted state stays visible
                // after the loop exits.
                Thread.currentThread().interrupt();
            }
        });
    }

    /**
     * @return The watchdog to begin monitoring this run, or null if one could not be created.
     */
    public static @Nullable CommandWatchdog create(Path commandDir, String command, Duration timeout) {
        try {
            Files.createDirectories(commandDir);
        } catch (IOException e) {
            // If the directory can't be created, the caller runs without a watchdog: no
            // cancellation, no timeout.
            return null;
        }

        CommandWatchdog watchdog = new CommandWatchdog(commandDir, command, timeout);
        // RUNNING is written before the thread starts, so the state file exists as soon as create
        // returns.
        watchdog.writeState(RunState.RUNNING);
        watchdog.thread.setName("recipe-run-watchdog-" + watchdog.commandDir.getFileName());
        // As a daemon, the thread does not keep the JVM alive after the command finishes.
        watchdog.thread.setDaemon(true);
        watchdog.thread.start();

        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            // Cleanup.
            try {
                Files.deleteIfExists(watchdog.heartbeatFile);
                // The cancel file is deleted so a leftover request does not cancel the next run in
                // the same folder.
                Files.deleteIfExists(watchdog.cancelFile);
            } catch (IOException ignore) {
            }
            if (watchdog.thread.isAlive()) {
                watchdog.thread.interrupt();
            }
            // Written only after the heartbeat is removed.
            watchdog.writeState(watchdog.canceled ? RunState.CANCELED : RunState.COMPLETED);
        }));

        return watchdog;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public final boolean isTimedOut() {
        return timedOut;
    }

    public final boolean hasTimedOut() {
        return isTimedOut();
    }

    private void writeHeartbeat() {
        try {
            String ts = Instant.now().toString() + System.lineSeparator();
            Files.writeString(heartbeatFile, ts);
        } catch (IOException ignore) {
        }
    }

    private void writeState(RunState state) {
        try {
            Files.writeString(stateFile, state.name());
        } catch (IOException ignore) {
        }
    }

    private enum RunState {
        RUNNING,
        COMPLETED,
        CANCELED
    }
}
