/*
 * Delegates every type in a tree, and each JavaSourceSet classpath entry, to a TypeVariantVisitor
 * built over the given JavaTypeVariants.
 */
package io.moderne.serialization.visitors;

import io.moderne.serialization.JavaTypeVariants;

import java.util.List;

import org.openrewrite.internal.ListUtils;
import org.openrewrite.internal.lang.Nullable;
import org.openrewrite.java.JavaVisitor;
import org.openrewrite.java.marker.JavaSourceSet;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.marker.Marker;

/**
 * Applies a type cache to all types and to the classpath of source sets.
 */
public final class TypeCacheVisitor extends JavaVisitor<Integer> {
    /**
     * Built once per instance, so it uses the same type variants for everything this visitor sees.
     */
    private final TypeVariantVisitor delegate;

    public TypeCacheVisitor(JavaTypeVariants multiRepositoryJavaTypeCache) {
        delegate = new TypeVariantVisitor(multiRepositoryJavaTypeCache);
    }

    @Override
    public <M extends Marker> M visitMarker(Marker marker, Integer p) {
        if(marker instanceof JavaSourceSet) {
            JavaSourceSet sourceSet = (JavaSourceSet) marker;
            List<JavaType.FullyQualified> classpath = sourceSet.getClasspath();
            // Unlike IdentityTypeVisitor, it keeps no visited set, so a shared source set is
            // processed again for each source.
            return (M) sourceSet.withClasspath(ListUtils.map(classpath,
                    fq -> (JavaType.FullyQualified) delegate.visit(fq, 0)));
        } else {
            return (M) marker;
        }
    }

    @Nullable
    @Override
    public JavaType visitType(@Nullable JavaType javaType, Integer p) {
        // Always passes 0 to the delegate, whatever parameter was received.
        return (JavaType) delegate.visit(javaType, 0);
    }
}
