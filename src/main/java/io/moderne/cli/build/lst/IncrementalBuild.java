package io.moderne.cli.build.lst;

import io.moderne.serialization.LanguageRuntime;
import io.moderne.serialization.LstWriter;
import io.moderne.serialization.SourceSetId;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.openrewrite.SourceFile;

/**
 * Writes batches of changed source files into an existing format 3 LST store, each batch grouped
 * by source set. Batches are numbered in the order they were taken ({@link #nextBatchSeq()}); a
 * batch older than one already written is dropped, so that a slow batch never overwrites the
 * newer content of a later one.
 */
public class IncrementalBuild {
    private final Path lstDir;
    private final LstWriter lstWriter;

    private final AtomicLong seq = new AtomicLong();
    /**
     * Starts below zero so that the first batch, numbered 0, is written. It is read and set only
     * under the instance lock.
     */
    private long lastWritten = -1;

    public IncrementalBuild(Path lstDir, LstWriter lstWriter) {
        this.lstDir = lstDir;
        this.lstWriter = lstWriter;
    }

    public long nextBatchSeq() {
        return seq.getAndIncrement();
    }

    /**
     * Writes the added and replaced source files of each source set. Deleted (and replaced) paths
     * are expected to have been dropped from the store already.
     *
     * @return whether the batch was written (false for a batch older than the last one written).
     */
    public synchronized boolean writeBatch(long batchSeq,
                                           Map<String, List<SourceFile>> additions,
                                           Map<String, List<SourceFile>> replacements,
                                           Map<String, Set<String>> deletions) {
        // Equal numbers are refused too, so the same batch is never written twice.
        if (batchSeq <= lastWritten) {
            return false;
        }
        // Recorded before the write, so this number is refused afterwards even if writing throws.
        lastWritten = batchSeq;
        // Each source set is visited once, with its additions and replacements written together as
        // one stream.
        for (String sourceSet : union(additions.keySet(), replacements.keySet())) {
            List<SourceFile> files = new ArrayList<>(additions.getOrDefault(sourceSet, List.of()));
            files.addAll(replacements.getOrDefault(sourceSet, List.of()));
            if (!files.isEmpty()) {
                lstWriter.sources()
                        .sourceSet(SourceSetId.of(sourceSet), List.of(), new LanguageRuntime("java", ""))
                        .write(files.stream());
            }
        }
        return true;
    }

    /**
     * Keeps the order of a, followed by the members of b that are not in a. No name appears twice.
     */
    private static List<String> union(Set<String> a, Set<String> b) {
        List<String> all = new ArrayList<>(a);
        for (String s : b) {
            if (!a.contains(s)) {
                all.add(s);
            }
        }
        return all;
    }

    @Override
    public String toString() {
        return "IncrementalBuild(" + lstDir + ")";
    }
}
