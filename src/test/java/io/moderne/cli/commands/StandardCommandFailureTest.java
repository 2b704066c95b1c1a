/*
 * Checks how a CommandException thrown by a command is rendered to the user and which exit code
 * results. A minimal picocli command runs a supplied body. The helper executes it with output
 * captured and ANSI styles stripped, and reports the exit code through a one-element array. The
 * tests match the rendered sections, the markup-free message and the exit code, first for a plain
 * failure and then for a partial success.
 */
package io.moderne.cli.commands;

import io.moderne.cli.CommandException;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.Test;

import picocli.CommandLine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StandardCommandFailureTest {

    /**
     * Runtime exceptions from the body pass through unchanged. Any other exception is wrapped in
     * IllegalStateException, because run cannot throw checked exceptions.
     */
    @CommandLine.Command(name = "fail")
    static class Failing extends StandardCommand {
        Callable<Void> body;

        @Override
        public void run() {
            try {
                body.call();
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private String run(Callable<Void> body, int[] exit) {
        Failing command = new Failing();
        command.body = body;
        StringWriter out = new StringWriter();
        CommandLine cmd = new CommandLine(command).setOut(new PrintWriter(out, true));
        // The exit code goes into the caller's one-element array so that the method can return the
        // text.
        exit[0] = cmd.execute();
        // Colours and styles are left out, so the text can be compared as the user reads it.
        return out.toString().replaceAll("\u001B\\[[;\\d]*m", "").replace(System.lineSeparator(), "\n");
    }

    @Test
    void commandExceptionShowsMessageCauseAndSuggestionsWithoutStack() {
        int[] exit = new int[1];
        String output = run(() -> {
            throw CommandException.builder("Could not reach @|bold the tenant|@")
                    .cause(new IllegalStateException("connection refused"))
                    .suggest("Run @|bold mod config moderne edit|@ to fix the host")
                    .showStack(false)
                    .build();
        }, exit);

        // -1 is the exit code of a plain failure; the partial success test below expects -2.
        assertEquals(-1, exit[0]);
        assertFalse(output.contains("* Where:"), output);
        // The @|bold ...|@ markup is rendered and then stripped, leaving plain words, and the
        // cause follows on its own line, indented, after Caused by.
        assertTrue(output.contains("* What went wrong:\nCould not reach the tenant\n  Caused by: connection refused\n"), output);
        assertTrue(output.contains("> Run mod config moderne edit to fix the host\n"), output);
        assertTrue(output.contains("MOD FAILED"), output);
        assertFalse(output.contains("@|"), output);
    }

    @Test
    void partialSuccessEndsWithItsOwnExitCode() {
        int[] exit = new int[1];
        String output = run(() -> {
            throw CommandException.builder("2 repositories failed").partialSuccess(true).showCause(false).build();
        }, exit);

        // Here showStack is left unset and the Where section appears, whereas the first test set
        // it to false and Where was absent.
        assertTrue(output.contains("* Where:"), output);
        assertTrue(output.contains("MOD PARTIALLY SUCCEEDED"), output);
        assertEquals(-2, exit[0]);
    }
}
