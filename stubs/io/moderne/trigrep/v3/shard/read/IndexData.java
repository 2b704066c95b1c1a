/*
 * Stand-in for the trigrep library: an open .zoekt shard.
 */
package io.moderne.trigrep.v3.shard.read;

import io.moderne.trigrep.Document;
import io.moderne.trigrep.Repository;
import org.jspecify.annotations.Nullable;

import java.io.Closeable;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * An open shard (see {@link IndexReader}). Documents are numbered {@code 0 .. numFiles()-1}.
 * Besides what is stored, a shard carries the generation and superseded paths its loader
 * assigns, so searches can skip documents a newer shard replaced or deleted.
 */
public final class IndexData implements Closeable {
    private final Path path;
    private final FileChannel channel;
    private final long contentBase;
    private final Repository repository;
    private final String[] names;
    private final String[] languages;
    private final String[] subRepositoryPaths;
    private final String[] partDirs;
    private final List<String>[] branches;
    private final int[][] symbols;
    private final List<String>[] symbolKinds;
    private final long[] offsets;
    private final int[] lengths;
    private final Set<String> tombstones;
    private final Map<Integer, int[]> postings;
    private final int numSymbols;

    /**
     * Type slot resolution for the shard as a whole, or per part for assembled chunks. This
     * shard format records no type slots, so they are only kept with the shard.
     */
    private final @Nullable TypeProvider typeProvider;
    private volatile @Nullable Function<String, TypeProvider> partTypeProviderFactory;

    private volatile long generation;
    private volatile Set<String> supersededPaths = Set.of();

    IndexData(Path path, FileChannel channel, long contentBase, Repository repository, String[] names,
              String[] languages, String[] subRepositoryPaths, String[] partDirs, List<String>[] branches,
              int[][] symbols, List<String>[] symbolKinds, long[] offsets, int[] lengths, Set<String> tombstones,
              Map<Integer, int[]> postings, @Nullable TypeProvider typeProvider) {
        this.path = path;
        this.channel = channel;
        this.contentBase = contentBase;
        this.repository = repository;
        this.names = names;
        this.languages = languages;
        this.subRepositoryPaths = subRepositoryPaths;
        this.partDirs = partDirs;
        this.branches = branches;
        this.symbols = symbols;
        this.symbolKinds = symbolKinds;
        this.offsets = offsets;
        this.lengths = lengths;
        this.tombstones = Set.copyOf(tombstones);
        this.postings = postings;
        this.typeProvider = typeProvider;
        int count = 0;
        for (int[] s : symbols) {
            count += s.length / 2;
        }
        this.numSymbols = count;
    }

    public int numFiles() {
        return names.length;
    }

    public int numSymbols() {
        return numSymbols;
    }

    public String getFileName(int doc) {
        return names[doc];
    }

    public byte[] readFileContent(int doc) {
        try {
            return IndexReader.readFully(channel, contentBase + offsets[doc], lengths[doc]).array();
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read " + names[doc] + " from " + path, e);
        }
    }

    public @Nullable String language(int doc) {
        return languages[doc].isEmpty() ? null : languages[doc];
    }

    public List<String> branches(int doc) {
        return branches[doc];
    }

    /** Symbol byte ranges of the document as start/end pairs. */
    public int[] symbolSections(int doc) {
        return symbols[doc];
    }

    /** The part dir the document came from in an assembled index, or null. */
    public @Nullable String partDir(int doc) {
        return partDirs[doc].isEmpty() ? null : partDirs[doc];
    }

    /** The document as it was indexed, content included. */
    public Document document(int doc) {
        List<Document.Section> sections = new ArrayList<>(symbols[doc].length / 2);
        for (int i = 0; i < symbols[doc].length; i += 2) {
            sections.add(new Document.Section(symbols[doc][i], symbols[doc][i + 1]));
        }
        return new Document(names[doc], readFileContent(doc), branches[doc],
                subRepositoryPaths[doc].isEmpty() ? null : subRepositoryPaths[doc], language(doc),
                sections, symbolKinds[doc]);
    }

    public Repository repository() {
        return repository;
    }

    /** Ascending ids of the documents containing the trigram (see {@code Trigrams}). */
    public int[] postings(int trigram) {
        int[] docs = postings.get(trigram);
        return docs == null ? new int[0] : docs;
    }

    /** Paths this shard records as deleted. */
    public Set<String> tombstonedPaths() {
        return tombstones;
    }

    public long generation() {
        return generation;
    }

    public void setGeneration(long generation) {
        this.generation = generation;
    }

    /** Paths that a newer shard replaced or deleted; searches skip them. */
    public void setSupersededPaths(Set<String> paths) {
        this.supersededPaths = Set.copyOf(paths);
    }

    public boolean isSuperseded(String path) {
        return supersededPaths.contains(path);
    }

    public void setPartTypeProviderFactory(Function<String, TypeProvider> factory) {
        this.partTypeProviderFactory = factory;
    }

    @Override
    public void close() throws IOException {
        channel.close();
    }

    @Override
    public String toString() {
        return "IndexData(" + path + ", " + names.length + " files)";
    }
}
