package io.moderne.cli.mcp;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.methvin.watcher.DirectoryChangeEvent;
import io.methvin.watcher.DirectoryWatcher;
import io.moderne.cli.RepositoryDirectory;
import io.moderne.cli.build.BuildJob;
import io.moderne.cli.build.MultiPartitionInclusion;
import io.moderne.cli.build.lst.IncrementalBuild;
import io.moderne.cli.build.lst.PartialBuild;
import io.moderne.cli.build.lst.SourceSetCatalog;
import io.moderne.cli.build.lst.SourceSetParser;
import io.moderne.cli.build.prebuild.PrebuildHashes;
import io.moderne.cli.build.step.BuildStep;
import io.moderne.cli.index.BundleLoader;
import io.moderne.cli.parsing.SearchIndexing;
import io.moderne.organizations.IngestSpec;
import io.moderne.organizations.RepositorySpec;
import io.moderne.serialization.LstWriter;
import io.moderne.serialization.StyleAccumulator;
import io.moderne.trigrep.Document;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

import lombok.Generated;

import org.jspecify.annotations.Nullable;
import org.openrewrite.InMemoryExecutionContext;
import org.openrewrite.SourceFile;
import org.openrewrite.polyglot.NoopProgressBar;
import org.openrewrite.tree.ParsingEventListener;

/**
 * Manages the MCP server's LST store: cache validation, full builds,
 * incremental updates driven by filesystem watcher events, and explicit
 * {@link #forceRebuild()} requests.
 *
 * <p>A build either produces a usable {@code lst/sources/**} tree (v3) or
 * lands in {@link State#FAILED}.</p>
 *
 * <p>On {@link #start()}, the persisted {@code cache-manifest.json} is checked
 * by {@link LstCache#validate()}, which decides whether the store can be
 * reused, incrementally updated, or must be rebuilt via {@link #buildLst()}.
 * While a build is running, {@code pendingChanges} accumulates watcher events;
 * they are flushed once the build completes.</p>
 */
public class LstManager {

    /** Debounce window for filesystem changes (ms). */
    private static final long DEBOUNCE_MS = 500;

    private static final String PARSING_EVENTS_FILENAME = "parsing-events.json";

    /**
     * LST parser types that mean "couldn't parse, fell through to a generic parser."
     * A type-aware extension whose entire file breakdown lands on these rather than
     * an extension-specific LST type produced no type information — recipes that
     * need types won't fire on it.
     */
    private static final Set<String> FALLBACK_PARSER_TYPES = Set.of("PlainText", "Quark");

    /**
     * Extensions expected to be parsed by a type-aware parser. An extension is
     * flagged "type-blind" only when every one of its files fell through to a
     * fallback parser (PlainText/Quark).
     */
    private static final Set<String> TYPE_AWARE_EXTENSIONS = Set.of(
            "java", "kt", "kts", "groovy", "gradle", "scala", "sc",
            "cs",
            "py",
            "js", "jsx", "ts", "tsx", "mjs", "cjs", "mts", "cts",
            "go",
            "cbl");

    /**
     * For every type-aware extension present in the built LST whose files
     * produced no type information (all code files fell through to a fallback
     * parser — PlainText/Quark), returns the offending extension and its
     * file-type-to-count breakdown (e.g. {@code {"js": {"PlainText": 3}}}).
     * Empty when every type-aware extension parsed cleanly.
     *
     * <p>Pure function over the extension×type map. The caller decides
     * severity from {@link #hasAnyTypedTypeAwareExtension}: blind extensions
     * alongside at least one properly-typed extension are a per-extension
     * <b>warning</b>; blind with NO typed extension at all is treated as fatal.
     */
    static Map<String, Map<String, Integer>> findBlindExtensions(
            Map<String, Map<String, Integer>> byExt) {
        Map<String, Map<String, Integer>> blind = new LinkedHashMap<>();
        for (Map.Entry<String, Map<String, Integer>> e : byExt.entrySet()) {
            if (!TYPE_AWARE_EXTENSIONS.contains(e.getKey())) {
                continue;
            }
            Map<String, Integer> typeCounts = e.getValue();
            int total = typeCounts.values().stream().mapToInt(Integer::intValue).sum();
            int nonFallback = typeCounts.entrySet().stream()
                    .filter(te -> !FALLBACK_PARSER_TYPES.contains(te.getKey()))
                    .mapToInt(Map.Entry::getValue)
                    .sum();
            // Blind = had files, but none parsed into a type-carrying LST. A mix
            // (nonFallback > 0) is healthy even with some PlainText.
            if (total > 0 && nonFallback == 0) {
                blind.put(e.getKey(), typeCounts);
            }
        }
        return blind;
    }

