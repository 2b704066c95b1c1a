/*
 * Assembles an external command from chained calls (arguments, added or removed environment
 * variables, a log file, a timeout and a tool name), then starts it as an OS process in the given
 * directory. Arguments accumulate in a list whose first element is the executable. At launch,
 * commandLine rewrites that head so Windows scripts go through cmd /c and non-executable ./
 * scripts through sh. readString merges stdout and stderr into a string read on a shared thread
 * pool, while run discards the output or, when a log path is set, appends a header and the output
 * to that file. Builder forwards every call to one wrapped instance.
 */
package io.moderne.cli;

import io.moderne.cli.utils.OperatingSystem;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.text.StringEscapeUtils;
import org.openrewrite.internal.StringUtils;
import org.openrewrite.internal.lang.Nullable;

/**
 * Executes shell operations.
 */
public final class ExecShell {

    /**
     * Shared by all instances and used only by readString to drain process output; the cached pool
     * creates threads on demand and reuses idle ones.
     */
    private static final ExecutorService executorService = Executors.newCachedThreadPool();
    /**
     * The executable sits at index 0, followed by arguments in the order they were added;
     * commandLine may insert cmd /c or sh in front of it.
     */
    private final List<String> cmd = new ArrayList<>();
    private final Path executionDirectory;
    /**
     * Variables added on top of the inherited environment; they are applied after unsetEnv
     * removals, so a key present in both ends up set.
     */
    private final Map<String, String> env = new HashMap<>();
    /**
     * Keys removed from the inherited environment in createProcessBuilder.
     */
    private final Set<String> unsetEnv = new HashSet<>();

    /**
     * When set, the command line is logged to this file and the output of {@link #run()} is
     * appended to it.
     */
    private @Nullable Path log;
    /**
     * Null leaves each runner its own default: 60 seconds for readString and one hour for run.
     */
    private @Nullable Duration timeout;

    /**
     * The tool's display name (e.g. "Maven") used in failure messages; the executable otherwise.
     */
    private @Nullable String tool;

    public static Builder shellCommand(String executable, Path executionDirectory) {
        return new Builder(new ExecShell(executable, executionDirectory));
    }

    /**
     * Uses the Path constructor, which rejects a path with a parent directory that is not
     * executable.
     */
    public static Builder shellCommand(Path executable, Path executionDirectory) {
        return new Builder(new ExecShell(executable, executionDirectory));
    }

    public ExecShell(Path executable, Path executionDirectory) {
        this(executable.toString(), executionDirectory);

        // The check runs after the delegating constructor, so the path is already the first
        // command element when this throws. A bare name (e.g. "node") is looked up on the PATH.
        if (executable.getParent() != null && !Files.isExecutable(executable)) {
            throw new CommandException(executable + " is not executable.");
        }
    }

    /**
     * No check is made here, so a bare name is left for the operating system to find on the PATH.
     */
    public ExecShell(String executable, Path executionDirectory) {
        cmd.add(executable);
        this.executionDirectory = executionDirectory;
    }

    /**
     * Null or blank values are skipped, so a variable can never be set to an empty string through
     * this method; a repeated key keeps the last value.
     */
    public ExecShell env(String key, @Nullable Object value) {
        if (value != null && !StringUtils.isBlank(value.toString())) {
            env.put(key, value.toString());
        }
        return this;
    }

    /**
     * Adds the value's toString as a single element, without splitting or quoting; null is
     * ignored.
     */
    public ExecShell param(@Nullable Object param) {
        if (param != null) {
            cmd.add(param.toString());
        }
        return this;
    }

    /**
     * Null elements are skipped individually through param.
     */
    public ExecShell params(@Nullable Object... params) {
        for (Object param : params) {
            param(param);
        }
        return this;
    }

    public ExecShell arg(String key) {
        cmd.add(key);
        return this;
    }

