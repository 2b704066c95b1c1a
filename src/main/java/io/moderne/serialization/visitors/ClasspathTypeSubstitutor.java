package io.moderne.serialization.visitors;

import io.moderne.serialization.BackReference;
import org.openrewrite.internal.lang.Nullable;
import org.openrewrite.java.UnsafeJavaTypeVisitor;
import org.openrewrite.java.tree.JavaType;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * Replaces back references by the types collected under their ids, changing the type graph in
 * place. Each type is descended into only once, so cycles end.
 */
final class ClasspathTypeSubstitutor extends UnsafeJavaTypeVisitor<Integer> {
    private final ClasspathSubstitutingVisitor owner;
    /**
     * Identity, not equals, so each instance is descended into once even when it equals another.
     */
    private final Set<JavaType> visited = Collections.newSetFromMap(new IdentityHashMap<>());

    ClasspathTypeSubstitutor(ClasspathSubstitutingVisitor owner) {
        this.owner = owner;
    }

    @Override
    public @Nullable JavaType visit(@Nullable JavaType javaType, Integer p) {
        if (javaType == null) {
            return null;
        }
        if (javaType instanceof BackReference) {
            Integer id = ((BackReference) javaType).getReference();
            JavaType target = owner.owner.typesById.get(id);
            if (target == null) {
                // An id with no entry in typesById means no type was collected for it, and the
                // walk stops here.
                throw new IllegalStateException("Unknown back reference found: " + id);
            }
            // The target may not have been reached yet in this tree, so it is substituted too.
            return visit(target, p);
        }
        // Checked after the back reference case, so a back reference is resolved every time it is
        // met while its target is descended into once.
        if (!visited.add(javaType)) {
            return javaType;
        }
        return super.visit(javaType, p);
    }
}
