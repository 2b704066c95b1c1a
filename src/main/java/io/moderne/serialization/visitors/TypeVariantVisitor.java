/*
 * Canonicalizes Java types against a shared JavaTypeVariants registry. A visited type is replaced
 * either by a known variant that matches it structurally or, when none matches, by the result of
 * visiting its children through the superclass, which is then registered as a new variant.
 * Matching compares scalar fields directly and compares referenced types by visiting them and
 * checking identity with the candidate's own references, so candidates are expected to hold
 * canonical variants already. Two identity maps memoize results and break cycles, and this state
 * accumulates across every type the visitor sees.
 */
package io.moderne.serialization.visitors;

import io.moderne.serialization.JavaTypeVariants;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.openrewrite.internal.lang.Nullable;
import org.openrewrite.java.UnsafeJavaTypeVisitor;
import org.openrewrite.java.tree.JavaType;

final class TypeVariantVisitor extends UnsafeJavaTypeVisitor<Integer> {
    /**
     * Final result per visited instance; it is checked first, so each instance is matched at most
     * once.
     */
    private final Map<JavaType, JavaType> variantCache = new IdentityHashMap<>();
    /**
     * Holds each type currently being compared or rebuilt, mapped to the candidate it is assumed
     * to equal, and a recursive visit of that type returns the candidate. Example: while class A
     * is compared with candidate A2, the declaring type A of A's method visits to A2, so the check
     * against A2's method succeeds instead of recursing forever.
     */
    private final Map<JavaType, JavaType> inProgress = new IdentityHashMap<>();

