package io.moderne.serialization.sourcefile;

import com.fasterxml.jackson.core.StreamReadConstraints;
import com.fasterxml.jackson.core.StreamWriteConstraints;
import io.moderne.serialization.LstMetadata;
import io.moderne.serialization.TreeSerializer;
import org.openrewrite.SourceFile;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The LST files of a source set, grouped (e.g. by repository), with a leading part of them read
 * into memory. Iteration returns the buffered source files first and then reads the remaining
 * LSTs of each group lazily.
 */
public final class SourceFileBuffer {
    /**
     * All LST files of each group, in order.
     */
    final Map<String, List<Path>> lstPathsByGroup;
    /**
     * The LST files of each group not yet read into the buffer; always a tail of the full list.
     */
    final Map<String, List<Path>> pendingLstPathsByGroup;
    final Map<String, List<Path>> stylePathsByGroup;
    final List<SourceFileGroup> bufferedFiles = new ArrayList<>();

    final StreamReadConstraints streamReadConstraints;
    final StreamWriteConstraints streamWriteConstraints;
    final LstMetadata lstMetadata;
    final long uuidSeed;

    public SourceFileBuffer(Map<String, List<Path>> lstPathsByGroup,
                            Map<String, List<Path>> stylePathsByGroup,
                            LstMetadata lstMetadata,
                            StreamReadConstraints streamReadConstraints,
                            StreamWriteConstraints streamWriteConstraints,
                            long uuidSeed) {
        this.lstPathsByGroup = lstPathsByGroup;
        this.stylePathsByGroup = stylePathsByGroup;
        this.lstMetadata = lstMetadata;
        this.streamReadConstraints = streamReadConstraints;
        this.streamWriteConstraints = streamWriteConstraints;
        this.uuidSeed = uuidSeed;
        this.pendingLstPathsByGroup = new LinkedHashMap<>();
        // Each list is copied, so removing paths as they are read never changes the caller's lists
        // or lstPathsByGroup.
        lstPathsByGroup.forEach((group, paths) -> pendingLstPathsByGroup.put(group, new ArrayList<>(paths)));
    }

    /**
     * Reads whole LSTs into memory, group by group, until at least {@code maxSourceFiles} source
     * files are buffered or no LST remains.
     */
    public void buffer(int maxSourceFiles) {
        // A new serializer per call, with the default class loader and meter registry.
        TreeSerializer serializer = TreeSerializer.builder()
                .streamReadConstraints(streamReadConstraints)
                .streamWriteConstraints(streamWriteConstraints)
                .lstMetadata(lstMetadata)
                .uuidSeed(uuidSeed)
                .build();
        // Groups are drained in map order; once the limit is reached, later groups stay untouched
        // until a call with a larger limit.
        for (Map.Entry<String, List<Path>> group : pendingLstPathsByGroup.entrySet()) {
            List<Path> pending = group.getValue();
            // The limit is checked only before each LST and a whole LST is read at once, so the
            // buffer can overshoot: with a limit of 100, 90 buffered and a next LST of 50 files,
            // 140 end up buffered.
            while (!pending.isEmpty() && bufferedFiles.size() < maxSourceFiles) {
                // Position of this LST in the group's full list; e.g. 5 LSTs with 3 still pending
                // gives index 2.
                int lstIndex = lstPathsByGroup.get(group.getKey()).size() - pending.size();
                try (InputStream is = Files.newInputStream(pending.get(0))) {
                    for (SourceFile sf : serializer.read(is)) {
                        bufferedFiles.add(new SourceFileGroup(group.getKey(), lstIndex, sf));
                    }
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
                // If reading throws, nothing from this LST is buffered and its path stays pending.
                pending.remove(0);
            }
        }
    }

    /**
     * Counts buffered source files only, not those in LSTs still pending.
     */
    public int size() {
        return bufferedFiles.size();
    }

    public SourceFileIterator iterator(boolean applyStyles) {
        return new SourceFileIterator(this, applyStyles);
    }
}
