/*
 * Records each visited partition on the owning ListRepositories, adding its id and its description
 * to two shared lists. It then marks the step done with a message that links the partition's root
 * directory, followed by either a link to the latest build directory or a note that it was never
 * built.
 */
package io.moderne.cli.commands;

import io.moderne.cli.BuildOutput;
import io.moderne.cli.RepositoryDirectory;
import io.moderne.cli.commands.task.OrganizationWalkingCommand;
import io.moderne.cli.commands.task.RepositoryPartitionTask;
import io.moderne.cli.commands.task.TaskResult;
import io.moderne.cli.ui.Links;
import io.moderne.organizations.RepositorySpec;

import java.util.function.Supplier;

/**
 * The walking action of {@code mod list}: records every partition for the JSON listing and, in
 * text mode, shows where it is on disk and its latest build.
 */
class ListRepositoriesClosure extends OrganizationWalkingCommand.OrganizationWalkingAction {
    private final ListRepositories owner;

    ListRepositoriesClosure(OrganizationWalkingCommand command, ListRepositories owner, String label, Supplier<Integer> steps) {
        super(command, label, steps);
        this.owner = owner;
    }

    @Override
    public TaskResult visitPartition(RepositoryPartitionTask task) {
        return runStep(task, bar -> {
            RepositorySpec<RepositoryDirectory.Partition> spec = task.getRepositorySpec();
            // Holding the owner's lock while both adds run keeps each id and its listing entry
            // together, so concurrent visits that also lock the owner cannot interleave them and
            // the two lists keep matching positions.
            synchronized (owner) {
                owner.repositoryIds.add(spec.getId());
                owner.listing.add(ListRepositories.describeRepository(spec));
            }
            BuildOutput lastBuild = spec.getMaterialized().latestBuild();
            return bar.recordSuccess(Links.link(spec.getMaterialized().getDirectory().getRootDir()) +
                                     (lastBuild == null ? " (not built)" : " (last built " + Links.link(lastBuild.getDirectory()) + ")"));
        });
    }
}
