package io.moderne.cli.ui;

import io.moderne.cli.utils.DurationUtils;

import java.io.PrintWriter;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.fusesource.jansi.Ansi;
import org.jspecify.annotations.Nullable;
import org.openrewrite.polyglot.ProgressBar;

/**
 * The progress bar of an interactive terminal. Result lines scroll up as usual, and the last line of
 * the terminal is a status line that is redrawn in place about ten times a second: a spinner, the
 * overall progress, the failures so far, the elapsed time and what the running tasks are doing.
 * <p>
 * Tasks that run in parallel report through the same bar. The thread working on a task marks itself
 * with {@link #setTaskContext(String)}, so the bar knows which task an extra message or a step belongs
 * to; without a task context they belong to the bar as a whole.
 */
public class AnimatedProgressBar implements ProgressBar {

    public enum TaskOutcome {
        SUCCEEDED,
        FAILED
    }

    private static final String[] SPINNER = {"\u280b", "\u2819", "\u2839", "\u2838", "\u283c", "\u2834", "\u2826", "\u2827", "\u2807", "\u280f"};
    private static final int BAR_WIDTH = 20;
    /**
     * Static and per thread, so each worker thread marks its own task, and the mark applies to
     * every bar.
     */
    private static final ThreadLocal<@Nullable String> TASK_CONTEXT = new ThreadLocal<>();

