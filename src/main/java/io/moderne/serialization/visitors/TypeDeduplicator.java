/*
 * Rebuilds a tree's Java type attribution so that each distinct JavaType instance reached is
 * replaced by one fresh copy, shared by every reference to that instance. Both visitType and the
 * classpath of JavaSourceSet markers go through copyType, which memoizes in an identity map. As a
 * result, one instance maps to the same copy for the life of the visitor, across all trees and
 * markers it visits. Each copy is created empty, registered, and only then filled with copies of
 * the types it references, which lets cyclic type graphs terminate.
 */
package io.moderne.serialization.visitors;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.Function;

import org.openrewrite.internal.ListUtils;
import org.openrewrite.internal.lang.Nullable;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.marker.JavaSourceSet;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.marker.Marker;

public final class TypeDeduplicator extends JavaIsoVisitor<Integer> {
    /**
     * Keyed by identity, it maps each original type to its copy and each copy to itself, so
     * revisiting an already copied type returns it unchanged. Equal but distinct instances get
     * separate copies.
     */
    private final Map<JavaType, JavaType> typeMap = new IdentityHashMap<>();
    /**
     * Caches the rewritten source set per marker instance, so each classpath is copied only once.
     */
    private final Map<JavaSourceSet, JavaSourceSet> sourceSetMap = new IdentityHashMap<>();

    /**
     * Classpath types share typeMap with the tree's types, so when both refer to the same instance
     * they end up pointing at one copy.
     */
    private final Function<JavaSourceSet, JavaSourceSet> classpathMapper = s -> s.withClasspath(ListUtils.map(s.getClasspath(), this::copyType));

    @Override
    @SuppressWarnings("unchecked")
    public final <M extends Marker> M visitMarker(final Marker marker, final Integer unused) {
        // Markers other than JavaSourceSet are returned as they are.
        if (!(marker instanceof JavaSourceSet)) {
            return (M) marker;
        }
        return (M) sourceSetMap.computeIfAbsent((JavaSourceSet) marker, classpathMapper);
    }

    @Override
    @Nullable
    public final JavaType visitType(@Nullable final JavaType javaType, final Integer unused) {
        return copyType(javaType);
    }

