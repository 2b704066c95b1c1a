package io.moderne.serialization;

import org.jspecify.annotations.Nullable;
import org.openrewrite.marker.Marker;

import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;

/**
 * What is known about a set of LSTs beyond their contents: the layout they were written in, the
 * version of the serializer that wrote them, and markers to attach to individual source files
 * when they are read back.
 */
public final class LstMetadata {
    private final LstFormatVersion formatVersion;

    @Nullable
    private final String serializerVersion;

    /**
     * Keyed by source path, e.g. a marker for "src/main/java/A.java" is added to that file on read.
     */
    private final Map<Path, Marker> markersBySourcePath;

    public LstMetadata(LstFormatVersion formatVersion, @Nullable String serializerVersion, Map<Path, Marker> markersBySourcePath) {
        this.formatVersion = formatVersion;
        this.serializerVersion = serializerVersion;
        // The map is stored as given, not copied, so later changes to it show in markerFor.
        this.markersBySourcePath = markersBySourcePath;
    }

    public LstFormatVersion getFormatVersion() {
        return formatVersion;
    }

    public @Nullable String getSerializerVersion() {
        return serializerVersion;
    }

    public Map<Path, Marker> getMarkersBySourcePath() {
        return markersBySourcePath;
    }

    public static LstMetadata of(LstFormatVersion formatVersion, @Nullable String serializerVersion) {
        // With an empty map, markerFor gives an empty Optional for every path.
        return new LstMetadata(formatVersion, serializerVersion, Collections.emptyMap());
    }

    /**
     * The metadata used when nothing else is known: the back-reference layout (V2) and no
     * serializer version.
     */
    public static LstMetadata defaults() {
        return of(LstFormatVersion.V2, null);
    }

    public Optional<Marker> markerFor(@Nullable Path sourcePath) {
        // Gives empty for a null path or one without a marker. The lookup uses Path equality, so a
        // relative and an absolute path to the same file do not match.
        return sourcePath == null ? Optional.empty() : Optional.ofNullable(markersBySourcePath.get(sourcePath));
    }
}
