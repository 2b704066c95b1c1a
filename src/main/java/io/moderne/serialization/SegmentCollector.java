package io.moderne.serialization;

import org.openrewrite.SourceFile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BinaryOperator;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collector;

/**
 * Cuts a stream of source files into consecutive segments of at most {@code segmentSize} files
 * and hands each segment to a consumer as soon as it is full; the last, shorter segment (possibly
 * empty) is handed over when the stream ends. Sequential streams only.
 */
final class SegmentCollector implements Collector<SourceFile, List<SourceFile>, Void> {
    private final int segmentSize;
    private final Consumer<List<SourceFile>> segmentConsumer;

    SegmentCollector(int segmentSize, Consumer<List<SourceFile>> segmentConsumer) {
        // A size below one could never fill a segment.
        if (segmentSize < 1) {
            throw new IllegalArgumentException("Segment size must be positive: " + segmentSize);
        }
        this.segmentSize = segmentSize;
        this.segmentConsumer = segmentConsumer;
    }

    @Override
    public Supplier<List<SourceFile>> supplier() {
        return ArrayList::new;
    }

    @Override
    public BiConsumer<List<SourceFile>, SourceFile> accumulator() {
        return (segment, sourceFile) -> {
            segment.add(sourceFile);
            // A full segment goes out immediately, so at most segmentSize files are held at a
            // time.
            if (segment.size() >= segmentSize) {
                // A copy is handed over because this list is cleared and refilled.
                segmentConsumer.accept(new ArrayList<>(segment));
                segment.clear();
            }
        };
    }

    @Override
    public BinaryOperator<List<SourceFile>> combiner() {
        // Merging partial lists would break segment boundaries, so parallel streams fail here.
        return (a, b) -> {
            throw new UnsupportedOperationException("Segments are collected sequentially");
        };
    }

    @Override
    public Function<List<SourceFile>, Void> finisher() {
        return segment -> {
            // The remaining list itself is handed over. It is empty when the count is a multiple
            // of the size, e.g. 2000 files of size 1000 give two full segments and then an empty
            // one.
            segmentConsumer.accept(segment);
            return null;
        };
    }

    @Override
    public Set<Characteristics> characteristics() {
        // Without IDENTITY_FINISH the finisher always runs, so the last segment is never lost.
        return Collections.unmodifiableSet(EnumSet.noneOf(Characteristics.class));
    }
}
