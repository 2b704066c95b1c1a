/*
 * Reports progress as plain log lines instead of redrawing a bar: each render prints one line with
 * the percent (once a max is set), the elapsed time and the pending message, then clears that
 * message so it is printed only once. One scheduler, shared by all instances, re-renders every ten
 * seconds until finish runs. setExtraMessage throttles output, counting suppressed messages and
 * appending that count to the next printed line. close finishes with "Done" and cancels the
 * refresh task.
 */
package io.moderne.cli.ui;

import io.moderne.cli.utils.DurationUtils;

import java.io.PrintWriter;
import java.time.Duration;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.fusesource.jansi.Ansi;
import org.openrewrite.internal.StringUtils;
import org.openrewrite.internal.lang.Nullable;
import org.openrewrite.polyglot.ProgressBar;

public final class LogProgressBar implements ProgressBar {

    /**
     * Static, so a single thread named progress-bar drives the refresh of every instance.
     */
    private static final ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1, runnable -> {
        Thread thread = Executors.defaultThreadFactory().newThread(runnable);
        thread.setName("progress-bar");
        return thread;
    });

    private final PrintWriter writer;

    private final long startNanos = System.nanoTime();

    private @Nullable String message;

    private @Nullable Long lastExtraMessageNanos;

    private @Nullable Integer skippedUpdates;

    private int max = -1;

    private int step;

    private boolean finished;
    private final ScheduledFuture<?> refreshTask;

    {
        // The first run fires at once, but render prints nothing until a message is pending.
        refreshTask = executor.scheduleAtFixedRate(() -> {
            if (!finished) {
                render();
            }
        }, 0, 10, TimeUnit.SECONDS);
    }

    @Override
    public final void intermediateResult(@Nullable String message) {
        this.message = message;
        this.lastExtraMessageNanos = null;
        render();
    }

    @Override
    public final void finish(String message) {
        if (!finished) {
            this.skippedUpdates = null;
            this.finished = true;
            // Forcing step to max makes the final line read 100% when a max was set.
            this.step = max;
            this.message = message;
            render();
        }
    }

    @Override
    public final void step() {
        step++;
    }

    private void render() {
        if (message != null) {
            // The cast truncates, so step 3 of max 8 gives 0.375 and shows as 37%.
            int percent = (int) (progressFraction() * 100.0);
            String elapsedText = "(" + DurationUtils.formatDuration(elapsed()) + ")";
            // The elapsed text is padded to eight characters so that messages line up across
            // lines.
            writer.println(Ansi.ansi().a(max < 0 ? "" : String.format("%3d%% ", percent)).
                    a(elapsedText + StringUtils.repeat(" ", Math.max(0, 8 - elapsedText.length())) + " ").
                    a(message).
                    a(skippedUpdates == null ? "" : " (" + skippedUpdates + " other updates not logged)")
                    .toString());
            // Clearing the message stops the periodic refresh from printing the same line again.
            skippedUpdates = null;
            message = null;
        }
    }

    @Override
    public final ProgressBar setExtraMessage(String extraMessage) {
        this.message = extraMessage;
        // Messages arriving within 10 seconds of the previous one are only counted, not logged
        if (lastExtraMessageNanos == null ||
                Duration.ofNanos(System.nanoTime() - lastExtraMessageNanos).getSeconds() > 10) {
            render();
        } else if (this.skippedUpdates == null) {
            this.skippedUpdates = 1;
        } else {
            this.skippedUpdates++;
        }
        // This is updated even for skipped messages, so the gap is measured from the last call,
        // not from the last printed line.
        lastExtraMessageNanos = System.nanoTime();
        return this;
    }

    @Override
    public final ProgressBar setMax(int max) {
        this.max = max;
        return this;
    }

    @Override
    public final void close() {
        finish("Done");
        refreshTask.cancel(true);
    }

    private double progressFraction() {
        // max starts at -1, so until setMax is called the fraction stays 0.
        if (max <= 0) {
            return 0.0;
        } else if (step > max) {
            return 1.0;
        }
        return (double) step / max;
    }

    private Duration elapsed() {
        return Duration.ofNanos(System.nanoTime() - startNanos);
    }

    public LogProgressBar(PrintWriter out) {
        writer = out;
    }
}
