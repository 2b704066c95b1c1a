/*
 * Stand-in for the trigrep library: builds a repository's trigram index from scratch.
 */
package io.moderne.trigrep;

import io.moderne.trigrep.v3.shard.write.ShardWriter;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Writes the documents added to it as the repository's shards in {@code dir}. Closing it
 * finishes the shards and then deletes the repository's older shards there, so the new
 * index replaces the old one.
 */
public class IndexWriter implements Closeable {
    private final Path dir;
    private final List<Path> previousShards;
    private final ShardWriter shards;

    public IndexWriter(Path dir, Repository repository) throws IOException {
        Files.createDirectories(dir);
        this.dir = dir;
        String prefix = ShardWriter.shardPrefix(repository);
        this.previousShards = ShardWriter.listShards(dir, prefix);
        this.shards = new ShardWriter(dir, repository.getName(), prefix);
    }

    public void add(Document document) throws IOException {
        shards.add(document, null);
    }

    @Override
    public void close() throws IOException {
        Set<Path> written = new HashSet<>(shards.finish());
        for (Path old : previousShards) {
            if (!written.contains(old)) {
                Files.deleteIfExists(old);
            }
        }
    }

    @Override
    public String toString() {
        return "IndexWriter(" + dir + ")";
    }
}
