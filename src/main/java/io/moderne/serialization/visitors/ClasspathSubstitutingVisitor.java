/*
 * Rewrites the types of a tree and of each JavaSourceSet classpath through
 * ClasspathTypeSubstitutor. It runs as the second pass of BackReferenceSubstitutingVisitor and
 * reads that owner's shared state.
 */
package io.moderne.serialization.visitors;

import java.util.List;

import org.openrewrite.internal.ListUtils;
import org.openrewrite.internal.lang.Nullable;
import org.openrewrite.java.JavaTypeVisitor;
import org.openrewrite.java.JavaVisitor;
import org.openrewrite.java.marker.JavaSourceSet;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.marker.Marker;

final class ClasspathSubstitutingVisitor extends JavaVisitor<Integer> {
    /**
     * Given this visitor so it can reach the owner's caches.
     */
    private final JavaTypeVisitor<Integer> substitutor = new ClasspathTypeSubstitutor(this);
    /**
     * Owner whose markerCache and typesById are shared with TypeCollectingVisitor.
     */
    final BackReferenceSubstitutingVisitor owner;

    ClasspathSubstitutingVisitor(final BackReferenceSubstitutingVisitor owner) {
        this.owner = owner;
    }

    @Override
    public <M extends Marker> M visitMarker(Marker marker, Integer integer) {
        if(marker instanceof JavaSourceSet) {
            // The key is the original marker instance. A source set shared by several files is
            // rewritten once, and each file receives the same replacement.
            return (M) owner.markerCache.computeIfAbsent(marker, k -> {
                JavaSourceSet sourceSet = (JavaSourceSet) marker;
                List<JavaType.FullyQualified> classpath = sourceSet.getClasspath();
                return sourceSet.withClasspath(ListUtils.map(classpath,
                        fq -> (JavaType.FullyQualified) substitutor.visit(fq, 0)));
            });
        } else {
            return (M) marker;
        }
    }

    @Nullable
    @Override
    public JavaType visitType(@Nullable JavaType javaType, Integer integer) {
        // Always passes 0 as the visit parameter, whatever this method received.
        return substitutor.visit(javaType, 0);
    }

}
