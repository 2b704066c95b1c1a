/*
 * Streams source files out of a SourceFileBuffer: first the files it already holds in memory, then
 * each pending LST file on disk, group by group, deserialized into its source files. advance()
 * keeps the cursor state: the current group, the LST index and the open path and source-file
 * iterators. nextSourceFile() reads that state to honor skip requests, and
 * getCurrentGroup()/getCurrentLstIndex() expose it. To drop the rest of an LST or group, a caller
 * invokes skipCurrentLst() or skipCurrentGroup() between two nextSourceFile() calls. When styles
 * are applied, autodetected styles read from each group's style files are attached to the files as
 * markers.
 */
package io.moderne.serialization.sourcefile;

import io.moderne.serialization.TreeSerializer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.compress.compressors.CompressorException;
import org.openrewrite.SourceFile;
import org.openrewrite.Tree;
import org.openrewrite.internal.lang.Nullable;
import org.openrewrite.java.tree.J;
import org.openrewrite.kotlin.tree.K;
import org.openrewrite.marker.Marker;
import org.openrewrite.style.NamedStyles;
import org.openrewrite.xml.tree.Xml;

public final class SourceFileIterator implements Iterator {
    @Override
    public final boolean hasNext() {
        // True while buffered files, a partly read LST, unread paths in the current group, or
        // further groups remain.
        return hasBufferedFiles() || (pathIterator != null && pathIterator.hasNext()) || groupIterator.hasNext();
    }

    public final boolean hasBufferedFiles() {
        return fileIndex < batch.bufferedFiles.size() || (sourceFileIterator != null && sourceFileIterator.hasNext());
    }

    private final boolean applyStyles;
    private final TreeSerializer treeSerializer;
    private final TreeSerializer styleSerializer;
    private final Iterator<Map.Entry<String, List<Path>>> groupIterator;
    @Nullable
    private String currentGroup;
    private int currentLstIndex;
    @Nullable
    private Iterator<Path> pathIterator;
    @Nullable
    private Iterator<SourceFile> sourceFileIterator;
    /**
     * Cursor into batch.bufferedFiles; those files are served before anything is read from disk.
     */
    private int fileIndex;
    @Nullable
    private Integer skipLstIndex;
    @Nullable
    private String skipLstGroup;
    @Nullable
    private String skipGroup;

    public final void skipCurrentLst() {
        skipLstIndex = currentLstIndex;
        skipLstGroup = currentGroup;
    }

    public final void skipCurrentGroup() {
        skipGroup = currentGroup;
    }

    @Nullable
    private Map<String, Map<Class<? extends Tree>, NamedStyles>> stylesByGroup;

    @Nullable
    public final SourceFile nextSourceFile() {
        SourceFileGroup sourceFileGroup;
        // Pulls files until one lies outside both the skipped LST and the skipped group; since
        // files arrive in order, this passes over the rest of that LST or group. Example: after
        // skipCurrentLst() at index 3 of group g, the files tagged (g, 3) are dropped and the
        // first file tagged (g, 4), or from another group, is kept.
        for (sourceFileGroup = advance();
             sourceFileGroup != null &&
                     ((skipLstIndex != null && sourceFileGroup.getLstIndex() == skipLstIndex &&
                             Objects.equals(skipLstGroup, sourceFileGroup.getGroup())) ||
                             (skipGroup != null && skipGroup.equals(sourceFileGroup.getGroup())));
             sourceFileGroup = advance()) {
        }

        // Skip requests last for this one call only; to skip again, the caller must ask again.
        skipLstIndex = null;
        skipLstGroup = null;
        skipGroup = null;

        if (sourceFileGroup == null) {
            return null;
        }

        if (applyStyles) {
            final String group = sourceFileGroup.getGroup();
            SourceFile sf = sourceFileGroup.getSourceFile();

            // Styles are attached only when the buffer has style files at all; otherwise the
            // source file passes through unchanged.
            if (!batch.stylePathsByGroup.isEmpty()) {
                if (stylesByGroup == null) {
                    stylesByGroup = new HashMap<>();
                }

                for (Class<? extends Tree> key : stylesByGroup.computeIfAbsent(group, g -> {
                    Map<Class<? extends Tree>, NamedStyles> map = new HashMap<>();
                    for (Path stylePath : batch.stylePathsByGroup.getOrDefault(g, Collections.emptyList())) {
                        NamedStyles styles = styleSerializer.readStyles(stylePath.toFile());
                        // Only the three autodetect style sets are kept, each keyed by the tree
                        // type it styles; any other named style read from disk is dropped.
                        if ("org.openrewrite.java.Autodetect".equals(styles.getName())) {
                            map.put(J.CompilationUnit.class, styles);
                        } else if ("org.openrewrite.xml.Autodetect".equals(styles.getName())) {
                            map.put(Xml.Document.class, styles);
                        } else if ("org.openrewrite.kotlin.Autodetect".equals(styles.getName())) {
                            map.put(K.CompilationUnit.class, styles);
                        }
                    }
                    return map;
                }).keySet()) {
                    // A style applies when its key type is the source file's class or a supertype
                    // of it; the NamedStyles is then added to the file's markers.
                    if (key.isAssignableFrom(sf.getClass())) {
                        //noinspection unchecked
                        sf = sf.withMarkers(sf.getMarkers().add((Marker) stylesByGroup.get(group).get(key)));
                    }
                }
            }
            return sf;
        }

        return sourceFileGroup.getSourceFile();
    }

