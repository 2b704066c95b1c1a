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
     * Shared by all instances and never shut down; it only drains process output, so each run()
     * holds at most one pooled thread while it waits.
     */
    private static final ExecutorService executorService = Executors.newCachedThreadPool();
    private final List<String> cmd = new ArrayList<>();
    private final Path executionDirectory;
    private final Map<String, String> env = new HashMap<>();

    public ExecShell(Path executable, Path executionDirectory) {
        this(executable.toString(), executionDirectory);

        // The check runs after the delegating constructor, so the path is already the first
        // command element when this throws.
        if (!Files.isExecutable(executable)) {
            throw new CommandException(executable + " is not executable.");
        }
    }

    public ExecShell(String executable, Path executionDirectory) {
        cmd.add(executable);
        this.executionDirectory = executionDirectory;
    }

    /**
     * Null or blank values are dropped, so a blank value can never override a variable inherited
     * from the parent environment.
     */
    public ExecShell env(String key, @Nullable Object value) {
        if (value != null && !StringUtils.isBlank(value.toString())) {
            env.put(key, value.toString());
        }
        return this;
    }

    public ExecShell param(@Nullable Object param) {
        if (param != null) {
            cmd.add(param.toString());
        }
        return this;
    }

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
     * A value containing a double quote is Java-escaped and wrapped in quotes, so a"b becomes
     * key="a\"b"; a null value adds nothing, not even the key.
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

    public ExecShell argsIf(Supplier<String> args, boolean condition) {
        if (condition) {
            args(args.get());
        }
        return this;
    }

    /**
     * Splits on whitespace but keeps a double-quoted section as one argument; after a quote the
     * delimiter becomes any unescaped double quote, and the next token closes the quoted argument.
     */
    public ExecShell args(@Nullable String args) {
        if (StringUtils.isBlank(args)) {
            return this;
        }

        Scanner scanner = new Scanner(args.trim());
        scanner.useDelimiter("((?<=[\"\\s])|(?=[\"\\s]]))");
        StringBuilder quotedArg = null;
        while (scanner.hasNext()) {
            String next = scanner.next().trim();
            if (quotedArg != null) {
                quotedArg.append(next).append("\"");
                escapedArg(quotedArg.toString());
                quotedArg = null;
            } else if (next.endsWith("\"")) {
                scanner.useDelimiter("(?<!\\\\)\"");
                quotedArg = new StringBuilder(next);
            } else {
                escapedArg(next);
            }
        }
        return this;
    }

    private void escapedArg(String arg) {
        cmd.add(arg);
    }

    /**
     * Mutates cmd in place, so the wrapping repeats on every call; run() or runAndLog() called
     * twice on one instance prefixes "cmd /c" or "sh" again.
     */
    private List<String> commandLine() {
        // On Windows, batch files and anything not executable from the execution directory go
        // through "cmd /c", which resolves them on PATH.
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
            cmd.add(0, "sh");
        }
        return cmd;
    }

    private static final List<String> SENSITIVE_ARGUMENTS = Arrays.asList("authorization", "password", "private", "secret", "token");

    /**
     * Any argument containing a sensitive word keeps only its leading word characters and hyphens,
     * so --token=abc becomes --token=********.
     */
    private List<String> commandLineSanitizedForLog() {
        return commandLine().stream().map(arg ->
                SENSITIVE_ARGUMENTS.stream().anyMatch(arg::contains) ? arg.split("[^\\w-]", 2)[0] + "=********" : arg
        ).collect(Collectors.toList());
    }

    public String run() {
        return run(Duration.ofSeconds(60));
    }

    public String run(Duration timeout) {
        try {
            Process proc = createProcessBuilder()
                    .redirectErrorStream(true)
                    .start();

            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);

            // Output is drained on a separate thread so the child cannot block on a full pipe
            // while waitFor is pending.
            Future<?> future = executorService.submit(() -> {
                new BufferedReader(new InputStreamReader(proc.getInputStream()))
                        .lines()
                        .forEach(pw::println);
            });

            // On timeout the process is left running and the exception goes out as Failed.
            if (!proc.waitFor(timeout.toMillis(), TimeUnit.MILLISECONDS)) {
                throw new IOException("Execution timed out for command: " + cmd);
            }

            // wait for up to 10s for output to be fully consumed
            future.get(10, TimeUnit.SECONDS);

            // The message is the combined output with each line indented by "    > ", since stderr
            // was merged into stdout.
            if (proc.exitValue() != 0) {
                throw new IOException("\n" + Arrays.stream(sw.toString().split("\\R"))
                        .map(line -> "    > " + line)
                        .collect(Collectors.joining("\n")));
            }

            return sw.toString();
        } catch (IOException e) {
            throw new Failed(e);
        } catch (ExecutionException | InterruptedException | TimeoutException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * MODERNE_CLI_PORT is left out of the logged environment; other values are written as they
     * are, while arguments are masked.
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
            throw new UncheckedIOException(e);
        }

    }

    public int runAndLog(Path buildLog) {
        logCommand(buildLog);
        ProcessBuilder processBuilder = createProcessBuilder();
        // Instructs the Process to redirect its output stream to the specified File.
        processBuilder.redirectOutput(ProcessBuilder.Redirect.appendTo(buildLog.toFile()));
        // Instructs the Process to redirect its error stream to the specified File.
        processBuilder.redirectError(ProcessBuilder.Redirect.appendTo(buildLog.toFile()));

        try {
            Process process = processBuilder.start();
            // A process still running after an hour yields -1 and is not killed.
            int returnCode = process.waitFor(1, TimeUnit.HOURS) ? process.exitValue() : -1;

            if (returnCode != 0) {
                // Only called for a failing run; it throws IllegalStateException when the log
                // shows the known plugin signature and otherwise returns quietly.
                isOpenRewriteConflict(buildLog);
            }

            return returnCode;
        } catch (InterruptedException | IOException e) {
            throw new RuntimeException(e);
        }
    }

    private ProcessBuilder createProcessBuilder() {
        ProcessBuilder processBuilder = new ProcessBuilder(commandLine());
        processBuilder.environment().putAll(env);
        processBuilder.directory(executionDirectory.toFile());
        return processBuilder;
    }

    private void isOpenRewriteConflict(Path file) throws IOException {
        try (Stream<String> lines = Files.lines(file)) {
            if (lines
                    .anyMatch(line -> line.contains("java.lang.NoSuchMethodException: org.openrewrite.gradle.RewriteExtension"))) {
                throw new IllegalStateException("There is a conflict with OpenRewrite. " +
                                                "Please, update the openrewrite build plugin version in your build configuration file and try again.");
            }
        }
    }

    public ExecShell argIf(Supplier<String> key, boolean condition) {
        if (condition) {
            arg(key.get());
        }
        return this;
    }

    public ExecShell argIf(String key, Supplier<@Nullable Object> value, boolean condition) {
        if (condition) {
            arg(key, value.get());
        }
        return this;
    }

    /**
     * getMessage returns the cause's text, which for a failed command is the indented output
     * alone.
     */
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
     * Shows cmd as it currently stands, with any "cmd /c" or "sh" prefix only after a run, and
     * with environment values unmasked.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        env.forEach((key, value) -> sb.append(key).append("=").append(value).append(" "));
        return sb.append(String.join(" ", cmd)).toString();
    }
}
