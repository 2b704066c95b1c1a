package io.moderne.cli.index;

import io.moderne.serialization.TreeSerializer;
import org.openrewrite.SourceFile;
import org.openrewrite.java.tree.JavaSourceFile;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import org.jspecify.annotations.Nullable;
import org.openrewrite.java.tree.JavaType;

/**
 * Resolves integer type slots to {@link JavaType} instances and then to
 * fully-qualified names for search matching.
 *
 * <h2>Lifecycle</h2>
 * Construction is cheap (no I/O); the source set's type table is read lazily on the first
 * {@link #resolveName(int)} call and kept for later calls. The LST store keeps the types inside
 * the source set's segments ({@code <n>.lst}), so the table is the types in use of the set's
 * source files, segment by segment in name order, each type at the slot of its first use.
 */
public final class TypeResolver {
    private final Path sourceSetDir;
    private final Path typesRootDir;
    /**
     * Volatile so the double-checked read in getReader sees a fully set reader without taking the
     * lock.
     */
    private volatile @Nullable List<JavaType> cachedReader;

    /**
     * @param sourceSetDir   The source-set directory whose LST segments this
     *                       resolver will read.
     * @param typesRootDir   The {@code types/} root under which dependency type
     *                       tables are located; the store keeps dependency types in the
     *                       segments too, so nothing is read from it.
     */
    public TypeResolver(Path sourceSetDir, Path typesRootDir) {
        this.sourceSetDir = sourceSetDir;
        this.typesRootDir = typesRootDir;
    }

    /**
     * Lazily read the type table of this source-set from its segments.
     */
    private List<JavaType> getReader() {
        List<JavaType> r = this.cachedReader;
        if (r != null) {
            return r;
        }
        synchronized (this) {
            r = this.cachedReader;
            if (r == null) {
                Set<JavaType> types = new LinkedHashSet<>();
                TreeSerializer serializer = TreeSerializer.builder().build();
                try (Stream<Path> files = Files.list(sourceSetDir)) {
                    for (Path segment : files.filter(p -> p.getFileName().toString().endsWith(".lst")).sorted().toList()) {
                        try (InputStream in = Files.newInputStream(segment)) {
                            for (SourceFile sf : serializer.read(in)) {
                                if (sf instanceof JavaSourceFile) {
                                    types.addAll(((JavaSourceFile) sf).getTypesInUse().getTypesInUse());
                                }
                            }
                        }
                    }
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
                r = new ArrayList<>(types);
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
        List<JavaType> r = getReader();
        // A slot outside the table names no type.
        if (slot < 0 || slot >= r.size()) {
            return null;
        }
        JavaType type = r.get(slot);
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
