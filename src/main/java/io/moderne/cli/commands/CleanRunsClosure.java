package io.moderne.cli.commands;

import io.moderne.cli.RepositoryDirectory;
import io.moderne.cli.commands.task.OrganizationWalkingCommand;
import io.moderne.cli.commands.task.RepositoryPartitionTask;
import io.moderne.cli.commands.task.TaskResult;

import java.text.MessageFormat;
import java.util.function.Supplier;

/**
 * The walking action of {@code mod clean runs}: cleans the runs of each partition, keeping the
 * newest ones when {@code --keep} is given.
 */
class CleanRunsClosure extends OrganizationWalkingCommand.OrganizationWalkingAction {
    private final Clean.Runs owner;

    CleanRunsClosure(OrganizationWalkingCommand command, Clean.Runs owner, String label, Supplier<Integer> steps) {
        super(command, label, steps);
        this.owner = owner;
    }

    @Override
    public TaskResult visitPartition(RepositoryPartitionTask task) {
        return runStep(task, bar -> {
            try {
                RepositoryDirectory.Partition partition = task.getRepositorySpec().getMaterialized();
                Clean.Result result = owner.cleanPartition(partition);
                // A partition with nothing removed counts as skipped and does not raise the
                // cleaned count.
                if (result.count() == 0) {
                    return bar.recordSkipped("Nothing to clean");
                }
                owner.cleanedCount.incrementAndGet();
                // The choice pattern selects the noun by count: 1 gives "Cleaned 1 run" and 4
                // gives "Cleaned 4 runs". The kept figure is the size of result.files().
                return bar.recordSuccess(MessageFormat.format(
                        "Cleaned {0,choice,1#1 run|1<{0} runs}, kept {1}", result.count(), result.files().size()));
            } catch (Throwable t) {
                // Any throwable, errors included, is recorded on this partition's bar instead of
                // escaping the step.
                return bar.recordFailed(t);
            }
        });
    }
}
