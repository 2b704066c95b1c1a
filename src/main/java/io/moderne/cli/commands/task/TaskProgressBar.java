/*
 * Wraps an IndentProgressBar for one task and forwards output calls to it, running each one under
 * the task id as the AnimatedProgressBar task context when an id was given. The record methods let
 * a step report an outcome in one call: they print an icon-prefixed line, run an optional trace
 * callback and return the TaskResult the walk should act on. Failure records also store the error
 * on the owning task through setError. Canceled records return SKIP_SUBTASKS, while success, skip
 * and failure records return CONTINUE.
 */
package io.moderne.cli.commands.task;

import io.moderne.cli.CommandException;
import io.moderne.cli.trace.Outcome;
import io.moderne.cli.ui.AnimatedProgressBar;
import io.moderne.cli.ui.Hyperlinks;
import io.moderne.cli.ui.Icons;
import io.moderne.cli.ui.IndentProgressBar;
import io.moderne.cli.ui.Links;

import java.nio.file.Path;
import java.util.function.Consumer;

import org.jspecify.annotations.Nullable;
import org.openrewrite.NlsRewrite;

/**
 * A progress bar wrapper tied to an owning {@link InterruptibleRecursiveTask}.
 * When a task id is given, every call to {@link #setExtraMessage}, {@link #intermediateResult},
 * {@link #finish}, {@link #step} or {@link #setMax} sets that id as the
 * {@code AnimatedProgressBar} task context before forwarding to the delegate.
 */
public class TaskProgressBar extends IndentProgressBar implements AutoCloseable {

    private final IndentProgressBar delegate;
    private final InterruptibleRecursiveTask task;
    /**
     * Null means forwarded calls run with no task context set.
     */
    private final @Nullable String taskId;

    public TaskProgressBar(IndentProgressBar delegate, InterruptibleRecursiveTask task) {
        this(delegate, task, null);
    }

    public TaskProgressBar(IndentProgressBar delegate, InterruptibleRecursiveTask task, @Nullable String taskId) {
        super(delegate);
        this.delegate = delegate;
        this.task = task;
        this.taskId = taskId;
    }

    final @Nullable String getTaskId() {
        return taskId;
    }

    /**
     * The finally clears the context even when the forwarded call throws, so the id is not left
     * set after this call.
     */
    private void runWithTaskContext(Runnable action) {
        if (taskId != null) {
            AnimatedProgressBar.setTaskContext(taskId);
            try {
                action.run();
            } finally {
                AnimatedProgressBar.clearTaskContext();
            }
        } else {
            action.run();
        }
    }

    @Override
    public IndentProgressBar setExtraMessage(String extraMessage) {
        runWithTaskContext(() -> delegate.setExtraMessage(extraMessage));
        return this;
    }

    /**
     * @return true once the walk this task belongs to has been told to stop (the shared termination
     * flag is set) or the running thread was interrupted, so a step should not start new work.
     */
    public boolean isCanceled() {
        return task.terminated.get() || Thread.currentThread().isInterrupted();
    }

    public void printInfo(String info) {
        intermediateResult(info);
    }

    public void printStep(String step) {
        intermediateResult(Icons.STEP + " " + step);
    }

    public void printWarning(String warning) {
        intermediateResult(Icons.WARNING + " " + warning);
    }

    public void printSuccess(String success) {
        intermediateResult(Icons.SUCCESS + " " + success);
    }

    public void printFailed(@Nullable Throwable t) {
        // A null throwable prints nothing; otherwise only its message is shown, without the stack.
        if (t != null) {
            printFailed(t.getMessage());
        }
    }

    public TaskResult recordSkipped(@NlsRewrite.DisplayName String message) {
        return recordSkipped(message, () -> {
        });
    }

    public TaskResult recordSkipped(@NlsRewrite.DisplayName String message, Runnable traceAction) {
        // Prints first, then runs the trace action, then reports CONTINUE so the walk goes on past
        // a skip.
        printInfo(message);
        traceAction.run();
        return TaskResult.CONTINUE;
    }

    public TaskResult recordSuccess(@NlsRewrite.DisplayName String message) {
        return recordSuccess(message, () -> {
        });
    }

    public TaskResult recordSuccess(@NlsRewrite.DisplayName String message, Runnable traceAction) {
        printSuccess(message);
        traceAction.run();
        return TaskResult.CONTINUE;
    }

