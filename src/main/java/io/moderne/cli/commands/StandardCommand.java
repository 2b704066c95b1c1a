/*
 * Base class for the CLI's picocli commands: picocli calls call(), which runs execute() to print a
 * banner, invoke the subclass's run(), and then print a success, warning or failure summary,
 * returning 0, -2 for a partial success or -1. Whether the banner, actions, progress bars and next
 * steps appear is decided by shouldShowOutput, which by default falls through shouldPrint,
 * isHumanReadable and isPlainOutput to true; subclasses override one link to go quiet. Failure
 * reports unwrap the thrown exception and add its "Where", "What went wrong" and "Try" sections,
 * with suggestions gathered from the cause chain. Prompts read from the console or standard input
 * and fail in CI.
 */
package io.moderne.cli.commands;

import io.moderne.cli.CommandException;
import io.moderne.cli.IdGenerator;
import io.moderne.cli.ui.ModerneColors;
import io.moderne.cli.config.ProxyConfig;
import io.moderne.cli.config.SslConfig;
import io.moderne.cli.config.Versions;
import io.moderne.cli.ui.AnimatedProgressBar;
import io.moderne.cli.ui.IndentProgressBar;
import io.moderne.cli.ui.LogProgressBar;
import io.moderne.cli.utils.OperatingSystem;

import java.io.File;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Scanner;
import java.util.concurrent.Callable;

import javax.net.ssl.SSLHandshakeException;

import kong.unirest.UnirestException;

import org.openrewrite.marker.ci.BuildEnvironment;
import org.openrewrite.polyglot.NoopProgressBar;
import org.openrewrite.polyglot.ProgressBar;
import org.openrewrite.polyglot.RemoteException;

import picocli.CommandLine.Command;
import picocli.CommandLine.ExecutionException;
import picocli.CommandLine.Model.CommandSpec;
import picocli.CommandLine.Option;
import picocli.CommandLine.Spec;

import static io.moderne.cli.utils.DurationUtils.formatDuration;
import static java.lang.String.format;
import static org.fusesource.jansi.Ansi.ansi;
import static org.openrewrite.internal.StringUtils.isBlank;
import static org.openrewrite.internal.StringUtils.repeat;
import static org.openrewrite.polyglot.RemoteException.sanitizeStackTrace;

@Command(
        headerHeading = "@|bold,underline Usage|@:%n%n",
        synopsisHeading = "%n",
        descriptionHeading = "%n@|bold,underline Description|@:%n%n",
        parameterListHeading = "%n@|bold,underline Parameters|@:%n%n",
        commandListHeading = "%n@|bold,underline Commands|@:%n%n",
        optionListHeading = "%n@|bold,underline Options|@:%n%n")
public abstract class StandardCommand implements Callable {
    // Allows the subcommand to store a warning to print at the end of the output
    private Throwable warning;

    // One scanner for all prompts, so buffered lines of piped input are not lost between calls
    private static Scanner stdinScanner;

    /**
     * Counts printed actions so that every action after the first is preceded by a blank line.
     */
    public int actionCount = 0;

    /**
     * Injected by picocli before the command runs; every method that prints through
     * spec.commandLine() depends on it.
     */
    @Spec
    public CommandSpec spec;

    /**
     * Identifies this invocation; names the per-invocation output and trace directories, which sort
     * from oldest to newest by this id.
     */
    public final String sessionId = IdGenerator.randomId();

    @Option(names = {"-h", "--help"}, usageHelp = true, description = "Display this help message.")
    boolean usageHelpRequested;

    /**
     * Quiet commands get a bar that prints nothing. A detected CI build environment or the
     * presence of /.dockerenv gives a log-style bar instead of an animated one, and any choice is
     * wrapped for indentation.
     */
    public IndentProgressBar createProgressBar() {
        PrintWriter out = spec.commandLine().getOut();
        ProgressBar bar;
        if (!shouldShowOutput()) {
            bar = new NoopProgressBar();
        } else if (BuildEnvironment.build(System::getenv) != null || new File("/.dockerenv").exists()) {
            bar = new LogProgressBar(out);
        } else {
            bar = new AnimatedProgressBar(out);
        }

        return new IndentProgressBar(bar);
    }