    @Nullable
    private SourceFileGroup advance() {
        // Buffered files come first, and their group and index are taken from the stored
        // SourceFileGroup instead of being computed.
        if (fileIndex < batch.bufferedFiles.size()) {
            SourceFileGroup file = batch.bufferedFiles.get(fileIndex++);
            currentGroup = file.getGroup();
            currentLstIndex = file.getLstIndex();
            return file;
        }

        // Opens the next LST when none is open or the open one is used up, and moves to the next
        // group when the current group's paths are used up.
        if (sourceFileIterator == null || !sourceFileIterator.hasNext()) {
            if (pathIterator == null || !pathIterator.hasNext()) {
                if (groupIterator.hasNext()) {
                    Map.Entry<String, List<Path>> groupNext = groupIterator.next();
                    // Pending paths are the tail of the group's full LST list, so the index comes
                    // from the two counts. With 5 LSTs and 2 pending, 5 - 2 - 1 = 2, and the
                    // increment after the first read makes it 3.
                    pathIterator = groupNext.getValue().iterator();
                    // One before the index of the first remaining LST; incremented as each LST is read
                    currentLstIndex = batch.lstPathsByGroup.get(groupNext.getKey()).size() - groupNext.getValue().size() - 1;
                    currentGroup = groupNext.getKey();
                } else {
                    return null;
                }
            }

            try {
                // Each LST file yields an iterable of source files; the index advances only after
                // a read succeeds, and an IOException is rethrown unchecked.
                sourceFileIterator = treeSerializer.read(Files.newInputStream(pathIterator.next())).iterator();
                currentLstIndex++;
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        if (sourceFileIterator.hasNext()) {
            SourceFile sf = sourceFileIterator.next();
            // Clearing the iterator once it is used up makes hasBufferedFiles() and the next
            // advance() move on to the next path.
            if (!sourceFileIterator.hasNext()) {
                sourceFileIterator = null;
            }
            return new SourceFileGroup(currentGroup, currentLstIndex, sf);
        }

        // Reached when a freshly read LST holds no source files; the iterator is cleared and null
        // is returned.
        sourceFileIterator = null;
        return null;
    }

    private SourceFileBuffer batch;

    public SourceFileIterator(final SourceFileBuffer batch, final boolean applyStyles) {
        this.batch = batch;
        // LST trees are read with the buffer's stream constraints, metadata and UUID seed; style
        // files use a separate serializer with seed 0.
        this.treeSerializer = TreeSerializer.builder()
                .streamReadConstraints(batch.streamReadConstraints)
                .streamWriteConstraints(batch.streamWriteConstraints)
                .lstMetadata(batch.lstMetadata)
                .uuidSeed(batch.uuidSeed)
                .build();
        this.styleSerializer = TreeSerializer.builder()
                .uuidSeed(0L)
                .build();
        // Only the LST paths still pending in the buffer are walked.
        this.groupIterator = batch.pendingLstPathsByGroup.entrySet().iterator();
        this.applyStyles = applyStyles;
    }

    public final String getCurrentGroup() {
        return currentGroup;
    }

    public final int getCurrentLstIndex() {
        return currentLstIndex;
    }

    @Override
    @Nullable
    public final Object next() {
        // Returns null instead of throwing once the input is exhausted.
        return nextSourceFile();
    }
}
