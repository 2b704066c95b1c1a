/*
 * Walks a Java type graph by hand instead of through the superclass's traversal. Each type handed
 * to visit goes to collect, which follows the nested types of each type kind (parameters,
 * supertypes, owning classes, annotations, members, methods, bounds, element types) and fills the
 * typesById map of the owning visitor's owner. The visited set lives as long as this instance, so
 * a type reached again from another tree or another visit call is not walked twice.
 */
package io.moderne.serialization.visitors;

import io.moderne.serialization.BackReference;
import org.openrewrite.internal.lang.Nullable;
import org.openrewrite.java.JavaTypeVisitor;
import org.openrewrite.java.tree.JavaType;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/**
 * Walks a type graph once and records every type that carries a managed reference id, so back
 * references to that id can be resolved later. Types are returned unchanged.
 */
final class TypeCollector extends JavaTypeVisitor<Integer> {
    private final TypeCollectingVisitor owner;
    /**
     * Identity rather than equality, so the set never calls equals or hashCode on types whose
     * graphs may be cyclic, and distinct but equal type objects are each walked.
     */
    private final Set<JavaType> visited = Collections.newSetFromMap(new IdentityHashMap<>());

    TypeCollector(TypeCollectingVisitor owner) {
        this.owner = owner;
    }

    @Override
    public @Nullable JavaType visit(@Nullable JavaType javaType, Integer p) {
        collect(javaType);
        // super.visit is not called, so the superclass's traversal never runs and no type in the
        // graph is rebuilt.
        return javaType;
    }

    private void collect(@Nullable JavaType t) {
        // Back references are what gets resolved, never a target themselves.
        if (t == null || t instanceof BackReference || !visited.add(t)) {
            return;
        }
        // A null id means the type was not written under a managed reference and cannot be the
        // target of a back reference.
        Integer id = t.getManagedReference();
        if (id != null) {
            // The first type read under an id is the one written in full.
            owner.owner.typesById.putIfAbsent(id, t);
        }
        if (t instanceof JavaType.Parameterized) {
            JavaType.Parameterized pt = (JavaType.Parameterized) t;
            collect(pt.getType());
            collectAll(pt.getTypeParameters());
        } else if (t instanceof JavaType.Class) {
            JavaType.Class c = (JavaType.Class) t;
            collectAll(c.getTypeParameters());
            // Parts that may be absent, such as a missing supertype or owning class, reach collect
            // as null and stop there.
            collect(c.getSupertype());
            collect(c.getOwningClass());
            collectAll(c.getAnnotations());
            collectAll(c.getInterfaces());
            collectAll(c.getMembers());
            collectAll(c.getMethods());
        } else if (t instanceof JavaType.Annotation) {
            collect(((JavaType.Annotation) t).getType());
        } else if (t instanceof JavaType.GenericTypeVariable) {
            collectAll(((JavaType.GenericTypeVariable) t).getBounds());
        } else if (t instanceof JavaType.Array) {
            JavaType.Array a = (JavaType.Array) t;
            collect(a.getElemType());
            collectAll(a.getAnnotations());
        } else if (t instanceof JavaType.Method) {
            JavaType.Method m = (JavaType.Method) t;
            // Following a method back to its declaring class loops back to a class already seen
            // through its methods; the visited set ends that cycle.
            collect(m.getDeclaringType());
            collect(m.getReturnType());
            collectAll(m.getParameterTypes());
            collectAll(m.getThrownExceptions());
            collectAll(m.getAnnotations());
        } else if (t instanceof JavaType.Variable) {
            JavaType.Variable v = (JavaType.Variable) t;
            collect(v.getOwner());
            collect(v.getType());
            collectAll(v.getAnnotations());
        } else if (t instanceof JavaType.Intersection) {
            collectAll(((JavaType.Intersection) t).getBounds());
        } else if (t instanceof JavaType.MultiCatch) {
            collectAll(((JavaType.MultiCatch) t).getThrowableTypes());
        }
    }

    /**
     * A null list is treated like an empty one.
     */
    private void collectAll(@Nullable List<? extends JavaType> types) {
        if (types != null) {
            for (JavaType t : types) {
                collect(t);
            }
        }
    }
}
