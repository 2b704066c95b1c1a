package io.moderne.cli.utils;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;

import org.jspecify.annotations.Nullable;

/**
 * File operations that report failures as {@link UncheckedIOException}, so they can be used from
 * lambdas and task bodies.
 */
public final class FileUtils {

    private FileUtils() {
    }

    /**
     * Creates the directory and its missing parents; an existing directory is left as it is.
     */
    public static void createDirectoriesIfNotExists(@Nullable Path dir) {
        if (dir == null || Files.isDirectory(dir)) {
            return;
        }
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Leaves an empty file at the path: a missing file is created (with its directories), an
     * existing one is emptied.
     */
    public static void touchOrTruncate(Path file) {
        createDirectoriesIfNotExists(file.toAbsolutePath().getParent());
        try {
            Files.write(file, new byte[0]);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void deleteIfExists(Path file) {
        try {
            Files.deleteIfExists(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Deletes the directory with everything under it. Symbolic links are removed, not followed.
     * A missing directory is not an error.
     */
    public static void deleteDirectory(Path dir) {
        if (!Files.exists(dir, java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
            return;
        }
        try {
            Files.walkFileTree(dir, new SimpleFileVisitor<>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    delete(file);
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFileFailed(Path file, IOException exc) throws IOException {
                    if (exc instanceof NoSuchFileException) {
                        return FileVisitResult.CONTINUE;
                    }
                    throw exc;
                }

                @Override
                public FileVisitResult postVisitDirectory(Path d, @Nullable IOException exc) throws IOException {
                    if (exc != null) {
                        throw exc;
                    }
                    delete(d);
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void delete(Path path) throws IOException {
        try {
            Files.deleteIfExists(path);
        } catch (java.nio.file.AccessDeniedException e) {
            // Read-only files (e.g. git pack files on Windows) must be made writable first.
            if (!path.toFile().setWritable(true)) {
                throw e;
            }
            Files.deleteIfExists(path);
        }
    }

    /**
     * Moves a directory to a new location, creating the target's parent directories. Where a
     * rename isn't possible (e.g. across file systems) the tree is copied and the source deleted.
     */
    public static void moveDirectory(Path from, Path to) {
        Path parent = to.toAbsolutePath().getParent();
        createDirectoriesIfNotExists(parent);
        try {
            try {
                Files.move(from, to, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException | DirectoryNotEmptyException e) {
                copyDirectory(from, to);
                deleteDirectory(from);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void copyDirectory(Path from, Path to) throws IOException {
        Files.walkFileTree(from, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                Files.createDirectories(to.resolve(from.relativize(dir).toString()));
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                Files.copy(file, to.resolve(from.relativize(file).toString()),
                        StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /**
     * Makes a name safe to use as a single file or directory name on every platform: characters
     * that are reserved on Windows or separate paths become {@code _}, as do control characters,
     * and trailing dots and spaces (which Windows drops) are removed. For example
     * {@code "Team A/B: core"} gives {@code "Team A_B_ core"}.
     */
    public static String sanitize(String name) {
        String sanitized = name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_")
                .replaceAll("[. ]+$", "");
        if (sanitized.isEmpty() || sanitized.equals(".") || sanitized.equals("..")) {
            return "_";
        }
        return sanitized;
    }
}
