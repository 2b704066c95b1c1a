/*
 * Walks Java trees and source set markers and hands each type to ManagedReferenceAssigner. That
 * assigner numbers types on first sight and swaps later sightings for back reference objects. The
 * counter, the back reference map and the source set cache are all kept on this instance. Reusing
 * one writer across sources therefore keeps numbering unique over the whole list.
 */
package io.moderne.serialization.visitors;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import org.openrewrite.internal.ListUtils;
import org.openrewrite.internal.lang.Nullable;
import org.openrewrite.java.JavaVisitor;
import org.openrewrite.java.marker.JavaSourceSet;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.marker.Marker;

/**
 * Assigns managed references to {@link JavaType} instances and replaces types seen before with back references.
 */
public final class BackReferenceWriter extends JavaVisitor<Integer> {
    /**
     * Next id to hand out; ManagedReferenceAssigner reads and post-increments it.
     */
    int nextReference;
    /**
     * One back reference object per id, so repeated sightings of a type share a single
     * placeholder.
     */
    final Map<Integer, JavaType> backReferences = new HashMap<>();
    /**
     * Keyed by identity, so a source set instance shared by many files has its classpath numbered
     * only once and the same rewritten marker is returned each time.
     */
    private final Map<JavaSourceSet, JavaSourceSet> computedSourceSets = new IdentityHashMap<>();

    private final ManagedReferenceAssigner assigner = new ManagedReferenceAssigner(this);

    @Override
    public <M extends Marker> M visitMarker(Marker marker, Integer integer) {
       // Only JavaSourceSet markers carry types here; all others pass through unchanged.
       if(!(marker instanceof JavaSourceSet)) {
           return (M) marker;
       }
        return (M) computedSourceSets.computeIfAbsent((JavaSourceSet) marker, sourceSet -> sourceSet.withClasspath(ListUtils.map(sourceSet.getClasspath(),
                fq -> (JavaType.FullyQualified) assigner.visit(fq, 0))));
    }

    @Nullable
    @Override
    public JavaType visitType(@Nullable JavaType javaType, Integer integer) {
        // Null is returned directly without reaching the assigner.
        return javaType == null ? null : assigner.visit(javaType, 0);
    }
}
