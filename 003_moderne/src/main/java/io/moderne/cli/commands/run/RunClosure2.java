package io.moderne.cli.commands.run;

import io.moderne.cli.ui.Icons;

import java.io.PrintWriter;

import org.jspecify.annotations.Nullable;
import org.openrewrite.polyglot.ProgressBar;

/**
 * A progress bar that only forwards intermediate results, one line each, to the command's output
 * and ignores every other event.
 */
class RunClosure2 implements ProgressBar {
  @java.lang.SuppressWarnings("all")
  private Run owner;

  @java.lang.SuppressWarnings("all")
  RunClosure2(final Run owner) {
    this.owner = owner;
  }

  public void finish(final String message) {
  }

  public void step() {
  }

  public ProgressBar setMax(final int max) {
    return this;
  }

  @Override
  public ProgressBar setExtraMessage(final String extraMessage) {
    return this;
  }

  @Override
  public void intermediateResult(final @Nullable String message) {
    // Null messages and warning-prefixed messages are dropped, so the streamed output holds only
    // result lines.
    if (message == null || message.startsWith(Icons.WARNING)) {
      return;
    }
    final PrintWriter out = owner.spec.commandLine().getOut();
    out.println(message);
    // The flush after each line lets a consumer read the results as they are produced.
    out.flush();
  }

  @Override
  public void close() {
  }
}