    /**
     * One animator thread serves every bar. It is a daemon so it never keeps the JVM alive on its
     * own.
     */
    private static final ScheduledExecutorService ANIMATOR = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = Executors.defaultThreadFactory().newThread(runnable);
        thread.setName("animated-progress-bar");
        thread.setDaemon(true);
        return thread;
    });

    private final PrintWriter out;
    private final long startNanos = System.nanoTime();
    /**
     * Insertion order makes the status line list tasks in the order they were registered.
     * Single-task mode shows the first of them that has a message.
     */
    private final Map<String, TaskState> tasks = new LinkedHashMap<>();
    private final ScheduledFuture<?> animation;

    private @Nullable String extraMessage;
    private @Nullable AtomicInteger concurrentTasks;
    private boolean multiTask;
    /**
     * -1 means no total is known. The bar is only drawn when max is above zero.
     */
    private int max = -1;
    private int step;
    private int failed;
    private int frame;
    private boolean statusShown;
    private boolean finished;

    public AnimatedProgressBar(PrintWriter out) {
        this.out = out;
        // Ticks run on the animator thread; animate is synchronized with every other method that
        // touches the state.
        this.animation = ANIMATOR.scheduleAtFixedRate(this::animate, 100, 100, TimeUnit.MILLISECONDS);
    }

    /**
     * Marks the current thread as working on the task, until {@link #clearTaskContext()}.
     */
    public static void setTaskContext(String taskId) {
        TASK_CONTEXT.set(taskId);
    }

    public static void clearTaskContext() {
        TASK_CONTEXT.remove();
    }

    public synchronized void registerTask(String taskId) {
        // Registering an id again keeps its existing state.
        tasks.putIfAbsent(taskId, new TaskState());
    }

    public synchronized void completeTask(String taskId) {
        // Once a task is removed, calls from a thread still marked with it fall through to the bar
        // as a whole, because currentTask no longer finds it.
        tasks.remove(taskId);
        redraw();
    }

    /**
     * One task of the whole is done, with the given outcome.
     */
    public synchronized void stepOverall(TaskOutcome outcome) {
        step++;
        if (outcome == TaskOutcome.FAILED) {
            failed++;
        }
        redraw();
    }

    public synchronized void setConcurrentTasks(AtomicInteger concurrentTasks) {
        this.concurrentTasks = concurrentTasks;
    }

    /**
     * With several tasks the status line names what each running task is doing.
     */
    public synchronized void setMultiTask(boolean multiTask) {
        this.multiTask = multiTask;
    }

    @Override
    public synchronized void intermediateResult(@Nullable String message) {
        // After finish, messages are dropped, so nothing is printed below the final output.
        if (message == null || finished) {
            return;
        }
        // The status line is cleared first, the message then scrolls up as a normal line, and the
        // status line is drawn again beneath it.
        clearStatus();
        out.println(message);
        drawStatus();
    }

    @Override
    public synchronized void finish(String message) {
        if (finished) {
            return;
        }
        finished = true;
        // A tick that is already running is not interrupted. It waits for the lock and then sees
        // finished.
        animation.cancel(false);
        clearStatus();
        out.flush();
    }

    @Override
    public void close() {
        finish("Done");
    }

    /**
     * Within a task context this advances that task's own progress; otherwise the whole.
     */
    @Override
    public synchronized void step() {
        // No redraw here; the new count shows on the next animation tick.
        TaskState task = currentTask();
        if (task != null) {
            task.step++;
        } else {
            step++;
        }
    }

    @Override
    public synchronized ProgressBar setExtraMessage(String extraMessage) {
        TaskState task = currentTask();
        if (task != null) {
            task.message = extraMessage;
        } else {
            this.extraMessage = extraMessage;
        }
        return this;
    }

    @Override
    public synchronized ProgressBar setMax(int max) {
        TaskState task = currentTask();
        if (task != null) {
            task.max = max;
        } else {
            this.max = max;
        }
        return this;
    }

    private @Nullable TaskState currentTask() {
        String taskId = TASK_CONTEXT.get();
        return taskId == null ? null : tasks.get(taskId);
    }

    private synchronized void animate() {
        if (!finished) {
            // Cycles 0..9 over the spinner frames.
            frame = (frame + 1) % SPINNER.length;
            redraw();
        }
    }

    private void redraw() {
        if (finished) {
            return;
        }
        clearStatus();
        drawStatus();
    }

    private void clearStatus() {
        if (statusShown) {
            // Carriage return plus erase-line only works because drawStatus prints without a
            // newline, so the status line is still the current line.
            out.print(Ansi.ansi().a('\r').eraseLine(Ansi.Erase.ALL));
            statusShown = false;
        }
    }

    private void drawStatus() {
        if (finished) {
            return;
        }
        out.print(statusLine());
        out.flush();
        statusShown = true;
    }

    String statusLine() {
        StringBuilder line = new StringBuilder();
        line.append(ModerneColors.Purple.highlight(SPINNER[frame])).append(' ');
        if (max > 0) {
            // The product is computed in long so a large step cannot overflow. Steps beyond max
            // are clamped to a full bar, e.g. step 7 of 10 fills 14 of 20 cells.
            int filled = (int) ((long) Math.min(step, max) * BAR_WIDTH / max);
            line.append('[').append("=".repeat(filled)).append(" ".repeat(BAR_WIDTH - filled)).append("] ")
                    .append(Math.min(step, max)).append('/').append(max);
        }
        if (failed > 0) {
            line.append(' ').append(ModerneColors.Red.highlight("(" + failed + " failed)"));
        }
        line.append(' ').append(ModerneColors.Grey.highlight(DurationUtils.formatDuration(
                Duration.ofSeconds(Duration.ofNanos(System.nanoTime() - startNanos).toSeconds()))));
        // The running count is only shown when more than one task runs.
        if (concurrentTasks != null && concurrentTasks.get() > 1) {
            line.append(ModerneColors.Grey.highlight(" \u00b7 " + concurrentTasks.get() + " running"));
        }
        if (extraMessage != null) {
            line.append(' ').append(extraMessage);
        }
        // With several tasks each message is prefixed by its task id; otherwise only the first
        // task message is shown, without an id.
        if (multiTask) {
            for (Map.Entry<String, TaskState> task : tasks.entrySet()) {
                if (task.getValue().message != null) {
                    line.append(ModerneColors.Grey.highlight(" \u00b7 ")).append(task.getKey()).append(": ")
                            .append(task.getValue().message);
                }
            }
        } else {
            tasks.values().stream().filter(t -> t.message != null).findFirst()
                    .ifPresent(t -> line.append(' ').append(t.message));
        }
        return line.toString();
    }

    private static class TaskState {
        @Nullable String message;
        int max = -1;
        int step;
    }
}
