package io.moderne.cli.recipe;

import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;
import org.openrewrite.marketplace.RecipeBundle;
import org.openrewrite.marketplace.RecipeBundleReader;
import org.openrewrite.marketplace.RecipeBundleResolver;

/**
 * Creates its delegate, which may start an outside tool, only when a bundle is first resolved,
 * so building the resolvers of every ecosystem costs nothing for ecosystems a run never uses.
 */
public class LazyRecipeBundleResolver<T extends RecipeBundleResolver> implements RecipeBundleResolver {
    private final String ecosystem;
    private final Supplier<T> delegateSupplier;
    /**
     * Volatile so that the unsynchronized first read in resolve() sees the delegate only once it
     * is fully published.
     */
    private volatile @Nullable T delegate;

    public LazyRecipeBundleResolver(String ecosystem, Supplier<T> delegateSupplier) {
        this.ecosystem = ecosystem;
        this.delegateSupplier = delegateSupplier;
    }

    @Override
    public String getEcosystem() {
        return ecosystem;
    }

    /**
     * The delegate, or null while no bundle has been resolved.
     */
    public @Nullable T getDelegate() {
        return delegate;
    }

    @Override
    public RecipeBundleReader resolve(RecipeBundle bundle) {
        // Double-checked: the lock is taken only while no delegate exists. If the supplier throws,
        // delegate stays null and the next resolve runs it again.
        T d = delegate;
        if (d == null) {
            synchronized (this) {
                d = delegate;
                if (d == null) {
                    d = delegateSupplier.get();
                    delegate = d;
                }
            }
        }
        return d.resolve(bundle);
    }

    /**
     * Closes the delegate, if one was created; a failure to close it is not reported, as the
     * recipes it resolved are already read.
     */
    @Override
    public void close() {
        // A resolver that never resolved a bundle has no delegate, so closing it starts nothing.
        T d = delegate;
        if (d != null) {
            try {
                d.close();
            } catch (Exception ignored) {
            }
        }
    }
}