    /**
     * {@code true} if at least one type-aware extension is present in the
     * extension×type map with a non-fallback parser count, i.e. at least one
     * type-aware code file actually parsed into a type-carrying LST. Used with
     * {@link #findBlindExtensions} to distinguish a partially blind LST
     * (warning) from one with no usable type information at all (fatal).
     */
    static boolean hasAnyTypedTypeAwareExtension(Map<String, Map<String, Integer>> byExt) {
        for (Map.Entry<String, Map<String, Integer>> e : byExt.entrySet()) {
            if (!TYPE_AWARE_EXTENSIONS.contains(e.getKey())) {
                continue;
            }
            for (Map.Entry<String, Integer> te : e.getValue().entrySet()) {
                if (!FALLBACK_PARSER_TYPES.contains(te.getKey()) && te.getValue() > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    public enum State {
        /** No build kicked off yet. */
        NOT_STARTED,
        /** A full or incremental build is running. */
        BUILDING,
        /** Part of the LST is readable; treated as available by {@link #isLstAvailable}. */
        PARTIALLY_READY,
        /** LST store is at the current git tree, or queued changes were applied after the build. */
        READY,
        /** Build failed; the build status carries the failure reason. */
        FAILED
    }

    private final Path repoRoot;
    private final RepositoryDirectory repoDir;
    private final Path lstDir;
    private final LstCache cache;
    private volatile State state = State.NOT_STARTED;
    /** Directory of the readable LST store, or null when none is available. */
    private volatile @Nullable Path storeDir;
    private final LstWriter lstWriter;
    private final IncrementalBuild incremental;
    private final PartialBuild partialBuild;
    private final Set<String> coveredSourcePaths = ConcurrentHashMap.newKeySet();
    private final LstBuildStatus buildStatus = new LstBuildStatus();
    // Single daemon thread: builds and flushes run serially and don't keep the JVM alive.
    private final ScheduledExecutorService executor;
    private final Map<String, String> workingTreeHashes;
    private final Map<String, String> contentHashCache;
    // Drained by the flush task on `executor`; the watcher adds to it.
    private final ConcurrentLinkedQueue<Path> pendingChanges;
    // Paths being written by applyRecipeResults; watcher events for them are ignored.
    private final Set<Path> suppressedPaths;
    private volatile @Nullable ScheduledFuture<?> pendingFlush;
    private @Nullable DirectoryWatcher directoryWatcher;
    /** When false, {@link #start()} does not install the filesystem watcher. */
    volatile boolean watchFilesystem = true;
    private volatile boolean shuttingDown;
    /**
     * Cross-instance lock on the store: only one session may write a given
     * {@code lst/}. Other sessions for the same store are search-only. Held
     * for the maintainer's lifetime, released by {@link #releaseStoreLock()}.
     */
    private @Nullable FileChannel storeLockChannel;
    private @Nullable FileLock storeLock;
    /** True when this session holds the store lock and owns LST maintenance. */
    private volatile boolean maintainer = true;
    // Callback invoked whenever the LST state or store contents change.
    private volatile @Nullable Runnable onStateChange;
    // ParsingEventListener forwarded to BuildJob during full builds.
    private volatile @Nullable ParsingEventListener parsingEventListener;
    // Search index of the working tree; files re-parsed by incremental updates are re-indexed in it.
    private volatile @Nullable TrigramIndexer trigramIndexer;

    /**
     * Attaches the trigram index of the same repository, so files parsed by later LST updates are
     * re-indexed there from their LST. Set before {@link #start()}.
     */
    public void setTrigramIndexer(@Nullable TrigramIndexer trigramIndexer) {
        this.trigramIndexer = trigramIndexer;
    }

    public boolean isLstAvailable() {
        return state == State.READY || state == State.PARTIALLY_READY;
    }

    public LstManager(Path repoRoot, RepositoryDirectory repoDir) {
        ClassLoader pluginClassLoader = Thread.currentThread().getContextClassLoader();
        this.executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "lst-builder");
            thread.setDaemon(true);
            thread.setContextClassLoader(pluginClassLoader);
            return thread;
        });
        this.workingTreeHashes = new ConcurrentHashMap<>();
        this.contentHashCache = new ConcurrentHashMap<>();
        this.pendingChanges = new ConcurrentLinkedQueue<>();
        this.suppressedPaths = ConcurrentHashMap.newKeySet();
        this.repoRoot = repoRoot;
        this.repoDir = repoDir;
        this.lstDir = repoRoot.resolve(".moderne/mcp/lst");
        this.cache = new LstCache(repoRoot, lstDir);
        // V3 store.
        this.lstWriter = LstWriter.create(3, lstDir);
        this.lstWriter.setRepositoryRoot(repoRoot);
        this.incremental = new IncrementalBuild(lstDir, lstWriter);
        this.partialBuild = new PartialBuild(
                repoRoot,
                lstDir,
                lstWriter,
                incremental,
                this::sourceSetCatalog,
                repoSearchName(),
                executor,
                // Partial builds are accepted only while this session maintains
                // the store, hasn't been closed, has a readable store, and the
                // last build didn't fail.
                () -> maintainer
                        && !shuttingDown
                        && storeDir != null
                        && state != State.FAILED,
                // Listener translates partial-build events back into the
                // state-bearing manager methods.
                new PartialBuild.Listener() {
                    @Override
                    public void onBuilt(String sourceSet, List<String> coveredPaths) {
                        coveredSourcePaths.addAll(coveredPaths);
                        writeCacheMetadata();
                        fireStateChange();
                    }

                    @Override
                    public void onNeedsRebuild(String sourceSet) {
                        forceRebuild();
                    }
                },
                // Forward partial-build diagnostics into the build log.
                line -> LstManagerUtils.appendLog(lstDir.resolve("build.log"), line));
    }

    /**
     * Start the manager. Validates any cached LST, kicks off a build if needed,
     * and installs a filesystem watcher. Returns immediately; the build runs on
     * the manager's executor.
     */
    public void start() {
        if (!tryAcquireStoreLock()) {
            // Another session owns this lst/: it is the sole writer. Run
            // search-only against whatever it has built.
            this.maintainer = false;
            System.err.println("[mod mcp] Another session maintains "
                    + lstDir + "; this session is search-only.");
            this.storeDir = hasLstReader(lstDir) ? lstDir : null;
            this.state = State.READY;
            fireStateChange();
            return;
        }
        // Seed this session's lst/ from an LST left in the repository's build
        // dir, if it matches a resolvable commit.
        seedFromSyncedLst();
        // Handle cached state before starting the filesystem watcher.
        LstCache.CacheValidationResult probe = cache.validate();
        seedWorkingTreeHashes(probe.workingTreeHashes());
        switch (probe.outcome()) {
            case REUSE -> {
                this.storeDir = probe.v3Path();
                coveredSourcePaths.addAll(probe.coveredPaths());
                restoreCachedManifest();
                this.state = State.READY;
                fireStateChange();
                if (!pendingChanges.isEmpty()) {
                    executor.submit(this::scheduleFlush);
                }
            }
            case INCREMENTAL_UPDATE -> {
                this.storeDir = probe.v3Path();
                coveredSourcePaths.addAll(probe.coveredPaths());
                restoreCachedManifest();
                this.state = State.BUILDING;
                fireStateChange();
                executor.submit(() -> {
                    // INCREMENTAL_UPDATE carries explicit changed/new/deleted lists,
                    // so queue them directly and flush synchronously in this task.
                    pendingChanges.addAll(probe.changedJavaFiles());
                    pendingChanges.addAll(probe.newJavaFiles());
                    for (String del : probe.deletedFiles()) {
                        pendingChanges.add(repoRoot.resolve(del));
                    }
                    flushPendingUpdates();
                    writeCacheMetadata();
                    this.state = State.READY;
                    fireStateChange();
                    if (!pendingChanges.isEmpty()) {
                        scheduleFlush();
                    }
                });
            }
            case FULL_REBUILD -> {
                this.state = State.BUILDING;
                fireStateChange();
                executor.submit(this::buildLst);
            }
        }

        // Start the filesystem watcher. Events queue during any build and are
        // flushed once the LST is available.
        if (watchFilesystem) {
            try {
                this.directoryWatcher = DirectoryWatcher.builder()
                        .path(repoRoot)
                        .fileHashing(false)
                        .listener(this::handleWatchEvent)
                        .build();
                directoryWatcher.watchAsync();
            } catch (IOException e) {
                // Watching failed. The LST may be stale until explicit action is taken.
            }
        }
    }

    /**
     * Acquire a cross-instance lock on the store so only one session may
     * write a given {@code lst/}. A session that can't take it runs
     * search-only. Returning true also for IO errors keeps a broken
     * filesystem from downgrading every session to read-only.
     */
    private boolean tryAcquireStoreLock() {
        Path lockFile = lstDir.resolveSibling("lst.lock");
        try {
            Files.createDirectories(lockFile.getParent());
            FileChannel channel = FileChannel.open(lockFile,
                    StandardOpenOption.CREATE, StandardOpenOption.WRITE);
            FileLock lock = channel.tryLock();
            if (lock == null) {
                channel.close();
                return false;
            }
            this.storeLockChannel = channel;
            this.storeLock = lock;
            return true;
        } catch (OverlappingFileLockException e) {
            return false;
        } catch (IOException e) {
            return true;
        }
    }

    private void releaseStoreLock() {
        if (storeLock != null) {
            try {
                storeLock.release();
            } catch (IOException ignored) {
                // best-effort
            }
            storeLock = null;
        }
        if (storeLockChannel != null) {
            try {
                storeLockChannel.close();
            } catch (IOException ignored) {
                // best-effort
            }
            storeLockChannel = null;
        }
    }

    /**
     * Seed this session's {@code lst/} from the most recent V3 build dir under
     * {@code .moderne/build/} when its {@code scm.properties} names a clean
     * commit whose tree can be resolved. Writes a manifest with that tree hash
     * so the subsequent {@link LstCache#validate()} has a baseline.
     *
     * <p>Any precondition miss leaves {@code lstDir} untouched; a failed copy
     * wipes the partially copied tree.</p>
     */
    private void seedFromSyncedLst() {
        // An existing cache-manifest is authoritative: only seed when there's
        // nothing from a prior session.
        if (Files.exists(lstDir.resolve("cache-manifest.json"))) {
            return;
        }

        Path syncedBuildDir = findLatestBuildDir();
        if (syncedBuildDir == null) {
            return;
        }

        if (!hasLstReader(syncedBuildDir)) {
            return;
        }

        Properties scmProps = readScmProperties(syncedBuildDir);
        if (scmProps == null) {
            return;
        }
        // Only seed V3 sources.
        if (!"3".equals(scmProps.getProperty("lstFormatVersion"))) {
            return;
        }

        // Require a clean build with a change we can resolve; dirty builds
        // fall through to the regular build path.
        String changeProp = scmProps.getProperty("change", "");
        if (changeProp.isEmpty() || changeProp.contains("+dirty")) {
            return;
        }
        String commitRef = changeProp;
        // Resolve the commit's tree so the seeded manifest matches
        // LstCache.gitRevParse("HEAD^{tree}") later. Skip seeding when the
        // commit isn't resolvable.
        String syncedTree = cache.gitRevParse(commitRef + "^{tree}");
        if (syncedTree == null) {
            return;
        }

        try {
            copyV3Store(syncedBuildDir, lstDir);
        } catch (IOException e) {
            LstManagerUtils.appendLog(buildLog(),
                    "seed: copy from " + syncedBuildDir + " failed: " + e.getMessage());
            // lstDir may hold a partial V3 tree; wipe it so the
            // subsequent build starts cleanly.
            try {
                LstManagerUtils.deleteRecursively(lstDir);
            } catch (IOException eClean) {
                // Best-effort cleanup.
            }
            return;
        }

        // Persist a manifest reflecting the seeded tree so the subsequent
        // LstCache.validate() in start() has a baseline to compare against.
        var manifest = new LinkedHashMap<String, Object>();
        manifest.put("formatVersion", 3);
        manifest.put("treeHash", syncedTree);
        cache.writeManifest(manifest);
    }

    /**
     * Find the most recently modified build directory under
     * {@code repoRoot/.moderne/build/} that contains an LST {@code sources/} tree.
     */
    private @Nullable Path findLatestBuildDir() {
        Path buildRoot = repoRoot.resolve(".moderne/build");
        if (!Files.isDirectory(buildRoot)) {
            return null;
        }
        Path best = null;
        long bestMtime = Long.MIN_VALUE;
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(buildRoot)) {
            for (Path candidate : ds) {
                if (!Files.isDirectory(candidate)) continue;
                if (!hasLstReader(candidate)) continue;
                long mtime = Files.getLastModifiedTime(candidate).toMillis();
                if (mtime > bestMtime) {
                    best = candidate;
                    bestMtime = mtime;
                }
            }
        } catch (IOException e) {
            return null;
        }
        return best;
    }

