/*
 * Wraps another ProgressBar and puts four spaces per indent level before each intermediate
 * message; every other call passes straight to the wrapped bar. Bars can wrap each other, so the
 * cancel state and the animated bar are found by walking down the chain of wrapped
 * IndentProgressBars. indent() and unindent() change a level shared by all later messages.
 */
package io.moderne.cli.ui;

import lombok.RequiredArgsConstructor;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.jspecify.annotations.Nullable;
import org.openrewrite.internal.StringUtils;
import org.openrewrite.polyglot.ProgressBar;

/**
 * The generated constructor takes only the delegate, leaving indent at zero and canceled null.
 */
@RequiredArgsConstructor
public class IndentProgressBar implements ProgressBar {

    private final ProgressBar delegate;
    /**
     * Number of four-space units put before each intermediate message; unindent keeps it at zero
     * or above.
     */
    private int indent;
    /**
     * When null, isCanceled defers to the wrapped bar.
     */
    private @Nullable BooleanSupplier canceled;

    /**
     * @param canceled tells whether the work this bar reports on was canceled (e.g. by a watchdog).
     */
    public IndentProgressBar(ProgressBar delegate, BooleanSupplier canceled) {
        this(delegate);
        this.canceled = canceled;
    }

    /**
     * Whether the work was canceled, as told by the supplier given at construction or by the bar
     * this one wraps.
     */
    public boolean isCanceled() {
        if (canceled != null) {
            return canceled.getAsBoolean();
        }
        // With no supplier, the answer comes from a wrapped IndentProgressBar, recursing down the
        // chain; any other delegate counts as not canceled.
        return delegate instanceof IndentProgressBar indentBar && indentBar.isCanceled();
    }

    public IndentProgressBar indent() {
        this.indent++;
        return this;
    }

    public IndentProgressBar unindent() {
        this.indent = Math.max(0, this.indent - 1);
        return this;
    }

    /**
     * The animated bar underneath, when there is one; only it tracks tasks and concurrency.
     */
    public @Nullable AnimatedProgressBar getAnimatedProgressBar() {
        if (delegate instanceof AnimatedProgressBar animated) {
            return animated;
        }
        // Walks down nested indent bars; when the chain ends in another kind of bar this returns
        // null, and setConcurrentTasks and setMultiTask then do nothing.
        return delegate instanceof IndentProgressBar indentBar ? indentBar.getAnimatedProgressBar() : null;
    }

    public void setConcurrentTasks(AtomicInteger concurrentTasks) {
        AnimatedProgressBar animated = getAnimatedProgressBar();
        if (animated != null) {
            animated.setConcurrentTasks(concurrentTasks);
        }
    }

    public void setMultiTask(boolean multiTask) {
        AnimatedProgressBar animated = getAnimatedProgressBar();
        if (animated != null) {
            animated.setMultiTask(multiTask);
        }
    }

    public IndentProgressBar blankLine() {
        // Goes straight to the delegate, so no indent is added.
        delegate.intermediateResult(" ");
        return this;
    }

    @Override
    public void intermediateResult(@Nullable String message) {
        // At indent 2, "done" becomes eight spaces then "done"; a null message shows as "null"
        // after the padding.
        delegate.intermediateResult(StringUtils.repeat("    ", indent) + message);
    }

    @Override
    public void finish(String message) {
        // Finish messages are passed on with no indent.
        delegate.finish(message);
    }

    @Override
    public void close() {
        delegate.close();
    }

    @Override
    public void step() {
        delegate.step();
    }

    @Override
    public IndentProgressBar setExtraMessage(String extraMessage) {
        delegate.setExtraMessage(extraMessage);
        return this;
    }

    @Override
    public IndentProgressBar setMax(int max) {
        delegate.setMax(max);
        return this;
    }
}
