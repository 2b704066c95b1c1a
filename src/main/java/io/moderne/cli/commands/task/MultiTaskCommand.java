/*
 * Runs a command as an ordered list of actions, then turns their outcome into a printed summary or
 * a thrown CommandException. Subclasses register action suppliers. run() calls prepare(), then
 * resolves each supplier in registration order, runs every non-null action and records it in
 * executedActions, and finally asks complete() for a Completion. The failure helpers
 * (countFailures, findErroredTask, createFailure, buildFailure) read only executedActions, so they
 * report nothing until actions have run; complete() is the first point where all of them have.
 * Completion and its Builder carry the finish message, next-step lines and an optional exception
 * builder back to run().
 */
package io.moderne.cli.commands.task;

import io.moderne.cli.CommandException;
import io.moderne.cli.commands.Parallel;
import io.moderne.cli.commands.StandardCommand;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;
import java.util.stream.Stream;

import lombok.Value;

import org.fusesource.jansi.Ansi;
import org.jspecify.annotations.Nullable;
import org.openrewrite.NlsRewrite;

/**
 * Base for commands that run a series of actions and then report how they completed.
 */
public abstract class MultiTaskCommand extends StandardCommand {
    /**
     * Suppliers are resolved lazily, one at a time inside run(), so a supplier can depend on what
     * earlier actions did. A supplier that returns null is skipped and never recorded.
     */
    private final List<Supplier<@Nullable Action>> actionSuppliers = new ArrayList<>();
    /**
     * Holds only the actions that actually ran, in run order; it is the sole source for failure
     * and task counts.
     */
    private List<Action> executedActions = new ArrayList<>();

    /**
     * Stop flag shared with every walker task an OrganizationWalkingAction builds, so all of those
     * tasks observe the same termination.
     */
    final AtomicBoolean terminated = new AtomicBoolean();

    /**
     * Returns a fresh Parallel at level 1 on each call.
     */
    public Parallel createParallel() {
        var parallel = new Parallel();
        parallel.level = 1;
        return parallel;
    }

    /**
     * The parallelism the actions run with; commands with a {@code --parallel} option override
     * this to return it.
     */
    public Parallel getParallel() {
        return createParallel();
    }

    public final void addActionSupplier(Supplier<@Nullable Action> actionSupplier) {
        actionSuppliers.add(actionSupplier);
    }

    /**
     * The step supplier is called only when run() reaches this entry. An empty step collection
     * yields null, so the label produces no action and no output.
     */
    public final void addLazyAction(String label, Supplier<Collection<? extends ActionStep>> stepSupplier) {
        actionSuppliers.add(() -> {
            var steps = stepSupplier.get();
            if (steps.isEmpty()) {
                return null;
            }
            return Action.fromSteps(this, label, steps);
        });
    }

    /**
     * The action is already built, since its constructor loads the organization, so registering it
     * just wraps the same instance in a supplier.
     */
    public final Action addWalkingAction(OrganizationWalkingCommand.OrganizationWalkingAction action) {
        addActionSupplier(() -> action);
        return action;
    }

    /**
     * toList() drains the stream here, at registration, not when the action runs.
     */
    public final Action addAction(String label, Stream<? extends ActionStep> stepSupplier) {
        return addAction(label, stepSupplier.toList());
    }

    /**
     * The Action is built now but runs only in run(); the returned reference lets callers inspect
     * it afterwards.
     */
    public final Action addAction(String label, Collection<? extends ActionStep> stepSupplier) {
        Action action = Action.fromSteps(this, label, stepSupplier);
        actionSuppliers.add(() -> action);
        return action;
    }

    /**
     * Hook called before any supplier is resolved; the default does nothing.
     */
    protected void prepare() {
    }

    /**
     * Called once after every action has run, so executedActions is complete when the subclass
     * builds its Completion.
     */
    protected abstract Completion complete();

    @Override
    public final void run() {
        prepare();

        // Suppliers are resolved and run strictly in sequence, so a later supplier sees the side
        // effects of all earlier actions.
        for (Supplier<@Nullable Action> actionSupplier : actionSuppliers) {
            @Nullable Action action = actionSupplier.get();
            if (action == null) {
                continue;
            }
            action.run();
            executedActions.add(action);
        }

        Completion completion = complete();

        // When printing is off, only the finish message and next steps are left out; a failure in
        // the completion is thrown either way.
        if (shouldPrint()) {
            // A null finish message prints as "Done", preceded by a blank line.
            String finishMessage = Optional.ofNullable(completion.getFinishMessage()).orElse("Done");
            spec.commandLine().getOut().println("\n" + finishMessage);
            printNextStepsList(completion.getNextSteps());
        }

        // Both failures and tasks are summed over the root task of each executed action; tasks
        // counts every visited task, not just the failed ones.
        int failures = countFailures();
        int tasks = executedActions.stream()
                .mapToInt(action -> action.getRootTask().countVisited())
                .sum();

        if (completion.getEx() != null) {
            // Example: 5 visited tasks with 2 failures gives partialSuccess true, while 3 failures
            // out of 3 tasks, or 0 tasks visited, gives false. The cause is the error of the first
            // errored task, and is set only when some task failed.
            throw completion.getEx()
                    // marking this as a partial success if there was at least one successful task
                    .partialSuccess(tasks > 0 && failures < tasks)
                    // specifying the error of the errored task as a cause
                    .cause(failures > 0 ? findErroredTask().getError() : null)
                    .showStack(false)
                    .showCause(true)
                    .build();
        }
    }

    /**
     * Sum of the error counts over the root tasks of executed actions; this is 0 before run() has
     * executed anything.
     */
    public final int countFailures() {
        return executedActions.stream()
                .mapToInt(action -> action.getRootTask().countErrors())
                .sum();
    }

