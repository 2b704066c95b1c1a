package io.moderne.cli.recipe;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;
import org.openrewrite.Recipe;
import org.openrewrite.config.RecipeDescriptor;
import org.openrewrite.marketplace.RecipeBundle;
import org.openrewrite.marketplace.RecipeBundleReader;
import org.openrewrite.marketplace.RecipeBundleResolver;
import org.openrewrite.marketplace.RecipeListing;
import org.openrewrite.marketplace.RecipeMarketplace;

/**
 * Wraps a delegate {@link RecipeBundleResolver} with a local cache of bundle
 * JARs and their dependency classpaths.
 * <p>
 * Bundles that are not served from the cache are read through the delegate; those
 * readers store the captured classpath in the cache on first use.
 */
@RequiredArgsConstructor
public final class CachingRecipeBundleResolver implements RecipeBundleResolver {

    private final RecipeBundleResolver delegate;
    private final RecipeBundleDependencyCache cache;
    /**
     * This slot is shared with whatever produces captures; every CachingBundleReader takes from
     * the same slot, so a capture goes to whichever reader asks first.
     */
    private final AtomicReference<CapturedClasspath> capturedClasspath;

    private final Map<RecipeBundle, RecipeBundleReader> readers = new ConcurrentHashMap<>();

    @Override
    public String getEcosystem() {
        return delegate.getEcosystem();
    }

    @Override
    public RecipeBundleReader resolve(RecipeBundle bundle) {
        // Readers are memoized per bundle, so a given bundle maps to one reader; since the bundle
        // is the map key, its equality decides whether a reader is reused.
        return readers.computeIfAbsent(bundle, this::createReader);
    }

    private RecipeBundleReader createReader(RecipeBundle bundle) {
        // Bundles without a version, or without a cache entry, go to the delegate.
        if (bundle.getVersion() != null) {
            RecipeBundleDependencyCache.CachedJar jar = cache.get(bundle);
            if (jar != null) {
                return new JarRecipeBundleReader(bundle, jar.jar(), jar.classpath());
            }
        }
        // The delegate resolves now, and the classpath it captures is read later, on the first
        // describe or prepare, not at this point.
        return new CachingBundleReader(delegate.resolve(bundle), bundle);
    }

    @Override
    public void close() throws Exception {
        delegate.close();
    }

    /**
     * A dependency classpath captured during a delegate resolve. Only captures
     * with a {@code jarPath} are stored in the cache.
     */
    public record CapturedClasspath(@Nullable Path jarPath, List<Path> classpath) {
    }

    /**
     * Delegates to the wrapped reader, and captures its dependency classpath
     * on first use so it can be attached to the bundle's cache entry.
     */
    private final class CachingBundleReader implements RecipeBundleReader {

        private final RecipeBundleReader delegate;
        private final RecipeBundle bundle;
        private volatile boolean classpathInstalled;

        CachingBundleReader(RecipeBundleReader delegate, RecipeBundle bundle) {
            this.delegate = delegate;
            this.bundle = bundle;
        }

        @Override
        public RecipeBundle getBundle() {
            return delegate.getBundle();
        }

        @Override
        public RecipeMarketplace read() {
            // A recipes.csv in the JAR names no version, so the listings take the resolved
            // bundle's, as they do when read from the cache.
            RecipeMarketplace synced = new RecipeMarketplace();
            JarRecipeBundleReader.syncVersions(delegate.getBundle(), delegate.read().getRoot(), new ArrayList<>(), synced);
            return synced;
        }

        @Override
        public RecipeDescriptor describe(RecipeListing listing) {
            // Describing first lets the delegate resolve and record its classpath before
            // installCapturedClasspath reads the slot.
            RecipeDescriptor descriptor = delegate.describe(listing);
            installCapturedClasspath();
            return descriptor;
        }

        @Override
        public Recipe prepare(RecipeListing listing, @Nullable Map<String, Object> options) {
            Recipe recipe = delegate.prepare(listing, options);
            installCapturedClasspath();
            return recipe;
        }

        @Override
        public void close() throws Exception {
            delegate.close();
        }

        /**
         * The first capture with a jar path goes into the cache, and later calls then do nothing.
         * A capture without a jar path is still removed from the slot, and a later call tries
         * again.
         */
        private void installCapturedClasspath() {
            if (!classpathInstalled) {
                // Takes the captured classpath and clears the slot
                CapturedClasspath captured = capturedClasspath.getAndSet(null);
                if (captured != null && captured.jarPath() != null) {
                    cache.put(bundle, captured.jarPath(), captured.classpath());
                    classpathInstalled = true;
                }
            }
        }
    }
}
