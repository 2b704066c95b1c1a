/*
 * Extends the recipe-run filter with two search options, --search and --last-search, that limit
 * the walk to repositories with search matches. When either is set, createSelected returns a
 * SearchSelected bound to the Search command instead of the parent's selection. Its resolveRun
 * sets runId either to the given ID or to the greatest search run ID found across every repository
 * of every organization. --last-search takes precedence over --search in both toString and
 * resolveRun.
 */
package io.moderne.cli.commands;

import io.moderne.cli.RepositoryDirectory;
import io.moderne.cli.commands.task.OrganizationWalkingCommand;
import io.moderne.organizations.RepositorySpec;

import picocli.CommandLine;

public class RunFilter extends RecipeRunFilter {

    @CommandLine.Option(names = "--search", description = "A search run ID to filter repositories to only " +
            "those with matches.")
    public String searchRun;

    @CommandLine.Option(names = "--last-search", description = "Select the ID of the last search run " +
            "to filter repositories. Only repositories that had search matches will be processed.")
    public boolean lastSearch;

    @Override
    public String toString() {
        // Checked before searchRun so the rendered filter matches resolveRun when both options are
        // given.
        if (lastSearch) {
            return "--last-search";
        } else if (searchRun != null) {
            return "--search " + searchRun;
        } else {
            return super.toString();
        }
    }

    @Override
    protected final Selected createSelected(OrganizationWalkingCommand cmd) {
        // Either option switches selection to the Search command; with neither, the parent's
        // filter logic applies unchanged.
        if (lastSearch || searchRun != null) {
            return new SearchSelected(cmd);
        }
        return super.createSelected(cmd);
    }

    private class SearchSelected extends RecipeRunFilter.Selected {
        private final RunFilter runFilter = RunFilter.this;

        public SearchSelected(OrganizationWalkingCommand cmd) {
            super(cmd, RepositoryDirectory.ModCommand.Search);
        }

        @Override
        protected final void resolveRun(OrganizationWalkingCommand cmd) {
            if (RunFilter.this.lastSearch) {
                // pick the lexicographically greatest search run id across all repositories
                organization.forEachOrganization(organization -> {
                    for (RepositorySpec<RepositoryDirectory.Partition> repositorySpec : organization.getRepositories()) {
                        RepositoryDirectory.Partition materialized = repositorySpec.getMaterialized();
                        String searchRun = materialized.latestCommandId(RepositoryDirectory.ModCommand.Search);
                        // Plain string comparison, so the winner is the greatest ID by character
                        // order; repositories with no search run return null and are skipped.
                        if (searchRun != null && (runId == null || searchRun.compareTo(runId) > 0)) {
                            runId = searchRun;
                        }
                    }
                });
                // runId stays null when no repository has a search run, and then nothing is
                // printed.
                if (runId != null && cmd.shouldPrint()) {
                    cmd.spec.commandLine().getOut().println("Found search run " + runId + "\n");
                }
            } else {
                runId = RunFilter.this.searchRun;
            }
        }
    }
}
