package io.moderne.cli.index;

import io.moderne.trigrep.v3.shard.read.IndexData;
import io.moderne.trigrep.v3.shard.read.IndexReader;
import io.moderne.trigrep.v3.shard.read.TypeProvider;
import io.moderne.trigrep.v3.shard.write.RepoIndexAssembler;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Stream;

import lombok.SneakyThrows;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads and manages {@link IndexBundle}s for a set of source-set directories.
 *
 * <h2>Filesystem layout discovered</h2>
 * {@code loadBundles} walks {@code <repoRoot>/.moderne/build/} for two kinds of
 * index directories:
 * <ul>
 *   <li><b>Build-level index</b> &mdash; the {@code index/} directory that sits
 *       directly under {@code .moderne/build/<BUILD_ID>/}, opened only when
 *       {@code RepoIndexAssembler} reports it complete.</li>
 *   <li><b>Source-set dirs</b> &mdash; dirs under {@code sources/} that hold LST
 *       segments, each loaded as a flat directory of {@code .zoekt} files,
 *       unless they are already part of the build-level assembly.</li>
 * </ul>
 *
 * <h2>Generation assignment</h2>
 * The {@link IndexData#generation()} is used for "newer wins" dedup across overlapping
 * shards. We assign:
 * <ul>
 *   <li>Build-level index and non-incremental source sets: {@code 0} (base).</li>
 *   <li>Incremental {@code N}: {@code N + 1} (so {@code N = 1} supersedes base, &c).</li>
 * </ul>
 */
public final class BundleLoader {
    /**
     * Logs skipped or unreadable index directories without failing the load.
     */
    private static final Logger log = LoggerFactory.getLogger(BundleLoader.class);

    /**
     * Owns the open shards of one index directory; closing the bundle closes every shard.
     */
    public static final class IndexBundle implements Closeable {
        private Path sourceSetDir;
        public final List<IndexData> shards;

        IndexBundle(Path sourceSetDir, List<IndexData> shards) {
            this.sourceSetDir = sourceSetDir;
            this.shards = shards;
        }

        @Override
        public void close() {
            for (IndexData s : shards) {
                try {
                    s.close();
                } catch (IOException ignored) {
                    // Already in a tear-down path; another exception would mask the original.
                }
            }
        }
    }

    /**
     * Loads all index bundles under {@code <repoRoot>/.moderne/build/}, one
     * build-id directory at a time in sorted order. Returns an empty list if the
     * directory is missing or nothing could be opened. Superseded paths are marked
     * across all returned bundles.
     */
    public List<IndexBundle> loadBundles(Path repoRoot) {
        Path buildDir = repoRoot.resolve(".moderne").resolve("build");
        List<IndexBundle> bundles = new ArrayList<>();

        if (Files.isDirectory(buildDir)) {
            try (Stream<Path> builds = Files.list(buildDir)) {
                // Build-id dirs are visited in sorted order so the bundle list, and hence search
                // order, is deterministic across runs.
                builds.filter(Files::isDirectory)
                        .sorted()
                        .forEach(build -> collectBundles(repoRoot, build, bundles));
            } catch (IOException ignored) {
                // Listing failed — return what we have.
            }
        }
        // Supersede marking runs across all builds together so that a newer generation in one
        // build can hide a path held by another.
        markSuperseded(bundles);
        return bundles;
    }

    /**
     * Loads the index bundle(s) for a single build-id directory and marks
     * superseded paths among them.
     */
    public List<IndexBundle> loadBuildBundles(Path repoRoot, Path buildIdDir) {
        List<IndexBundle> bundles = new ArrayList<>();
        collectBundles(repoRoot, buildIdDir, bundles);
        markSuperseded(bundles);
        return bundles;
    }

    /**
     * Collects the bundles for one build-id directory: the build-level
     * {@code index/} when it is complete, and every source-set dir that is not
     * already one of the assembled parts.
     */
    private void collectBundles(Path repoRoot, Path buildIdDir, List<IndexBundle> bundles) {
        Path buildLevelIndex = buildIdDir.resolve("index");

        boolean complete = RepoIndexAssembler.isComplete(buildLevelIndex);
        // Parts already stitched into a complete build-level index are skipped below, so their
        // documents are not loaded twice.
        Set<String> assembledParts = complete
                ? RepoIndexAssembler.assembledPartDirs(buildLevelIndex)
                : Collections.emptySet();

        if (complete) {
            IndexBundle buildLevel = openBuildIndex(buildIdDir, buildLevelIndex);
            if (buildLevel != null && !buildLevel.shards.isEmpty()) {
                bundles.add(buildLevel);
            }
        }

        List<Path> sourceSetDirs = new ArrayList<>();
        collectSourceSetDirs(buildIdDir, sourceSetDirs);
        for (Path sourceSetDir : sourceSetDirs) {
            // The key is the part dir string from RepoIndexAssembler.partDir, the same form used
            // when the assembly recorded its parts.
            if (assembledParts.contains(RepoIndexAssembler.partDir(buildIdDir, sourceSetDir))) {
                continue;
            }
            IndexBundle incremental = openSourceSet(sourceSetDir);
            if (incremental != null && !incremental.shards.isEmpty()) {
                bundles.add(incremental);
            }
        }
    }

    /**
     * Opens the chunks of the build-level index directory as listed by
     * {@link RepoIndexAssembler#listChunks}. Each chunk resolves types per part
     * through a factory rooted at the build's {@code types/} directory, and gets
     * generation 0.
     */
    private static @Nullable IndexBundle openBuildIndex(Path buildIdDir, Path indexDir) {
        Path typesRoot = buildIdDir.resolve("types");
        List<Path> chunks;
        try {
            chunks = RepoIndexAssembler.listChunks(indexDir);
        } catch (IOException e) {
            log.warn("Cannot list build-level index {}: {}", indexDir, e.toString());
            return null;
        }
        // An index reported complete but holding no chunks yields no bundle rather than an empty
        // one.
        if (chunks.isEmpty()) {
            return null;
        }

        Function<String, TypeProvider> factory = typeProviderFactory(buildIdDir, typesRoot);
        List<IndexData> shards = new ArrayList<>(chunks.size());
        try {
            for (Path chunk : chunks) {
                IndexData data = IndexReader.open(chunk, null);
                // Resolve types from the per-part stores, keyed by each part's dir.
                data.setPartTypeProviderFactory(factory);
                // Build-level chunks are always base generation; incremental source sets get 1 or
                // more and so win over them.
                data.setGeneration(0L);
                shards.add(data);
            }
        } catch (IOException | RuntimeException e) {
            log.warn("Cannot open build-level index {}: {}", indexDir, e.toString());
            // Shards opened before the failure are closed so a partly opened index leaks no file
            // handles.
            for (IndexData s : shards) {
                try {
                    s.close();
                } catch (IOException ignored) {
                    // Already in a tear-down path.
                }
            }
            return null;
        }

        return new IndexBundle(indexDir, shards);
    }

    private static @Nullable IndexBundle openSourceSet(Path sourceSetDir) {
        if (!Files.isDirectory(sourceSetDir)) {
            return null;
        }

        if (!holdsSegments(sourceSetDir)) {
            // No LST segments — skip this source-set.
            log.debug("Skipping source-set {} — no LST segments", sourceSetDir);
            return null;
        }

        // Locate the per-build types/ root by walking up the ancestors and taking
        // the first one that has a "types" subdirectory.
        Path typesRootDir = sourceSetDir;
        // Start at the parent so the source-set dir's own types child is not taken as the types
        // root.
        Path parent = sourceSetDir.getParent();
        while (parent != null) {
            Path candidate = parent.resolve("types");
            if (Files.isDirectory(candidate)) {
                typesRootDir = candidate;
                break;
            }
            parent = parent.getParent();
        }
        // Identity comparison works because typesRootDir is only reassigned to a new candidate
        // path when a types root is found.
        if (typesRootDir == sourceSetDir) {
            // The store keeps dependency types in the segments; the resolver reads them there.
            log.debug("Source-set {} has no per-build types/ root", sourceSetDir);
        }

        List<Path> zoektFiles = new ArrayList<>();
        try (Stream<Path> files = Files.list(sourceSetDir)) {
            files.filter(p -> p.toString().endsWith(".zoekt"))
                    .sorted()
                    .forEach(zoektFiles::add);
        } catch (IOException e) {
            log.warn("Cannot list source-set {}: {}", sourceSetDir, e.toString());
            return null;
        }

        if (zoektFiles.isEmpty()) {
            return null;
        }

        TypeResolver resolver = new TypeResolver(sourceSetDir, typesRootDir);
        TypeProvider typeProvider = resolver::resolveName;
        // For example, a source set under sources/incremental/3 gets generation 4, superseding
        // base 0 and incremental 2 (generation 3).
        long generation = generationOf(sourceSetDir);

        List<IndexData> shards = new ArrayList<>(zoektFiles.size());
        try {
            for (Path f : zoektFiles) {
                IndexData data = IndexReader.open(f, null, typeProvider);
                data.setGeneration(generation);
                shards.add(data);
            }
        } catch (IOException | RuntimeException e) {
            log.warn("Cannot open .zoekt shards for source-set {}: {}", sourceSetDir, e.toString());
            for (IndexData s : shards) {
                try {
                    s.close();
                } catch (IOException ignored) {
                    // Already in a tear-down path.
                }
            }
            return null;
        }

        return new IndexBundle(sourceSetDir, shards);
    }

    private static long generationOf(Path sourceSetDir) {
        if (!isIncrementalDir(sourceSetDir)) {
            // Non-incremental content is the base generation.
            return 0L;
        }
        try {
            // Uses the source-set dir's own name; a non-numeric name under incremental falls back
            // to base generation 0.
            return Long.parseLong(sourceSetDir.getFileName().toString()) + 1L;
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /**
     * Delete-aware supersede bookkeeping. A doc path is alive only in the newest
     * generation that touches it: a shard's own paths supersede older holders (its
     * rewrites), and its tombstoned paths supersede older holders (its deletions),
     * unless a still-newer holder re-adds the path. Everything else is marked
     * superseded.
     */
    private static void markSuperseded(List<IndexBundle> bundles) {
        // Highest generation that contains each path, and highest that tombstones it.
        Map<String, Long> maxTouch = new HashMap<>();
        Map<String, Long> maxDel = new HashMap<>();
        for (IndexBundle b : bundles) {
            for (IndexData s : b.shards) {
                long g = s.generation();
                int n = s.numFiles();
                for (int i = 0; i < n; i++) {
                    maxTouch.merge(s.getFileName(i), g, Math::max);
                }
                for (String p : s.tombstonedPaths()) {
                    maxDel.merge(p, g, Math::max);
                }
            }
        }
        for (IndexBundle b : bundles) {
            for (IndexData s : b.shards) {
                long g = s.generation();
                int n = s.numFiles();
                Set<String> superseded = new HashSet<>();
                for (int i = 0; i < n; i++) {
                    String name = s.getFileName(i);
                    Long touchGen = maxTouch.get(name);
                    Long delGen = maxDel.get(name);
                    // Ties go to deletion: a tombstone at generation 2 hides a path also present
                    // at 2. For example touch 2 and delete 2 is deleted; touch 3 and delete 2
                    // stays alive in generation 3.
                    boolean deletedAfter = delGen != null && (touchGen == null || delGen >= touchGen);
                    if (deletedAfter) {
                        // A generation at least as new tombstones this path without re-adding it.
                        superseded.add(name);
                    } else if (touchGen != null && touchGen > g) {
                        // A strictly newer shard rewrites this path.
                        superseded.add(name);
                    }
                }
                // Shards with nothing superseded are left untouched rather than given an empty
                // set.
                if (!superseded.isEmpty()) {
                    s.setSupersededPaths(superseded);
                }
            }
        }
    }

    /**
     * Per-build type-provider factory. Each part dir string is resolved against
     * {@code buildIdDir} and read through a {@link TypeResolver} rooted at
     * {@code typesRootDir}; providers are cached per part dir.
     */
    private static Function<String, TypeProvider> typeProviderFactory(
            Path buildIdDir, Path typesRootDir) {
        // ConcurrentHashMap lets chunks share one provider per part dir even if resolved from
        // several threads.
        Map<String, TypeProvider> cache = new ConcurrentHashMap<>();
        return partDirStr -> cache.computeIfAbsent(partDirStr, dirStr -> {
            TypeResolver resolver = new TypeResolver(buildIdDir.resolve(dirStr), typesRootDir);
            return resolver::resolveName;
        });
    }

    /**
     * Assemble the parts of a build into its build-level {@code index/}
     * directory via {@link RepoIndexAssembler#assemble}. Does nothing when there
     * are fewer than two parts.
     *
     * @param buildIdDir the {@code .moderne/build/<buildId>} directory
     * @param repoName   the repository name for the assembled index
     */
    public static void assembleBuildIndex(Path buildIdDir, String repoName) {
        List<RepoIndexAssembler.Part> parts = listParts(buildIdDir);
        // With one part or none there is nothing to stitch, so no index/ directory is written.
        if (parts.size() < 2) {
            // Single partition: no stitching needed.
            return;
        }
        Function<String, TypeProvider> factory = typeProviderFactory(buildIdDir, buildIdDir.resolve("types"));
        RepoIndexAssembler.assemble(repoName, parts, buildIdDir.resolve("index"), factory);
    }

    /**
     * Brings the build-level assembled index in line with the build's parts. A
     * complete root index is reconciled via {@link RepoIndexAssembler#consolidate};
     * with no complete root it falls back to {@link #assembleBuildIndex}.
     *
     * @param buildIdDir the {@code .moderne/build/<buildId>} directory
     * @param repoName   the repository name for the index
     */
    public static void consolidateBuildIndex(Path buildIdDir, String repoName) {
        Path rootIndex = buildIdDir.resolve("index");
        if (!RepoIndexAssembler.isComplete(rootIndex)) {
            assembleBuildIndex(buildIdDir, repoName);
            return;
        }
        List<RepoIndexAssembler.Part> parts = listParts(buildIdDir);
        // Below two parts consolidation is skipped and the existing complete root index is left as
        // is.
        if (parts.size() < 2) {
            return;
        }
        Function<String, TypeProvider> factory = typeProviderFactory(buildIdDir, buildIdDir.resolve("types"));
        RepoIndexAssembler.consolidate(repoName, rootIndex, parts, factory);
    }

    /**
     * The build's part list — the {@code .zoekt} chunks of every non-incremental
     * source-set dir, each dir's chunks in sorted order. Shared by
     * {@link #assembleBuildIndex} and {@link #consolidateBuildIndex} so the two
     * agree on the part order.
     */
    @SneakyThrows
    private static List<RepoIndexAssembler.Part> listParts(Path buildIdDir) {
        List<Path> sourceSetDirs = new ArrayList<>();
        collectSourceSetDirs(buildIdDir, sourceSetDirs);
        List<RepoIndexAssembler.Part> parts = new ArrayList<>();
        for (Path sourceSetDir : sourceSetDirs) {
            if (isIncrementalDir(sourceSetDir)) {
                continue;
            }
            String partition = RepoIndexAssembler.partDir(buildIdDir, sourceSetDir);
            try (Stream<Path> files = Files.list(sourceSetDir)) {
                // Both sorts (dirs by collectSourceSetDirs, files here) keep part order stable
                // between assemble and consolidate.
                files.filter(p -> p.getFileName().toString().endsWith(".zoekt"))
                        .sorted()
                        .forEach(f -> parts.add(new RepoIndexAssembler.Part(f, partition)));
            }
        }
        return parts;
    }

    /**
     * Returns true if some ancestor of {@code sourceSetDir} is a directory named
     * {@code incremental} whose own parent is named {@code sources}.
     */
    private static boolean isIncrementalDir(Path sourceSetDir) {
        Path cur = sourceSetDir.getParent();
        while (cur != null) {
            Path grand = cur.getParent();
            // Nulls are checked because root paths have no file name and the top ancestor has no
            // parent.
            if (cur.getFileName() != null
                    && cur.getFileName().toString().equals("incremental")
                    && grand != null
                    && grand.getFileName() != null
                    && grand.getFileName().toString().equals("sources")) {
                return true;
            }
            cur = cur.getParent();
        }
        return false;
    }

    /**
     * Whether the directory holds LST segments ({@code <n>.lst}) of the store, which the
     * store writes into each source set's directory under {@code sources/}.
     */
    private static boolean holdsSegments(Path dir) {
        try (Stream<Path> files = Files.list(dir)) {
            return files.anyMatch(f -> f.getFileName().toString().endsWith(".lst"));
        } catch (IOException e) {
            return false;
        }
    }

    private static void collectSourceSetDirs(Path buildIdDir, List<Path> out) {
        Path indexRoot = buildIdDir.resolve("sources");
        if (!Files.isDirectory(indexRoot)) {
            return;
        }
        // A walk failure part-way keeps the dirs already added, so callers may see a partial list.
        try (Stream<Path> walk = Files.walk(indexRoot)) {
            // A source-set dir is one that holds LST segments directly.
            walk.filter(Files::isDirectory)
                    .filter(BundleLoader::holdsSegments)
                    .sorted()
                    .forEach(out::add);
        } catch (IOException ignored) {
            // Walk failed — keep whatever was collected.
        }
    }
}
