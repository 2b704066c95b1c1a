/*
 * Runs one named command phase as a tree of InterruptibleRecursiveTask nodes while reporting
 * progress. run prints the header and optional description and builds the root task. It then opens
 * a progress bar sized by stepCount and runs the root directly at parallel level 1, or in a new
 * ForkJoinPool otherwise. Leaf tasks call runStep, which registers them with the progress bars,
 * indents their output, counts them as active and records their outcome. The bar fields are set
 * only inside run, so runStep must be called while run is in progress.
 */
package io.moderne.cli.commands.task;

import io.moderne.cli.commands.Parallel;
import io.moderne.cli.ui.AnimatedProgressBar;
import io.moderne.cli.ui.IndentProgressBar;

import java.util.Collection;
import java.util.Objects;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinWorkerThread;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.function.Supplier;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;

/**
 * The generated constructor takes only the final fields command, name and stepCount.
 */
@RequiredArgsConstructor
public abstract class Action {
    private final MultiTaskCommand command;
    private final String name;
    private @Nullable String description;
    /**
     * Total number of steps for the progress bar; null leaves its maximum unset.
     */
    private final Supplier<@Nullable Integer> stepCount;
    @Getter
    private InterruptibleRecursiveTask rootTask;

    /**
     * Number of tasks currently inside runStep, read by the progress bar through
     * setConcurrentTasks.
     */
    private final AtomicInteger activeTasks = new AtomicInteger();
    /**
     * Gives non-repository tasks unique names, such as "X#1" and "X#2" for two tasks described as
     * "X".
     */
    private final AtomicInteger stepCounter = new AtomicInteger();

    private @Nullable IndentProgressBar progressBar;
    private @Nullable AnimatedProgressBar animatedProgressBar;

    /**
     * Only one text is kept: note, withNote, footer and printAction all delegate here, so the last
     * call wins.
     */
    public final Action describe(String description) {
        this.description = description;
        return this;
    }

    /**
     * Same as {@link #describe(String)}: a note printed under the action's header.
     */
    public final Action note(String note) {
        return describe(note);
    }

    public final Action withNote(String note) {
        return describe(note);
    }

    public final Action footer(String footer) {
        return describe(footer);
    }

    public final Action printAction(String note) {
        return describe(note);
    }

    public abstract InterruptibleRecursiveTask createRootTask();

    /**
     * The step count is the collection size, and each step becomes one subtask sharing the
     * command's termination flag and parallel level.
     */
    public static Action fromSteps(MultiTaskCommand command, String name, Collection<? extends ActionStep> steps) {
        return new Action(command, name, steps::size) {
            @Override
            public final InterruptibleRecursiveTask createRootTask() {
                return ActionStep.create(command.terminated, command.getParallel().level, this, steps);
            }
        };
    }

    public final TaskResult runStep(PrintableStepTask task, Function<TaskProgressBar, TaskResult> taskExecutor) {
        // Register and track this task in the animated progress bar
        String taskName = switch (task) {
            // Repository tasks are named by their repository id path, with no counter suffix.
            case RepositoryPartitionTask r -> r.getRepositorySpec().getId().getPath();
            default -> task.describe() + "#" + stepCounter.incrementAndGet();
        };

        AnimatedProgressBar animatedBar = this.animatedProgressBar;
        if (animatedBar != null && taskName != null) {
            animatedBar.registerTask(taskName);
        }

        // Throws when called outside run, because the bar is assigned only there.
        IndentProgressBar progressBar = Objects.requireNonNull(this.progressBar);
        TaskProgressBar progress = new TaskProgressBar(progressBar, task, taskName);
        if (command.getParallel().level != 1) {
            progress = new ParallelTaskProgressBar(progress, task);
        }

        try {
            activeTasks.incrementAndGet();
            // The visited flag is what countVisited and countErrors count.
            task.setVisited(true);
            progress.printStep(task.describe());
            progress.indent();

            return taskExecutor.apply(progress);
        } finally {
            // Runs even when the executor throws, so indentation, step count and active count stay
            // balanced.
            progress.unindent();
            progress.advanceStep();
            activeTasks.decrementAndGet();

            // Record task outcome and remove from active tasks list
            if (animatedBar != null && taskName != null) {
                // The outcome is FAILED only when an error has been recorded on the task.
                AnimatedProgressBar.TaskOutcome outcome = task.getError() != null
                        ? AnimatedProgressBar.TaskOutcome.FAILED
                        : AnimatedProgressBar.TaskOutcome.SUCCEEDED;
                animatedBar.stepOverall(outcome);
                animatedBar.completeTask(taskName);
            }
        }
    }

    public final void run() {
        if (command.shouldPrint()) {
            command.printAction(name);
        }
        if (description != null) {
            command.spec.commandLine().getOut().println(description + "\n");
        }
        // The root task is rebuilt on each run.
        this.rootTask = createRootTask();

        Parallel parallel = command.getParallel();
        int level = parallel.level;
        // The bar is closed when run returns or throws.
        try (IndentProgressBar progressBar = command.createProgressBar()) {
            progressBar.setConcurrentTasks(activeTasks);
            Integer stepCount = this.stepCount.get();
            if (stepCount != null) {
                progressBar.setMax(stepCount);
                if (stepCount > 1) {
                    progressBar.setMultiTask(true);
                }
            }
            this.progressBar = progressBar;
            this.animatedProgressBar = progressBar.getAnimatedProgressBar();
            if (level == 1) {
                this.rootTask.run();
            } else {
                int parallelism;
                // Examples: level 4 gives 4 threads, 0 the common-pool parallelism, and -2 on 8
                // processors gives 6; the result is never below 2 on this branch.
                if (level > 1) {
                    parallelism = level;
                } else if (level == 0) {
                    parallelism = ForkJoinPool.getCommonPoolParallelism();
                } else {
                    parallelism = Math.max(Runtime.getRuntime().availableProcessors() + level, 2);
                }

                // Each worker thread gets the caller's context class loader, so code run on
                // workers loads classes the same way as the calling thread.
                ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
                ForkJoinPool pool = new ForkJoinPool(parallelism, pool1 -> {
                    ForkJoinWorkerThread forkJoinWorkerThread = ForkJoinPool.defaultForkJoinWorkerThreadFactory.newThread(pool1);
                    forkJoinWorkerThread.setContextClassLoader(classLoader);
                    return forkJoinWorkerThread;
                }, null, false);

                // Blocks until the whole task tree has finished.
                pool.invoke(this.rootTask);
            }
        }
    }
}
