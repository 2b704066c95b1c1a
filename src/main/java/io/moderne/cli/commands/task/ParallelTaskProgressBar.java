/*
 * Wraps a shared progress bar for one task that may run alongside others. Layout calls (indent,
 * unindent, blank lines, intermediate results) are queued in this instance instead of reaching the
 * shared bar. advanceStep replays the queue in order and then steps the bar, all while holding one
 * lock shared by every instance, so one task's output lands together. step, setMax and
 * setExtraMessage go straight to the shared bar, inside the task's context when it has a task id.
 */
package io.moderne.cli.commands.task;

import io.moderne.cli.ui.AnimatedProgressBar;
import io.moderne.cli.ui.IndentProgressBar;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.jspecify.annotations.Nullable;

class ParallelTaskProgressBar extends TaskProgressBar implements AutoCloseable {
    /**
     * The lock is static, so replays from all instances are serialized against each other.
     */
    private static final ReentrantLock eventLock = new ReentrantLock();
    /**
     * Pending layout events in call order, emptied by each advanceStep.
     */
    private final List<Event> events = new ArrayList<>();
    private final TaskProgressBar delegate;

    @SuppressWarnings("DataFlowIssue")
    public ParallelTaskProgressBar(TaskProgressBar bar, InterruptibleRecursiveTask task) {
        super(bar, task, bar.getTaskId());
        this.delegate = bar;
    }

    @Override
    public IndentProgressBar indent() {
        this.events.add(Event.indent);
        return this;
    }

    @Override
    public IndentProgressBar unindent() {
        this.events.add(Event.unindent);
        return this;
    }

    @Override
    public IndentProgressBar blankLine() {
        this.events.add(Event.blankLine);
        return this;
    }

    @Override
    public void intermediateResult(@Nullable String message) {
        // Null messages are dropped and never queued.
        if (message == null) {
            return;
        }
        this.events.add(new Event(EventType.IntermediateResult, message));
    }

    @Override
    public IndentProgressBar setExtraMessage(String extraMessage) {
        String taskId = getTaskId();
        if (taskId != null) {
            // The context is cleared in finally, so it does not linger on this thread after the
            // delegate call, even when that call throws.
            AnimatedProgressBar.setTaskContext(taskId);
            try {
                return delegate.setExtraMessage(extraMessage);
            } finally {
                AnimatedProgressBar.clearTaskContext();
            }
        }
        return delegate.setExtraMessage(extraMessage);
    }

    @Override
    public void step() {
        // set up the task context for the progress bar update
        String taskId = getTaskId();
        if (taskId != null) {
            AnimatedProgressBar.setTaskContext(taskId);
        }
        try {
            this.delegate.step();
        } finally {
            if (taskId != null) {
                AnimatedProgressBar.clearTaskContext();
            }
        }
    }

    @Override
    final void advanceStep() {
        eventLock.lock();
        try {
            String taskId = getTaskId();
            if (taskId != null) {
                AnimatedProgressBar.setTaskContext(taskId);
            }
            try {
                // Half indents and half unindents replay as full ones.
                this.events.forEach(event -> {
                    switch (event.getEventType()) {
                        case HalfIndent:
                        case Indent:
                            delegate.indent();
                            break;
                        case HalfUnindent:
                        case Unindent:
                            delegate.unindent();
                            break;
                        case BlankLine:
                            delegate.blankLine();
                            break;
                        case IntermediateResult:
                            delegate.intermediateResult(event.getMessage());
                            break;
                        default:
                            break;
                    }
                });

                // Cleared after replay so the next advanceStep does not repeat these events.
                this.events.clear();

                this.delegate.step();
            } finally {
                if (taskId != null) {
                    AnimatedProgressBar.clearTaskContext();
                }
            }
        } finally {
            eventLock.unlock();
        }
    }

    @Override
    public IndentProgressBar setMax(int max) {
        String taskId = getTaskId();
        if (taskId != null) {
            AnimatedProgressBar.setTaskContext(taskId);
            try {
                return delegate.setMax(max);
            } finally {
                AnimatedProgressBar.clearTaskContext();
            }
        }
        return delegate.setMax(max);
    }
}
