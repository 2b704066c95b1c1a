/*
 * A recursive task that can render itself as a display string, the form used when failures name
 * the task that failed.
 */
package io.moderne.cli.commands.task;

import java.util.concurrent.atomic.AtomicBoolean;

import org.jspecify.annotations.Nullable;

public abstract class PrintableStepTask extends InterruptibleRecursiveTask {

    public PrintableStepTask(AtomicBoolean terminated, @Nullable Integer parallel) {
        super(terminated, parallel);
    }

    public abstract String describe();
}
