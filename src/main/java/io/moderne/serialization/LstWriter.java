package io.moderne.serialization;

import io.moderne.cli.config.Versions;
import io.moderne.cli.parsing.Autodetections;
import io.moderne.cli.parsing.CommonMarkers;
import io.moderne.cli.parsing.LineCounter;
import io.moderne.cli.parsing.SearchIndexing;
import io.moderne.trigrep.Document;
import io.moderne.serialization.v3.FileIndex;
import io.moderne.serialization.v3.V3Reader;
import org.jspecify.annotations.Nullable;
import org.openrewrite.SourceFile;
import org.openrewrite.marker.LstProvenance;
import org.openrewrite.style.NamedStyles;

import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Stream;

/**
 * Writes the LSTs of a build.
 * <p>
 * Format 2 writes each build step's sources as LST segments into that step's output directory,
 * beside a manifest.csv and a project.properties, and the assembled jar holds them all. Format 3
 * writes the segments into one store: {@code sources/<source set>/<n>.lst} under the writer's
 * directory, with {@code meta.bin} there indexing every source file by path (see
 * {@link FileIndex}); the manifest.csv and project.properties still go to the step's directory.
 * {@link V3Reader} reads the store back. The index is written by {@link #flush()} and
 * {@link #close()}; {@link #getReadLock()} keeps it from changing while a reader reads.
 */
public class LstWriter implements AutoCloseable {
    /**
     * Source set name for the store's sources that belong to no source set; it is also their
     * directory under sources/.
     */
    private static final String ROOT_SOURCE_SET = "_root";
    /**
     * Files per segment. The entry-to-segment mapping in Sources.write depends on the serializer
     * cutting segments at exactly this size.
     */
    private static final int SEGMENT_SIZE = 1000;

    private final int version;
    private final Path dir;
    private final String cliVersion;
    private final String astWriteVersion;
    private final LstProvenance.Type provenanceType;
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    /**
     * Shared by every Sources of this writer, so segment names never repeat within a store.
     */
    private final AtomicInteger nextSegment = new AtomicInteger();

    /**
     * The index of format 3; null for format 2.
     */
    private final @Nullable FileIndex index;

    private @Nullable Path repositoryRoot;