    public final void printAction(String action) {
        if (!shouldShowOutput()) {
            return;
        }

        PrintWriter out = spec.commandLine().getOut();
        // Post-increment: the first call sees 0 and prints no blank line, the second sees 1 and
        // prints one.
        if (actionCount++ > 0) {
            out.println();
        }
        // The %s is filled with the action before the markup is rendered, and the embedded newline
        // plus println leaves a blank line after the heading.
        out.println(ansi().render("@|bold > %s|@\n", action));
    }

    /**
     * Other names for {@link #printAction(String)}, as the config commands call it.
     */
    public final void printHeader(String header) {
        printAction(header);
    }

    public final void title(String title) {
        printAction(title);
    }

    public final void action(String action) {
        printAction(action);
    }

    /**
     * Both overloads copy into a List and delegate; List.of rejects null elements, so no step may
     * be null.
     */
    public final void printNextStepsList(Collection<?> nextSteps) {
        printNextSteps(new ArrayList<>(nextSteps));
    }

    public final void printNextSteps(Object... nextSteps) {
        printNextSteps(List.of(nextSteps));
    }

    /**
     * Prints nothing for an empty list or when output is suppressed.
     */
    public final void printNextSteps(List<?> nextSteps) {
        if (!nextSteps.isEmpty() && shouldShowOutput()) {
            PrintWriter out = spec.commandLine().getOut();
            out.println(ansi().render("\n@|bold * What to do next|@"));
            for (Object o : nextSteps) {
                out.println(ansi().fgRgb(ModerneColors.Yellow.rgb())
                                   .a("    > ")
                                   .reset() + o.toString());
            }
        }
    }

    public final Optional<String> promptUser(String prompt) {
        return readInput(prompt);
    }

    /**
     * Returns empty for blank input, so callers treat a bare Enter as no answer.
     */
    public final Optional<String> readInput(String prompt) {
        String input;
        // A console is used when present; otherwise standard input is read, unless a CI build
        // environment is detected, where the prompt fails.
        if (System.console() != null) {
            // running interactively
            input = System.console().readLine(prompt + " ");
        } else if (BuildEnvironment.build(System::getenv) == null) {
            // no console, but not in a CI environment: read from standard input
            if (stdinScanner == null) {
                stdinScanner = new Scanner(System.in);
            }
            Scanner scanner = stdinScanner;
            // Flushed before the blocking read so the prompt is visible while waiting.
            spec.commandLine().getOut().print(prompt + " ");
            spec.commandLine().getOut().flush();
            input = scanner.nextLine();
        } else {
            // no console and running in a CI environment, so no user input is possible
            throw new CommandException("Running in a terminal that cannot accept user input");
        }

        return Optional.of(input).flatMap(s -> isBlank(s) ? Optional.empty() : Optional.of(s));
    }

    /**
     * Returns the process exit code: 0 on success, -2 when a CommandException reports partial
     * success, -1 for any other Throwable.
     */
    private Integer execute() {
        long startTime = System.nanoTime();
        PrintWriter out = spec.commandLine().getOut();

        // A quiet command skips the banner here; the catch block prints it on failure, so every
        // failure report starts with the banner.
        if (shouldShowOutput()) {
            printBanner();
        }

        try {
            run();

            if (shouldShowOutput()) {
                // A warning set through setWarning is printed in the same format as a failure, and
                // the summary then reads WITH WARNINGS in yellow instead of green.
                if (warning != null) {
                    out.println(ansi().fgRgb(ModerneColors.Red.rgb())
                                        .a("\nWARNING: mod produced a warning, but the command continued to completion.\n")
                                        .reset());
                    printFailure(warning);
                }
                out.println(ansi().bold()
                                    .fgRgb((warning == null ? ModerneColors.Green : ModerneColors.Yellow).rgb())
                                    .a("\nMOD SUCCEEDED").a(warning == null ? "" : " WITH WARNINGS").reset()
                                    .a(" in (" + formatDuration(Duration.ofNanos(System.nanoTime() - startTime)) + ")"));
            }

            return 0;
        } catch (Throwable t) {
            if (!shouldShowOutput()) {
                printBanner();
            }
            out.println(ansi().fgRgb(ModerneColors.Red.rgb())
                            .a("\nFAILURE: mod failed with an exception.\n")
                            .reset());
            printFailure(t);

            boolean partialSuccess = t instanceof CommandException && ((CommandException) t).isPartialSuccess();

            out.println((partialSuccess ?
                    ansi().bold().fgRgb(ModerneColors.Yellow.rgb()).a("\nMOD PARTIALLY SUCCEEDED") :
                    ansi().bold().fgRgb(ModerneColors.Red.rgb()).a("\nMOD FAILED")).reset()
                    .a(" in (" + formatDuration(Duration.ofNanos(System.nanoTime() - startTime)) + ")"));

            return partialSuccess ? -2 : -1;
        }
    }