    /**
     * The whole key=value pair is dropped when the value is null. A value containing a double
     * quote is Java-escaped and wrapped in quotes: for key -Dname and value a "b", the element is
     * -Dname="a \"b\"". A value x gives -Dname=x.
     */
    public ExecShell arg(String key, @Nullable Object value) {
        if (value == null) {
            return this;
        }
        String strValue = value.toString();
        strValue = strValue.contains("\"") ? "\"" + StringEscapeUtils.escapeJava(strValue) + "\"" : strValue;
        escapedArg(key + "=" + strValue);
        return this;
    }

    /**
     * The supplier runs only when the condition holds, so it may depend on that condition.
     */
    public ExecShell argsIf(Supplier<String> args, boolean condition) {
        if (condition) {
            args(args.get());
        }
        return this;
    }

    /**
     * Splits a user-given string into elements while keeping quoted sections together with their
     * quotes. For example, -Dx="a b" c yields -Dx="a b" and c: the token ending in a quote
     * switches the delimiter to the next unescaped quote, the quoted text is appended, and a
     * closing quote is added.
     */
    public ExecShell args(@Nullable String args) {
        if (StringUtils.isBlank(args)) {
            return this;
        }

        // Trimming first keeps leading and trailing whitespace from producing tokens.
        Scanner scanner = new Scanner(args.trim());
        scanner.useDelimiter("((?<=[\"\\s])|(?=[\"\\s]]))");
        StringBuilder quotedArg = null;
        while (scanner.hasNext()) {
            String next = scanner.next().trim();
            if (quotedArg != null) {
                quotedArg.append(next).append("\"");
                escapedArg(quotedArg.toString());
                quotedArg = null;
                scanner.useDelimiter("((?<=[\"\\s])|(?=[\"\\s]]))");
                // Returns to whitespace splitting and consumes the closing quote and any
                // whitespace after it, so they do not start the next token.
                scanner.skip("\"?\\s*");
            } else if (next.endsWith("\"")) {
                // A quote preceded by a backslash does not end the quoted section.
                scanner.useDelimiter("(?<!\\\\)\"");
                quotedArg = new StringBuilder(next);
            } else {
                escapedArg(next);
            }
        }
        return this;
    }

    /**
     * Appends the string unchanged as one element; arg and args add their elements only through
     * here.
     */
    private void escapedArg(String arg) {
        cmd.add(arg);
    }

    /**
     * Mutates cmd in place. The checks on the first element make repeated calls, such as
     * logCommand followed by createProcessBuilder, leave it unchanged. On Windows, the command is
     * wrapped in cmd /c for .cmd and .bat files, or when no executable file exists at that name
     * under the execution directory (e.g. a bare git). Elsewhere, a non-executable ./gradlew
     * becomes sh gradlew.
     */
    private List<String> commandLine() {
        if (OperatingSystem.isWindows() && !"cmd".equals(cmd.get(0)) &&
                (cmd.get(0).endsWith(".cmd") || cmd.get(0).endsWith(".bat") ||
                        !executionDirectory.resolve(cmd.get(0)).toFile().canExecute())) {
            cmd.add(0, "/c");
            cmd.add(0, "cmd");
        } else if (!"sh".equals(cmd.get(0))
                && cmd.get(0).startsWith("." + File.separator)
                && !executionDirectory.resolve(cmd.get(0)).toFile().canExecute()) {
            // run a local script that is not executable through sh
            cmd.set(0, cmd.get(0).substring(2));
            // substring(2) drops the leading dot and the single-character separator before sh is
            // prepended.
            cmd.add(0, "sh");
        }
        return cmd;
    }

    /**
     * Matched as case-sensitive substrings of each argument.
     */
    private static final List<String> SENSITIVE_ARGUMENTS = Arrays.asList("authorization", "password", "private", "secret", "token");

