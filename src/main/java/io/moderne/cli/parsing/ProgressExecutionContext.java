/*
 * Builds parsing execution contexts whose listener moves a progress bar one step for each parsed
 * file and shows state messages on the bar. The three public overloads all funnel into the private
 * build. They supply a no-op error handler and/or no listener where the caller gives none. When a
 * listener is given, it gets every event after the bar has handled it.
 */
package io.moderne.cli.parsing;

import org.jspecify.annotations.Nullable;
import org.openrewrite.InMemoryExecutionContext;
import org.openrewrite.Parser;
import org.openrewrite.SourceFile;
import org.openrewrite.polyglot.ProgressBar;
import org.openrewrite.tree.ParsingEventListener;
import org.openrewrite.tree.ParsingExecutionContextView;

import java.util.function.Consumer;

/**
 * Execution contexts for parsing that move a progress bar one step for every parsed file.
 */
public final class ProgressExecutionContext {
    private ProgressExecutionContext() {
    }

    /**
     * Errors reported to this context are dropped by the empty handler.
     */
    public static ParsingExecutionContextView build(ProgressBar progressBar) {
        return build(t -> {
        }, null, progressBar);
    }

    public static ParsingExecutionContextView build(Consumer<Throwable> onError, ProgressBar progressBar) {
        return build(onError, null, progressBar);
    }

    /**
     * @param listener also told of every file parsed, e.g. to count them per build step.
     */
    public static ParsingExecutionContextView build(@Nullable ParsingEventListener listener, ProgressBar progressBar) {
        return build(t -> {
        }, listener, progressBar);
    }

    private static ParsingExecutionContextView build(Consumer<Throwable> onError, @Nullable ParsingEventListener listener,
                                                     ProgressBar progressBar) {
        // The onError consumer gets the errors reported through this execution context.
        return new ParsingExecutionContextView(new InMemoryExecutionContext(onError))
                .setParsingListener(new ParsingEventListener() {
                    @Override
                    public void intermediateMessage(String stateMessage) {
                        // The bar shows the message first, then the optional listener gets it.
                        progressBar.intermediateResult(stateMessage);
                        if (listener != null) {
                            listener.intermediateMessage(stateMessage);
                        }
                    }

                    @Override
                    public void startedParsing(Parser.Input input) {
                        // Starting a file does not move the bar; the event is only forwarded.
                        if (listener != null) {
                            listener.startedParsing(input);
                        }
                    }

                    @Override
                    public void parsed(Parser.Input input, SourceFile sourceFile) {
                        // The step happens for each parsed file whether or not a listener was
                        // given, so the bar counts files even without one.
                        progressBar.step();
                        if (listener != null) {
                            listener.parsed(input, sourceFile);
                        }
                    }
                });
    }
}
