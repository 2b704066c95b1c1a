/*
 * Puts type lists into a stable order, so the same type content sorts the same way whatever order
 * it was built in. Before each class, method or variable type is descended into, its lists are
 * sorted by toString. The visited set belongs to the owning IdentityTypeVisitor, so a type reached
 * from several trees or classpaths is sorted only once.
 */
package io.moderne.serialization.visitors;

import java.util.Comparator;

import org.openrewrite.internal.lang.Nullable;
import org.openrewrite.java.UnsafeJavaTypeVisitor;
import org.openrewrite.java.tree.JavaType;

/**
 * Sorts the members, methods, interfaces, annotations and thrown exceptions of types by their
 * string form, visiting each type only once.
 */
final class TypeSortingVisitor extends UnsafeJavaTypeVisitor<Integer> {
    /**
     * Supplies the identity set shared with the marker pass.
     */
    private IdentityTypeVisitor owner;

    TypeSortingVisitor(final IdentityTypeVisitor owner) {
        this.owner = owner;
    }

    @Override
    public @Nullable JavaType visit(@Nullable JavaType javaType, Integer p) {
        // A type already in the shared set is returned without descending, which also stops
        // recursion around cyclic type graphs.
        return owner.visited.add(javaType) ? super.visit(javaType, p) : javaType;
    }

    @Override
    public JavaType visitClass(JavaType.Class aClass, Integer integer) {
        if(aClass.getMembers() != null) {
            // Sorts the type's own list in place, changing it for every holder of this type, so
            // the list must be mutable. List.sort is stable, so entries with equal strings keep
            // their relative order.
            aClass.getMembers().sort(Comparator.comparing(Object::toString));
        }
        if(aClass.getMethods() != null) {
            aClass.getMethods().sort(Comparator.comparing(Object::toString));
        }
        if(aClass.getInterfaces() != null) {
            aClass.getInterfaces().sort(Comparator.comparing(Object::toString));
        }
        if(aClass.getAnnotations() != null) {
            aClass.getAnnotations().sort(Comparator.comparing(Object::toString));
        }
        // Sorting happens before the superclass visits the members, so nested types are sorted
        // after their parent.
        return super.visitClass(aClass, integer);
    }

    @Override
    public JavaType visitMethod(JavaType.Method method, Integer integer) {
        if(method.getAnnotations() != null) {
            method.getAnnotations().sort(Comparator.comparing(Object::toString));
        }
        if(method.getThrownExceptions() != null) {
            method.getThrownExceptions().sort(Comparator.comparing(Object::toString));
        }
        // Only annotations and thrown exceptions are sorted; parameter order is left alone because
        // it is part of the signature.
        return super.visitMethod(method, integer);
    }

    @Override
    public JavaType visitVariable(JavaType.Variable variable, Integer integer) {
        if(variable.getAnnotations() != null) {
            variable.getAnnotations().sort(Comparator.comparing(Object::toString));
        }
        return super.visitVariable(variable, integer);
    }
}