    public TaskResult recordCanceled(@NlsRewrite.DisplayName String message, Consumer<Outcome> outcomeAction) {
        // Cancellation returns SKIP_SUBTASKS, so a RepositoryWalker step ending this way does not
        // join its partition tasks; this variant hands Outcome.Canceled to the consumer for
        // recording.
        intermediateResult(Icons.WARNING + " " + message);
        outcomeAction.accept(Outcome.Canceled);
        return TaskResult.SKIP_SUBTASKS;
    }

    public TaskResult recordCanceled(@NlsRewrite.DisplayName String message, Runnable traceAction) {
        intermediateResult(Icons.WARNING + " " + message);
        traceAction.run();
        return TaskResult.SKIP_SUBTASKS;
    }

    public TaskResult recordFailed(@NlsRewrite.DisplayName String message) {
        return recordFailed(message, () -> {
        });
    }

    public TaskResult recordFailed(@NlsRewrite.DisplayName String message, Runnable traceAction) {
        // Wraps the text in a CommandException that hides stack and cause, then takes the
        // throwable path so the error is stored on the task.
        return recordFailed(CommandException.builder(message).showStack(false).showCause(false).build(), traceAction);
    }

    public TaskResult recordFailed(Throwable t) {
        return recordFailed(t, () -> {
        });
    }

    public TaskResult recordFailed(Throwable t, Runnable traceAction) {
        // The error is stored on the owning task before anything prints, so it is recorded even if
        // printing or the trace action throws.
        task.setError(t);
        printFailed(t);
        traceAction.run();
        return TaskResult.CONTINUE;
    }

    public TaskResult recordFailed(Throwable t, Runnable traceAction, Path commandLog) {
        // Builds a new CommandException from the message and cause of t rather than reusing t; a
        // CommandException also passes on its fix suggestions and its stack, cause and
        // partial-success flags, so the log suggestion can be added.
        CommandException.Builder builder = CommandException.builder(t.getMessage())
                .cause(t.getCause());
        if (t instanceof CommandException e) {
            builder.suggest(e.getFixSuggestions().toArray(new String[0]))
                    .showStack(e.isShowStack())
                    .showCause(e.isShowCause())
                    .partialSuccess(e.isPartialSuccess());
        }
        return recordFailed(builder, traceAction, commandLog);
    }

    public TaskResult recordFailed(CommandException ce) {
        return recordFailed(ce, () -> {
        });
    }

    public TaskResult recordFailed(CommandException ce, Runnable traceAction) {
        task.setError(ce);
        printFailed(ce);
        traceAction.run();
        return TaskResult.CONTINUE;
    }

    public TaskResult recordFailed(CommandException.Builder builder, Path commandLog) {
        return recordFailed(builder, () -> {
        }, commandLog);
    }

    public TaskResult recordFailed(CommandException.Builder builder, Runnable traceAction, Path commandLog) {
        // Adds a suggestion naming the command log, built from a link labelled log with a "log at"
        // text fallback; this changes the caller's builder.
        builder.suggest("View the " + Hyperlinks.linkOrText(new Hyperlinks.Link("log", commandLog), "log at " + Links.link(commandLog)));
        CommandException e = builder.build();
        task.setError(e);
        printFailed(e);
        traceAction.run();
        return TaskResult.CONTINUE;
    }

    public void printFailed(String failure) {
        intermediateResult(Icons.FAILURE + " " + failure);
    }

    // ===== Delegation methods that forward to the underlying IndentProgressBar =====

    @Override
    public IndentProgressBar indent() {
        // Indent changes go straight to the delegate with no task context, and return this so
        // chained calls stay on the wrapper.
        delegate.indent();
        return this;
    }

    @Override
    public IndentProgressBar unindent() {
        delegate.unindent();
        return this;
    }

    @Override
    public IndentProgressBar blankLine() {
        return delegate.blankLine();
    }

    @Override
    public void intermediateResult(@Nullable String message) {
        runWithTaskContext(() -> delegate.intermediateResult(message));
    }

    @Override
    public void finish(String message) {
        runWithTaskContext(() -> delegate.finish(message));
    }

    @Override
    public void step() {
        runWithTaskContext(delegate::step);
    }

    /**
     * Advance the underlying progress bar by one step within this bar's task context.
     */
    void advanceStep() {
        step();
    }

    @Override
    public IndentProgressBar setMax(int max) {
        runWithTaskContext(() -> delegate.setMax(max));
        return this;
    }

}
