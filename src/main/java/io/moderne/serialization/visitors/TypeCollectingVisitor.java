/*
 * First pass of BackReferenceSubstitutingVisitor. It feeds every type in a tree, and each
 * JavaSourceSet classpath entry, to TypeCollector through a link back to the owner whose shared
 * state it reads.
 */
package io.moderne.serialization.visitors;

import java.util.List;

import org.openrewrite.internal.lang.Nullable;
import org.openrewrite.java.JavaTypeVisitor;
import org.openrewrite.java.JavaVisitor;
import org.openrewrite.java.marker.JavaSourceSet;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.marker.Marker;

final class TypeCollectingVisitor extends JavaVisitor<Integer> {
    /**
     * Given this visitor so it can reach the owner's caches.
     */
    private final JavaTypeVisitor<Integer> collector = new TypeCollector(this);
    final BackReferenceSubstitutingVisitor owner;

    TypeCollectingVisitor(final BackReferenceSubstitutingVisitor owner) {
        this.owner = owner;
    }

    @Override
    public <M extends Marker> M visitMarker(Marker marker, Integer integer) {
        if(marker instanceof JavaSourceSet) {
            JavaSourceSet sourceSet = (JavaSourceSet) marker;
            List<JavaType.FullyQualified> classpath = sourceSet.getClasspath();
            // Classpath entries are visited only for what the collector records; the results are
            // discarded and the marker is returned unchanged.
            for(JavaType.FullyQualified fq : classpath) {
                collector.visit(fq, 0);
            }
        }
        return (M) marker;
    }

    @Nullable
    @Override
    public JavaType visitType(@Nullable JavaType javaType, Integer integer) {
        // Unlike the marker path, the tree takes whatever type the collector returns.
        return collector.visit(javaType, 0);
    }
}
