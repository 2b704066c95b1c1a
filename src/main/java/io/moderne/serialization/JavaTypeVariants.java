package io.moderne.serialization;

import org.openrewrite.java.tree.JavaType;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Registry of the distinct instances ("variants") seen for each type, grouped by what names the
 * type (kind and fully qualified name, method or variable name). Instances are compared by
 * identity, and each group keeps the order in which variants were added.
 */
public class JavaTypeVariants {
    /**
     * Maps a keyOf key to its variants in insertion order. Groups are created on first lookup and
     * never removed.
     */
    private final Map<String, Set<JavaType>> variants = new HashMap<>();

    /**
     * The live set of variants of types named like the given one; adding to it registers a new
     * variant. Empty if none was seen yet.
     */
    public Set<JavaType> variantsOf(JavaType type) {
        // Even a plain lookup creates an empty group, so size() counts variants rather than keys.
        return variants.computeIfAbsent(keyOf(type), k -> new IdentityOrderedSet());
    }

    public int size() {
        // Sums over every group, e.g. groups of 2 and 3 variants give 5.
        return variants.values().stream().mapToInt(Set::size).sum();
    }

    static String keyOf(JavaType type) {
        String kind = type.getClass().getSimpleName();
        if (type instanceof JavaType.Parameterized) {
            return kind + ":" + ((JavaType.Parameterized) type).getFullyQualifiedName();
        } else if (type instanceof JavaType.FullyQualified) {
            return kind + ":" + ((JavaType.FullyQualified) type).getFullyQualifiedName();
        } else if (type instanceof JavaType.Method) {
            JavaType.Method m = (JavaType.Method) type;
            // Overloads share a key, so methods with different signatures become variants of one
            // group. A method without a declaring type keys as kind, ":#" and the name.
            return kind + ":" + (m.getDeclaringType() == null ? "" : m.getDeclaringType().getFullyQualifiedName()) + "#" + m.getName();
        } else if (type instanceof JavaType.Variable) {
            return kind + ":" + ((JavaType.Variable) type).getName();
        } else if (type instanceof JavaType.GenericTypeVariable) {
            return kind + ":" + ((JavaType.GenericTypeVariable) type).getName();
        } else if (type instanceof JavaType.Array) {
            JavaType elem = ((JavaType.Array) type).getElemType();
            // Arrays nest their element's key, so arrays of the same element type fall into one
            // group.
            return kind + ":" + (elem == null ? "" : keyOf(elem));
        } else if (type instanceof JavaType.Primitive) {
            return kind + ":" + ((JavaType.Primitive) type).getKeyword();
        }
        // Any other kind shares a single group per class.
        return kind;
    }

    private static final class IdentityOrderedSet extends AbstractSet<JavaType> {
        private final List<JavaType> order = new ArrayList<>();
        /**
         * Identity membership keeps equal but distinct instances apart, while the list keeps their
         * insertion order.
         */
        private final Set<JavaType> members = Collections.newSetFromMap(new IdentityHashMap<>());

        @Override
        public boolean add(JavaType t) {
            if (members.add(t)) {
                order.add(t);
                return true;
            }
            return false;
        }

        @Override
        public boolean contains(Object o) {
            return members.contains(o);
        }

        @Override
        public Iterator<JavaType> iterator() {
            Iterator<JavaType> it = order.iterator();
            return new Iterator<>() {
                // Remembers the element last returned, so remove() can also drop it from the
                // identity set.
                private JavaType last;

                @Override
                public boolean hasNext() {
                    return it.hasNext();
                }

                @Override
                public JavaType next() {
                    return last = it.next();
                }

                @Override
                public void remove() {
                    it.remove();
                    members.remove(last);
                }
            };
        }

        @Override
        public int size() {
            return order.size();
        }
    }
}
