package io.moderne.cli.mcp;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Instant;

/**
 * File helpers of the MCP server's LST upkeep: its logs and the wiping of its store.
 */
final class LstManagerUtils {
    private LstManagerUtils() {
    }

    /**
     * Appends a time-stamped line to a log. The logs are a diagnostic aid, so a failure to write
     * one is not reported.
     */
    static synchronized void appendLog(Path log, String line) {
        try {
            Files.createDirectories(log.getParent());
            // The method is synchronized, so concurrent appends from this process don't interleave
            // within one line.
            Files.writeString(log, Instant.now() + " " + line + System.lineSeparator(), StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException ignored) {
            // The log can't be written; nothing else to tell it to.
        }
    }

    /**
     * Deletes the directory and everything under it; a missing path is left as it is.
     */
    static void deleteRecursively(Path path) throws IOException {
        // Without this check, walking a missing path would throw.
        if (!Files.exists(path)) {
            return;
        }
        Files.walkFileTree(path, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                Files.delete(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                // A set exception means the directory's entries could not all be listed, so
                // rethrowing ends the walk and surfaces the failure instead of trying to delete a
                // directory that may still hold files.
                if (exc != null) {
                    throw exc;
                }
                // Runs after all children are gone, because a directory must be empty to delete.
                Files.delete(dir);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /**
     * The failure reason a build status reports: the failure itself and where its log is.
     */
    static String buildFailureReason(Throwable t, Path buildLog) {
        // A null message gives "IOException. See <log> for details."; otherwise "IOException: disk
        // full. See <log> for details."
        String message = t.getMessage() == null ? t.getClass().getSimpleName() :
                t.getClass().getSimpleName() + ": " + t.getMessage();
        return message + ". See " + buildLog + " for details.";
    }
}