    /**
     * Default for commands that only group subcommands: invoking one prints its usage help.
     */
    public void run() {
        spec.commandLine().usage(spec.commandLine().getOut());
    }

    /**
     * Whether the command prints its normal output (banner, actions, progress, summary). Quiet
     * commands (e.g. those printing JSON) override one of these; failures are printed either way.
     */
    public boolean shouldPrint() {
        return isHumanReadable();
    }

    public boolean isHumanReadable() {
        return isPlainOutput();
    }

    public boolean isPlainOutput() {
        return true;
    }

    /**
     * Study overrides this directly; other subclasses may override any link of the chain instead.
     */
    public boolean shouldShowOutput() {
        return shouldPrint();
    }

    /**
     * Static and written to System.out rather than the command's writer, so describeError's
     * callers and execute can both use it without a command spec.
     */
    static void printBanner() {
        String version = format("Codemod CLI %s", Versions.getCliVersion());
        if (OperatingSystem.get() == OperatingSystem.MacOS) {
            // Integer division centers the art over the version line: a 30-character line gives
            // (30 - 16) / 2 = 7 spaces on the non-macOS branch.
            String padding = repeat(" ", (version.length() - 10) / 2);
            System.out.println(padding + "\u259b\u2580\u2580\u259a\u2596  \u2597\u2584\u259f\u259c\n" +
                               padding + "\u258c   \u259c\u2584\u259f\u2580  \u2590\n" +
                               padding + "\u259b\u2580\u2580\u2588\u2580\u259b\u2580\u2580\u2580\u2580\u259c\n" +
                               padding + "\u258c\u259f\u2580  \u259b\u2580\u2580\u2580\u2580\u259c\n" +
                               padding + "\u2580\u2580\u2580\u2580\u2580\u2580\u2580\u2580\u2580\u2580\u2580");
        } else {
            String padding = repeat(" ", (version.length() - 16) / 2);
            System.out.println(padding + "@@@@          @@\n" +
                               padding + "@    @@@   @@  @\n" +
                               padding + "@      @  @@   @\n" +
                               padding + "@@@@@@@@@@@@@@@@\n" +
                               padding + "@     @ @      @\n" +
                               padding + "@   @@  @@@@@@@@\n" +
                               padding + "@ @@    @      @\n" +
                               padding + "@@@@@@@@@@@@@@@@");
        }
        System.out.println(version + "\n");
    }

