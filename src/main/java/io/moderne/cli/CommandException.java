package io.moderne.cli;

import lombok.Getter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * A failure meant for the user: the message says what went wrong and the fix suggestions say what to
 * try next. The flags decide how much of the failure is shown: the stack trace ("where"), the messages
 * of the causes, and whether the command still counts as partly successful.
 * <p>
 * Messages and suggestions may hold {@code @|bold ...|@} markup; it is rendered when printed.
 */
@Getter
public class CommandException extends RuntimeException {

    /**
     * Copied into an unmodifiable list, so later changes to the builder or to the caller's array
     * do not reach the exception.
     */
    private final List<String> fixSuggestions;

    /**
     * Whether the (sanitized) stack trace is printed in the "Where" section.
     */
    private final boolean showStack;

    /**
     * Whether the messages of the causes are printed under the message.
     */
    private final boolean showCause;

    /**
     * The command did part of its work; it ends with "partially succeeded" rather than "failed".
     */
    private final boolean partialSuccess;

    /**
     * The public constructors always show stack and cause and never mark partial success; only the
     * builder sets other flags.
     */
    public CommandException(@Nullable String message) {
        this(message, null, true, true, false, Collections.emptyList());
    }

    /**
     * With a lone null second argument this overload is chosen over the varargs one, so the null
     * becomes the cause, not a suggestion.
     */
    public CommandException(@Nullable String message, @Nullable Throwable cause) {
        this(message, cause, true, true, false, Collections.emptyList());
    }

    public CommandException(@Nullable String message, String... fixSuggestions) {
        this(message, null, true, true, false, Arrays.asList(fixSuggestions));
    }

    public CommandException(@Nullable String message, @Nullable Throwable cause, String... fixSuggestions) {
        this(message, cause, true, true, false, Arrays.asList(fixSuggestions));
    }

    private CommandException(@Nullable String message, @Nullable Throwable cause, boolean showStack,
                             boolean showCause, boolean partialSuccess, List<String> fixSuggestions) {
        super(message, cause);
        this.showStack = showStack;
        this.showCause = showCause;
        this.partialSuccess = partialSuccess;
        this.fixSuggestions = Collections.unmodifiableList(new ArrayList<>(fixSuggestions));
    }

    /**
     * Same flag as {@link #isShowStack()}: the "Where" section holds the stack trace.
     */
    public boolean isShowWhere() {
        return showStack;
    }

    public static Builder builder(@Nullable String message) {
        return new Builder(message);
    }

    public static class Builder {
        private final @Nullable String message;
        private @Nullable Throwable cause;
        private boolean showStack = true;
        private boolean showCause = true;
        private boolean partialSuccess;
        private final List<String> fixSuggestions = new ArrayList<>();

        private Builder(@Nullable String message) {
            this.message = message;
        }

        public Builder cause(@Nullable Throwable cause) {
            this.cause = cause;
            return this;
        }

        /**
         * Adds suggestions in order; each is kept as its {@code toString()}, so rendered
         * {@link org.fusesource.jansi.Ansi} values are accepted as well as plain text.
         */
        public Builder suggest(Object... suggestions) {
            for (Object suggestion : suggestions) {
                // String.valueOf turns a null suggestion into the text "null".
                fixSuggestions.add(String.valueOf(suggestion));
            }
            return this;
        }

        public Builder suggestIf(boolean condition, Object... suggestions) {
            // The suggestions are still evaluated when condition is false; they are just not
            // added.
            return condition ? suggest(suggestions) : this;
        }

        public Builder showStack(boolean showStack) {
            this.showStack = showStack;
            return this;
        }

        /**
         * Sets the same flag as showStack; whichever is called last wins.
         */
        public Builder showWhere(boolean showWhere) {
            return showStack(showWhere);
        }

        public Builder showCause(boolean showCause) {
            this.showCause = showCause;
            return this;
        }

        public Builder partialSuccess(boolean partialSuccess) {
            this.partialSuccess = partialSuccess;
            return this;
        }

        public CommandException build() {
            // May be called more than once; each exception copies the list as it stands at that
            // call.
            return new CommandException(message, cause, showStack, showCause, partialSuccess, fixSuggestions);
        }
    }
}
