package io.moderne.serialization;

import org.openrewrite.ExecutionContext;
import org.openrewrite.InMemoryExecutionContext;
import org.openrewrite.SourceFile;
import org.openrewrite.java.search.UsesMethod;
import org.openrewrite.java.search.UsesType;

import java.util.function.Predicate;

/**
 * Which source files a recipe's preconditions may accept, known before the recipe runs, so files
 * it would certainly leave alone need not be loaded for it. A filter may accept more files than
 * the preconditions do, never fewer.
 */
public final class PreconditionFilter {
    private static final PreconditionFilter ALWAYS_TRUE = new PreconditionFilter(sf -> true);

    private final Predicate<SourceFile> predicate;

    private PreconditionFilter(Predicate<SourceFile> predicate) {
        this.predicate = predicate;
    }

    public boolean test(SourceFile sourceFile) {
        return predicate.test(sourceFile);
    }

    /**
     * Accepts every file; always the same instance.
     */
    public static PreconditionFilter alwaysTrue() {
        return ALWAYS_TRUE;
    }

    /**
     * With no filters every file is accepted.
     */
    public static PreconditionFilter and(PreconditionFilter... filters) {
        return new PreconditionFilter(sf -> {
            for (PreconditionFilter f : filters) {
                if (!f.test(sf)) {
                    return false;
                }
            }
            return true;
        });
    }

    public static PreconditionFilter or(PreconditionFilter... filters) {
        // An empty or would otherwise reject every file, which could reject files the precondition
        // accepts.
        if (filters.length == 0) {
            return alwaysTrue();
        }
        return new PreconditionFilter(sf -> {
            for (PreconditionFilter f : filters) {
                if (f.test(sf)) {
                    return true;
                }
            }
            return false;
        });
    }

    /**
     * The negation of a filter that may accept too much could reject files the precondition
     * accepts, so a negated filter accepts every file.
     */
    public static PreconditionFilter not(PreconditionFilter filter) {
        return alwaysTrue();
    }

    public static PreconditionFilter sourceType(Class<? extends SourceFile> type) {
        // Instances of subclasses match as well.
        return new PreconditionFilter(type::isInstance);
    }

    /**
     * @param fullyQualifiedType a type name or glob, as {@link UsesType} takes it
     */
    public static PreconditionFilter usesType(String fullyQualifiedType, boolean includeImplicit) {
        UsesType<ExecutionContext> usesType = new UsesType<>(fullyQualifiedType, includeImplicit);
        // The visitor runs only on files it accepts. A tree that comes back changed means it
        // marked a use. Each call gets a new context, so nothing carries between files.
        return new PreconditionFilter(sf -> usesType.isAcceptable(sf, new InMemoryExecutionContext()) &&
                                            usesType.visit(sf, new InMemoryExecutionContext()) != sf);
    }

    /**
     * @param methodPattern a method pattern, as {@link UsesMethod} takes it
     */
    public static PreconditionFilter usesMethod(String methodPattern, boolean matchOverrides) {
        UsesMethod<ExecutionContext> usesMethod = new UsesMethod<>(methodPattern, matchOverrides);
        // Same test as usesType: the visit must change the tree for the file to be kept.
        return new PreconditionFilter(sf -> usesMethod.isAcceptable(sf, new InMemoryExecutionContext()) &&
                                            usesMethod.visit(sf, new InMemoryExecutionContext()) != sf);
    }
}
