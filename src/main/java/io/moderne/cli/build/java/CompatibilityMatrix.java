package io.moderne.cli.build.java;

import io.moderne.cli.constraints.VersionRange;

import java.util.Map;
import java.util.NavigableMap;
import java.util.function.Function;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;

/**
 * Which Java versions a version of some tool or library works with: each key is the lowest
 * version that the range computed by its function applies to, up to the next key.
 *
 * @param <V> the version type of the tool or library.
 */
@RequiredArgsConstructor
class CompatibilityMatrix<V> {
    private final NavigableMap<V, Function<V, VersionRange>> ranges;

    /**
     * @return the Java versions the given version works with, or null when it lies below the
     * lowest key.
     */
    public @Nullable VersionRange map(V version) {
        Map.Entry<V, Function<V, VersionRange>> entry = ranges.floorEntry(version);
        return entry == null ? null : entry.getValue().apply(version);
    }
}
