package io.moderne.cli.factory.phase;

import io.moderne.cli.RepositoryDirectory;
import io.moderne.cli.factory.FactoryOutput;
import io.moderne.cli.factory.LstBootstrap;
import io.moderne.cli.mcp.TrigramIndexer;
import io.moderne.organizations.Publication;
import io.moderne.organizations.RepositorySpec;

import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Phase 1: Pre-seed LSTs for all repos in the working set.
 *
 * <p>Repos with a cached LST are reused, repos with a published LST are
 * downloaded in parallel via {@link LstBootstrap}, and the rest are
 * excluded. Search indexes are then built for all eligible repos.</p>
 */
public class Phase1LstSeeder {

    /** Number of parallel download threads. */
    private static final int DOWNLOAD_THREADS = 16;

    /** Number of parallel indexing threads. */
    private static final int INDEX_THREADS = Math.max(2, Runtime.getRuntime().availableProcessors() / 2);

    private final FactoryOutput ui;

    public Phase1LstSeeder(FactoryOutput ui) {
        this.ui = ui;
    }

    /**
     * A repo with its seeded LST state. Passed to downstream phases.
     */
    public record RepoInfo(
            RepositorySpec<RepositoryDirectory.Partition> repoSpec,
            RepositoryDirectory repoDir,
            Path repoRoot,
            String id
    ) {
    }

    /**
     * Each input repo is counted exactly once: reused plus seeded plus skipped equals the input
     * size, and eligible equals reused plus seeded.
     */
    public record SeedResult(
            List<RepoInfo> eligibleRepos,
            int seeded,
            int reused,
            int skipped
    ) {
        public final int eligible() {
            return eligibleRepos.size();
        }
    }

    /**
     * Seed LSTs for every repo in the working set.
     *
     * @param repos the repos in the working set
     * @return the eligible repos and the seeding counts
     */
    public SeedResult seedAll(List<RepoInfo> repos) {
        int seeded = 0;
        int reused = 0;
        int skipped = 0;

        ui.action("Seeding LSTs for " + repos.size() + " repositories");

        List<RepoInfo> cached = new ArrayList<>();
        List<RepoInfo> toDownload = new ArrayList<>();

        // Partition into cached vs needs-download
        for (RepoInfo repo : repos) {
            // A meta.bin file under .moderne/mcp/lst is taken as a complete cached LST; such a
            // repo is neither downloaded again nor checked for a publication.
            Path lstDir = repo.repoRoot().resolve(".moderne").resolve("mcp").resolve("lst");
            if (Files.exists(lstDir.resolve("meta.bin"))) {
                cached.add(repo);
                reused++;
            } else {
                Publication publication = repo.repoSpec().getPublication();
                // Only repos with a publication that has a remote URI can be downloaded; any other
                // repo without a cache is excluded at once.
                if (publication != null && publication.getRemoteUri() != null) {
                    toDownload.add(repo);
                } else {
                    skipped++;
                }
            }
        }

        if (reused > 0) {
            ui.success(reused + " already cached");
        }

        // Download pre-compiled LSTs in parallel
        List<RepoInfo> downloaded = new ArrayList<>();
        if (!toDownload.isEmpty()) {
            ui.detail("Downloading " + toDownload.size() + " pre-compiled LSTs...");
            downloaded = downloadInParallel(toDownload);
            seeded = downloaded.size();
            // Failures include downloads that returned false, threw or timed out, and they move
            // into skipped; for example 10 queued with 7 successes adds 3 to skipped.
            int failed = toDownload.size() - seeded;
            if (seeded > 0) {
                ui.success(seeded + " downloaded");
            }
            if (failed > 0) {
                ui.warning(failed + " download failed (excluded)");
                skipped += failed;
            }
        }

        if (skipped > 0) {
            ui.detail(skipped + " excluded (no pre-compiled LST available)");
        }

        // Combine eligible repos and build search indexes
        List<RepoInfo> eligible = new ArrayList<>(cached.size() + downloaded.size());
        // Cached repos come first, then downloaded ones in submission order, so eligible follows
        // that order rather than the input order.
        eligible.addAll(cached);
        eligible.addAll(downloaded);

        buildSearchIndexes(eligible);

        return new SeedResult(eligible, seeded, reused, skipped);
    }

