/*
 * Searches each visited partition's latest build for the query and adds the outcome to state on
 * the owning Search that every partition updates: counters, the result list and the next-step
 * hints, with the lists changed under their own locks. A partition with no shards is counted as
 * unindexed and skipped. Otherwise, matches are gathered bundle by bundle up to the fetch limit
 * and cut to the result limit. They are printed as fenced files in rich mode, or else as file
 * names each followed by their formatted lines. Loaded bundles are closed when the step ends,
 * whatever its outcome.
 */
package io.moderne.cli.commands;

import io.moderne.cli.BuildOutput;
import io.moderne.cli.RepositoryDirectory;
import io.moderne.cli.commands.task.OrganizationWalkingCommand;
import io.moderne.cli.commands.task.RepositoryPartitionTask;
import io.moderne.cli.commands.task.TaskProgressBar;
import io.moderne.cli.commands.task.TaskResult;
import io.moderne.cli.index.BundleLoader;
import io.moderne.trigrep.query.Query;
import io.moderne.trigrep.search.FileMatch;
import io.moderne.trigrep.search.LineMatch;
import io.moderne.trigrep.search.SearchOptions;
import io.moderne.trigrep.search.SearchResult;
import io.moderne.trigrep.v3.shard.search.Searcher;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/**
 * The walking action of {@code mod search}: searches the trigram shards of each partition's
 * latest build and reports the matches.
 */
class SearchClosure extends OrganizationWalkingCommand.OrganizationWalkingAction {
    private final Search owner;
    private final Query query;
    private final String queryText;

    SearchClosure(OrganizationWalkingCommand command, Search owner, String label, Supplier<Integer> steps,
                  Query query, String queryText) {
        super(command, label, steps);
        this.owner = owner;
        this.query = query;
        this.queryText = queryText;
    }

    @Override
    public TaskResult visitPartition(RepositoryPartitionTask task) {
        return runStep(task, bar -> search(task, bar));
    }

    private TaskResult search(RepositoryPartitionTask task, TaskProgressBar bar) {
        RepositoryDirectory.Partition partition = task.getRepositorySpec().getMaterialized();
        // A partition with nothing materialized, or with no build, gets an empty bundle list and
        // is reported below as unindexed rather than failing.
        BuildOutput build = partition == null ? null : partition.latestBuild();
        List<BundleLoader.IndexBundle> bundles = build == null ? List.of() :
                owner.walker.loadBuildBundles(partition.getDirectory().getRootDir(), build.getLstRoot());
        try {
            if (bundles.isEmpty()) {
                owner.unindexedRepoCount.incrementAndGet();
                synchronized (owner.nextSteps) {
                    owner.nextSteps.add(Search.SearchNextSteps.NoIndex);
                }
                return bar.recordSkipped("no trigram shards");
            }

            // Bundles are searched in order until the fetch limit is reached; the one file past the
            // limit only tells that the results were truncated.
            int fetchLimit = owner.fetchLimit();
            SearchOptions options = SearchOptions.defaults().withMaxMatches(fetchLimit);
            List<FileMatch> found = new ArrayList<>();
            for (BundleLoader.IndexBundle bundle : bundles) {
                // Each bundle's search is capped at the fetch limit minus the files found so far.
                // For example, a fetch limit of 11 with 8 files already found gives a cap of 3.
                found.addAll(Searcher.forShards(bundle.shards, options.withMaxMatches(fetchLimit - found.size()))
                        .search(query).getFiles());
                if (found.size() >= fetchLimit) {
                    break;
                }
            }
            // Truncation is judged against the result limit, not the fetch limit. With a result
            // limit of 10 and 11 files found, the first 10 are shown and the flag is raised.
            boolean truncated = found.size() > owner.resultLimit;
            List<FileMatch> shown = truncated ? found.subList(0, owner.resultLimit) : found;
            SearchResult result = SearchResult.of(shown, bundles.size(), 0);

            // Returning here leaves every counter and the result list untouched, so a repository
            // without matches adds nothing to the totals.
            if (result.getFileCount() == 0) {
                return bar.recordSuccess("no matches for " + queryText);
            }
            if (truncated) {
                // The flag is only ever set here, never cleared, so a single truncated repository
                // marks the whole run as truncated.
                owner.truncated.set(true);
            }
            owner.repositoryCount.incrementAndGet();
            owner.fileCount.addAndGet(result.getFileCount());
            owner.matchCount.addAndGet(result.getMatchCount());
            synchronized (owner.results) {
                owner.results.add(result);
            }

            if (owner.outputMode == Search.OutputMode.rich) {
                owner.writeFencedFiles(bar, partition, result, bundles);
            } else {
                for (FileMatch fileMatch : result.getFiles()) {
                    bar.intermediateResult(fileMatch.getFileName());
                    for (LineMatch lineMatch : fileMatch.getLineMatches()) {
                        String line = Search.formatLine(fileMatch, lineMatch);
                        // Lines the formatter returns as null are left out of the output, while
                        // the file name has already been printed.
                        if (line != null) {
                            bar.intermediateResult(line);
                        }
                    }
                }
            }
            return bar.recordSuccess(Search.describeMatches(result.getMatchCount(), found.size(), shown.size()));
        } finally {
            // This runs even when searching or printing throws. For an unindexed partition the
            // list is empty, so nothing is closed.
            for (BundleLoader.IndexBundle bundle : bundles) {
                bundle.close();
            }
        }
    }
}
