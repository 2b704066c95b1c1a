package io.moderne.cli;

import io.moderne.cli.utils.FileUtils;
import io.moderne.organizations.RepositoryId;
import io.moderne.organizations.RepositorySpec;

import java.io.IOException;
import java.net.URI;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.SneakyThrows;
import org.jspecify.annotations.Nullable;

/**
 * Downloads and extracts an LST jar to the shared cache, moving the result into place atomically
 * where the filesystem allows it. Stale sibling directories are cleaned up afterwards, skipping
 * any whose exclusive file lock cannot be acquired.
 */
final class LstDownloader {

    /**
     * Temp files owned by this process whose cleanup has not yet completed.
     * A shutdown hook deletes any that are still left when the process exits, best-effort.
     */
    private static final Set<Path> pendingTempFiles = ConcurrentHashMap.newKeySet();

    static {
        // Runs on normal exit or termination signals but not on a forced kill.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            for (Path temp : pendingTempFiles) {
                try {
                    Files.deleteIfExists(temp);
                } catch (IOException ignored) {
                    // best-effort
                }
            }
        }));
    }

    /**
     * Ensures the given artifact is extracted to the shared LST cache.
     * If already cached, returns immediately. Otherwise downloads and extracts it, then
     * moves it into place. Stale sibling directories are cleaned up on a best-effort basis.
     */
    @SneakyThrows
    static Path ensureExtracted(RepositorySpec<RepositoryDirectory.Partition> repositorySpec, URI downloadUrl,
                                String fileName, Path lstCacheDir, URI remoteUri, @Nullable Instant published,
                                ClientCache cache) {
        RepositoryId id = repositorySpec.getId();
        Path repoDir = lstCacheDir
                .resolve(id.getOrigin().toLowerCase())
                .resolve(id.getPath().toLowerCase())
                .resolve(id.getBranch() != null ? id.getBranch() : "default");
        // Example: "foo.jar" becomes "foo". Only a trailing ".jar" is removed, so any other name
        // is used unchanged.
        Path versionDir = repoDir.resolve(fileName.replaceFirst("\\.jar$", ""));

        // This check and the later move are not atomic, so concurrent processes may both download
        // and extract. The move below decides which result is kept.
        if (!Files.isDirectory(versionDir)) {
            FileUtils.createDirectoriesIfNotExists(repoDir);
            // Temps sit inside repoDir so the move stays on one filesystem, which an atomic rename
            // needs. Random ids keep concurrent processes from sharing a temp.
            Path downloadTemp = repoDir.resolve(".download-" + IdGenerator.randomId() + ".tmp");
            Path extractTemp = repoDir.resolve(".extract-" + IdGenerator.randomId() + ".tmp");
            pendingTempFiles.add(downloadTemp);
            try {
                LstArtifacts.downloadJar(repositorySpec, downloadUrl, downloadTemp, cache);
                LstJarFile.extractTo(downloadTemp, extractTemp);
                // Written before the move so the directory never appears without its publish
                // properties.
                LstArtifacts.writePublishProperties(extractTemp, remoteUri, published);

                try {
                    // Readers either see no versionDir or a fully extracted one, never a partial
                    // extraction.
                    Files.move(extractTemp, versionDir, StandardCopyOption.ATOMIC_MOVE);
                } catch (AtomicMoveNotSupportedException e) {
                    // No atomic-move support. Fall back to a plain rename, but still check
                    // first whether a concurrent writer has already put the directory in place.
                    if (!Files.isDirectory(versionDir)) {
                        Files.move(extractTemp, versionDir);
                    } else {
                        // Another process won the race; clean up our temp
                        deleteRecursively(extractTemp);
                    }
                } catch (FileSystemException e) {
                    // If the target directory now exists, another process won the race;
                    // clean up our temp. Otherwise the failure is real.
                    if (Files.isDirectory(versionDir)) {
                        deleteRecursively(extractTemp);
                    } else {
                        // A real failure propagates. The finally block still removes both temps.
                        throw e;
                    }
                }
            } finally {
                // Removed from the set before deletion so the shutdown hook does not race this
                // delete.
                pendingTempFiles.remove(downloadTemp);
                Files.deleteIfExists(downloadTemp);
                // After a successful move extractTemp no longer exists, and this returns at once.
                deleteRecursively(extractTemp);
            }
        }

        // Clean up stale directories in parent.
        // Of the "-ast" directories, all but the last one by name and the requested one are deleted.
        // Each directory has a lock file; a directory whose exclusive lock cannot be acquired is kept.
        Path parent = versionDir.getParent();
        if (parent != null) {
            try (Stream<Path> list = Files.list(parent)) {
                // Only "-ast" directories count. The sort is by plain string order, so the kept
                // directory is the greatest name.
                List<Path> staleDirs = list
                        .filter(p -> Files.isDirectory(p))
                        .filter(p -> p.getFileName().toString().endsWith("-ast"))
                        .sorted(Comparator.comparing(p -> p.getFileName().toString()))
                        .collect(Collectors.toList());
                // Delete all but the last stale directory
                for (int i = 0; i < staleDirs.size() - 1; i++) {
                    Path staleDir = staleDirs.get(i);
                    if (staleDir.equals(versionDir)) {
                        continue;
                    }
                    Path lockFile = staleDir.resolveSibling(staleDir.getFileName() + ".lock");
                    // A null handle means the lock is held elsewhere, and the directory is kept.
                    // try-with-resources skips closing a null resource.
                    try (FileLockHandle handle = FileLockHandle.tryAcquireExclusive(lockFile)) {
                        if (handle != null) {
                            deleteRecursively(staleDir);
                        }
                    }
                }
            } catch (IOException ignored) {
                // cleanup is best-effort
            }

            // Clean up orphan lock files for directories that no longer exist
            try (Stream<Path> list = Files.list(parent)) {
                list.filter(p -> p.getFileName().toString().endsWith(".lock"))
                        .filter(p -> {
                            String name = p.getFileName().toString();
                            // Strips ".lock" to get the guarded entry, e.g. "x-ast.lock" becomes
                            // "x-ast".
                            return Files.notExists(p.resolveSibling(name.substring(0, name.length() - ".lock".length())));
                        })
                        .forEach(p -> {
                            try {
                                Files.deleteIfExists(p);
                            } catch (IOException ignored) {
                            }
                        });
            } catch (IOException ignored) {
                // cleanup is best-effort
            }
        }
        // Returned even when another process created the directory.
        return versionDir;
    }

    private static void deleteRecursively(Path dir) {
        // NOFOLLOW_LINKS counts a dangling symlink as present, so it is still deleted.
        if (!Files.exists(dir, LinkOption.NOFOLLOW_LINKS)) {
            return;
        }
        try (Stream<Path> walk = Files.walk(dir)) {
            // Reverse order puts children before their parent, so each directory is empty when
            // deleted.
            walk.sorted(Comparator.reverseOrder()).forEach(p -> {
                try {
                    Files.deleteIfExists(p);
                } catch (IOException ignored) {
                    // best-effort
                }
            });
        } catch (NoSuchFileException ignored) {
            // Directory disappeared concurrently — nothing left to delete.
        } catch (IOException ignored) {
            // best-effort
        }
    }
}
