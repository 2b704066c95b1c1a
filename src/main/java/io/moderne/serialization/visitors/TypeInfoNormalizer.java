package io.moderne.serialization.visitors;

import org.openrewrite.internal.lang.Nullable;
import org.openrewrite.java.JavaVisitor;
import org.openrewrite.java.tree.JavaType;

/**
 * Makes every unknown type the shared {@link JavaType.Unknown} instance, so unresolved types are
 * written the same way wherever they occur.
 */
final class TypeInfoNormalizer extends JavaVisitor<Integer> {
    @Override
    public @Nullable JavaType visitType(@Nullable JavaType javaType, Integer p) {
        // Any Unknown, whatever its own state, becomes the single shared instance; every other
        // type passes through unchanged.
        if (javaType instanceof JavaType.Unknown) {
            return JavaType.Unknown.getInstance();
        }
        return javaType;
    }
}
