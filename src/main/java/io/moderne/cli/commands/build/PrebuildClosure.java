package io.moderne.cli.commands.build;

import io.moderne.cli.commands.task.OrganizationWalkingCommand;
import io.moderne.cli.commands.task.RepositoryPartitionTask;
import io.moderne.cli.commands.task.TaskResult;

import java.util.function.Supplier;

/**
 * The walking action of {@code mod prebuild}: runs the prebuild phase for every repository
 * partition visited.
 */
class PrebuildClosure extends OrganizationWalkingCommand.OrganizationWalkingAction {
    private final Prebuild owner;

    PrebuildClosure(OrganizationWalkingCommand command, Prebuild owner, String label, Supplier<Integer> steps) {
        super(command, label, steps);
        this.owner = owner;
    }

    @Override
    public TaskResult visitPartition(RepositoryPartitionTask task) {
        // All the work, including the prebuilt count, happens in Prebuild. This class only runs it
        // as one step per partition.
        return runStep(task, progressBar -> owner.prebuildRepository(task, progressBar));
    }
}