    /**
     * Unwraps one picocli ExecutionException and then one UncheckedIOException, in that order, so
     * the report describes the underlying cause.
     */
    private void printFailure(Throwable t) {
        if (t instanceof ExecutionException) {
            t = t.getCause();
        }

        if (t instanceof UncheckedIOException) {
            t = t.getCause();
        }

        PrintWriter out = spec.commandLine().getOut();

        // Any exception other than a CommandException always gets a stack trace; a
        // CommandException shows one only if it asks to.
        if (!(t instanceof CommandException) || ((CommandException) t).isShowWhere()) {
            out.println("* Where:");
            if (t instanceof RemoteException) {
                out.println(((RemoteException) t).getSanitizedStackTrace());
            } else {
                out.println(sanitizeStackTrace(t));
            }
        }

        out.println("\n* What went wrong:");
        if (t.getMessage() == null) {
            out.println("An unexpected exception was thrown that didn't have a message on it. See the stack trace above.");
        } else {
            // \R matches any line break, so a message of four or more lines is replaced by a
            // pointer to the stack trace while three lines still print.
            if (t.getMessage().split("\\R").length > 3) {
                out.println("See the stack trace above.");
            } else {
                out.println(render(t.getMessage()));
            }
        }

        // The messages of the causes follow, one per line, when a CommandException asks for them.
        if (t instanceof CommandException && ((CommandException) t).isShowCause()) {
            // Stops at a cause that is its own cause, and skips causes that repeat the top-level
            // message.
            for (Throwable cause = t.getCause(); cause != null && cause != cause.getCause(); cause = cause.getCause()) {
                if (cause.getMessage() != null && !cause.getMessage().equals(t.getMessage())) {
                    out.println("  Caused by: " + cause.getMessage());
                }
            }
        }

        out.println("\n* Try:");


        // A remote exception carries its own suggestions; any other is searched along its cause
        // chain.
        List<String> attempted = t instanceof RemoteException ?
                ((RemoteException) t).getFixSuggestions() : collectFixSuggestions(t);

        for (String s : attempted) {
            out.println(ansi().fgRgb(ModerneColors.Yellow.rgb())
                                .a(">").reset() + " " + render(s));
        }

        // The report line is printed last, even when no other suggestion exists.
        out.println(ansi().fgRgb(ModerneColors.Yellow.rgb())
                            .a(">").reset() + " " + ansi().a("Report to ").bold().a("support@vendor.example").boldOff().toString());
    }

    /**
     * What went wrong and what to try, for a failure that happens before any command runs.
     */
    static String describeError(Throwable t) {
        // No "Where" section here; an exception without a message falls back to its toString.
        StringBuilder error = new StringBuilder("* What went wrong:\n")
                .append(t.getMessage() == null ? t.toString() : render(t.getMessage()));
        for (String s : collectFixSuggestions(t)) {
            error.append("\n> ").append(render(s));
        }
        return error.toString();
    }

    /**
     * Renders {@code @|bold ...|@} markup; text that isn't valid markup is printed as it is.
     */
    private static String render(String text) {
        // Jansi throws IllegalArgumentException for malformed markup, which is caught so the
        // message still prints.
        try {
            return ansi().render(text).toString();
        } catch (IllegalArgumentException e) {
            return text;
        }
    }

    private static List<String> collectFixSuggestions(Throwable original) {
        List<String> suggestions = new ArrayList<>();
        // Walks the whole cause chain, so suggestions from nested CommandExceptions are listed in
        // order from the outermost down.
        for (Throwable t = original; t != null; t = t.getCause()) {
            if (t instanceof CommandException) {
                suggestions.addAll(((CommandException) t).getFixSuggestions());
            }

            if (t instanceof SSLHandshakeException && SslConfig.TRUST_STORE.get() != null) {
                suggestions.add(ansi().render("Set a trust store configuration with @|bold mod config http trust-store|@")
                        .toString());
            }

            if (t instanceof UnirestException && ProxyConfig.PROXY.get() != null) {
                suggestions.add(ansi().render("Set an HTTP proxy configuration with @|bold mod config http proxy|@")
                        .toString());
            }
        }
        return suggestions;
    }

    /**
     * Only the last warning set is kept and reported.
     */
    public final void setWarning(CommandException e) {
        warning = e;
    }

    /**
     * Looks among the siblings registered under this command's parent, so the command must have a
     * parent.
     */
    protected final boolean hasSubcommand(String command) {
        return spec.parent().subcommands().containsKey(command);
    }

    /**
     * For a parent named group under a root named root, fullCommandName("x") gives "root group x".
     */
    protected final String fullCommandName(String command) {
        return commandPath(spec.parent()) + " " + command;
    }

    /**
     * Recurses up to the spec with no parent, so names are joined root first.
     */
    private String commandPath(CommandSpec subCommand) {
        if (subCommand.parent() == null) {
            return subCommand.name();
        }
        return commandPath(subCommand.parent()) + " " + subCommand.name();
    }

    @Override
    public Object call() {
        return execute();
    }
}
