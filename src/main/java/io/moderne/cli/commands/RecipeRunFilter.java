/*
 * Resolves which recipe run a command works on, either from an explicit --recipe-run ID or from
 * the latest run found across the whole organization, and then tests partitions for output from
 * that run. select or selectRequired must be called first. They build a Selected, an inner class
 * that loads the organization from the walking command and reads this object's option fields.
 * Subclasses can override createSelected to choose the command type whose output is checked.
 */
package io.moderne.cli.commands;

import io.moderne.cli.CommandException;
import io.moderne.cli.CommandName;
import io.moderne.cli.RepositoryDirectory;
import io.moderne.cli.commands.task.OrganizationWalkingCommand;
import io.moderne.organizations.Organization;
import io.moderne.organizations.RepositorySpec;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.NoArgsConstructor;

import org.jspecify.annotations.Nullable;

import picocli.CommandLine;

@NoArgsConstructor
public class RecipeRunFilter {
    @CommandLine.Option(names = "--recipe-run", description = "A recipe run ID listed by @|bold ${ROOT-COMMAND-NAME} run-history|@")
    public String recipeRun;

    @CommandLine.Option(names = "--last-recipe-run", description = "Select the ID of the last recipe run. The last recipe run is determined from the whole repository group, not on an individual repository basis.")
    public boolean lastRecipeRun;

    /**
     * Null until select or selectRequired runs; toString and getSelected depend on it.
     */
    private transient Selected selected;

    @Override
    public String toString() {
        if (lastRecipeRun) {
            return "--last-recipe-run";
        } else {
            // Needs a prior select, and throws a CommandException when no run ID was resolved.
            return "--recipe-run " + selected.requireRunId();
        }
    }

    public final void select(OrganizationWalkingCommand cmd) {
        this.selected = createSelected(cmd);
    }

    public final void selectRequired(OrganizationWalkingCommand cmd) {
        this.selected = createSelected(cmd);
        // Unlike select, this fails at once with a CommandException if no run could be resolved.
        selected.requireRunId();
    }

    protected Selected createSelected(OrganizationWalkingCommand cmd) {
        return new Selected(cmd, RepositoryDirectory.ModCommand.Run);
    }

    public final Selected getSelected() {
        return selected;
    }

    /**
     * The selection that partitions are checked against, or null before {@link #select}.
     */
    public final @Nullable Selected getPartitionFilter() {
        return selected;
    }

    public class Selected {
        protected final Organization<RepositoryDirectory.Partition> organization;
        protected @Nullable String runId;
        private RepositoryDirectory.ModCommand command;

        public Selected(OrganizationWalkingCommand cmd, RepositoryDirectory.ModCommand filterType) {
            this.organization = cmd.loadOrganization();
            this.command = filterType;
            resolveRun(cmd);
        }

        protected void resolveRun(OrganizationWalkingCommand cmd) {
            // If both options are given, --last-recipe-run wins and the explicit ID is ignored.
            if (lastRecipeRun) {
                organization.forEachOrganization(org -> {
                    for (RepositorySpec<RepositoryDirectory.Partition> repo : org.getRepositories()) {
                        // Every repository contributes its latest Run command ID, whatever command
                        // type this selection checks. The lexicographically greatest ID wins, so
                        // between "a9" and "b1" the result is "b1".
                        String potential = repo.getMaterialized().latestCommandId(RepositoryDirectory.ModCommand.Run);
                        if (potential != null && (runId == null || potential.compareTo(runId) > 0)) {
                            runId = potential;
                        }
                    }
                });

                // Printed only when a run was found and the command allows printing.
                if (runId != null && cmd.shouldPrint()) {
                    cmd.spec.commandLine().getOut().println("Found recipe run " + runId + "\n");
                }
            } else {
                runId = recipeRun;
            }
        }

        public final boolean hasOutput(RepositoryDirectory.Partition partition) {
            // With no run ID, no partition matches, so a selection without a resolvable run gives
            // empty results rather than an error.
            if (runId == null) {
                return false;
            }

            Path runOutput = partition.commandOutputDir(command, runId);
            // Search output counts only when changes.json exists; for other commands, any one of
            // fix.patch, changes.json or datatables is enough.
            if (command == RepositoryDirectory.ModCommand.Search) {
                return Files.exists(runOutput.resolve("changes.json"));
            }
            return Files.exists(runOutput.resolve("fix.patch"))
                    || Files.exists(runOutput.resolve("changes.json"))
                    || Files.exists(runOutput.resolve("datatables"));
        }

        public final String requireRunId() {
            if (runId == null) {
                // The message names the search options when this selection checks Search output.
                if (command == RepositoryDirectory.ModCommand.Search) {
                    throw new CommandException("Unable to find the search run to use for this command. Please specify a search run with --search-run or --last-search, or run @|bold " + CommandName.get() + " search|@ first.");
                } else {
                    throw new CommandException("Unable to find the recipe run to use for this command. Please specify a recipe run with --recipe-run or --last-recipe-run.");
                }
            }
            return runId;
        }

        /**
         * The selected run ID, required: same as {@link #requireRunId()}.
         */
        public final String getId() {
            return requireRunId();
        }

        public final @Nullable String getRunId() {
            return runId;
        }

        /**
         * The selected run ID, the form the run command records.
         */
        public final @Nullable String getValue() {
            return runId;
        }

        /**
         * Whether the partition has output from the selected run.
         */
        public final boolean matches(RepositoryDirectory.Partition partition) {
            return hasOutput(partition);
        }

        public final int countDirectories() {
            Set<RepositoryDirectory> repoDirs = new HashSet<>();
            organization.forEachOrganization(org -> {
                for (RepositorySpec<RepositoryDirectory.Partition> repo : org.getRepositories()) {
                    RepositoryDirectory directory = repo.getMaterialized().getDirectory();
                    // Several partitions can share one repository directory; the set counts each
                    // directory once, by the set's equality.
                    if (!repoDirs.contains(directory) && hasOutput(repo.getMaterialized())) {
                        repoDirs.add(directory);
                    }
                }
            });
            return repoDirs.size();
        }

        public final int countWithOutput() {
            // An AtomicInteger serves as a counter the lambda can update, since the lambda cannot
            // assign a local int; unlike countDirectories, this counts partitions.
            AtomicInteger count = new AtomicInteger();
            organization.forEachOrganization(org -> {
                for (RepositorySpec<RepositoryDirectory.Partition> repo : org.getRepositories()) {
                    if (hasOutput(repo.getMaterialized())) {
                        count.getAndIncrement();
                    }
                }
            });
            return count.get();
        }
    }
}
