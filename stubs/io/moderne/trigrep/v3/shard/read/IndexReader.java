/*
 * Stand-in for the trigrep library: opens .zoekt shard files.
 */
package io.moderne.trigrep.v3.shard.read;

import io.moderne.trigrep.Repository;
import io.moderne.trigrep.v3.shard.write.ShardWriter;
import org.jspecify.annotations.Nullable;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Opens a shard written by {@link ShardWriter}: the header (documents and trigram
 * postings) is read at once, content is read from the file on demand until the
 * {@link IndexData} is closed.
 */
public final class IndexReader {
    private IndexReader() {
    }

    /**
     * @param repository reported instead of the repository recorded in the shard; null keeps that one
     */
    public static IndexData open(Path shard, @Nullable Repository repository) throws IOException {
        return open(shard, repository, null);
    }

    /**
     * @param typeProvider resolves the shard's type slots; null when it has none
     */
    public static IndexData open(Path shard, @Nullable Repository repository, @Nullable TypeProvider typeProvider) throws IOException {
        FileChannel channel = FileChannel.open(shard, StandardOpenOption.READ);
        try {
            ByteBuffer head = readFully(channel, 0, 12);
            if (head.getInt() != ShardWriter.MAGIC) {
                throw new IOException(shard + " is not a trigram shard");
            }
            int version = head.getInt();
            if (version != ShardWriter.VERSION) {
                throw new IOException(shard + " has unsupported shard version " + version);
            }
            int headerLength = head.getInt();
            ByteBuffer headerBuffer = readFully(channel, 12, headerLength);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(headerBuffer.array()));

            String repositoryName = readString(in);
            int n = in.readInt();
            String[] names = new String[n];
            String[] languages = new String[n];
            String[] subRepositoryPaths = new String[n];
            String[] partDirs = new String[n];
            List<String>[] branches = newListArray(n);
            int[][] symbols = new int[n][];
            List<String>[] symbolKinds = newListArray(n);
            long[] offsets = new long[n];
            int[] lengths = new int[n];
            for (int i = 0; i < n; i++) {
                names[i] = readString(in);
                languages[i] = readString(in);
                subRepositoryPaths[i] = readString(in);
                partDirs[i] = readString(in);
                branches[i] = readStrings(in);
                int numSymbols = in.readInt();
                symbols[i] = new int[numSymbols * 2];
                for (int s = 0; s < numSymbols * 2; s++) {
                    symbols[i][s] = in.readInt();
                }
                symbolKinds[i] = readStrings(in);
                offsets[i] = in.readLong();
                lengths[i] = in.readInt();
            }
            Set<String> tombstones = new LinkedHashSet<>(readStrings(in));
            int numTrigrams = in.readInt();
            Map<Integer, int[]> postings = new HashMap<>(Math.max(16, numTrigrams * 2));
            for (int t = 0; t < numTrigrams; t++) {
                int key = in.readInt();
                int[] docs = new int[in.readInt()];
                for (int d = 0; d < docs.length; d++) {
                    docs[d] = in.readInt();
                }
                postings.put(key, docs);
            }
            Repository repo = repository != null ? repository : Repository.of(repositoryName);
            return new IndexData(shard, channel, 12L + headerLength, repo, names, languages, subRepositoryPaths,
                    partDirs, branches, symbols, symbolKinds, offsets, lengths, tombstones, postings, typeProvider);
        } catch (IOException | RuntimeException e) {
            channel.close();
            if (e instanceof RuntimeException) {
                throw new IOException("Corrupt trigram shard " + shard, e);
            }
            throw e;
        }
    }

    static ByteBuffer readFully(FileChannel channel, long position, int length) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(length);
        while (buffer.hasRemaining()) {
            if (channel.read(buffer, position + buffer.position()) < 0) {
                throw new IOException("Unexpected end of shard");
            }
        }
        buffer.flip();
        return buffer;
    }

    @SuppressWarnings("unchecked")
    private static List<String>[] newListArray(int n) {
        return (List<String>[]) new List[n];
    }

    private static List<String> readStrings(DataInputStream in) throws IOException {
        int n = in.readInt();
        String[] strings = new String[n];
        for (int i = 0; i < n; i++) {
            strings[i] = readString(in);
        }
        return List.of(strings);
    }

    private static String readString(DataInputStream in) throws IOException {
        byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
