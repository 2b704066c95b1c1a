/*
 * Walks one repository that may be split into several partitions. The constructor creates a
 * RepositoryPartitionTask for each partition spec, and those become this task's subtasks. When the
 * step runs, the OrganizationVisitor first visits the whole repository. The partition tasks are
 * then joined unless the visit asked to skip them, and the visitor's visitFinished result is
 * returned. Directory, description and display name are all read from the first partition, so the
 * partition collection must not be empty.
 */
package io.moderne.cli.commands.task;

import io.moderne.cli.RepositoryDirectory;
import io.moderne.cli.ui.SpecRenderer;
import io.moderne.cli.ui.TaskStatus;
import io.moderne.organizations.Organization;
import io.moderne.organizations.RepositoryId;
import io.moderne.organizations.RepositorySpec;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.FieldDefaults;
import lombok.experimental.NonFinal;

import org.jspecify.annotations.Nullable;

@FieldDefaults(makeFinal = true, level = AccessLevel.PRIVATE)
public class RepositoryWalker extends PrintableStepTask {
    @Getter
    Organization<RepositoryDirectory.Partition> organization;
    @Getter
    Collection<RepositorySpec<RepositoryDirectory.Partition>> partitions;
    /**
     * Filled once in the constructor, in the iteration order of partitions, and returned as-is
     * from getSubtasks.
     */
    List<RepositoryPartitionTask> partitionTasks = new ArrayList<>();
    OrganizationVisitor visitor;

    @Setter
    @NonFinal
    SpecRenderer<RepositoryDirectory.Partition> stepFormatter = SpecRenderer.partitionlessPlain;

    /**
     * What kind of work is being done on this repository, set by the command before its step runs.
     */
    @Getter
    @Setter
    @NonFinal
    @Nullable TaskStatus status;

    public RepositoryWalker(AtomicBoolean terminated, @Nullable Integer parallel, Organization<RepositoryDirectory.Partition> organization,
                            Collection<RepositorySpec<RepositoryDirectory.Partition>> partitions, OrganizationVisitor visitor) {
        super(terminated, parallel);
        this.organization = organization;
        this.partitions = partitions;
        for (RepositorySpec<RepositoryDirectory.Partition> spec : partitions) {
            // Every partition task gets the same termination flag and parallelism, so any
            // cancellation check on them reads the same flag as this walker.
            partitionTasks.add(new RepositoryPartitionTask(terminated, parallel, organization, spec, visitor));
        }
        this.visitor = visitor;
    }

    @Override
    protected final List<? extends InterruptibleRecursiveTask> getSubtasks() {
        return partitionTasks;
    }

    public final RepositoryDirectory getDirectory() {
        // Takes the directory from the first spec's materialized partition; the iterator throws
        // NoSuchElementException when partitions is empty.
        return partitions.iterator().next().getMaterialized().getDirectory();
    }

    /**
     * Same as {@link #getDirectory()}.
     */
    public final RepositoryDirectory getRepositoryDirectory() {
        return getDirectory();
    }

    public final RepositorySpec<RepositoryDirectory.Partition> getFirstSpec() {
        return partitions.iterator().next();
    }


    @Override
    @SuppressWarnings("unchecked")
    public final <TT extends InterruptibleRecursiveTask> @Nullable TT findTask(Class<TT> taskType) {
        // Only a lookup for RepositoryWalker gets the error check; any other type, and a walker
        // with no errors anywhere, falls through to the superclass search.
        if (taskType.equals(RepositoryWalker.class)) {
            // this walker stands for itself and all of its partitions when any of them failed
            if (getError() != null) {
                return (TT) this;
            }
            for (RepositoryPartitionTask task : partitionTasks) {
                if (task.getError() != null) {
                    return (TT) this;
                }
            }
        }
        return super.findTask(taskType);
    }

    @Override
    public final TaskResult runTask() {
        TaskResult result = visitor.visitRepository(this);
        // TERMINATE from the repository visit returns at once, without joining partitions or
        // calling visitFinished.
        if (result == TaskResult.TERMINATE) {
            return TaskResult.TERMINATE;
        }
        // SKIP_SUBTASKS skips the join but still reaches visitFinished, while a true result from
        // joinForks ends the walk with TERMINATE instead.
        if (result != TaskResult.SKIP_SUBTASKS && joinForks(partitionTasks)) {
            return TaskResult.TERMINATE;
        }
        return visitor.visitFinished();
    }

    @Override
    public String toString() {
        RepositorySpec<RepositoryDirectory.Partition> spec = getFirstSpec();
        // Uses the id without its partition, and a null branch prints as detached: path org/repo
        // with no branch gives org/repo@detached.
        RepositoryId id = spec.getId().withoutPartition();
        return id.getPath() + "@" + Optional.ofNullable(id.getBranch()).orElse("detached");
    }

    @Override
    public final String describe() {
        return stepFormatter.toAnsi(partitionTasks.getFirst().getRepositorySpec());
    }

}