    private LstWriter(int version, Path dir, String cliVersion, String astWriteVersion,
                      LstProvenance.Type provenanceType) {
        this.version = version;
        this.dir = dir;
        this.cliVersion = cliVersion;
        this.astWriteVersion = astWriteVersion;
        this.provenanceType = provenanceType;
        FileIndex existing = null;
        // Reopening an existing store continues its numbering, so new segments don't overwrite
        // ones the index still points to.
        if (version >= 3) {
            try {
                existing = Files.exists(dir.resolve(V3Reader.INDEX)) ? new V3Reader().readIndex(dir).getFileIndex() : null;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            if (existing != null) {
                for (FileIndex.Entry entry : existing.getEntries()) {
                    // E.g. entries in sources/_root/4.lst and sources/_root/7.lst set the next
                    // segment to 8; names that don't start with a number are skipped.
                    String name = Path.of(entry.getLst()).getFileName().toString();
                    try {
                        int n = Integer.parseInt(name.substring(0, name.indexOf('.')));
                        nextSegment.set(Math.max(nextSegment.get(), n + 1));
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
        }
        // Format 3 always has an index, empty when none is on disk. A null index is what marks
        // format 2 everywhere else.
        this.index = version >= 3 ? (existing == null ? new FileIndex(new ArrayList<>()) : existing) : null;
    }

    /**
     * @param version the LST format, 2 or 3 (null means 2)
     * @param dir     the build directory; the format 3 store is kept there
     */
    public static LstWriter create(@Nullable Integer version, Path dir) {
        return create(version, dir, Versions.getCliVersion(), Versions.getAstWriteVersion(), LstProvenance.Type.Cli);
    }

    public static LstWriter create(@Nullable Integer version, Path dir, String cliVersion, String astWriteVersion,
                                   LstProvenance.Type provenanceType) {
        // A null version means format 2.
        return new LstWriter(version == null ? 2 : version, dir, cliVersion, astWriteVersion, provenanceType);
    }

    public int getVersion() {
        return version;
    }

    /**
     * Source paths are written relative to this root rather than to the directory of the project
     * that was parsed.
     */
    public void setRepositoryRoot(Path repositoryRoot) {
        this.repositoryRoot = repositoryRoot;
    }

    /**
     * Held by readers of the format 3 store while they read, so no write changes it under them.
     */
    public Lock getReadLock() {
        return lock.readLock();
    }

    /**
     * Writes one build step's parsed sources.
     *
     * @param projectDir the directory the source paths are relative to
     * @param outputDir  the step's output directory: manifest.csv and project.properties, and for
     *                   format 2 the LST segments
     * @param styles     collects the detected styles when given; otherwise they are written to
     *                   the output directory
     */
    public void write(Autodetections sources, Path projectDir, Path outputDir, @Nullable StyleAccumulator styles) throws IOException {
        Files.createDirectories(outputDir);
        CommonMarkers commonMarkers = new CommonMarkers(projectDir, cliVersion, astWriteVersion);
        TreeSerializer serializer = TreeSerializer.builder().build();
        // Appends, so writing several times into the same output directory adds lines to the
        // manifest instead of replacing it.
        try (BufferedWriter manifest = Files.newBufferedWriter(outputDir.resolve("manifest.csv"),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND)) {
            // The stream is lazy: each manifest line is written as the serializer consumes its
            // file, so the manifest has to stay open until the write below returns.
            Stream<SourceFile> written = sources.detect()
                    .map(commonMarkers::addMarkers)
                    .map(sf -> relativize(sf, projectDir))
                    .peek(sourceFile -> {
                        try {
                            // Columns are path, source file type, build plugin name, CLI version
                            // and line count. Backslashes become slashes so paths read the same on
                            // every platform.
                            manifest.write(String.format("%s,%s,%s,%s,%d\n",
                                    escape(sourceFile.getSourcePath().toString().replace('\\', '/')),
                                    sourceFileType(sourceFile.getClass()),
                                    buildPluginName(), cliVersion, LineCounter.count(sourceFile)));
                        } catch (IOException e) {
                            throw new UncheckedIOException(e);
                        }
                    });
            // Format 2 puts segments in the step's directory; format 3 puts them in the store's
            // root source set.
            if (index == null) {
                serializer.write(written, outputDir);
            } else {
                sources().write(written);
            }
        }
        for (NamedStyles namedStyles : sources.namedStyles()) {
            // With an accumulator the caller decides where the styles go; nothing is written for
            // them here.
            if (styles != null) {
                styles.add(namedStyles);
            } else {
                serializer.writeStyles(namedStyles, outputDir);
            }
        }
        // Unlike the manifest, this file is replaced on every write.
        try (OutputStream os = Files.newOutputStream(outputDir.resolve("project.properties"))) {
            Properties properties = new Properties();
            properties.setProperty("weight", Long.toString(sources.getWeight()));
            properties.setProperty("buildPluginName", buildPluginName());
            properties.setProperty("buildPluginVersion", cliVersion);
            properties.setProperty("astWriteVersion", astWriteVersion);
            properties.store(os, null);
        }
    }

    private SourceFile relativize(SourceFile sourceFile, Path projectDir) {
        // Unchanged when no root is set, when the path is absolute, or when the file lies outside
        // the root.
        if (repositoryRoot == null || sourceFile.getSourcePath().isAbsolute()) {
            return sourceFile;
        }
        Path root = repositoryRoot.toAbsolutePath().normalize();
        // E.g. root /repo, project /repo/app and source path src/A.java give app/src/A.java.
        Path absolute = projectDir.toAbsolutePath().normalize().resolve(sourceFile.getSourcePath());
        return absolute.startsWith(root) ? sourceFile.withSourcePath(root.relativize(absolute)) : sourceFile;
    }

    /**
     * The store's sources that belong to no source set.
     */
    public Sources sources() {
        requireStore();
        return new Sources(ROOT_SOURCE_SET);
    }

    /**
     * Drops source files from the index by source path, e.g. files deleted since the last build;
     * the reader no longer returns them.
     */
    public void delete(Collection<String> sourcePaths) {
        requireStore();
        Set<String> deleted = new HashSet<>(sourcePaths);
        // Index and shards change under one write lock, so a reader never sees them disagree.
        lock.writeLock().lock();
        try {
            // Grouped before the entries are removed, since their source sets are needed to find
            // the shards; the order follows the index.
            Map<String, List<String>> deletedBySourceSet = new LinkedHashMap<>();
            for (FileIndex.Entry e : index.getEntries()) {
                if (deleted.contains(e.getSourcePath())) {
                    deletedBySourceSet.computeIfAbsent(e.getSourceSet(), k -> new ArrayList<>()).add(e.getSourcePath());
                }
            }
            index.getEntries().removeIf(e -> deleted.contains(e.getSourcePath()));
            // The search shards beside the segments drop them too.
            for (Map.Entry<String, List<String>> set : deletedBySourceSet.entrySet()) {
                SearchIndexing.removeFromShards(dir.resolve("sources").resolve(set.getKey()), searchRepositoryName(), set.getValue());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Writes the index of what has been written so far.
     */
    public void flush() throws IOException {
        if (index == null) {
            return;
        }
        lock.writeLock().lock();
        try {
            V3Reader.writeIndex(dir, index);
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public void close() {
        try {
            // close declares no checked exception, so a failed flush is rethrown unchecked.
            flush();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The name the search shards of the store are written under. It doesn't depend on where the
     * store is or which repository root is set, so a store copied elsewhere (e.g. seeded into an
     * MCP session) keeps updating the same shards rather than adding a second set.
     */
    private static String searchRepositoryName() {
        return "lst";
    }

    private void requireStore() {
        if (index == null) {
            throw new IllegalStateException("LST format " + version + " writes no source store");
        }
    }

    private String buildPluginName() {
        // Any provenance other than Gradle or Maven is written as "mod".
        switch (provenanceType) {
            case Gradle:
                return "modgradle";
            case Maven:
                return "modmaven";
            default:
                return "mod";
        }
    }

    /**
     * Enclosing class names are joined with dots, e.g. a class CompilationUnit nested in J gives
     * J.CompilationUnit.
     */
    private static String sourceFileType(Class<?> sourceFile) {
        StringBuilder name = new StringBuilder(sourceFile.getSimpleName());
        while (sourceFile.isMemberClass()) {
            sourceFile = sourceFile.getEnclosingClass();
            name.insert(0, sourceFile.getSimpleName() + ".");
        }
        return name.toString();
    }

    /**
     * CSV quoting: a field with a comma or either quote is wrapped in double quotes, with inner
     * double quotes doubled, e.g. a"b,c becomes "a""b,c".
     */
    private static String escape(String data) {
        if (data.contains(",") || data.contains("\"") || data.contains("'")) {
            return "\"" + data.replace("\"", "\"\"") + "\"";
        }
        return data;
    }

    /**
     * The sources of one source set of the format 3 store.
     */
    public class Sources implements Closeable {
        private final String sourceSet;

        private Sources(String sourceSet) {
            this.sourceSet = sourceSet;
        }

        /**
         * The sources of a source set; its files go to their own directory of the store.
         *
         * @param dependencies the source set's classpath
         * @param runtime      what its files were compiled for
         */
        public Sources sourceSet(SourceSetId id, List<? extends Dependency> dependencies, LanguageRuntime runtime) {
            // The files go to sources/ followed by the id's path.
            return new Sources(id.getPath());
        }

        public void write(Stream<SourceFile> sourceFiles) {
            Path setDir = dir.resolve("sources").resolve(sourceSet);
            List<FileIndex.Entry> entries = new ArrayList<>();
            List<Document> documents = new ArrayList<>();
            // The whole write, serialization included, holds the write lock, so readers wait until
            // the index and shards match the new segments.
            lock.writeLock().lock();
            try {
                // The entries and documents are filled as the serializer consumes the stream, so
                // they are complete only once write returns.
                List<File> segments = TreeSerializer.builder().segmentSize(SEGMENT_SIZE).build().write(
                        sourceFiles.peek(sf -> entries.add(new FileIndex.Entry(
                                sf.getSourcePath().toString().replace('\\', '/'), sourceSet, "",
                                sourceFileType(sf.getClass()))))
                                .peek(sf -> {
                                    Document document = SearchIndexing.document(sf);
                                    if (document != null) {
                                        documents.add(document);
                                    }
                                }),
                        setDir,
                        () -> nextSegment.getAndIncrement() + ".lst");
                // Every segment but the last holds exactly SEGMENT_SIZE files, in stream order.
                for (int n = 0; n < entries.size(); n++) {
                    // E.g. 2500 files make three segments; file 1999 maps to the second, file 2000
                    // to the third.
                    File segment = segments.get(n / SEGMENT_SIZE);
                    FileIndex.Entry e = entries.get(n);
                    // The segment path is stored relative to the store directory, with forward
                    // slashes.
                    entries.set(n, new FileIndex.Entry(e.getSourcePath(), e.getSourceSet(),
                            dir.relativize(segment.toPath()).toString().replace('\\', '/'), e.getSourceFileType()));
                }
                // A source path written again replaces its earlier entry, whatever source set that
                // entry was in, so each path appears once in the index.
                Set<String> rewritten = new HashSet<>();
                entries.forEach(e -> rewritten.add(e.getSourcePath()));
                index.getEntries().removeIf(e -> rewritten.contains(e.getSourcePath()));
                index.getEntries().addAll(entries);
                // The set's trigram shards go beside its segments.
                SearchIndexing.writeShards(setDir, searchRepositoryName(), documents);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            } finally {
                lock.writeLock().unlock();
            }
        }

        @Override
        public void close() {
        }
    }
}