    /**
     * Only the logged copy is masked; the process still receives the original arguments. An
     * argument such as -Dpassword=abc is cut at its first character that is neither a word
     * character nor a hyphen, giving -Dpassword=********.
     */
    private List<String> commandLineSanitizedForLog() {
        return commandLine().stream().map(arg ->
                SENSITIVE_ARGUMENTS.stream().anyMatch(arg::contains) ? arg.split("[^\\w-]", 2)[0] + "=********" : arg
        ).collect(Collectors.toList());
    }

    /**
     * Runs the command and returns its output (stdout and stderr merged). Waits up to the
     * configured timeout, 60 seconds by default. A non-zero exit fails with the output as message.
     */
    public String readString() {
        return readString(timeout == null ? Duration.ofSeconds(60) : timeout);
    }

    /**
     * When a log is set, the header is written before the process starts and the output is
     * appended only after the process has ended. A non-zero exit or a timeout surfaces as Failed.
     */
    public String readString(Duration timeout) {
        if (log != null) {
            logCommand(log);
        }
        try {
            Process proc = createProcessBuilder()
                    .redirectErrorStream(true)
                    .start();

            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);

            // Reading on another thread keeps the process from blocking on a full output pipe
            // while this thread waits for it to exit.
            Future<?> future = executorService.submit(() -> {
                new BufferedReader(new InputStreamReader(proc.getInputStream()))
                        .lines()
                        .forEach(pw::println);
            });

            if (!proc.waitFor(timeout.toMillis(), TimeUnit.MILLISECONDS)) {
                // Caught below and rethrown as Failed with this message.
                throw new IOException("Execution timed out for command: " + cmd);
            }

            // wait for up to 10s for output to be fully consumed
            future.get(10, TimeUnit.SECONDS);
            // Written only after a normal exit, so after a timeout the log holds just the header.
            if (log != null) {
                Files.write(log, sw.toString().getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            }

            if (proc.exitValue() != 0) {
                // Each output line is prefixed, e.g. output x and y becomes a newline followed by
                // "    > x" and "    > y" on separate lines.
                throw new IOException("\n" + Arrays.stream(sw.toString().split("\\R"))
                        .map(line -> "    > " + line)
                        .collect(Collectors.joining("\n")));
            }

            return sw.toString();
        } catch (IOException e) {
            // Failed reports the cause's message, so callers see the output or the timeout text
            // directly.
            throw new Failed(e);
        } catch (ExecutionException | InterruptedException | TimeoutException e) {
            // Also covers the reader failing to finish within 10 seconds.
            throw new RuntimeException(e);
        }
    }

    /**
     * Appends a separator block with the added variables (except MODERNE_CLI_PORT), the masked
     * command and the directory. With no added variables, the environment section is a single
     * empty "  - " line. Inherited variables are not listed.
     */
    public void logCommand(Path buildLog) {
        try {
            Files.write(
                    buildLog,
                    ("\n\n------------------------------------\n" +
                     "Environment:" + env.entrySet().stream()
                             .filter(entry -> !entry.getKey().equals("MODERNE_CLI_PORT"))
                             .map(entry -> entry.getKey() + "=" + entry.getValue())
                             .collect(Collectors.joining("\n  - ", "\n  - ", "\n")) +
                     "Command: " + String.join(" ", commandLineSanitizedForLog()) + "\n" +
                     "Ran from: " + executionDirectory + "\n" +
                     "------------------------------------\n\n"
                    ).getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND
            );
        } catch (IOException e) {
            // Rethrown unchecked so callers of run and readString need no IOException handling.
            throw new UncheckedIOException(e);
        }

    }