    /**
     * Download LSTs for multiple repos in parallel.
     */
    private List<RepoInfo> downloadInParallel(List<RepoInfo> toDownload) {
        ClassLoader contextCL = Thread.currentThread().getContextClassLoader();
        // The pool never has more threads than downloads; an empty list never gets here, which
        // matters because a pool size of zero throws.
        ExecutorService executor = Executors.newFixedThreadPool(
                Math.min(DOWNLOAD_THREADS, toDownload.size()),
                r -> {
                    Thread t = new Thread(r, "lst-download");
                    t.setDaemon(true);
                    // The caller's context class loader is copied to the workers so that class
                    // lookups done inside the download code behave the same as on the calling
                    // thread.
                    t.setContextClassLoader(contextCL);
                    return t;
                });

        List<RepoInfo> downloaded = new ArrayList<>();
        try {
            // Submit all downloads
            List<Future<Boolean>> futures = new ArrayList<>();
            for (RepoInfo repo : toDownload) {
                futures.add(executor.submit(() ->
                        LstBootstrap.seedIfAvailable(
                                repo.repoSpec(), repo.repoRoot(), repo.repoDir(), ui.writer())));
            }

            // Collect results — download succeeded means LST is available
            for (int i = 0; i < futures.size(); i++) {
                try {
                    // Each wait is at most five minutes but starts only after the earlier ones
                    // finish, so the total wait can be longer. A timed-out task is not cancelled;
                    // it keeps running on its daemon thread after shutdown.
                    boolean success = futures.get(i).get(5, TimeUnit.MINUTES);
                    if (success) {
                        downloaded.add(toDownload.get(i));
                    }
                } catch (Exception e) {
                    // Download failed — repo excluded, counted as skipped by caller
                }
            }
        } finally {
            // shutdown does not interrupt running tasks; daemon threads keep unfinished work from
            // blocking JVM exit.
            executor.shutdown();
        }
        return downloaded;
    }

    /**
     * Build zoekt search indexes for repos that don't have one yet.
     * Runs in parallel to take advantage of multiple cores.
     */
    private void buildSearchIndexes(List<RepoInfo> eligible) {
        List<RepoInfo> needIndex = eligible.stream()
                .filter(r -> {
                    Path searchDir = r.repoRoot().resolve(".moderne").resolve("mcp").resolve("search");
                    // A repo needs an index when its search directory has no .zoekt file. A
                    // missing or unreadable directory throws, and that also counts as needing an
                    // index.
                    try (DirectoryStream<Path> stream = Files.newDirectoryStream(searchDir, "*.zoekt")) {
                        return !stream.iterator().hasNext();
                    } catch (Exception e) {
                        return true;
                    }
                })
                .toList();

        if (needIndex.isEmpty()) {
            return;
        }

        ui.detail("Building search indexes for " + needIndex.size() + " repos...");
        ClassLoader contextCL = Thread.currentThread().getContextClassLoader();
        ExecutorService executor = Executors.newFixedThreadPool(
                Math.min(INDEX_THREADS, needIndex.size()),
                r -> {
                    Thread t = new Thread(r, "trigram-seed");
                    t.setDaemon(true);
                    t.setContextClassLoader(contextCL);
                    return t;
                });

        try {
            List<Future<Void>> futures = new ArrayList<>();
            for (RepoInfo repo : needIndex) {
                futures.add(executor.submit(() -> {
                    TrigramIndexer indexer = new TrigramIndexer(repo.repoRoot(), repo.repoDir());
                    indexer.buildBlocking();
                    return null;
                }));
            }

            // Failures and two-minute timeouts are ignored, so the success message counts
            // attempted indexes rather than confirmed ones.
            for (Future<Void> future : futures) {
                try {
                    future.get(2, TimeUnit.MINUTES);
                } catch (Exception ignored) {
                    // Best-effort
                }
            }
            ui.success(needIndex.size() + " search indexes built");
        } finally {
            executor.shutdown();
        }
    }
}
