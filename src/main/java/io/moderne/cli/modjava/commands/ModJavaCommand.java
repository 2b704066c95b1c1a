/*
 * Base for the mod-java subcommands: run opens a progress-bar sender on the port from
 * --progress-bar-port, calls the subclass's doRun with it, and sends any failure back through that
 * sender as a RemoteException instead of letting it escape. The sender is closed only after a
 * failure has been sent and a short pause has passed.
 */
package io.moderne.cli.modjava.commands;

import java.nio.file.Path;

import lombok.SneakyThrows;
import org.openrewrite.internal.lang.Nullable;
import org.openrewrite.polyglot.ProgressBar;
import org.openrewrite.polyglot.RemoteException;
import org.openrewrite.polyglot.RemoteProgressBarSender;

import picocli.CommandLine.Option;

public abstract class ModJavaCommand implements Runnable {
    @Option(names = "--progress-bar-port", required = true)
    public int progressBarPort;

    @Option(names = "--log", required = true)
    public Path logFile;

    @Nullable
    @Option(names = "--metrics")
    public Path metricsPath;

    @SneakyThrows
    @Override
    public final void run() {
        try (RemoteProgressBarSender progressBar = new RemoteProgressBarSender(progressBarPort)) {
            try {
                doRun(progressBar);
            } catch (Throwable t) {
                // A RemoteException is forwarded unchanged; any other throwable is wrapped, with a
                // fallback message when it has none and with its cause, or itself when it has no
                // cause, as the cause.
                if (t instanceof RemoteException) {
                    progressBar.throwRemote((RemoteException) t);
                } else {
                    progressBar.throwRemote(RemoteException.builder(t.getMessage() == null ? "Exception thrown from remote process" : t.getMessage())
                            .cause(t.getCause() == null ? t : t.getCause())
                            .build());
                }

                // give the remote side a moment to receive the exception before closing
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException ignore) {
                }
            }
        }
    }

    /**
     * Subclasses do their work here and report progress through the given progress bar; anything
     * they throw is sent to the remote side by run.
     */
    public abstract void doRun(ProgressBar progressBar);
}
