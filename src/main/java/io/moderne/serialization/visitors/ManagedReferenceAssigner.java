/*
 * Gives each JavaType a managed reference id the first time it is met, then visits its children.
 * Any type that already carries an id is replaced by a back reference object of the matching kind.
 * It reads and advances the counter and map held by BackReferenceWriter.
 */
package io.moderne.serialization.visitors;

import io.moderne.serialization.JavaTypeBackReference;
import io.moderne.serialization.MethodBackReference;
import io.moderne.serialization.VariableBackReference;

import org.openrewrite.internal.lang.Nullable;
import org.openrewrite.java.UnsafeJavaTypeVisitor;
import org.openrewrite.java.tree.JavaType;

final class ManagedReferenceAssigner extends UnsafeJavaTypeVisitor<Integer> {
    private BackReferenceWriter owner;

    ManagedReferenceAssigner(final BackReferenceWriter owner) {
        this.owner = owner;
    }

    @Override
    public JavaType visit(@Nullable JavaType javaType, Integer integer) {
        // Null, shallow, primitive and unknown types never get an id and are returned unchanged.
        if(javaType == null ||
                javaType instanceof JavaType.ShallowClass ||
                javaType instanceof JavaType.Primitive ||
                javaType instanceof JavaType.Unknown) {
            return javaType;
        }
        Integer id = javaType.getManagedReference();
        if(id != null) {
            // An id above the counter was not handed out here. For example, after ids 0, 1 and 2
            // the counter is 3, so meeting id 4 throws.
            if(id > owner.nextReference) {
                throw new IllegalStateException("Back reference leak encountered [id=" + id +", javaType=" + javaType+ "]");
            }
            // Method and variable types get their own back reference kinds; all others get a plain
            // type back reference.
            JavaType backref = owner.backReferences.computeIfAbsent(id, i -> {
                if(javaType instanceof JavaType.Method) {
                    return new MethodBackReference(i);
                } else if(javaType instanceof JavaType.Variable) {
                    return new VariableBackReference(i);
                } else {
                    return new JavaTypeBackReference(i);
                }
            });
            return (JavaType) backref;
        }
        // The id is set before the children are visited. A cycle leading back to this type then
        // meets an id and becomes a back reference instead of recursing forever.
        return super.visit(javaType.unsafeSetManagedReference(owner.nextReference++), integer);
    }
}
