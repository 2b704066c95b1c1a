package io.moderne.cli.telemetry;

import io.moderne.cli.config.ConfigurationDirectory;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

/**
 * The local queue of trace CSVs waiting for upload: {@code <config>/trace/<commandType>/trace-<id>.csv},
 * as written by {@code CommandTrace.copyToGlobal} and the MCP trace recorder. Rejected traces move
 * to {@code <commandType>/failed/} beside a {@code .error} file holding the server's answer.
 */
final class TraceQueue {
    /**
     * Queued traces older than this are dropped without being uploaded.
     */
    private static final Duration maxAge = Duration.ofDays(30);

    /**
     * A queued file is named trace-<id>.csv; for example, "trace-abc.csv" gives id "abc".
     */
    private static final String PREFIX = "trace-";
    private static final String SUFFIX = ".csv";

    private final Path root;

    TraceQueue() {
        this.root = ConfigurationDirectory.dotModerne("trace");
    }

    /**
     * One queued trace CSV.
     */
    static final class Pending {
        final String commandType;
        final String commandId;
        final Path csv;

        Pending(String commandType, String commandId, Path csv) {
            this.commandType = commandType;
            this.commandId = commandId;
            this.csv = csv;
        }
    }

    /**
     * Where the uploader logs what it did.
     */
    final Path logTarget() {
        return root.resolve("telemetry.log");
    }

    /**
     * Deletes queued and failed traces older than the maximum age.
     */
    final void purgeExpired() {
        Instant cutoff = Instant.now().minus(maxAge);
        for (Path typeDir : list(root)) {
            // Loose files at the root, such as telemetry.log, are skipped.
            if (!Files.isDirectory(typeDir)) {
                continue;
            }
            List<Path> files = new ArrayList<>(list(typeDir));
            // failed/ is purged too, so rejected traces and their .error files also expire. A
            // missing failed/ lists as empty.
            files.addAll(list(typeDir.resolve("failed")));
            for (Path file : files) {
                try {
                    // Each file is checked and deleted on its own, so one I/O error skips only
                    // that file.
                    if (Files.isRegularFile(file) && Files.getLastModifiedTime(file).toInstant().isBefore(cutoff)) {
                        Files.deleteIfExists(file);
                    }
                } catch (IOException ignored) {
                    // left for a later purge
                }
            }
        }
    }

    /**
     * The queued traces, oldest first.
     */
    final List<Pending> pending() {
        List<Pending> pending = new ArrayList<>();
        for (Path typeDir : list(root)) {
            if (!Files.isDirectory(typeDir)) {
                continue;
            }
            String commandType = typeDir.getFileName().toString();
            // The failed/ directory is not a regular file, so rejected traces are never queued
            // again.
            for (Path csv : list(typeDir)) {
                String name = csv.getFileName().toString();
                if (Files.isRegularFile(csv) && name.startsWith(PREFIX) && name.endsWith(SUFFIX)) {
                    pending.add(new Pending(commandType, name.substring(PREFIX.length(), name.length() - SUFFIX.length()), csv));
                }
            }
        }
        // A file whose time cannot be read sorts last.
        pending.sort(Comparator.comparing(TraceQueue::lastModified));
        return pending;
    }

    /**
     * Removes an uploaded trace from the queue.
     */
    static void release(Pending entry) {
        try {
            Files.deleteIfExists(entry.csv);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Moves a trace the server rejected to {@code failed/}, with the reason in a {@code .error}
     * file of the same name, so it is not uploaded again.
     */
    static void deadLetter(Pending entry, String reason) {
        try {
            Path failed = entry.csv.resolveSibling("failed");
            Files.createDirectories(failed);
            String name = entry.csv.getFileName().toString();
            // A file of the same name already in failed/ is overwritten.
            Files.move(entry.csv, failed.resolve(name), StandardCopyOption.REPLACE_EXISTING);
            // The .error file takes the trace's name with .csv swapped out, so "trace-abc.csv"
            // gives "trace-abc.error".
            Files.writeString(failed.resolve(name.substring(0, name.length() - SUFFIX.length()) + ".error"),
                    reason, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static List<Path> list(Path dir) {
        if (!Files.isDirectory(dir)) {
            return List.of();
        }
        try (Stream<Path> files = Files.list(dir)) {
            // Sorted so the listing order does not depend on the file system.
            return files.sorted().toList();
        } catch (IOException e) {
            // A directory that cannot be listed counts as empty.
            return List.of();
        }
    }

    private static Instant lastModified(Pending entry) {
        try {
            return Files.getLastModifiedTime(entry.csv).toInstant();
        } catch (IOException e) {
            return Instant.MAX;
        }
    }
}
