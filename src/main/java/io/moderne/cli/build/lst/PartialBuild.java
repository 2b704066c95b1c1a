package io.moderne.cli.build.lst;

import io.moderne.cli.index.BundleLoader;
import io.moderne.serialization.LstWriter;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.openrewrite.InMemoryExecutionContext;
import org.openrewrite.SourceFile;

/**
 * Rebuilds a whole source set of the LST store once it has taken in many incremental batches
 * (it is "saturated"), so that its files are parsed together again with the source set's
 * classpath. A source set that isn't recorded in the prebuild tree can't be rebuilt on its own;
 * the listener is then asked for a full rebuild.
 */
public class PartialBuild {
    /**
     * Told when a source set was rebuilt or needs a full rebuild.
     */
    public interface Listener {
        void onBuilt(String sourceSet, List<String> coveredPaths);

        void onNeedsRebuild(String sourceSet);
    }

    private final Path repoRoot;
    private final Path lstDir;
    private final LstWriter lstWriter;
    private final IncrementalBuild incremental;
    private final Supplier<SourceSetCatalog> catalog;
    private final String repoSearchName;
    private final ExecutorService executor;
    private final BooleanSupplier accepting;
    private final Listener listener;
    private final Consumer<String> log;

    private final Map<String, Integer> batchCounts = new ConcurrentHashMap<>();
    private volatile int threshold = 20;

    public PartialBuild(Path repoRoot, Path lstDir, LstWriter lstWriter, IncrementalBuild incremental,
                        Supplier<SourceSetCatalog> catalog, String repoSearchName, ExecutorService executor,
                        BooleanSupplier accepting, Listener listener, Consumer<String> log) {
        this.repoRoot = repoRoot;
        this.lstDir = lstDir;
        this.lstWriter = lstWriter;
        this.incremental = incremental;
        this.catalog = catalog;
        this.repoSearchName = repoSearchName;
        this.executor = executor;
        this.accepting = accepting;
        this.listener = listener;
        this.log = log;
    }

    /**
     * How many incremental batches a source set takes in before it is rebuilt whole.
     */
    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }

    /**
     * Counts one more batch for each of the given source sets, and schedules the rebuild of
     * those that reached the threshold.
     */
    public void buildSaturated(Set<String> sourceSets) {
        for (String sourceSet : sourceSets) {
            // merge is atomic per key, so concurrent callers never lose a count. A source set's
            // first batch yields 1.
            int count = batchCounts.merge(sourceSet, 1, Integer::sum);
            // With the default of 20, the twentieth batch schedules the rebuild. Using >= also
            // catches counts already above a lowered threshold. Removing the entry restarts the
            // count at 1.
            if (count >= threshold) {
                batchCounts.remove(sourceSet);
                executor.execute(() -> rebuild(sourceSet));
            }
        }
    }

    void rebuild(String sourceSet) {
        // Once no longer accepting, a scheduled rebuild ends without telling the listener.
        if (!accepting.getAsBoolean()) {
            return;
        }
        SourceSetCatalog sourceSets = catalog.get();
        SourceSetCatalog.SourceSet info = sourceSets.get(sourceSet);
        if (info == null) {
            log.accept("Source set " + sourceSet + " is not in the prebuild tree; a full rebuild is needed");
            listener.onNeedsRebuild(sourceSet);
            return;
        }
        try {
            List<Path> files = filesOf(info);
            List<SourceFile> parsed = new SourceSetParser(repoRoot, sourceSets)
                    .parseSourceSet(info, files, new InMemoryExecutionContext(t -> log.accept("Partial build of " + sourceSet + ": " + t.getMessage())));
            // Paths use '/' whatever the platform separator. The same list is deleted from the
            // store and passed to the listener.
            List<String> covered = parsed.stream().map(sf -> sf.getSourcePath().toString().replace('\\', '/')).toList();
            lstWriter.delete(covered);
            // Taking the number and writing under one lock keeps another thread from writing a
            // later number first, which would make writeBatch drop this batch as older. This is
            // the same monitor writeBatch holds, so reentering it is allowed.
            synchronized (incremental) {
                incremental.writeBatch(incremental.nextBatchSeq(), Map.of(sourceSet, parsed), Map.of(), Map.of());
            }
            // A failed index assembly doesn't undo the rebuild; the listener still gets onBuilt.
            try {
                BundleLoader.assembleBuildIndex(lstDir, repoSearchName);
            } catch (Throwable t) {
                log.accept("Search index assembly skipped after partial build of " + sourceSet + ": " + t);
            }
            listener.onBuilt(sourceSet, covered);
        } catch (Throwable t) {
            log.accept("Partial build of " + sourceSet + " failed: " + t);
            listener.onNeedsRebuild(sourceSet);
        }
    }

    /**
     * Listed sources that aren't regular files, and missing directories, are skipped without
     * error.
     */
    private List<Path> filesOf(SourceSetCatalog.SourceSet info) throws IOException {
        List<Path> files = new ArrayList<>();
        for (String source : info.sources()) {
            Path file = repoRoot.resolve(source);
            if (Files.isRegularFile(file)) {
                files.add(file);
            }
        }
        for (String dir : info.sourceDirectories()) {
            Path root = repoRoot.resolve(dir);
            if (Files.isDirectory(root)) {
                try (Stream<Path> walk = Files.walk(root)) {
                    // Symbolic links to files are left out, and Files.walk doesn't follow linked
                    // directories by default.
                    walk.filter(Files::isRegularFile).filter(f -> !Files.isSymbolicLink(f)).forEach(files::add);
                }
            }
        }
        return files;
    }
}