    private <T extends JavaType> T copyType(@Nullable final T t) {
        JavaType npt = null;
        // Shallow classes, primitives and Unknown are kept as they are, and null stays null. A
        // type already in typeMap returns its mapped copy, which the assignment to npt inside the
        // condition carries to the return.
        if (t == null || t instanceof JavaType.ShallowClass || t instanceof JavaType.Primitive || t instanceof JavaType.Unknown ||
                ((npt = typeMap.get(t)) != null)) {
            return (T) (npt != null ? npt : t);
        }

        if (t instanceof JavaType.Array) {
            JavaType.Array at = (JavaType.Array) t;
            JavaType.Array nat = new JavaType.Array(null, null, null);
            // Memoize before recursive calls in case of recursive type
            typeMap.put(t, nat);
            typeMap.put(nat, nat);
            nat.unsafeSet(
                    copyType(at.getElemType()),
                    copyTypes(at.getAnnotations().toArray(JavaType.EMPTY_FULLY_QUALIFIED_ARRAY))
            );
            npt = nat;
        } else if (t instanceof JavaType.Class) {
            JavaType.Class ct = (JavaType.Class) t;
            // Scalar parts (flags, name, kind) are copied directly. Every referenced type starts
            // as null and is supplied by unsafeSet after registration, so a method whose declaring
            // type is this class resolves back to nct.
            JavaType.Class nct = new JavaType.Class(null, ct.getFlagsBitMap(), ct.getFullyQualifiedName(), ct.getKind(), null, null, null, null, null, null, null);
            // Memoize before recursive calls in case of recursive type
            typeMap.put(t, nct);
            typeMap.put(nct, nct);
            nct.unsafeSet(
                    copyTypes(ct.getTypeParameters().toArray(JavaType.EMPTY_JAVA_TYPE_ARRAY)),
                    copyType(ct.getSupertype()),
                    copyType(ct.getOwningClass()),
                    copyTypes(ct.getAnnotations().toArray(JavaType.EMPTY_FULLY_QUALIFIED_ARRAY)),
                    copyTypes(ct.getInterfaces().toArray(JavaType.EMPTY_FULLY_QUALIFIED_ARRAY)),
                    copyTypes(ct.getMembers().toArray(JavaType.EMPTY_VARIABLE_ARRAY)),
                    copyTypes(ct.getMethods().toArray(JavaType.EMPTY_METHOD_ARRAY))
            );
            npt = nct;
        } else if (t instanceof JavaType.GenericTypeVariable) {
            JavaType.GenericTypeVariable gtv = (JavaType.GenericTypeVariable) t;
            // Name and variance are passed again to unsafeSet, together with the copied bounds.
            JavaType.GenericTypeVariable ngtv = new JavaType.GenericTypeVariable(null, gtv.getName(), gtv.getVariance(), null);
            // Memoize before recursive calls in case of recursive type
            typeMap.put(t, ngtv);
            typeMap.put(ngtv, ngtv);
            ngtv.unsafeSet(
                    gtv.getName(),
                    gtv.getVariance(),
                    copyTypes(gtv.getBounds().toArray(JavaType.EMPTY_JAVA_TYPE_ARRAY))
            );
            npt = ngtv;
        } else if (t instanceof JavaType.Intersection) {
            JavaType.Intersection is = (JavaType.Intersection) t;
            JavaType.Intersection nis = new JavaType.Intersection(null);
            // Memoize before recursive calls in case of recursive type
            typeMap.put(t, nis);
            typeMap.put(nis, nis);
            nis.unsafeSet(
                    copyTypes(is.getBounds().toArray(JavaType.EMPTY_JAVA_TYPE_ARRAY))
            );
            npt = nis;
        } else if (t instanceof JavaType.Method) {
            JavaType.Method mt = (JavaType.Method) t;
            // Parameter names, default value and declared formal type names are reused as they
            // are; only the type-valued parts are copied.
            JavaType.Method nmt = new JavaType.Method(null, mt.getFlagsBitMap(), null, mt.getName(), null, mt.getParameterNames(), null, null, null, mt.getDefaultValue(), mt.getDeclaredFormalTypeNames());
            // Memoize before recursive calls in case of recursive type
            typeMap.put(t, nmt);
            typeMap.put(nmt, nmt);
            nmt.unsafeSet(
                    copyType(mt.getDeclaringType()),
                    copyType(mt.getReturnType()),
                    copyTypes(mt.getParameterTypes().toArray(JavaType.EMPTY_JAVA_TYPE_ARRAY)),
                    copyTypes(mt.getThrownExceptions().toArray(JavaType.EMPTY_JAVA_TYPE_ARRAY)),
                    copyTypes(mt.getAnnotations().toArray(JavaType.EMPTY_FULLY_QUALIFIED_ARRAY))
            );
            npt = nmt;
        } else if (t instanceof JavaType.MultiCatch) {
            JavaType.MultiCatch mct = (JavaType.MultiCatch) t;
            JavaType.MultiCatch nmct = new JavaType.MultiCatch(null);
            // Memoize before recursive calls in case of recursive type
            typeMap.put(t, nmct);
            typeMap.put(nmct, nmct);
            nmct.unsafeSet(copyTypes(mct.getThrowableTypes().toArray(JavaType.EMPTY_JAVA_TYPE_ARRAY)));
            npt = nmct;
        } else if (t instanceof JavaType.Parameterized) {
            JavaType.Parameterized pt = (JavaType.Parameterized) t;
            JavaType.Parameterized npt1 = new JavaType.Parameterized(null, null, null);
            // Memoize before recursive calls in case of recursive type
            typeMap.put(t, npt1);
            typeMap.put(npt1, npt1);
            npt1.unsafeSet(
                    copyType(pt.getType()),
                    copyTypes(pt.getTypeParameters().toArray(JavaType.EMPTY_JAVA_TYPE_ARRAY))
            );
            npt = npt1;
        } else if (t instanceof JavaType.Variable) {
            JavaType.Variable vt = (JavaType.Variable) t;
            JavaType.Variable nvt = new JavaType.Variable(null, vt.getFlagsBitMap(), vt.getName(), null, null, null);
            // Memoize before recursive calls in case of recursive type
            typeMap.put(t, nvt);
            typeMap.put(nvt, nvt);
            nvt.unsafeSet(
                    copyType(vt.getOwner()),
                    copyType(vt.getType()),
                    copyTypes(vt.getAnnotations().toArray(JavaType.EMPTY_FULLY_QUALIFIED_ARRAY))
            );
            npt = nvt;
        }

        // A JavaType kind not handled above leaves npt null, so null is returned for it.
        return (T) npt;
    }

    /**
     * Replaces the elements in place and returns the same array. The arrays come from
     * List.toArray, which returns a new array for a non-empty list; for an empty list it returns
     * the shared empty constant, and the loop then writes nothing to it.
     */
    private <T extends JavaType> T[] copyTypes(T[] ts) {
        for (int i = 0; i < ts.length; i++) {
            ts[i] = copyType(ts[i]);
        }
        return ts;
    }
}
