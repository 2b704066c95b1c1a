/*
 * Unchecked exception whose message is the given cancellation reason.
 */
package io.moderne.cli.commands;

public class CommandCanceledException extends RuntimeException {

    public CommandCanceledException(String cancelReason) {
        super(cancelReason);
    }
}