    /**
     * Runs the command, appending its output to the log file when one is set (discarding it
     * otherwise), and returns the exit code. Waits up to the configured timeout, one hour by
     * default; a process still running then is destroyed and fails with a timeout.
     */
    public int run() {
        if (log != null) {
            // runAndLog writes the header and captures the output itself.
            return runAndLog(log);
        }
        ProcessBuilder processBuilder = createProcessBuilder();
        processBuilder.redirectErrorStream(true);
        processBuilder.redirectOutput(ProcessBuilder.Redirect.DISCARD);
        try {
            return waitFor(processBuilder.start());
        } catch (InterruptedException | IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Forcibly destroys a process that outlives the wait. With tool Maven and no timeout set, the
     * message reads "Maven did not finish within PT1H." followed by the log hint when a log is
     * set.
     */
    private int waitFor(Process process) throws InterruptedException {
        Duration wait = timeout == null ? Duration.ofHours(1) : timeout;
        if (!process.waitFor(wait.toMillis(), TimeUnit.MILLISECONDS)) {
            process.destroyForcibly();
            throw new CommandException((tool == null ? cmd.get(0) : tool) + " did not finish within " + wait +
                                       (log == null ? "." : ". See " + log + " for its output."));
        }
        return process.exitValue();
    }

    /**
     * Appends the header, then both stdout and stderr to the same file after it. On a non-zero
     * exit, the file is scanned for a known OpenRewrite plugin conflict before the code is
     * returned.
     */
    public int runAndLog(Path buildLog) {
        logCommand(buildLog);
        ProcessBuilder processBuilder = createProcessBuilder();
        // Instructs the Process to redirect its output stream to the specified File.
        processBuilder.redirectOutput(ProcessBuilder.Redirect.appendTo(buildLog.toFile()));
        // Instructs the Process to redirect its error stream to the specified File.
        processBuilder.redirectError(ProcessBuilder.Redirect.appendTo(buildLog.toFile()));

        try {
            Process process = processBuilder.start();
            int returnCode = waitFor(process);

            if (returnCode != 0) {
                isOpenRewriteConflict(buildLog);
            }

            return returnCode;
        } catch (InterruptedException | IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The ProcessBuilder environment starts as a copy of this process's environment; removals
     * happen before additions, so env wins over unsetEnv.
     */
    private ProcessBuilder createProcessBuilder() {
        ProcessBuilder processBuilder = new ProcessBuilder(commandLine());
        processBuilder.environment().keySet().removeAll(unsetEnv);
        processBuilder.environment().putAll(env);
        processBuilder.directory(executionDirectory.toFile());
        return processBuilder;
    }

    /**
     * Throws IllegalStateException if any line of the file, earlier runs included, contains the
     * RewriteExtension NoSuchMethodException; it returns normally otherwise. try-with-resources
     * closes the line stream.
     */
    private void isOpenRewriteConflict(Path file) throws IOException {
        try (Stream<String> lines = Files.lines(file)) {
            if (lines
                    .anyMatch(line -> line.contains("java.lang.NoSuchMethodException: org.openrewrite.gradle.RewriteExtension"))) {
                throw new IllegalStateException("There is a conflict with OpenRewrite. " +
                                                "Please, update the openrewrite build plugin version in your build configuration file and try again.");
            }
        }
    }

    /**
     * The supplier is called only when the condition holds.
     */
    public ExecShell argIf(Supplier<String> key, boolean condition) {
        if (condition) {
            arg(key.get());
        }
        return this;
    }

    /**
     * The value supplier is called only when the condition holds; a null result adds nothing.
     */
    public ExecShell argIf(String key, Supplier<@Nullable Object> value, boolean condition) {
        if (condition) {
            arg(key, value.get());
        }
        return this;
    }

    /**
     * Each entry goes through env(key, value), so null or blank values are skipped.
     */
    public ExecShell env(Map<String, ?> values) {
        values.forEach(this::env);
        return this;
    }

    /**
     * Removes variables inherited from the parent environment.
     */
    public ExecShell unsetEnv(Collection<String> keys) {
        unsetEnv.addAll(keys);
        return this;
    }

    public ExecShell unsetEnv(String... keys) {
        return unsetEnv(Arrays.asList(keys));
    }

    public ExecShell paramIf(@Nullable Object param, boolean condition) {
        if (condition) {
            param(param);
        }
        return this;
    }

    /**
     * Also makes readString write the header and its output to this file.
     */
    public ExecShell log(@Nullable Path log) {
        this.log = log;
        return this;
    }

    public ExecShell timeout(@Nullable Duration timeout) {
        this.timeout = timeout;
        return this;
    }

    /**
     * Used only in the timeout message, in place of the first command element.
     */
    public ExecShell tool(String tool) {
        this.tool = tool;
        return this;
    }

    /**
     * Builds a command step by step; {@link #build()} gives the command, while {@link #run()} and
     * {@link #readString()} build and run it in one go.
     */
    public static final class Builder {
        /**
         * Every Builder call changes this instance, and build returns it directly, so later
         * Builder calls still affect the built command.
         */
        private final ExecShell shell;

        private Builder(ExecShell shell) {
            this.shell = shell;
        }

        public Builder env(String key, @Nullable Object value) {
            shell.env(key, value);
            return this;
        }

        public Builder envIf(String key, @Nullable Object value, boolean condition) {
            if (condition) {
                shell.env(key, value);
            }
            return this;
        }

        public Builder env(Map<String, ?> values) {
            shell.env(values);
            return this;
        }

        public Builder unsetEnv(Collection<String> keys) {
            shell.unsetEnv(keys);
            return this;
        }

        public Builder unsetEnv(String... keys) {
            shell.unsetEnv(keys);
            return this;
        }

        public Builder param(@Nullable Object param) {
            shell.param(param);
            return this;
        }

        public Builder params(@Nullable Object... params) {
            shell.params(params);
            return this;
        }

        public Builder paramIf(@Nullable Object param, boolean condition) {
            shell.paramIf(param, condition);
            return this;
        }

        public Builder arg(String key) {
            shell.arg(key);
            return this;
        }

        public Builder arg(String key, @Nullable Object value) {
            shell.arg(key, value);
            return this;
        }

        public Builder argIf(Supplier<String> key, boolean condition) {
            shell.argIf(key, condition);
            return this;
        }

        public Builder argIf(String key, Supplier<@Nullable Object> value, boolean condition) {
            shell.argIf(key, value, condition);
            return this;
        }

        public Builder args(@Nullable String args) {
            shell.args(args);
            return this;
        }

        /**
         * Splits a user-given argument string like {@link ExecShell#args(String)}.
         */
        public Builder parseArgs(@Nullable String args) {
            // Same effect as args.
            shell.args(args);
            return this;
        }

        public Builder parseArgsIf(Supplier<String> args, boolean condition) {
            shell.argsIf(args, condition);
            return this;
        }

        public Builder log(@Nullable Path log) {
            shell.log(log);
            return this;
        }

        public Builder timeout(@Nullable Duration timeout) {
            shell.timeout(timeout);
            return this;
        }

        public Builder tool(String tool) {
            shell.tool(tool);
            return this;
        }

        public ExecShell build() {
            return shell;
        }

        public int run() {
            return shell.run();
        }

        public String readString() {
            return shell.readString();
        }

        @Override
        public String toString() {
            return shell.toString();
        }
    }

    /**
     * Commands of tools the CLI drives itself, set up so they never wait for input.
     */
    public static final class CustomShell {
        private CustomShell() {
        }

        /**
         * git from the PATH, run in the given repository, with terminal prompts (e.g. for
         * credentials) turned off so a missing credential fails instead of hanging.
         */
        public static Builder executeGit(Path repositoryDirectory) {
            return shellCommand("git", repositoryDirectory)
                    .env("GIT_TERMINAL_PROMPT", "0");
        }
    }

    public static class Failed extends UncheckedIOException {
        public Failed(IOException cause) {
            super(cause);
        }

        @Override
        public String getMessage() {
            return getCause().getMessage();
        }
    }

    /**
     * Lists added variables as KEY=value, then the command joined with spaces; arguments are not
     * masked and the command shows a cmd or sh wrapper only if commandLine has already run.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        env.forEach((key, value) -> sb.append(key).append("=").append(value).append(" "));
        return sb.append(String.join(" ", cmd)).toString();
    }
}
