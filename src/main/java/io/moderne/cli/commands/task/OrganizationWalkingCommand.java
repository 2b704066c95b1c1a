/*
 * Adds a positional directory path to the multi-task command, along with an organization tree
 * loaded lazily from that directory. loadOrganization reads the directory once through
 * OrganizationLoader, caches the result and its etags, and reports the counts on a progress bar.
 * The count helpers and every OrganizationWalkingAction reuse that cache. An
 * OrganizationWalkingAction is itself the visitor of the OrganizationWalker it builds over the
 * whole tree, so subclasses implement the visit callbacks and the walker drives them.
 */
package io.moderne.cli.commands.task;

import io.moderne.cli.CommandName;
import io.moderne.cli.OrganizationLoader;
import io.moderne.cli.RepositoryDirectory;
import io.moderne.cli.commands.RunFilter;
import io.moderne.cli.ui.Icons;
import io.moderne.cli.ui.IndentProgressBar;
import io.moderne.organizations.Organization;

import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;

import picocli.CommandLine;

public abstract class OrganizationWalkingCommand extends MultiTaskCommand {
    @CommandLine.Parameters(index = "0", description = "The absolute or relative path on disk to a directory containing one or more checked-out Git repositories that you want to operate on. " +
            "This typically takes the form of targeting a single, checked-out copy of a Git repository or it can be a folder containing a collection of Git repositories that will be discovered by recursively scanning the initial provided directory.")
    public Path path;

    /**
     * Set by the first loadOrganization call. Like etags it is transient, so neither is part of
     * serialized state.
     */
    private transient @Nullable Organization<RepositoryDirectory.Partition> organizationCache;
    /**
     * Filled from the loader and passed by reference to each walker, which picks out its own
     * organization's etag.
     */
    private final transient Map<String, String> etags = new HashMap<>();

    public int countOrganizations() {
        AtomicInteger count = new AtomicInteger();
        loadOrganization().forEachOrganization(organization -> count.incrementAndGet());
        return count.get();
    }

    /**
     * Counts distinct ids per organization, then sums them. An organization listing a/p1, a/p2 and
     * b counts 2 here, while countRepositories counts 3; a repository listed in two organizations
     * counts once in each.
     */
    public int countDistinctRepositories() {
        AtomicInteger count = new AtomicInteger();
        loadOrganization().forEachOrganization(organization -> count.addAndGet(
                (int) organization.getRepositories().stream().map(r -> r.getId().withoutPartition()).distinct().count()));
        return count.get();
    }

    public int countRepositories() {
        AtomicInteger count = new AtomicInteger();
        loadOrganization().forEachOrganization(organization -> count.addAndGet(organization.getRepositories().size()));
        return count.get();
    }

    /**
     * With a filter, the count comes from its selection instead of the loaded tree.
     */
    public final int countSelectedRepositories(@Nullable RunFilter runFilter) {
        if (runFilter != null) {
            return runFilter.getSelected().countWithOutput();
        }
        return countRepositories();
    }

    public final Organization<RepositoryDirectory.Partition> loadOrganization() {
        // Only the first call reads the directory and prints; later calls return the cache with no
        // output.
        if (organizationCache == null) {
            if (shouldPrint()) {
                printAction("Reading organization");
            }

            try (IndentProgressBar bar = createProgressBar()) {
                var loader = new OrganizationLoader(bar, path);

                organizationCache = loader.loadDirectory();
                etags.putAll(loader.getEtags());
                AtomicInteger organizationCount = new AtomicInteger(0);
                AtomicInteger repositoryCount = new AtomicInteger(0);
                organizationCache.forEachOrganization(organization -> {
                    organizationCount.incrementAndGet();
                    repositoryCount.addAndGet(organization.getRepositories().size());
                });
                // Example: 2 organizations holding 1 repository render "Found 2 organizations
                // containing 1 repository".
                bar.finish(MessageFormat.format(
                        "Found {0,choice,0#0 organizations|1#1 organization|1<{0} organizations} containing {1,choice,0#0 repositories|1#1 repository|1<{1} repositories}",
                        organizationCount, repositoryCount
                ));

                // An empty result is not an error; it only adds a warning line.
                if (repositoryCount.get() == 0) {
                    bar.intermediateResult(Icons.WARNING + " No repositories found. You may need to run " + CommandName.get() + " git clone first, or you may be in the wrong directory.");
                }
            }
        }
        return organizationCache;
    }

    public static abstract class OrganizationWalkingAction extends Action implements OrganizationVisitor {

        private final OrganizationWalker walker;

        /**
         * The organization is loaded here, so constructing an action triggers the directory read
         * if it has not happened yet.
         */
        public OrganizationWalkingAction(OrganizationWalkingCommand cmd, String label, Supplier<Integer> steps) {
            super(cmd, label, steps);
            var organization = cmd.loadOrganization();
            // The loaded organization serves as both root and starting organization, so the walk
            // covers the whole tree. The parallel level comes from createParallel().
            walker = new OrganizationWalker(cmd.terminated, cmd.createParallel().level, organization, organization, this, cmd.etags);
        }

        @Override
        public final InterruptibleRecursiveTask createRootTask() {
            return walker;
        }
    }
}
