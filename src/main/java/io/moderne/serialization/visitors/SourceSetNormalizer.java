package io.moderne.serialization.visitors;

import org.openrewrite.TreeVisitor;
import org.openrewrite.Tree;
import org.openrewrite.java.marker.JavaSourceSet;
import org.openrewrite.marker.Marker;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Makes all source set markers with the same id one shared instance (the first one seen), so a
 * source set is written, sorted and numbered once however many files carry it.
 */
final class SourceSetNormalizer extends TreeVisitor<Tree, Integer> {
    /**
     * Keyed by marker id and kept for the visitor's lifetime, so sharing spans every tree this
     * instance visits.
     */
    private final Map<UUID, JavaSourceSet> sourceSets = new HashMap<>();

    @Override
    @SuppressWarnings("unchecked")
    public <M extends Marker> M visitMarker(Marker marker, Integer p) {
        if (marker instanceof JavaSourceSet) {
            // A later marker with the same id is replaced by the first one, even if its contents
            // differ.
            return (M) sourceSets.computeIfAbsent(marker.getId(), id -> (JavaSourceSet) marker);
        }
        return (M) marker;
    }
}
