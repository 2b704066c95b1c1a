package io.moderne.cli.mcp;

import io.methvin.watcher.DirectoryChangeEvent;
import io.methvin.watcher.DirectoryWatcher;
import io.moderne.cli.RepositoryDirectory;
import io.moderne.cli.parsing.SearchIndexing;
import io.moderne.trigrep.Document;
import io.moderne.trigrep.IndexUpdater;
import io.moderne.trigrep.IndexWriter;
import io.moderne.trigrep.Repository;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.jspecify.annotations.Nullable;

/**
 * Manages a Zoekt-lite trigram index over repository files.
 * Builds the index on startup and incrementally updates it via a filesystem watcher.
 */
public class TrigramIndexer {

    private static final long DEBOUNCE_MS = 300;
    private static final int MAX_FILE_SIZE = 2_000_000;

    private final Path repoRoot;
    private final RepositoryDirectory repoDir;
    private final Path indexDir;
    private final ExecutorService indexExecutor = newSingleThreadExecutor("trigram-indexer");
    private final ScheduledExecutorService debounceExecutor = newSingleThreadScheduledExecutor("trigram-debounce");
    private volatile ScheduledFuture<?> pendingUpdate;

    private static ExecutorService newSingleThreadExecutor(String name) {
        ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
        // Daemon threads don't keep the JVM alive, and reusing the creator's context class loader
        // keeps class lookups the same on the worker thread.
        return Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            t.setContextClassLoader(contextClassLoader);
            return t;
        });
    }

    private static ScheduledExecutorService newSingleThreadScheduledExecutor(String name) {
        ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
        return Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            t.setContextClassLoader(contextClassLoader);
            return t;
        });
    }

    /** Files that have changed since the last flush, accumulated between debounce ticks. */
    private final Set<Path> pendingFiles = ConcurrentHashMap.newKeySet();

    private @Nullable DirectoryWatcher directoryWatcher;

    /** Called whenever the index becomes available or is updated. */
    private volatile @Nullable Runnable onStateChange;

    public TrigramIndexer(Path repoRoot, RepositoryDirectory repoDir) {
        this.repoRoot = repoRoot;
        this.repoDir = repoDir;
        this.indexDir = repoRoot.resolve(".moderne").resolve("mcp").resolve("search");
    }

    /**
     * Builds the index synchronously if no index exists on disk yet.
     * Use {@link #start()} instead for non-blocking startup.
     */
    public void buildBlocking() {
        if (!hasExistingIndex()) {
            buildIndex();
        }
    }

    /**
     * Starts the background indexer. If an index already exists on disk, it is used
     * immediately without a full rebuild. The file watcher is always started for
     * incremental updates.
     */
    public void start() {
        // With an existing index the watcher applies only changes made after startup; edits made
        // while nothing was running are not picked up.
        if (hasExistingIndex()) {
            // Existing index is usable — notify immediately, skip rebuild
            fireStateChange();
        } else {
            indexExecutor.submit(this::buildIndex);
        }

        try {
            directoryWatcher = DirectoryWatcher.builder()
                    .path(repoRoot)
                    .fileHashing(false)
                    .listener(this::handleWatchEvent)
                    .build();
            directoryWatcher.watchAsync();
        } catch (IOException e) {
            // Watcher failed to start — index won't update but initial index still usable
        }
    }

    private boolean hasExistingIndex() {
        if (!Files.isDirectory(indexDir)) {
            return false;
        }
        // Any *.zoekt shard counts as a usable index; an interrupted build leaves none.
        try (DirectoryStream<Path> entries = Files.newDirectoryStream(indexDir, "*.zoekt")) {
            return entries.iterator().hasNext();
        } catch (IOException e) {
            return false;
        }
    }

    private void buildIndex() {
        try {
            Files.createDirectories(indexDir);
            AtomicInteger fileCount = new AtomicInteger();

            try (IndexWriter writer = new IndexWriter(indexDir, Repository.of(repoRoot.getFileName().toString()))) {
                Files.walkFileTree(repoRoot, new SimpleFileVisitor<>() {
                    @Override
                    public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                        // The root itself is never skipped, even when it would match an exclusion
                        // rule.
                        if (!dir.equals(repoRoot) && shouldSkipDirectory(dir)) {
                            return FileVisitResult.SKIP_SUBTREE;
                        }
                        return FileVisitResult.CONTINUE;
                    }

                    @Override
                    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                        if (attrs.size() > MAX_FILE_SIZE) {
                            return FileVisitResult.CONTINUE;
                        }
                        if (repoDir.isGitIgnored(file)) {
                            return FileVisitResult.CONTINUE;
                        }
                        try {
                            byte[] content = Files.readAllBytes(file);
                            // Binary files are read in full before the check; only size bounds
                            // what is loaded.
                            if (isBinary(content)) {
                                return FileVisitResult.CONTINUE;
                            }
                            // Paths use forward slashes on every OS so the document keys match
                            // between full builds and incremental updates.
                            String relativePath = repoRoot.relativize(file).toString().replace('\\', '/');
                            writer.add(new Document(
                                    relativePath,
                                    content,
                                    Collections.emptyList(),
                                    null,
                                    SearchIndexing.detectLanguage(relativePath),
                                    Collections.emptyList(),
                                    Collections.emptyList()
                            ));
                            fileCount.incrementAndGet();
                        } catch (IOException | IllegalArgumentException e) {
                            // skip files we can't read or detect language for
                        }
                        return FileVisitResult.CONTINUE;
                    }

                    @Override
                    public FileVisitResult visitFileFailed(Path file, IOException exc) {
                        return FileVisitResult.CONTINUE;
                    }
                });
            } finally {
                // A build interrupted by close() stops partway; its shards are removed so that the
                // next start builds the whole index again.
                if (Thread.currentThread().isInterrupted()) {
                    try (DirectoryStream<Path> shards = Files.newDirectoryStream(indexDir, "*.zoekt")) {
                        for (Path shard : shards) {
                            Files.deleteIfExists(shard);
                        }
                    }
                }
            }

            fireStateChange();
        } catch (IOException e) {
            // indexing failed — no state change is reported
        }
    }

    private void flushPendingUpdates() {
        // Snapshot and clear — new changes accumulate for next flush
        Set<Path> batch = new HashSet<>(pendingFiles);
        pendingFiles.removeAll(batch);
        if (batch.isEmpty()) {
            return;
        }
        try (IndexUpdater updater = new IndexUpdater(indexDir, Repository.of(repoRoot.getFileName().toString()))) {
            for (Path file : batch) {
                String relativePath = repoRoot.relativize(file).toString().replace('\\', '/');
                // Deletions arrive as paths that no longer exist; they are removed by relative
                // path, which must match the form used when indexing.
                if (!Files.exists(file)) {
                    updater.remove(relativePath);
                } else {
                    try {
                        // Same size and gitignore filters as the full build, so an update never
                        // adds a file that a rebuild would leave out.
                        if (Files.size(file) > MAX_FILE_SIZE || repoDir.isGitIgnored(file)) {
                            continue;
                        }
                        byte[] content = Files.readAllBytes(file);
                        if (!isBinary(content)) {
                            updater.addOrUpdate(new Document(
                                    relativePath,
                                    content,
                                    Collections.emptyList(),
                                    null,
                                    SearchIndexing.detectLanguage(relativePath),
                                    Collections.emptyList(),
                                    Collections.emptyList()
                            ));
                        }
                    } catch (IOException | IllegalArgumentException e) {
                        // file may have been deleted between check and read, or its language is undetectable
                    }
                }
            }
            fireStateChange();
        } catch (IOException e) {
            // index update failed — search may return stale results
        }
    }

    private void handleWatchEvent(DirectoryChangeEvent event) {
        // Individual events were lost, so the per-file set is dropped and a full rebuild, queued
        // behind any running work, covers everything.
        if (event.eventType() == DirectoryChangeEvent.EventType.OVERFLOW) {
            // Too many events — full rebuild
            pendingFiles.clear();
            indexExecutor.submit(this::buildIndex);
            return;
        }

        Path changedFile = event.path();
        if (shouldIgnoreChange(changedFile)) {
            return;
        }

        pendingFiles.add(changedFile);
        scheduleUpdate();
    }

    private void scheduleUpdate() {
        ScheduledFuture<?> previous = pendingUpdate;
        if (previous != null) {
            // cancel(false) lets a flush that has already started finish; files added meanwhile
            // stay in pendingFiles for the next tick.
            previous.cancel(false);
        }
        // Each new event cancels the pending flush and restarts the delay, so a burst of saves
        // triggers one flush DEBOUNCE_MS after the last event. The flush itself runs on
        // indexExecutor, so it never overlaps a full build or an enrichment.
        pendingUpdate = debounceExecutor.schedule(
                () -> indexExecutor.submit(this::flushPendingUpdates),
                DEBOUNCE_MS, TimeUnit.MILLISECONDS);
    }

    private boolean shouldSkipDirectory(Path dir) {
        return RepositoryDirectory.directoryExcludedByDefault(dir) || repoDir.isGitIgnored(dir);
    }

    private boolean shouldIgnoreChange(Path path) {
        // Always ignore .git and .moderne directories
        Path relative = repoRoot.relativize(path);
        // getName(0) fails on an empty path, which is what the root itself relativizes to.
        String topLevel = relative.getName(0).toString();
        if (topLevel.equals(".git") || topLevel.equals(".moderne")) {
            return true;
        }

        return RepositoryDirectory.directoryExcludedByDefault(path) || repoDir.isGitIgnored(path);
    }

    private static boolean isBinary(byte[] content) {
        // Check first 8KB for null bytes (binary indicator)
        int checkLen = Math.min(content.length, 8192);
        for (int i = 0; i < checkLen; i++) {
            if (content[i] == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Re-indexes the given documents, which carry symbol information,
     * on the indexer thread.
     */
    public void enrichWithSymbols(Collection<Document> enrichedDocuments) {
        if (enrichedDocuments.isEmpty()) {
            return;
        }
        // Queued on the single indexer thread so enrichment never writes at the same time as a
        // build or flush.
        indexExecutor.submit(() -> {
            try (IndexUpdater updater = new IndexUpdater(indexDir, Repository.of(repoRoot.getFileName().toString()))) {
                for (Document document : enrichedDocuments) {
                    updater.addOrUpdate(document);
                }
                // Notify that search data has changed after enrichment
                fireStateChange();
            } catch (IOException e) {
                // symbol enrichment failed — search will still work without symbols
            }
        });
    }

    /**
     * Sets a callback that fires whenever the search index becomes available or is
     * updated (existing index found, initial build, incremental file update,
     * or symbol enrichment).
     */
    public void setOnStateChange(Runnable listener) {
        this.onStateChange = listener;
    }

    private void fireStateChange() {
        // Read once into a local so a concurrent setter can't swap the listener between the null
        // check and the call.
        Runnable listener = onStateChange;
        if (listener != null) {
            try {
                listener.run();
            } catch (Exception e) {
                // don't let a callback failure break the indexer
            }
        }
    }

    public void close() {
        if (directoryWatcher != null) {
            try {
                directoryWatcher.close();
            } catch (IOException e) {
                // ignore
            }
        }
        // shutdownNow interrupts running work, so a build in progress stops partway and removes
        // its shards, and a flush in progress may leave the index stale.
        debounceExecutor.shutdownNow();
        indexExecutor.shutdownNow();
    }
}
