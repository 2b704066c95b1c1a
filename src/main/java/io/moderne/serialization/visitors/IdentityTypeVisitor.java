/*
 * Prepares types for caching by walking every tree and source set classpath and sending each type
 * to TypeSortingVisitor, which sorts its lists in place. One identity set records markers and
 * types alike. Each object is therefore processed at most once for the life of the instance, even
 * when it is reached from many source files.
 */
package io.moderne.serialization.visitors;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import org.openrewrite.internal.ListUtils;
import org.openrewrite.internal.lang.Nullable;
import org.openrewrite.java.JavaTypeVisitor;
import org.openrewrite.java.JavaVisitor;
import org.openrewrite.java.marker.JavaSourceSet;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.marker.Marker;

/**
 * Visits every marker and type only once, sorting the types through TypeSortingVisitor.
 * No external cache is consulted.
 */
final class IdentityTypeVisitor extends JavaVisitor<Integer> {
    /**
     * Holds both markers and types and is shared with TypeSortingVisitor, which adds types to it.
     */
    Set<Object> visited = Collections.newSetFromMap(new IdentityHashMap<>());

    private JavaTypeVisitor<Integer> typeVisitor = new TypeSortingVisitor(this);

    @Override
    public <M extends Marker> M visitMarker(Marker marker, Integer p) {
        // A second sighting of the same marker instance is returned as is, so a shared classpath
        // is sorted only once.
        if (visited.add(marker)) {
            if(marker instanceof JavaSourceSet) {
                JavaSourceSet sourceSet = (JavaSourceSet) marker;
                List<JavaType.FullyQualified> classpath = sourceSet.getClasspath();
                return (M) sourceSet.withClasspath(ListUtils.map(classpath,
                        fq -> (JavaType.FullyQualified) typeVisitor.visit(fq, 0)));
            } else {
                return (M) marker;
            }
        } else {
            return (M) marker;
        }
    }

    @Nullable
    @Override
    public JavaType visitType(@Nullable JavaType javaType, Integer integer) {
        // The parameter is passed through unchanged; TypeSortingVisitor does its own visited
        // check.
        return typeVisitor.visit(javaType, integer);
    }
}
