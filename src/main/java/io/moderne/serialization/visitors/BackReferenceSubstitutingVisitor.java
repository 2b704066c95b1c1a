/*
 * Runs two passes over each tree. TypeCollectingVisitor goes first and
 * ClasspathSubstitutingVisitor then works on its result. Both passes share this object's marker
 * cache and id-to-type map, so one instance must be reused across every source that should share
 * them.
 */
package io.moderne.serialization.visitors;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import org.openrewrite.Tree;
import org.openrewrite.internal.lang.Nullable;
import org.openrewrite.java.JavaVisitor;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.marker.Marker;

public final class BackReferenceSubstitutingVisitor extends JavaVisitor<Integer> {
    /**
     * Keyed by marker identity, not equality, so only the very same source set instance hits the
     * cache.
     */
    final Map<Marker, Marker> markerCache = new IdentityHashMap<>();
    final Map<Integer, JavaType> typesById = new HashMap<>();

    private final JavaVisitor<Integer> collector = new TypeCollectingVisitor(this);
    private final JavaVisitor<Integer> substitutor = new ClasspathSubstitutingVisitor(this);

    @Nullable
    @Override
    public J visit(@Nullable Tree tree, Integer p) {
        // Collection must finish before substitution because the substitutor runs on the
        // collector's returned tree.
        return substitutor.visit(collector.visit(tree, p), p);
    }

    public void removeAllManagedReferences() {
        // Clears the managed reference of every type gathered into typesById; call it only after
        // all sources have been visited.
        typesById.values().forEach(it -> it.unsafeSetManagedReference(null));
    }
}
