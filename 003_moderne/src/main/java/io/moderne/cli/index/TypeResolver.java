package io.moderne.cli.index;

import io.moderne.serialization.v3.tree.SourceSetStore;
import io.moderne.serialization.v3.type.DependencyTypeTableStore;
import io.moderne.serialization.v3.type.TypeTableCoord;
import io.moderne.serialization.v3.type.TypeTableLocator;
import io.moderne.serialization.v3.type.TypeTableReader;
import io.moderne.serialization.v3.type.TypeTableReaderCache;

import java.nio.file.Path;

import org.jspecify.annotations.Nullable;
import org.openrewrite.java.tree.JavaType;

/**
 * Resolves integer type slots to {@link JavaType} instances and then to
 * fully-qualified names for search matching.
 *
 * <h2>Lifecycle</h2>
 * Construction is cheap (no I/O); the underlying {@link TypeTableReader} is acquired
 * from the global {@link TypeTableReaderCache} lazily on the first
 * {@link #resolveName(int)} call and kept for later calls.
 */
public final class TypeResolver {
    private final Path sourceSetDir;
    private final Path typesRootDir;
    /**
     * Volatile so the double-checked read in getReader sees a fully set reader without taking the
     * lock.
     */
    private volatile @Nullable TypeTableReader cachedReader;

    /**
     * @param sourceSetDir   The source-set directory whose {@code types.bin} this
     *                       resolver will read.
     * @param typesRootDir   The {@code types/} root under which dependency type
     *                       tables are located.
     */
    public TypeResolver(Path sourceSetDir, Path typesRootDir) {
        this.sourceSetDir = sourceSetDir;
        this.typesRootDir = typesRootDir;
    }

    /**
     * Lazily acquire the {@link TypeTableReader} for this source-set. The cache
     * locator resolves both the local source-set {@code types.bin} (when the
     * coordinate matches {@link #sourceSetDir}) and dependency type tables
     * under {@link #typesRootDir} via {@link DependencyTypeTableStore}.
     */
    private TypeTableReader getReader() {
        TypeTableReader r = this.cachedReader;
        if (r != null) {
            return r;
        }
        synchronized (this) {
            r = this.cachedReader;
            if (r == null) {
                Path localTypesPath = sourceSetDir.resolve("types.bin");
                TypeTableCoord localCoord = SourceSetStore.sourceSetCoord(sourceSetDir);
                DependencyTypeTableStore depStore = new DependencyTypeTableStore(typesRootDir);
                // Only the exact local coordinate maps to this dir's types.bin; every other
                // coordinate is looked up in the dependency store.
                TypeTableLocator locator = coord -> {
                    if (coord.equals(localCoord)) {
                        return localTypesPath;
                    }
                    return depStore.locate(coord);
                };
                // The reader comes from the shared cache and is kept for later calls; this class
                // never releases it.
                r = TypeTableReaderCache.getInstance().acquire(localCoord, locator);
                this.cachedReader = r;
            }
            return r;
        }
    }

    /**
     * Return the fully-qualified name for a given type slot, or {@code null} if
     * the slot is {@code -1} or points to an unsupported type.
     *
     * <p>Accepts:</p>
     * <ul>
     *   <li>{@link JavaType.FullyQualified} — returns the
     *       {@link JavaType.FullyQualified#getFullyQualifiedName()}.</li>
     *   <li>{@link JavaType.Method} with a declaring type — returns
     *       {@code declaringType.fqn.methodName}.</li>
     *   <li>{@link JavaType.Variable} with a FullyQualified owner — returns
     *       {@code owner.fqn.fieldName}.</li>
     * </ul>
     *
     * <p>Returns null for any other variant.</p>
     */
    public @Nullable String resolveName(int slot) {
        // -1 marks a slot with no type and returns null without opening the type table.
        if (slot == -1) {
            return null;
        }
        TypeTableReader r = getReader();
        JavaType type = r.resolve(slot);
        if (type instanceof JavaType.FullyQualified) {
            return ((JavaType.FullyQualified) type).getFullyQualifiedName();
        }
        if (type instanceof JavaType.Method) {
            JavaType.Method m = (JavaType.Method) type;
            JavaType.FullyQualified owner = m.getDeclaringType();
            // Methods without a declaring type have no qualified owner to prefix, so they yield no
            // name.
            if (owner == null) {
                return null;
            }
            return owner.getFullyQualifiedName() + "." + m.getName();
        }
        if (type instanceof JavaType.Variable) {
            JavaType.Variable v = (JavaType.Variable) type;
            JavaType owner = v.getOwner();
            // Fields owned by a non-qualified type, such as a method or unknown owner, yield no
            // name.
            if (owner instanceof JavaType.FullyQualified) {
                return ((JavaType.FullyQualified) owner).getFullyQualifiedName() + "." + v.getName();
            }
            return null;
        }
        return null;
    }

}
