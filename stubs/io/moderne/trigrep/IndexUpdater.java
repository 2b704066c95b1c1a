/*
 * Stand-in for the trigrep library: applies file changes to an existing trigram index.
 */
package io.moderne.trigrep;

import io.moderne.trigrep.v3.shard.read.IndexData;
import io.moderne.trigrep.v3.shard.read.IndexReader;
import io.moderne.trigrep.v3.shard.write.ShardWriter;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Collects added, changed and removed documents; closing it rewrites the repository's
 * shards in {@code dir} with the unchanged documents plus the changes.
 */
public class IndexUpdater implements Closeable {
    private final Path dir;
    private final Repository repository;
    private final Map<String, Document> updates = new LinkedHashMap<>();
    private final Set<String> removals = new HashSet<>();

    public IndexUpdater(Path dir, Repository repository) throws IOException {
        Files.createDirectories(dir);
        this.dir = dir;
        this.repository = repository;
    }

    /** Adds the document, replacing any indexed document of the same name. */
    public void addOrUpdate(Document document) {
        removals.remove(document.getName());
        updates.put(document.getName(), document);
    }

    public void remove(String name) {
        updates.remove(name);
        removals.add(name);
    }

    @Override
    public void close() throws IOException {
        if (updates.isEmpty() && removals.isEmpty()) {
            return;
        }
        List<Path> oldShards = ShardWriter.listShards(dir, ShardWriter.shardPrefix(repository));
        try (IndexWriter writer = new IndexWriter(dir, repository)) {
            for (Path shard : oldShards) {
                try (IndexData data = IndexReader.open(shard, null)) {
                    for (int doc = 0; doc < data.numFiles(); doc++) {
                        String name = data.getFileName(doc);
                        if (!updates.containsKey(name) && !removals.contains(name)) {
                            writer.add(data.document(doc));
                        }
                    }
                }
            }
            for (Document document : new ArrayList<>(updates.values())) {
                writer.add(document);
            }
        }
    }
}
