/*
 * A named unit of work for an Action. create wraps a collection of steps into a root task whose
 * subtasks are one Task per step, each running its step inside Action.runStep to get progress
 * output.
 */
package io.moderne.cli.commands.task;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jspecify.annotations.Nullable;

public interface ActionStep {
    TaskResult run(TaskProgressBar progressBar);

    String getName();

    static InterruptibleRecursiveTask create(AtomicBoolean terminated, @Nullable Integer parallel, Action action, Collection<? extends ActionStep> steps) {
        return new InterruptibleRecursiveTask(terminated, parallel) {
            // Built once, so getSubtasks returns the same Task instances each time; countVisited,
            // countErrors and findTask rely on this to see their flags and errors.
            private final List<ActionStep.Task> tasks = steps.stream()
                    .map(step -> new ActionStep.Task(terminated, parallel, action, step))
                    .toList();

            @Override
            public final List<ActionStep.Task> getSubtasks() {
                return tasks;
            }
        };
    }

    class Task extends PrintableStepTask {
        private final Action action;
        private final ActionStep step;

        public Task(AtomicBoolean terminated, @Nullable Integer parallel, Action action, ActionStep step) {
            super(terminated, parallel);
            this.action = action;
            this.step = step;
        }

        @Override
        public final TaskResult runTask() {
            // step::run runs inside Action.runStep, so each step gets progress tracking.
            return action.runStep(this, step::run);
        }

        @Override
        public final String describe() {
            return step.getName();
        }

        @Override
        public String toString() {
            return describe();
        }
    }
}
