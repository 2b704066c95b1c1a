/*
 * Base for mod-java subcommands that report progress and failures to another process listening on
 * a port. run() opens a remote progress bar on progressBarPort and calls the subclass's doRun with
 * it. Any throwable is sent back through the progress bar as a RemoteException instead of
 * escaping, and the sender is closed when run() returns.
 */
package io.moderne.cli.modjava.commands;

import java.nio.file.Path;

import lombok.SneakyThrows;

import org.openrewrite.polyglot.ProgressBar;
import org.openrewrite.polyglot.RemoteException;
import org.openrewrite.polyglot.RemoteProgressBarSender;

import picocli.CommandLine;

public abstract class ModJavaCommand implements Runnable {

    @CommandLine.Option( names = "--progress-bar-port", required = true )
    public int progressBarPort;

    /**
     * Required log file path; BuildBazel sends the Bazel process output to it.
     */
    @CommandLine.Option( names = "--log", required = true)
    public Path logFile;

    @SneakyThrows
    @Override
    public final void run() {
        try (RemoteProgressBarSender progressBar = new RemoteProgressBarSender(progressBarPort)) {
            try {
                doRun(progressBar);
            } catch (Throwable e) {
                if (e instanceof RemoteException) {
                    progressBar.throwRemote((RemoteException) e);
                } else {
                    // A throwable without a message gets a fixed text, and the original is kept as
                    // the cause.
                    progressBar.throwRemote(RemoteException.builder(e.getMessage() == null ? "Exception thrown from remote process" : e.getMessage())
                            .cause(e)
                            .build());
                }

                // pause briefly after sending the exception
                try {
                    // The sleep runs inside the try-with-resources, so it happens before the
                    // sender is closed.
                    Thread.sleep(100);
                } catch (InterruptedException ignored) {}
            }
        }
    }

    public abstract void doRun(ProgressBar progressBar);
}