    private @Nullable Properties readScmProperties(Path syncedBuildDir) {
        Path scmPath = syncedBuildDir.resolve("scm.properties");
        if (!Files.isRegularFile(scmPath)) {
            return null;
        }
        Properties props = new Properties();
        try (InputStream in = Files.newInputStream(scmPath)) {
            props.load(in);
        } catch (IOException e) {
            return null;
        }
        return props;
    }

    /**
     * Recursively copy a V3 LST build directory into {@code destLstDir},
     * excluding top-level bookkeeping files and {@code -ast.jar} files.
     * Throws on any IO failure so the caller can roll the store back if the
     * copy is partial.
     */
    private static void copyV3Store(Path syncedBuildDir, Path destLstDir)
            throws IOException {
        Files.createDirectories(destLstDir);
        Files.walkFileTree(syncedBuildDir, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs)
                    throws IOException {
                Files.createDirectories(destLstDir.resolve(syncedBuildDir.relativize(dir)));
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
                    throws IOException {
                String fileName = file.getFileName().toString();
                // Bookkeeping files are only skipped at the top level of the
                // build dir; nested files with the same names are copied.
                if (file.getParent().equals(syncedBuildDir)
                        && SYNC_BOOKKEEPING_FILES.contains(fileName)) {
                    return FileVisitResult.CONTINUE;
                }
                // Skip dependency AST jars; they are not copied into the store.
                if (fileName.endsWith("-ast.jar")) {
                    return FileVisitResult.CONTINUE;
                }
                Path dest = destLstDir.resolve(syncedBuildDir.relativize(file));
                Files.createDirectories(dest.getParent());
                Files.copy(file, dest, StandardCopyOption.REPLACE_EXISTING);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /** Top-level bookkeeping files that are not part of the LST root tree. */
    private static final Set<String> SYNC_BOOKKEEPING_FILES = Set.of(
            "scm.properties", "manifest.csv", "publish.properties", "trace.json");

    private Path buildLog() {
        return lstDir.resolve("build.log");
    }

    /**
     * Schedule a full rebuild on the executor. Returns immediately; no-op for
     * search-only sessions.
     */
    public void forceRebuild() {
        if (!maintainer) {
            // Search-only session: never clear an lst/ this session doesn't own.
            return;
        }
        this.state = State.BUILDING;
        fireStateChange();
        executor.submit(this::doForceRebuild);
    }

    private void doForceRebuild() {
        try {
            // Close the current writer, wipe the store, then start a fresh build.
            lstWriter.close();
            if (Files.exists(lstDir)) {
                LstManagerUtils.deleteRecursively(lstDir);
            }
            this.storeDir = null;
            coveredSourcePaths.clear();
            workingTreeHashes.clear();
            buildStatus.clear();
            sourceSetCatalog = null;
            // No shared type readers to drop: each search bundle reads types from its own
            // segments and is reloaded once the cache manifest changes.
        } catch (Throwable t) {
            this.state = State.FAILED;
            buildStatus.setFailureReason("Failed to clear cache: " + t.getMessage());
            fireStateChange();
            return;
        }
        // doForceRebuild runs inline on `executor` — call buildLst()
        // directly rather than wrapping in another submit().
        buildLst();
    }

    /**
     * Per-repository name used for the search index: the repo directory's
     * name, or {@code "repo"} when it has none.
     */
    private String repoSearchName() {
        return repoRoot.getFileName() != null ? repoRoot.getFileName().toString() : "repo";
    }

    /**
     * Build the LST, reusing or incrementally updating a valid cache when
     * possible, otherwise running a full build.
     */
    private void buildLst() {
        buildStatus.markBuildStarted();
        try {
            LstCache.CacheValidationResult cacheResult = cache.validate();
            seedWorkingTreeHashes(cacheResult.workingTreeHashes());

            switch (cacheResult.outcome()) {
                case REUSE -> {
                    storeDir = cacheResult.v3Path();
                    coveredSourcePaths.addAll(cacheResult.coveredPaths());
                    restoreCachedManifest();
                    state = State.READY;
                    fireStateChange();
                    if (!pendingChanges.isEmpty()) {
                        scheduleFlush();
                    }
                    return;
                }
                case INCREMENTAL_UPDATE -> {
                    storeDir = cacheResult.v3Path();
                    coveredSourcePaths.addAll(cacheResult.coveredPaths());
                    restoreCachedManifest();
                    // INCREMENTAL_UPDATE has explicit lists; preserve full change/new/delete semantics.
                    pendingChanges.addAll(cacheResult.changedJavaFiles());
                    pendingChanges.addAll(cacheResult.newJavaFiles());
                    for (String del : cacheResult.deletedFiles()) {
                        pendingChanges.add(repoRoot.resolve(del));
                    }
                    flushPendingUpdates();
                    writeCacheMetadata();
                    state = State.READY;
                    fireStateChange();
                    if (!pendingChanges.isEmpty()) {
                        scheduleFlush();
                    }
                    return;
                }
                default -> {
                    // Fall through to a full build below.
                }
            }

            if (Files.exists(lstDir)) {
                LstManagerUtils.deleteRecursively(lstDir);
            }
            Files.createDirectories(lstDir);

            var spec = new RepositorySpec(null, null, null, null,
                    new IngestSpec(null, null, null, null, null, null), null, null);

            // Materialize the whole repository directory as one partition.
            spec.setMaterialized(new RepositoryDirectory.Partition(repoDir, null));

            List<BuildStep> pipeline = BuildStep.defaultBuildPipeline();
            Path buildLogPath = lstDir.resolve("build.log");
            var buildJob = new BuildJob(
                    spec,
                    lstDir,
                    pipeline,
                    false,
                    lstDir.resolve(".m2cache"),
                    new NoopProgressBar(),
                    buildLogPath,
                    lstWriter,
                    new StyleAccumulator(),
                    2);

            // Include every path in a single partition.
            buildJob.setMultiPartitionInclusion(
                    MultiPartitionInclusion.singlePartition("**/*"));

            buildJob.setParsingEventListener(parsingEventListener);

            // Reset per-pipeline counters so that a rebuild reports a fresh
            // build's actual outcome instead of accumulating into whatever the
            // previous pipeline left behind.
            buildStatus.getSourceFilesByBuildStepMutable().clear();

            BuildStep.build(buildJob, buildJob.getSteps(), lstWriter, new NoopProgressBar());

            // Ensure all accumulated type tables are written to the build directory
            try {
                lstWriter.flush();
            } catch (IOException e) {
                LstManagerUtils.appendLog(buildLogPath,
                        "Failed to flush type tables to build dir: " + e.getMessage());
            }

            // Assemble the search index only when lst/ actually carries a
            // sources tree. Index assembly failures are logged to build.log
            // rather than failing the build; the LST itself remains.
            if (hasLstReader(lstDir)) {
                storeDir = lstDir;
                writeCacheMetadata();
                try {
                    BundleLoader.assembleBuildIndex(lstDir, repoSearchName());
                } catch (Throwable indexErr) {
                    LstManagerUtils.appendLog(buildLogPath,
                            "Search index assembly skipped: " + indexErr);
                }
            }

            if (storeDir == null && hasLstReader(lstDir)) {
                storeDir = lstDir;
            }

            // Read covered paths from the V3 sources directory.
            if (storeDir != null) {
                try {
                    coveredSourcePaths.addAll(cache.readCoveredPaths(storeDir));
                } catch (IOException e) {
                    LstManagerUtils.appendLog(buildLogPath,
                            "Failed to read covered paths after build: " + e.getMessage());
                }
            }

            seedWorkingTreeHashesFromGitStatus();

            // Fast-fail: no LST → hard failure.
            if (storeDir == null) {
                buildStatus.setFailureReason(LstManagerUtils.buildFailureReason(
                        new IllegalStateException("no build step produced an LST"),
                        lstDir.resolve("build.log")));
                state = State.FAILED;
                fireStateChange();
                return;
            }

            // Type-blindness is judged per extension: a type-aware extension is
            // blind only when every file fell through to a fallback parser.
            // Blind extensions next to a properly typed one are a warning; a
            // build where no type-aware extension carries types is fatal.
            Map<String, Map<String, Integer>> byExt = buildStatus.getSourceFilesByExtensionAndType();
            Map<String, Map<String, Integer>> blind = findBlindExtensions(byExt);
            if (!blind.isEmpty() && !hasAnyTypedTypeAwareExtension(byExt)) {
                // No usable type info at all: fail instead of publishing it.
                String reason = String.format(
                        "LST is type-blind for extension(s) %s — every source file "
                                + "fell through to a fallback parser (PlainText/Quark). "
                                + "Type-aware recipes will silently return 0. Breakdown: "
                                + "%s. See %s for the underlying failure. Failed build "
                                + "steps: %s.",
                        blind.keySet(), blind, lstDir.resolve("build.log"),
                        buildStatus.getFailedBuildSteps());
                buildStatus.setFailureReason(reason);
                // Don't leave blind sources for a later cache hit to reuse.
                try {
                    LstManagerUtils.deleteRecursively(lstDir.resolve("sources"));
                } catch (IOException ignored) {
                    // Best-effort.
                }
                storeDir = null;
                state = State.FAILED;
                fireStateChange();
                return;
            }
            if (!blind.isEmpty()) {
                // Partial type-blindness: at least one type-aware extension
                // parsed normally, so the LST is usable. Record a warning.
                buildStatus.addBuildWarning(String.format(
                        "LST is type-blind for extension(s) %s — those source "
                                + "files fell through to a fallback parser (PlainText/Quark), "
                                + "so type-aware recipes will return 0 for them; other "
                                + "languages parsed normally. Breakdown: %s.",
                        blind.keySet(), blind));
            }

            state = State.READY;
            fireStateChange();
            writeCacheMetadata();

            // Process any changes that arrived during the build.
            if (!pendingChanges.isEmpty()) {
                scheduleFlush();
            }
        } catch (Throwable t) {
            // Catch Throwable so the state machine always reaches a terminal state.
            buildStatus.setFailureReason(
                    LstManagerUtils.buildFailureReason(t, lstDir.resolve("build.log")));
            state = State.FAILED;
            fireStateChange();
            LstManagerUtils.appendLog(lstDir.resolve("error.log"),
                    t.getClass().getName() + ": " + t.getMessage());
        }
    }

    private void seedWorkingTreeHashes(Map<String, String> seed) {
        workingTreeHashes.clear();
        workingTreeHashes.putAll(seed);
    }

    private void seedWorkingTreeHashesFromGitStatus() {
        workingTreeHashes.clear();
        for (String p : currentDirtyPaths()) {
            String hash = PrebuildHashes.hashFile(repoRoot.resolve(p));
            if (hash != null) {
                workingTreeHashes.put(p, hash);
            }
        }
    }

    // ── PartialBuild coordination seams ──────────────────────────────────

    /**
     * Set the {@link PartialBuild} threshold. Package-private so code in the
     * same package can configure it without exposing it on the public API.
     */
    void setPartialBuildThreshold(int n) {
        partialBuild.setThreshold(n);
    }

    /**
     * Hand the names of the source sets touched by a batch (added, replaced
     * or deleted) to {@link PartialBuild}.
     */
    private void buildSaturatedSourceSets(Set<String> added, Set<String> replaced,
                                           Set<String> deleted) {
        Set<String> all = new LinkedHashSet<>(added);
        all.addAll(replaced);
        all.addAll(deleted);
        partialBuild.buildSaturated(all);
    }

    /**
     * Returns whether {@code file} hashes to the last known hash for
     * {@code relativePath}, i.e. the event carries no content change.
     *
     * <p>The known hash comes from {@code contentHashCache} first, then from
     * {@link #workingTreeHashes}. When the hash differs (or none is known),
     * the fresh hash is recorded in {@code contentHashCache} and false is
     * returned.</p>
     */
    boolean isUnchangedTouch(Path file, String relativePath) {
        String current = PrebuildHashes.hashFile(file);
        if (current == null) {
            return false;
        }
        String knownHash = contentHashCache.get(relativePath);
        if (knownHash == null) {
            knownHash = workingTreeHashes.get(relativePath);
        }
        if (current.equals(knownHash)) {
            return true;
        }
        // Record the fresh hash so a later same-content event is recognized.
        contentHashCache.put(relativePath, current);
        return false;
    }

    /**
     * Updates {@link #workingTreeHashes} after a V3 write lands.
     *
     * <p>Replaced paths that are still dirty in {@code git status} get a
     * fresh hash from disk; replaced paths that are now clean lose their
     * entry. Added paths get a fresh hash only when dirty. Deleted paths
     * lose their entry.</p>
     */
    private void refreshHashesAfterFlush(Map<String, SourceFile> replacements,
                                          List<SourceFile> additions,
                                          Set<String> deletions) {
        Set<String> dirty = currentDirtyPaths();
        for (String path : replacements.keySet()) {
            if (dirty.contains(path)) {
                String freshHash = PrebuildHashes.hashFile(repoRoot.resolve(path));
                if (freshHash != null) {
                    workingTreeHashes.put(path, freshHash);
                }
            } else {
                workingTreeHashes.remove(path);
            }
        }
        for (SourceFile sf : additions) {
            String path = sf.getSourcePath().toString().replace('\\', '/');
            if (!dirty.contains(path)) {
                continue;
            }
            String freshHash = PrebuildHashes.hashFile(repoRoot.resolve(path));
            if (freshHash != null) {
                workingTreeHashes.put(path, freshHash);
            }
        }
        for (String path : deletions) {
            workingTreeHashes.remove(path);
        }
    }

    /**
     * Returns the set of relative paths currently reported dirty by
     * {@code git status}, excluding deletions and paths under {@code .moderne/}
     * and {@code .git/}. Returns an empty set if git status is unavailable.
     */
    private Set<String> currentDirtyPaths() {
        List<String> statusLines = cache.gitStatus();
        if (statusLines == null) {
            return Set.of();
        }
        Set<String> dirty = new LinkedHashSet<>();
        for (String entry : statusLines) {
            if (entry.length() < 4) continue;
            char xy0 = entry.charAt(0);
            char xy1 = entry.charAt(1);
            if (xy0 == 'D' || xy1 == 'D') continue;
            String path = entry.substring(3);
            int arrow = path.indexOf(" -> ");
            if (arrow >= 0) path = path.substring(arrow + 4);
            path = path.replace('\\', '/');
            if (path.startsWith(".moderne/") || path.startsWith(".git/")) continue;
            dirty.add(path);
        }
        return dirty;
    }

    /**
     * Drain {@link #pendingChanges} and apply them to the V3 store in one
     * batch. A changed build-config file triggers a full rebuild instead.
     * Unchanged touches of covered files are skipped; the rest are parsed,
     * grouped by source set, and written through {@link IncrementalBuild}.
     */
    private void flushPendingUpdates() {
        if (shuttingDown || storeDir == null || state == State.FAILED) {
            return;
        }
        Set<Path> raw = new LinkedHashSet<>();
        Path p;
        while ((p = pendingChanges.poll()) != null) {
            raw.add(p);
        }
        if (raw.isEmpty()) {
            return;
        }

        if (isBuildConfigChanged(raw)) {
            forceRebuild();
            return;
        }

        try {
            Map<String, SourceFile> replacements = new HashMap<>();
            List<SourceFile> additions = new ArrayList<>();
            Set<String> deletions = new HashSet<>();
            List<Path> realChanges = new ArrayList<>();
            for (Path file : raw) {
                String relPath = repoRoot.relativize(file).toString().replace('\\', '/');
                if (!Files.exists(file)) {
                    // Deleted/renamed-away. Only remove paths we previously recorded.
                    if (coveredSourcePaths.contains(relPath)) {
                        deletions.add(relPath);
                        coveredSourcePaths.remove(relPath);
                    }
                    continue;
                }
                if (shouldIgnoreChange(file)) {
                    if (coveredSourcePaths.remove(relPath)) {
                        deletions.add(relPath);
                    }
                    continue;
                }
                // Touch-of-unchanged-content case: path is already in V3
                // and disk hashes to the same value we last saw it. Skip.
                // New paths or paths whose content changed proceed to parse.
                if (coveredSourcePaths.contains(relPath)
                        && isUnchangedTouch(file, relPath)) {
                    continue;
                }
                realChanges.add(file);
            }
            // Group parsed files by the source set they are attributed to.
            Map<String, List<SourceFile>> additionsByName = new LinkedHashMap<>();
            Map<String, List<SourceFile>> replacementsByName = new LinkedHashMap<>();
            Set<String> coveredNow = new LinkedHashSet<>();
            // One shared ExecutionContext for the whole flush.
            InMemoryExecutionContext flushEctx = new InMemoryExecutionContext();
            SourceSetParser parser = sourceSetParser();
            for (SourceFile sf : parser.parseChanged(realChanges, flushEctx,
                    line -> LstManagerUtils.appendLog(lstDir.resolve("build.log"), line))) {
                String relPath = sf.getSourcePath().toString().replace('\\', '/');
                SourceFile styled = withPreservedMarkers(sf, relPath);
                String ssName = parser.attribute(relPath);
                if (coveredSourcePaths.contains(relPath)) {
                    replacements.put(relPath, styled);
                    replacementsByName.computeIfAbsent(ssName, k -> new ArrayList<>()).add(styled);
                } else {
                    additions.add(styled);
                    additionsByName.computeIfAbsent(ssName, k -> new ArrayList<>()).add(styled);
                    coveredNow.add(relPath);
                }
            }
            // Group deletions by their source-set attribute.
            Map<String, Set<String>> deletionsByName = new LinkedHashMap<>();
            for (String relPath : deletions) {
                deletionsByName.computeIfAbsent(parser.attribute(relPath),
                        k -> new LinkedHashSet<>()).add(relPath);
            }

            // Delete paths that leave the V3 store (deletions) as well as
            // replaced paths, which writeBatch then writes anew.
            Set<String> allDeleted = new LinkedHashSet<>(deletions);
            allDeleted.addAll(replacements.keySet());
            lstWriter.delete(allDeleted);

            if (!additionsByName.isEmpty() || !replacementsByName.isEmpty()
                    || !deletionsByName.isEmpty()) {
                synchronized (incremental) {
                    incremental.writeBatch(incremental.nextBatchSeq(),
                            additionsByName, replacementsByName, deletionsByName);
                }
                buildSaturatedSourceSets(additionsByName.keySet(),
                        replacementsByName.keySet(), deletionsByName.keySet());
            }
            coveredSourcePaths.addAll(coveredNow);
            reindexInSearch(replacements.values(), additions);
            fireStateChange();

            // Refresh the workingTreeHashes cache after the V3 write succeeds.
            refreshHashesAfterFlush(replacements, additions, deletions);

            writeCacheMetadata();
            logIncrementalSummary(replacements, additions, deletions, parser);
        } catch (Exception e) {
            StringWriter sw = new StringWriter();
            sw.write("Incremental update failed: " + e + "\n");
            e.printStackTrace(new PrintWriter(sw));
            LstManagerUtils.appendLog(lstDir.resolve("build.log"), sw.toString());
        }
    }

    /** Hands the re-parsed files to the attached trigram index, if any. */
    private void reindexInSearch(Collection<SourceFile> replaced, List<SourceFile> added) {
        TrigramIndexer indexer = trigramIndexer;
        if (indexer == null) {
            return;
        }
        List<Document> documents = new ArrayList<>();
        for (SourceFile sf : replaced) {
            Document document = SearchIndexing.document(sf);
            if (document != null) {
                documents.add(document);
            }
        }
        for (SourceFile sf : added) {
            Document document = SearchIndexing.document(sf);
            if (document != null) {
                documents.add(document);
            }
        }
        indexer.enrichWithSymbols(documents);
    }

    /**
     * Append a one-line "Incremental update: …" summary to the build log,
     * with a per-language breakdown. With ≤ 5 affected paths the relative
     * paths are appended too.
     */
    private void logIncrementalSummary(Map<String, SourceFile> replacements, List<SourceFile> additions,
                                        Set<String> deletions, SourceSetParser parser) {
        int replaced = replacements.size();
        int added = additions.size();
        int deleted = deletions.size();
        int total = replaced + added + deleted;
        if (total == 0) {
            return;
        }
        StringBuilder msg = new StringBuilder("Incremental update: ");
        msg.append(replaced).append(plural(replaced, " replacement", " replacements"));
        msg.append(", ").append(added).append(plural(added, " addition", " additions"));
        msg.append(", ").append(deleted).append(plural(deleted, " deletion", " deletions"));

        // Per-language breakdown ("java: 2, kotlin: 1") via SourceSetParser.language().
        Map<String, Integer> byLanguage = new LinkedHashMap<>();
        for (String path : replacements.keySet()) {
            byLanguage.merge(parser.language(path), 1, Integer::sum);
        }
        for (SourceFile sf : additions) {
            byLanguage.merge(parser.language(
                    sf.getSourcePath().toString().replace('\\', '/')), 1, Integer::sum);
        }
        if (!byLanguage.isEmpty()) {
            StringJoiner lang = new StringJoiner(", ", " (", ")");
            for (var e : byLanguage.entrySet()) {
                lang.add(e.getKey() + ": " + e.getValue());
            }
            msg.append(lang);
        }

        if (total <= 5) {
            List<String> paths = new ArrayList<>(total);
            paths.addAll(replacements.keySet());
            for (SourceFile sf : additions) {
                paths.add(sf.getSourcePath().toString().replace('\\', '/'));
            }
            paths.addAll(deletions);
            msg.append(" — ").append(String.join(", ", paths));
        }
        LstManagerUtils.appendLog(lstDir.resolve("build.log"), msg.toString());
    }

    /** Whether the given directory contains an LST {@code sources/} directory. */
    private static boolean hasLstReader(Path dir) {
        return Files.isDirectory(dir.resolve("sources"));
    }

    private static String plural(int count, String singular, String plural) {
        return count == 1 ? singular : plural;
    }

    private volatile @Nullable SourceSetCatalog sourceSetCatalog;

    private SourceSetCatalog sourceSetCatalog() {
        SourceSetCatalog catalog = sourceSetCatalog;
        if (catalog == null) {
            catalog = SourceSetCatalog.read(repoRoot);
            sourceSetCatalog = catalog;
        }
        return catalog;
    }

    private SourceSetParser sourceSetParser() {
        return new SourceSetParser(repoRoot, sourceSetCatalog());
    }

    /**
     * Hook for marker preservation. Currently returns the source file unchanged.
     */
    private SourceFile withPreservedMarkers(SourceFile sf, String relPath) {
        if (storeDir == null) {
            return sf;
        }
        return sf;
    }

    /**
     * Returns true if any of {@code changedPaths} is a build-config file
     * (filename in {@link LstCache#BUILD_CONFIG_FILENAMES}) that was deleted
     * or whose content isn't an unchanged touch; logs the file that triggers
     * the full rebuild.
     */
    private boolean isBuildConfigChanged(Set<Path> changedPaths) {
        Path buildLog = lstDir.resolve("build.log");
        for (Path changedPath : changedPaths) {
            // Fast exit: only build-config filenames are considered.
            String fileName = changedPath.getFileName().toString();
            if (!LstCache.BUILD_CONFIG_FILENAMES.contains(fileName)) {
                continue;
            }
            String relPath = repoRoot.relativize(changedPath).toString().replace('\\', '/');

            // Content-hash gate: an existing file whose content hashes to the
            // last known value is not a real change.
            if (Files.exists(changedPath) && isUnchangedTouch(changedPath, relPath)) {
                continue;
            }

            LstManagerUtils.appendLog(buildLog,
                    "Build config file event: " + relPath + " — full rebuild");
            return true;
        }
        return false;
    }

    private void handleWatchEvent(DirectoryChangeEvent event) {
        if (event.eventType() == DirectoryChangeEvent.EventType.OVERFLOW) {
            // Events were dropped by the watcher; ignore the overflow notice.
            return;
        }
        Path path = event.path();
        // Ignore files define exclusions. Drop the cached matcher so the next
        // gitignore lookup rebuilds from disk.
        String name = path.getFileName() == null ? "" : path.getFileName().toString();
        if (".gitignore".equals(name) || "exclude".equals(name)) {
            repoDir.invalidateGitignore(path);
        }
        if (shouldIgnoreChange(path)) {
            return;
        }
        pendingChanges.add(path);
        if (isLstAvailable()) {
            // LST is available: flush after the debounce window.
            scheduleFlush();
        }
    }

    /**
     * Schedule a flush of pending updates after the debounce window.
     * All pending changes accumulate and are processed as a single incremental update.
     */
    private void scheduleFlush() {
        ScheduledFuture<?> previous = pendingFlush;
        if (previous != null) {
            previous.cancel(false);
        }
        pendingFlush = executor.schedule(this::flushPendingUpdates, DEBOUNCE_MS, TimeUnit.MILLISECONDS);
    }

    /** True if a change under {@code path} must not trigger an LST update. */
    private boolean shouldIgnoreChange(Path path) {
        // Paths currently written by applyRecipeResults, then excluded locations.
        return suppressedPaths.contains(path) || isExcludedLocation(path);
    }

    /**
     * True if {@code path} is never streamed into or out of the LST: any path
     * under {@code .git/} or {@code .moderne/}, anything under the default-excluded
     * directories (see {@link RepositoryDirectory#directoryExcludedByDefault}),
     * or a path ignored by the repository's git ignore rules.
     */
    private boolean isExcludedLocation(Path path) {
        Path relPath = repoRoot.relativize(path);
        String topLevel = relPath.getName(0).toString();
        if (topLevel.equals(".git") || topLevel.equals(".moderne")) {
            return true;
        }
        return RepositoryDirectory.directoryExcludedByDefault(path) || repoDir.isGitIgnored(path);
    }

    /**
     * Apply recipe-produced results to the LST without running any build steps.
     *
     * @param replacements modified existing source files (path → new SourceFile)
     * @param additions newly-generated source files
     * @param deletions relative paths of deleted source files
     */
    public void applyRecipeResults(Map<String, SourceFile> replacements,
                                   List<SourceFile> additions,
                                   Set<String> deletions) {
        if (storeDir == null) {
            return;
        }
        // Suppress watcher events for the paths being written so the recipe's
        // own writes aren't processed again as file changes.
        for (String path : replacements.keySet()) {
            suppressedPaths.add(repoRoot.resolve(path));
        }
        for (SourceFile sf : additions) {
            suppressedPaths.add(repoRoot.resolve(sf.getSourcePath().toString()));
        }
        for (String path : deletions) {
            suppressedPaths.add(repoRoot.resolve(path));
        }
        try {
            // Filter out excluded locations so the LST stays consistent with
            // what the watcher-driven flush turns away.
            Map<String, SourceFile> keptReplacements = new LinkedHashMap<>(replacements);
            keptReplacements.keySet().removeIf(p -> isExcludedLocation(repoRoot.resolve(p)));
            List<SourceFile> kept = new ArrayList<>(additions.size());
            for (SourceFile sf : additions) {
                if (isExcludedLocation(repoRoot.resolve(sf.getSourcePath().toString()))) {
                    continue;
                }
                kept.add(sf);
            }

            // Attribute the recipe results to their source sets and write
            // them through writeBatch.
            SourceSetParser parser = sourceSetParser();
            Map<String, List<SourceFile>> additionsByName = new LinkedHashMap<>();
            for (SourceFile sf : kept) {
                String relPath = sf.getSourcePath().toString().replace('\\', '/');
                additionsByName.computeIfAbsent(parser.attribute(relPath), k -> new ArrayList<>()).add(sf);
            }
            Map<String, List<SourceFile>> replacementsByName = new LinkedHashMap<>();
            for (var e : keptReplacements.entrySet()) {
                replacementsByName.computeIfAbsent(parser.attribute(e.getKey()), k -> new ArrayList<>()).add(e.getValue());
            }
            Map<String, Set<String>> deletionsByName = new LinkedHashMap<>();
            for (String relPath : deletions) {
                deletionsByName.computeIfAbsent(parser.attribute(relPath), k -> new LinkedHashSet<>()).add(relPath);
            }

            // Delete both removed and replaced paths from the V3 store, then
            // write the new contents via writeBatch.
            Set<String> allDeleted = new LinkedHashSet<>(deletions);
            allDeleted.addAll(keptReplacements.keySet());
            lstWriter.delete(allDeleted);

            if (!additionsByName.isEmpty() || !replacementsByName.isEmpty()
                    || !deletionsByName.isEmpty()) {
                synchronized (incremental) {
                    incremental.writeBatch(incremental.nextBatchSeq(), additionsByName, replacementsByName, deletionsByName);
                }
                buildSaturatedSourceSets(additionsByName.keySet(), replacementsByName.keySet(), deletionsByName.keySet());
            }
            coveredSourcePaths.removeAll(deletions);
            for (SourceFile sf : kept) {
                coveredSourcePaths.add(sf.getSourcePath().toString().replace('\\', '/'));
            }
            writeCacheMetadata();
            fireStateChange();
        } catch (Exception e) {
            LstManagerUtils.appendLog(lstDir.resolve("build.log"),
                    "Failed to apply recipe results to V3: " + e.getMessage());
        } finally {
            // Release suppression after the watcher has had a window to fire.
            executor.schedule(() -> {
                for (String path : replacements.keySet()) {
                    suppressedPaths.remove(repoRoot.resolve(path));
                }
                for (SourceFile sf : additions) {
                    suppressedPaths.remove(repoRoot.resolve(sf.getSourcePath().toString()));
                }
                for (String path : deletions) {
                    suppressedPaths.remove(repoRoot.resolve(path));
                }
            }, 1500, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Refresh {@link #workingTreeHashes} after a recipe write lands, using the
     * same rules as {@link #refreshHashesAfterFlush}, so a later save of the
     * same content is recognized by {@link #isUnchangedTouch}.
     */
    public void refreshHashesAfterRecipeWrite(Map<String, SourceFile> replacements,
                                              List<SourceFile> additions,
                                              Set<String> deletions) {
        if (storeDir == null) {
            return;
        }
        refreshHashesAfterFlush(replacements, additions, deletions);
        writeCacheMetadata();
    }

    /**
     * Ensures the V3 store is up-to-date with the filesystem before reading.
     *
     * <p>Validates the cache against the current git tree (folding any
     * incremental changes into {@link #pendingChanges}), cancels any pending
     * debounced flush, and runs a flush on the executor, waiting up to 30
     * seconds for it.</p>
     *
     * <p>No-op if the build hasn't started, has failed, there is no store, or
     * the manager was closed.</p>
     */
    public void ensureFreshForReading() {
        if (!maintainer || shuttingDown || storeDir == null || state == State.FAILED || state == State.NOT_STARTED) {
            return;
        }
        try {
            LstCache.CacheValidationResult r = cache.validate();
            if (r.outcome() == LstCache.CacheOutcome.INCREMENTAL_UPDATE) {
                pendingChanges.addAll(r.changedJavaFiles());
                pendingChanges.addAll(r.newJavaFiles());
                for (String del : r.deletedFiles()) {
                    pendingChanges.add(repoRoot.resolve(del));
                }
            }
        } catch (Exception e) {
            LstManagerUtils.appendLog(buildLog(),
                    "ensureFreshForReading validate failed: " + e.getClass().getSimpleName()
                            + ": " + e.getMessage());
        }
        if (pendingChanges.isEmpty()) {
            return;
        }
        ScheduledFuture<?> scheduled = pendingFlush;
        if (scheduled != null) {
            scheduled.cancel(false);
            pendingFlush = null;
        }
        try {
            executor.submit(this::flushPendingUpdates).get(30, TimeUnit.SECONDS);
        } catch (Exception e) {
            LstManagerUtils.appendLog(buildLog(),
                    "ensureFreshForReading flush failed: " + e.getClass().getSimpleName()
                            + ": " + e.getMessage());
        }
    }

    /** Notify the registered listener that the LST state or contents changed. */
    private void fireStateChange() {
        Runnable callback = onStateChange;
        if (callback != null) {
            try {
                callback.run();
            } catch (Exception e) {
                LstManagerUtils.appendLog(lstDir.resolve("build.log"),
                        "State change listener failed: " + e.getMessage());
            }
        }
    }

    public @Nullable Path getStoreDir() {
        return storeDir;
    }

    public int getSourceFileCount() {
        return coveredSourcePaths.size();
    }

    public int getPendingChangeCount() {
        return pendingChanges.size();
    }

    /**
     * Write parsing events to a file alongside the LST store so they can be loaded later.
     */
    public void writeParsingEvents(List<CachedParsingEvent> events) {
        try {
            Files.createDirectories(lstDir);
            ObjectMapper mapper = new ObjectMapper();
            Path tmp = lstDir.resolve(PARSING_EVENTS_FILENAME + ".tmp");
            mapper.writeValue(tmp.toFile(), events.stream()
                    .map(e -> {
                        Map<String, Object> m = new LinkedHashMap<>();
                        m.put("filePath", e.filePath());
                        m.put("sourceFileType", e.sourceFileType());
                        m.put("durationMs", e.durationMs());
                        if (e.buildStep() != null) {
                            m.put("buildStep", e.buildStep());
                        }
                        m.put("parsedAtMillis", e.parsedAtMillis());
                        return m;
                    })
                    .toList());
            try {
                Files.move(tmp, lstDir.resolve(PARSING_EVENTS_FILENAME),
                        StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                Files.move(tmp, lstDir.resolve(PARSING_EVENTS_FILENAME),
                        StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Exception e) {
            // Best-effort
        }
    }

    /**
     * Load previously cached parsing events from this store directory, if any.
     */
    public List<CachedParsingEvent> loadParsingEvents() {
        Path file = lstDir.resolve(PARSING_EVENTS_FILENAME);
        if (!Files.exists(file)) {
            return List.of();
        }
        try {
            ObjectMapper mapper = new ObjectMapper();
            List<Map<String, Object>> raw = mapper.readValue(file.toFile(),
                    new TypeReference<List<Map<String, Object>>>() {
                    });
            return raw.stream()
                    .map(m -> new CachedParsingEvent(
                            m.get("filePath") instanceof String s ? s : "",
                            m.get("sourceFileType") instanceof String s ? s : "",
                            m.get("durationMs") instanceof Number n ? n.longValue() : 0L,
                            m.get("buildStep") instanceof String s ? s : null,
                            m.get("parsedAtMillis") instanceof Number n ? n.longValue() : 0L))
                    .toList();
        } catch (Exception e) {
            return List.of();
        }
    }

    /** Cached parsing event data. */
    public record CachedParsingEvent(
            String filePath,
            String sourceFileType,
            long durationMs,
            @Nullable String buildStep,
            long parsedAtMillis) {
    }

    /**
     * Returns the LstWriter's V3 read lock.
     */
    public Lock getV3ReadLock() {
        return lstWriter.getReadLock();
    }

    /**
     * Shut down the filesystem watcher and the build executor, close the
     * {@link #lstWriter}, and release the store lock.
     */
    public void close() {
        shuttingDown = true;
        if (directoryWatcher != null) {
            try {
                directoryWatcher.close();
            } catch (IOException e) {
                // Ignore.
            }
        }
        executor.shutdownNow();
        lstWriter.close();
        releaseStoreLock();
    }

    /**
     * Restore bookkeeping (build step counts, elapsed time, project timings)
     * from the cache manifest. Silent no-op when the manifest is absent or
     * fields are missing.
     */
    private void restoreCachedManifest() {
        Map<String, Object> manifest = cache.loadManifest();
        if (manifest == null) {
            return;
        }
        Object stepCounts = manifest.get("buildStepCounts");
        if (stepCounts instanceof Map<?, ?> m) {
            Map<String, Integer> mutable = buildStatus.getSourceFilesByBuildStepMutable();
            mutable.clear();
            for (var e : m.entrySet()) {
                if (e.getKey() instanceof String k && e.getValue() instanceof Number n) {
                    mutable.put(k, n.intValue());
                }
            }
        }
        Object elapsed = manifest.get("buildElapsedMs");
        if (elapsed instanceof Number n) {
            buildStatus.setCachedBuildElapsedMs(n.longValue());
        }
        Object projTimings = manifest.get("projectTimings");
        if (projTimings instanceof List<?> list) {
            Map<String, LstBuildStatus.ProjectTiming> mutable = buildStatus.getProjectTimingsMutable();
            mutable.clear();
            for (Object item : list) {
                if (!(item instanceof Map<?, ?> m)) {
                    continue;
                }
                String project = m.get("project") instanceof String s ? s : "";
                int files = m.get("files") instanceof Number n ? n.intValue() : 0;
                long parseMs = m.get("parseMs") instanceof Number n ? n.longValue() : 0L;
                mutable.put(project, new LstBuildStatus.ProjectTiming(project, project, 0L, 0L, parseMs, files));
                // Keep the project counters in line with the restored timings.
                buildStatus.setTotalProjects(Math.max(buildStatus.getTotalProjects(), mutable.size()));
                buildStatus.setCompletedProjects(mutable.size());
            }
        }
    }

    private void writeCacheMetadata() {
        Map<String, Object> manifest = buildCacheManifest();
        cache.writeManifest(manifest);
    }

    private Map<String, Object> buildCacheManifest() {
        Map<String, Object> manifest = new LinkedHashMap<>();
        manifest.put("formatVersion", 3);
        // Git tree hash — primary key for cache reuse.
        String treeHash = cache.gitRevParse("HEAD^{tree}");
        if (treeHash != null) {
            manifest.put("treeHash", treeHash);
        }
        // Bookkeeping restored by restoreCachedManifest on reuse.
        var cachedStepCounts = buildStatus.getSourceFilesByBuildStep();
        if (!cachedStepCounts.isEmpty()) {
            manifest.put("buildStepCounts", new LinkedHashMap<>(cachedStepCounts));
        }
        if (!workingTreeHashes.isEmpty()) {
            manifest.put("workingTreeHashes", new LinkedHashMap<>(workingTreeHashes));
        }
        long startedAt = buildStatus.getBuildStartedAt();
        long elapsedMs = startedAt > 0
                ? System.currentTimeMillis() - startedAt
                : buildStatus.getCachedBuildElapsedMs();
        if (elapsedMs > 0) {
            manifest.put("buildElapsedMs", elapsedMs);
        }
        var projTimings = buildStatus.getProjectTimings();
        if (!projTimings.isEmpty()) {
            List<Map<String, Object>> entries = new ArrayList<>();
            for (LstBuildStatus.ProjectTiming pt : projTimings.values()) {
                Map<String, Object> entry = new LinkedHashMap<>();
                entry.put("project", pt.projectPath());
                entry.put("files", pt.sourceFileCount());
                entry.put("parseMs", pt.parseFinishedAt() - pt.parseStartedAt());
                entries.add(entry);
            }
            manifest.put("projectTimings", entries);
        }
        return manifest;
    }

    @Generated
    public State getState() {
        return this.state;
    }

    @Generated
    public LstBuildStatus getBuildStatus() {
        return this.buildStatus;
    }

    @Generated
    public void setOnStateChange(final @Nullable Runnable onStateChange) {
        this.onStateChange = onStateChange;
    }

    @Generated
    public void setParsingEventListener(final @Nullable ParsingEventListener parsingEventListener) {
        this.parsingEventListener = parsingEventListener;
    }
}