    @Nullable
    @Override
    public final JavaType visit(@Nullable final JavaType javaType, Integer p) {
        if (javaType == null) {
            return null;
        }

        // Try the most basic memoization, a direct type-to-type mapping.
        JavaType typeVariant = variantCache.get(javaType);
        if (typeVariant != null) {
            return typeVariant;
        }

        // A hit here means the type is being visited further up the stack: it is assumed to match
        // the candidate being tried, or it maps to itself while it is being rebuilt.
        typeVariant = inProgress.get(javaType);
        if (typeVariant != null) {
            return typeVariant;
        }

        // This may be empty if no variants have yet been encountered.
        Set<JavaType> variantsOfType = variants.variantsOf(javaType);

        // Variants may be added while traversal is in progress, use a copy of the list for iteration.
        List<JavaType> iterationCopy = new ArrayList<>(variantsOfType);

        boolean sameVariant;
        // Candidates are tried in iteration order, and the first structural match is cached and
        // returned.
        for (JavaType candidate : iterationCopy) {
            // Don't infinitely recurse, remember elements being compared to.
            inProgress.put(javaType, candidate);
            if (javaType != candidate) {
                // Types whose classes are unrelated in both directions never match, so the casts
                // below are reached only for compatible kinds.
                if (!javaType.getClass().isAssignableFrom(candidate.getClass()) && !candidate.getClass().isAssignableFrom(javaType.getClass())) {
                    sameVariant = false;
                } else if (javaType instanceof JavaType.Class) {
                    JavaType.Class ccvp = (JavaType.Class) javaType;
                    JavaType.Class ccvc = (JavaType.Class) candidate;
                    // Besides equal flags, name and kind, the owner and supertype must match, and
                    // every reference list must match element by element in order.
                    sameVariant = ccvp.getFlagsBitMap() == ccvc.getFlagsBitMap() &&
                            ccvp.getFullyQualifiedName().equals(ccvc.getFullyQualifiedName()) &&
                            ccvp.getKind() == ccvc.getKind() &&
                            isSameVariant(ccvp.getOwningClass(), ccvc.getOwningClass()) &&
                            isSameVariant(ccvp.getSupertype(), ccvc.getSupertype()) &&
                            areSameVariants(ccvp.getInterfaces(), ccvc.getInterfaces()) &&
                            areSameVariants(ccvp.getMethods(), ccvc.getMethods()) &&
                            areSameVariants(ccvp.getMembers(), ccvc.getMembers()) &&
                            areSameVariants(ccvp.getAnnotations(), ccvc.getAnnotations()) &&
                            areSameVariants(ccvp.getTypeParameters(), ccvc.getTypeParameters());
                } else if (javaType instanceof JavaType.Parameterized) {
                    JavaType.Parameterized ptvp = (JavaType.Parameterized) javaType;
                    JavaType.Parameterized ptvc = (JavaType.Parameterized) candidate;
                    sameVariant = isSameVariant(ptvp.getType(), ptvc.getType()) &&
                            areSameVariants(ptvp.getTypeParameters(), ptvc.getTypeParameters());
                } else if (javaType instanceof JavaType.Array) {
                    JavaType.Array atvp = (JavaType.Array) javaType;
                    JavaType.Array atvc = (JavaType.Array) candidate;
                    sameVariant = isSameVariant(atvp.getElemType(), atvc.getElemType()) &&
                            areSameVariants(atvp.getAnnotations(), atvc.getAnnotations());
                } else if (javaType instanceof JavaType.GenericTypeVariable) {
                    JavaType.GenericTypeVariable gtvvp = (JavaType.GenericTypeVariable) javaType;
                    JavaType.GenericTypeVariable gtvvc = (JavaType.GenericTypeVariable) candidate;
                    // Type variables match on name, variance and bounds only.
                    sameVariant = gtvvp.getName().equals(gtvvc.getName()) &&
                            gtvvp.getVariance() == gtvvc.getVariance() &&
                            areSameVariants(gtvvp.getBounds(), gtvvc.getBounds());
                } else if (javaType instanceof JavaType.Method) {
                    JavaType.Method mtvp = (JavaType.Method) javaType;
                    JavaType.Method mtvc = (JavaType.Method) candidate;
                    // Parameter names, default values and declared formal type names are left out
                    // of this comparison; only the name, the flags and the type-valued parts
                    // count.
                    sameVariant = mtvp.getName().equals(mtvc.getName()) &&
                            mtvp.getFlagsBitMap() == mtvc.getFlagsBitMap() &&
                            areSameVariants(mtvp.getAnnotations(), mtvc.getAnnotations()) &&
                            areSameVariants(mtvp.getParameterTypes(), mtvc.getParameterTypes()) &&
                            isSameVariant(mtvp.getReturnType(), mtvc.getReturnType()) &&
                            areSameVariants(mtvp.getThrownExceptions(), mtvc.getThrownExceptions()) &&
                            isSameVariant(mtvp.getDeclaringType(), mtvc.getDeclaringType());
                } else if (javaType instanceof JavaType.Variable) {
                    JavaType.Variable vtvp = (JavaType.Variable) javaType;
                    JavaType.Variable vtvc = (JavaType.Variable) candidate;
                    // Variables are matched by name, owner, type and flags.
                    sameVariant = vtvp.getName().equals(vtvc.getName()) &&
                            vtvp.getFlagsBitMap() == vtvc.getFlagsBitMap() &&
                            isSameVariant(vtvp.getOwner(), vtvc.getOwner()) &&
                            isSameVariant(vtvp.getType(), vtvc.getType());
                } else if (javaType instanceof JavaType.MultiCatch) {
                    JavaType.MultiCatch mctp = (JavaType.MultiCatch) javaType;
                    JavaType.MultiCatch mctc = (JavaType.MultiCatch) candidate;
                    sameVariant = areSameVariants(mctp.getThrowableTypes(), mctc.getThrowableTypes());
                } else if (javaType instanceof JavaType.Intersection) {
                    JavaType.Intersection itvp = (JavaType.Intersection) javaType;
                    JavaType.Intersection itvc = (JavaType.Intersection) candidate;
                    sameVariant = areSameVariants(itvp.getBounds(), itvc.getBounds());
                } else {
                    // Any other compatible type is treated as the same variant.
                    sameVariant = true;
                }
            } else {
                // identity
                sameVariant = true;
            }
            // The assumption is dropped whether or not it held, so a failed candidate leaves no
            // entry for this type; children resolved during the attempt stay cached.
            inProgress.remove(javaType);
            if (sameVariant) {
                // Already known.
                variantCache.put(javaType, candidate);
                return candidate;
            }
        }

        // Mapping the type to itself while its children are rebuilt makes self-references resolve
        // to it instead of recursing.
        inProgress.put(javaType, javaType);
        // JavaType has no known variant that already exists in the list. Create a new one, adding it to the list.
        JavaType v = super.visit(javaType, p);
        inProgress.remove(javaType);
        variantsOfType.add(v);
        variantCache.put(javaType, v);
        return v;
    }

    /**
     * Visits the test type (p is 0 and unused here) and requires the resulting canonical variant
     * to be the candidate object itself; null visits to null, so two nulls match.
     */
    private boolean isSameVariant(@Nullable JavaType test, @Nullable JavaType variant) {
        return visit(test, 0) == variant;
    }

    /**
     * Two nulls match and a single null does not. Otherwise the sizes must agree, and each test
     * element must visit to the very object at the same index in the candidate list, so order
     * matters.
     */
    private boolean areSameVariants(@Nullable List<? extends JavaType> test, @Nullable List<? extends JavaType> variant) {
        if (test == null && variant == null) {
            return true;
        }
        if (test == null || variant == null) {
            return false;
        }
        if (test.size() != variant.size()) {
            return false;
        }
        for (int i = 0; i < test.size(); i++) {
            if (visit(test.get(i), 0) != variant.get(i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Shared registry of known variants per type; the visitor both reads from it and adds to it.
     */
    private final JavaTypeVariants variants;

    TypeVariantVisitor(final JavaTypeVariants variants) {
        this.variants = variants;
    }
}
