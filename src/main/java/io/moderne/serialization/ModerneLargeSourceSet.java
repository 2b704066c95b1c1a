package io.moderne.serialization;

import com.fasterxml.jackson.core.StreamReadConstraints;
import com.fasterxml.jackson.core.StreamWriteConstraints;
import io.moderne.serialization.edit.ModerneChangeset;
import io.moderne.serialization.sourcefile.SourceFileBuffer;
import io.moderne.serialization.sourcefile.SourceFileIterator;
import io.moderne.serialization.v3.V3LargeSourceSet;
import io.moderne.serialization.v3.V3Reader;
import org.jspecify.annotations.Nullable;
import org.openrewrite.Changeset;
import org.openrewrite.LargeSourceSet;
import org.openrewrite.Recipe;
import org.openrewrite.SourceFile;
import org.openrewrite.internal.InMemoryLargeSourceSet;
import org.openrewrite.polyglot.NoopProgressBar;
import org.openrewrite.polyglot.ProgressBar;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.TreeMap;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/**
 * The source files of an extracted LST, as a recipe run sees them. Files that the recipe's
 * preconditions certainly reject are passed over when the recipe edits the set.
 * <p>
 * An LST in format 3 (a meta.bin index, see {@link V3Reader}) is read as a {@link V3LargeSourceSet};
 * one in format 2 is read from the .lst segments in its root, with the .styles beside them
 * applied to the files they belong to.
 */
public class ModerneLargeSourceSet extends InMemoryLargeSourceSet {
    private final PreconditionFilter preconditionFilter;
    private final int sourceFileCount;

    protected ModerneLargeSourceSet(List<SourceFile> sourceFiles, PreconditionFilter preconditionFilter) {
        super(sourceFiles);
        this.preconditionFilter = preconditionFilter;
        // Taken from the files as read. The changes constructor copies it from the initial state,
        // so edits never change it.
        this.sourceFileCount = sourceFiles.size();
    }

    private ModerneLargeSourceSet(ModerneLargeSourceSet initialState, Map<SourceFile, List<Recipe>> deletions,
                                  List<SourceFile> currentState) {
        super(initialState, deletions, currentState, null);
        this.preconditionFilter = initialState.preconditionFilter;
        this.sourceFileCount = initialState.sourceFileCount;
    }

    @Override
    protected InMemoryLargeSourceSet withChanges(Map<SourceFile, List<Recipe>> deletions, List<SourceFile> currentState) {
        // Built from the initial state so the filter and count carry through every change.
        return new ModerneLargeSourceSet((ModerneLargeSourceSet) getInitialState(), deletions, currentState);
    }

    @Override
    public LargeSourceSet edit(UnaryOperator<SourceFile> map) {
        // Files the filter rejects are returned unchanged, without calling the map.
        return super.edit(sf -> preconditionFilter.test(sf) ? map.apply(sf) : sf);
    }

    @Override
    public Changeset getChangeset() {
        return new ModerneChangeset(super.getChangeset());
    }

    /**
     * The number of source files the LST holds.
     */
    public int getSourceFileCount() {
        return sourceFileCount;
    }

    public static Builder builder(Path lstRoot, Path outputDir) {
        return new Builder(lstRoot, outputDir);
    }

    /**
     * Every source file of an extracted LST, in either format.
     *
     * @param workDir scratch space for the caller's run; the segments are read where they lie
     */
    public static Stream<SourceFile> readAll(Path lstRoot, Path workDir) throws IOException {
        // A meta.bin in the root means format 3; otherwise the tree is walked for format 2 files.
        if (Files.exists(lstRoot.resolve(V3Reader.INDEX))) {
            return new V3Reader().read(lstRoot);
        }
        // Each build step's output directory holds its own segments and styles, so each directory
        // is a group and its styles apply to its files only.
        Map<String, List<Path>> lstsByGroup = new TreeMap<>();
        Map<String, List<Path>> stylesByGroup = new TreeMap<>();
        try (Stream<Path> files = Files.walk(lstRoot)) {
            files.filter(Files::isRegularFile).sorted().forEach(f -> {
                String name = f.getFileName().toString();
                String group = lstRoot.relativize(f.getParent()).toString();
                if (name.endsWith(".lst")) {
                    lstsByGroup.computeIfAbsent(group, g -> new ArrayList<>()).add(f);
                } else if (name.endsWith(".styles")) {
                    stylesByGroup.computeIfAbsent(group, g -> new ArrayList<>()).add(f);
                }
            });
        }
        SourceFileBuffer buffer = new SourceFileBuffer(lstsByGroup, stylesByGroup,
                LstMetadata.defaults(), StreamReadConstraints.defaults(), StreamWriteConstraints.defaults(), 0L);
        SourceFileIterator iterator = buffer.iterator(true);
        Iterator<SourceFile> sourceFiles = new Iterator<>() {
            private @Nullable SourceFile next;

            @Override
            public boolean hasNext() {
                // Null results from the iterator are skipped, so the stream never yields null. The
                // pending file is cached, so hasNext can be called repeatedly without consuming.
                while (next == null && iterator.hasNext()) {
                    next = iterator.nextSourceFile();
                }
                return next != null;
            }

            @Override
            public SourceFile next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                SourceFile sf = next;
                next = null;
                return sf;
            }
        };
        // Sequential and ordered, in the group and file order above; the size is not known in
        // advance.
        return StreamSupport.stream(Spliterators.spliteratorUnknownSize(sourceFiles, Spliterator.ORDERED), false);
    }

    public static class Builder {
        private final Path lstRoot;
        private final Path outputDir;
        private ProgressBar progressBar = new NoopProgressBar();
        private boolean streaming;
        private int sourceFileCount;
        private PreconditionFilter preconditionFilter = PreconditionFilter.alwaysTrue();

        Builder(Path lstRoot, Path outputDir) {
            this.lstRoot = lstRoot;
            this.outputDir = outputDir;
        }

        public Builder progressBar(ProgressBar progressBar) {
            this.progressBar = progressBar;
            return this;
        }

        /**
         * Whether the run's results are streamed out as they are found instead of being reported
         * at the end; the whole LST is read into memory either way.
         */
        public Builder streaming(boolean streaming) {
            this.streaming = streaming;
            return this;
        }

        /**
         * The number of source files the build reported, so progress can be shown against it.
         */
        public Builder sourceFileCount(int sourceFileCount) {
            this.sourceFileCount = sourceFileCount;
            return this;
        }

        public Builder preconditionFilter(@Nullable PreconditionFilter preconditionFilter) {
            this.preconditionFilter = preconditionFilter == null ? PreconditionFilter.alwaysTrue() : preconditionFilter;
            return this;
        }

        public LargeSourceSet build() {
            // With no reported count the progress bar keeps its own maximum and only steps.
            if (sourceFileCount > 0) {
                progressBar.setMax(sourceFileCount);
            }
            List<SourceFile> sourceFiles = new ArrayList<>();
            // Closing the stream releases the files walked or opened for it.
            try (Stream<SourceFile> all = readAll(lstRoot, outputDir)) {
                all.forEach(sf -> {
                    sourceFiles.add(sf);
                    progressBar.step();
                });
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            // The index decides the set type again: format 3 gets a V3LargeSourceSet.
            return Files.exists(lstRoot.resolve(V3Reader.INDEX)) ?
                    new V3LargeSourceSet(sourceFiles, preconditionFilter) :
                    new ModerneLargeSourceSet(sourceFiles, preconditionFilter);
        }
    }
}
