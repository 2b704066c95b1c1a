/*
 * Decorates another MavenPomCache by passing every call to the delegate unchanged. The POM and
 * resolved-POM lookups also increment atomic hit or miss counters, depending on what the delegate
 * returned. These counters feed the two rate getters and printStats, and can be read while lookups
 * run in other threads. Metadata and repository calls pass through without being counted.
 */
package io.moderne.cli.maven;

import io.moderne.cli.config.ConfigurationDirectory;

import java.io.PrintStream;
import java.net.URI;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;

import org.jspecify.annotations.Nullable;
import org.openrewrite.maven.MavenDownloadingException;
import org.openrewrite.maven.cache.MavenPomCache;
import org.openrewrite.maven.tree.GroupArtifactVersion;
import org.openrewrite.maven.tree.MavenMetadata;
import org.openrewrite.maven.tree.MavenRepository;
import org.openrewrite.maven.tree.Pom;
import org.openrewrite.maven.tree.ResolvedGroupArtifactVersion;
import org.openrewrite.maven.tree.ResolvedPom;

/**
 * A {@link MavenPomCache} that counts the hits and misses of the cache it wraps, for the hit rates
 * reported in traces. Closing it closes the wrapped cache.
 */
public class MavenPomCacheUsageStatistics implements MavenPomCache, AutoCloseable {
    private final MavenPomCache delegate;

    /**
     * The counters only ever grow, since nothing here resets them, so the rates cover the whole
     * life of the instance.
     */
    private final AtomicLong pomHits = new AtomicLong();
    private final AtomicLong pomMisses = new AtomicLong();
    private final AtomicLong resolvedPomHits = new AtomicLong();
    private final AtomicLong resolvedPomMisses = new AtomicLong();

    public MavenPomCacheUsageStatistics(MavenPomCache delegate) {
        this.delegate = delegate;
    }

    /**
     * Counts the use of the POM cache in the CLI's configuration directory.
     */
    public static MavenPomCacheUsageStatistics global() {
        // The wrapped H2 cache shares the process's open store for that file, so closing this
        // wrapper releases one use of that store.
        return new MavenPomCacheUsageStatistics(new H2MvStorePomCache(
                ConfigurationDirectory.ConfigPath.MavenPomCacheFile.getAbsolutePath()));
    }

    /**
     * The share of POM lookups answered by the cache, between 0 and 1; 0 before any lookup.
     */
    public double getPomCacheHitRate() {
        return rate(pomHits.get(), pomMisses.get());
    }

    /**
     * The share of resolved POM lookups answered by the cache, between 0 and 1; 0 before any lookup.
     */
    public double getResolvedPomCacheHitRate() {
        return rate(resolvedPomHits.get(), resolvedPomMisses.get());
    }

    /**
     * Writes the hit and miss counts of both lookups, with their hit rates.
     */
    public void printStats(PrintStream out) {
        // Example: 3 hits and 1 miss print as "3 hits, 1 misses (75.0% hit rate)".
        out.printf("POM cache: %d hits, %d misses (%.1f%% hit rate)%n",
                pomHits.get(), pomMisses.get(), getPomCacheHitRate() * 100);
        out.printf("Resolved POM cache: %d hits, %d misses (%.1f%% hit rate)%n",
                resolvedPomHits.get(), resolvedPomMisses.get(), getResolvedPomCacheHitRate() * 100);
    }

    private static double rate(long hits, long misses) {
        long total = hits + misses;
        // This guards the division: with no lookups the total is 0, and the rate is reported as 0
        // rather than NaN.
        return total == 0 ? 0 : (double) hits / total;
    }

    @Override
    public @Nullable ResolvedPom getResolvedDependencyPom(ResolvedGroupArtifactVersion dependency) {
        // Only null counts as a miss. The H2 cache also returns null for a stored absent marker,
        // so with that delegate such a lookup is counted as a miss.
        ResolvedPom resolved = delegate.getResolvedDependencyPom(dependency);
        (resolved == null ? resolvedPomMisses : resolvedPomHits).incrementAndGet();
        return resolved;
    }

    @Override
    public void putResolvedDependencyPom(ResolvedGroupArtifactVersion dependency, ResolvedPom resolved) {
        delegate.putResolvedDependencyPom(dependency, resolved);
    }

    @Override
    public @Nullable Optional<MavenMetadata> getMavenMetadata(URI repo, GroupArtifactVersion gav) {
        return delegate.getMavenMetadata(repo, gav);
    }

    @Override
    public void putMavenMetadata(URI repo, GroupArtifactVersion gav, @Nullable MavenMetadata metadata) {
        delegate.putMavenMetadata(repo, gav, metadata);
    }

    @Override
    public @Nullable Optional<Pom> getPom(ResolvedGroupArtifactVersion gav) throws MavenDownloadingException {
        // Here an empty optional, meaning a value known to be absent, counts as a hit, and only
        // null (nothing cached) counts as a miss. If the delegate throws, nothing is counted.
        Optional<Pom> pom = delegate.getPom(gav);
        (pom == null ? pomMisses : pomHits).incrementAndGet();
        return pom;
    }

    @Override
    public void putPom(ResolvedGroupArtifactVersion gav, @Nullable Pom pom) {
        delegate.putPom(gav, pom);
    }

    @Override
    public @Nullable Optional<MavenRepository> getNormalizedRepository(MavenRepository repository) {
        return delegate.getNormalizedRepository(repository);
    }

    @Override
    public void putNormalizedRepository(MavenRepository repository, MavenRepository normalized) {
        delegate.putNormalizedRepository(repository, normalized);
    }

    @Override
    public void close() {
        // A delegate that is not AutoCloseable is left alone. Runtime exceptions pass through
        // unchanged, while checked ones are wrapped because this close() declares none.
        if (delegate instanceof AutoCloseable closeable) {
            try {
                closeable.close();
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new IllegalStateException("Failed to close the Maven POM cache", e);
            }
        }
    }
}