    /**
     * Find the first errored task among the executed actions.
     *
     * @return a task that failed
     */
    public final PrintableStepTask findErroredTask() {
        // Searches actions in run order and returns the first match from the first action that has
        // one. When nothing is found it throws IllegalStateException, so callers check
        // countFailures() first, as run() does.
        for (Action action : executedActions) {
            var task = action.getRootTask();
            var errored = task.findTask(PrintableStepTask.class);
            if (errored != null) {
                return errored;
            }
        }
        throw new IllegalStateException("No errored task found");
    }

    @Value
    public static class Completion {
        @Nullable
        String finishMessage;
        List<String> nextSteps;
        CommandException.@Nullable Builder ex;

        public static Builder builder() {
            return new Builder();
        }

        /**
         * Most setters are aliases: each finish-message variant calls setFinishMessage, each step
         * variant calls addSteps or addStepsIf, and each exception variant calls setException. As
         * a result, the last call wins for the message and the exception, while steps accumulate.
         */
        public static class Builder {

            private @Nullable String finishMessage;
            private final List<String> nextSteps = new ArrayList<>();
            private CommandException.@Nullable Builder exception = null;

            public final Builder setFinishMessage(@NlsRewrite.Description String finishMessage) {
                this.finishMessage = finishMessage;
                return this;
            }

            public final Builder finishMessage(@NlsRewrite.Description String finishMessage) {
                return setFinishMessage(finishMessage);
            }

            public final Builder message(@NlsRewrite.Description String finishMessage) {
                return setFinishMessage(finishMessage);
            }

            /**
             * When the condition holds, adds a line to the finish message.
             */
            public final Builder messageIf(boolean condition, @NlsRewrite.Description String message) {
                // Appends on a new line instead of replacing: messageIf(true, "a") followed by
                // messageIf(true, "b") gives "a\nb". A plain setFinishMessage call afterwards
                // would overwrite both.
                if (condition) {
                    return setFinishMessage(finishMessage == null ? message : finishMessage + "\n" + message);
                }
                return this;
            }

            public final Builder withFinishMessage(@NlsRewrite.Description String finishMessage) {
                return setFinishMessage(finishMessage);
            }

            public final Builder summary(@NlsRewrite.Description String finishMessage) {
                return setFinishMessage(finishMessage);
            }

            public final Builder addStepsIf(boolean condition, String... nextSteps) {
                if (condition) {
                    return addSteps(nextSteps);
                }
                return this;
            }

            public final Builder addStepsIf(boolean condition, Ansi... nextSteps) {
                if (condition) {
                    return addSteps(nextSteps);
                }
                return this;
            }

            public final Builder addSteps(String... nextSteps) {
                this.nextSteps.addAll(List.of(nextSteps));
                return this;
            }

            public final Builder addSteps(Collection<String> nextSteps) {
                this.nextSteps.addAll(nextSteps);
                return this;
            }

            /**
             * Each Ansi value is rendered with toString(), so the stored steps keep their escape
             * sequences.
             */
            public final Builder addSteps(Ansi... nextSteps) {
                for (Ansi ansi : nextSteps) {
                    this.nextSteps.add(ansi.toString());
                }
                return this;
            }

            public final Builder nextSteps(Collection<String> nextSteps) {
                return addSteps(nextSteps);
            }

            public final Builder tips(Collection<String> tips) {
                return addSteps(tips);
            }

            public final Builder messages(Collection<String> nextSteps) {
                return addSteps(nextSteps);
            }

            public final Builder messages(Ansi... nextSteps) {
                return addSteps(nextSteps);
            }

            public final Builder messagesIf(boolean condition, Ansi... nextSteps) {
                return addStepsIf(condition, nextSteps);
            }

            public final Builder setException(CommandException.@Nullable Builder exception) {
                this.exception = exception;
                return this;
            }

            public final Builder exception(CommandException.@Nullable Builder exception) {
                return setException(exception);
            }

            public final Builder failure(CommandException.@Nullable Builder exception) {
                return setException(exception);
            }

            public final Builder withException(CommandException.@Nullable Builder exception) {
                return setException(exception);
            }

            public final Builder error(CommandException.@Nullable Builder exception) {
                return setException(exception);
            }

            /**
             * The builder's own step list is handed over, not a copy, so steps added after build()
             * also appear in the built Completion.
             */
            public final Completion build() {
                return new Completion(finishMessage, nextSteps, exception);
            }
        }
    }


    /**
     * Reports on any PrintableStepTask; buildFailure produces the message.
     */
    protected final CommandException.@Nullable Builder createFailure(String failedToDoWhat) {
        return buildFailure(PrintableStepTask.class, failedToDoWhat);
    }

    /**
     * Only the first executed action with errors is reported, using its error count and the
     * description of a task of taskType found under it. With no errors anywhere it returns null,
     * which leaves the Completion without an exception. failedToDoWhat is concatenated into the
     * MessageFormat pattern, so braces or single quotes in it are read as pattern syntax.
     */
    protected final CommandException.@Nullable Builder buildFailure(Class<? extends PrintableStepTask> taskType, String failedToDoWhat) {
        for (Action action : executedActions) {
            var task = action.getRootTask();
            if (task.countErrors() > 0) {
                // Example: 1 error renders "1 repository failed <text>. ...", and 3 errors render
                // "3 repositories failed <text>. ...".
                return CommandException.builder(MessageFormat.format(
                        "{0,choice,0#0 repositories|1#1 repository|1<{0} repositories} failed " + failedToDoWhat + ". The exception for the failure on {1} is shown above.",
                        task.countErrors(),
                        Objects.requireNonNull(task.findTask(taskType)).describe()));
            }
        }
        return null;
    }
}
