package io.moderne.cli.commands.task;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.RecursiveTask;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;

import org.jspecify.annotations.Nullable;

/**
 * A {@link RecursiveTask} that passes a shared termination signal down the task hierarchy, so that the
 * hierarchy can be terminated gracefully while failures recorded on individual tasks can still be traced.
 */
@RequiredArgsConstructor
public abstract class InterruptibleRecursiveTask extends RecursiveTask<TaskResult> {
    /**
     * Shared by the whole hierarchy; once it is set, every task that has not started returns
     * SKIP_SUBTASKS.
     */
    protected final AtomicBoolean terminated;
    protected final @Nullable Integer parallel;

    @Setter
    @Getter
    private @Nullable Throwable error;

    @Setter
    private boolean visited;

    public final TaskResult run() {
        // Checked only before the task starts; a task already running is not interrupted.
        if (terminated.get()) {
            return TaskResult.SKIP_SUBTASKS;
        }
        return runTask();
    }

    /**
     * By default this runs all subtasks and reports TERMINATE if any of them set the shared flag.
     */
    public TaskResult runTask() {
        if(joinForks(getSubtasks())) {
            return TaskResult.TERMINATE;
        }
        return TaskResult.CONTINUE;
    }

    protected List<? extends InterruptibleRecursiveTask> getSubtasks() {
        return List.of();
    }

    public int countVisited() {
        InterruptibleRecursiveTask task = this;
        // Walks the full subtree on every call; getSubtasks may create a new list each time.
        return (task.visited ? 1 : 0) + task.getSubtasks().stream()
                .map(InterruptibleRecursiveTask::countVisited)
                .reduce(0, Integer::sum);
    }

    public int countErrors() {
        InterruptibleRecursiveTask task = this;
        // Only errors on visited tasks count, so a task that never ran is not counted as failed.
        return (task.visited && task.error != null ? 1 : 0) + task.getSubtasks().stream()
                .map(InterruptibleRecursiveTask::countErrors)
                .reduce(0, Integer::sum);
    }

    @SuppressWarnings("unchecked")
    public <TT extends InterruptibleRecursiveTask> @Nullable TT findTask(Class<TT> taskType) {
        // Returns the first failed task of the given type, checking this task before its subtasks
        // in depth-first order.
        if(error != null && taskType.isAssignableFrom(getClass())) {
            return (TT) this;
        }
        return getSubtasks().stream()
            .map(t -> t.findTask(taskType))
            .filter(Objects::nonNull)
            .findFirst()
            .orElse(null);
    }

    @Override
    public TaskResult compute() {
        return run();
    }

    /// **Executes the given list of subtasks** either sequentially or in parallel
    /// based on the configured parallelism.
    ///
    /// **Execution Modes:**
    /// - **Sequential** (parallelism is null or 1): Tasks run one-by-one in the calling thread
    /// - **Parallel** (any other parallelism): Tasks submitted to Fork/Join Framework
    ///
    /// @param forks List of subtasks to execute
    /// @return {@code true} if the shared termination flag is set after running the subtasks
    protected final boolean joinForks(List<? extends InterruptibleRecursiveTask> forks) {
        if (parallel == null || parallel == 1) {
            for (InterruptibleRecursiveTask task : forks) {
                TaskResult r = task.run();
                // In sequential mode, later siblings see the flag and skip themselves through
                // run().
                if (r == TaskResult.TERMINATE) {
                    terminated.set(true);
                }
            }
        } else if (!forks.isEmpty()) {
            invokeAll(forks);
            for (InterruptibleRecursiveTask task : forks) {
                if (task.join() == TaskResult.TERMINATE) {
                    terminated.set(true);
                }
            }
        }
        return terminated.get();
    }

}
