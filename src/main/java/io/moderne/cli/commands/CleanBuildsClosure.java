package io.moderne.cli.commands;

import io.moderne.cli.RepositoryDirectory;
import io.moderne.cli.commands.task.OrganizationWalkingCommand;
import io.moderne.cli.commands.task.RepositoryPartitionTask;
import io.moderne.cli.commands.task.TaskResult;

import java.text.MessageFormat;
import java.util.function.Supplier;

/**
 * The walking action of {@code mod clean builds}: cleans the builds of each partition, keeping the
 * newest ones when {@code --keep} is given.
 */
class CleanBuildsClosure extends OrganizationWalkingCommand.OrganizationWalkingAction {
    private final Clean.Builds owner;

    CleanBuildsClosure(OrganizationWalkingCommand command, Clean.Builds owner, String label, Supplier<Integer> steps) {
        super(command, label, steps);
        this.owner = owner;
    }

    @Override
    public TaskResult visitPartition(RepositoryPartitionTask task) {
        return runStep(task, bar -> {
            try {
                RepositoryDirectory.Partition partition = task.getRepositorySpec().getMaterialized();
                Clean.Result result = owner.cleanPartition(partition);
                // A partition where nothing was removed is recorded as skipped and is not added to
                // the cleaned count.
                if (result.count() == 0) {
                    return bar.recordSkipped("Nothing to clean");
                }
                owner.cleanedCount.incrementAndGet();
                // The choice pattern picks the noun by count: 1 gives "Cleaned 1 build" and 3
                // gives "Cleaned 3 builds". The kept figure is the size of result.files().
                return bar.recordSuccess(MessageFormat.format(
                        "Cleaned {0,choice,1#1 build|1<{0} builds}, kept {1}", result.count(), result.files().size()));
            } catch (Throwable t) {
                // Any throwable, errors included, is recorded against this partition's bar rather
                // than escaping the step.
                return bar.recordFailed(t);
            }
        });
    }
}
