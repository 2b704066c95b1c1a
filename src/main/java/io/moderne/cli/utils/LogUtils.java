package io.moderne.cli.utils;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.openrewrite.internal.lang.Nullable;

public class LogUtils {

    public static final String LOG_START = "\n------------------------------------\n";
    public static final String LOG_END = "------------------------------------\n\n";

    /**
     * A writer that discards everything, for code that logs to a writer when there is no log.
     */
    public static final PrintWriter NULL_PRINT_WRITER = new PrintWriter(Writer.nullWriter());

    /**
     * The user-info part of URLs, e.g. {@code user:token@} in {@code https://user:token@host/repo.git}.
     */
    private static final Pattern URL_CREDENTIALS = Pattern.compile("([a-zA-Z][a-zA-Z0-9+.-]*://)[^/@\\s]+@");

    /**
     * With no path, returns a writer that discards everything, so callers can always write and
     * close without checking. Otherwise appends to the log, creating it if absent; the caller
     * closes the writer.
     */
    public static PrintWriter createLogWriter(@Nullable Path logPath) throws IOException {
        if (logPath == null) {
            return new PrintWriter(Writer.nullWriter());
        }
        return new PrintWriter(Files.newBufferedWriter(logPath, StandardOpenOption.CREATE, StandardOpenOption.APPEND));
    }

    /**
     * Creates (or empties) the log of one invocation of a command over a directory, kept with that
     * invocation's output at {@code root/.moderne/<command>/<commandId>/<fileName>}.
     */
    public static Path createMultiTaskLog(Path root, String command, String commandId, String fileName) {
        return createMultiTaskLog(root.resolve(".moderne"), new String[]{command, commandId, fileName});
    }

    /**
     * Creates (or empties) the log shared by the tasks of one command, at {@code first/more...},
     * creating its directories.
     */
    public static Path createMultiTaskLog(Path first, String... more) {
        Path log = first;
        for (String segment : more) {
            log = log.resolve(segment);
        }
        FileUtils.touchOrTruncate(log);
        return log;
    }

    /**
     * Replaces the credentials of every URL in the text, so {@code https://user:token@host/x}
     * becomes {@code https://****@host/x}.
     */
    public static String redactUrlCredentials(String text) {
        return URL_CREDENTIALS.matcher(text).replaceAll("$1****@");
    }

    public static void logCommand(Path logPath, String command) {
        logCommandInfo(logPath, Collections.singletonMap("Command", command));
    }

    public static void logCommand(Path logPath, String command, Path rootDir) {
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("Command", command);
        fields.put("Ran from", rootDir);
        logCommandInfo(logPath, fields);
    }

    /**
     * Starts a section of the log, set apart by the same rules as the command blocks.
     */
    public static void logHeader(@Nullable Path logPath, String header) {
        if (logPath == null) {
            return;
        }
        append(logPath, LOG_START + header + "\n" + LOG_END);
    }

    public static void logInfo(@Nullable Path logPath, String message) {
        if (logPath != null) {
            append(logPath, String.format("%nINFO: %s%n", message));
        }
    }

    public static void logWarning(@Nullable Path logPath, String message) {
        if (logPath != null) {
            append(logPath, String.format("%nWARNING: %s%n", message));
        }
    }

    public static void logWarning(PrintWriter logWriter, String message) {
        logWriter.printf("%nWARNING: %s%n", message);
        logWriter.flush();
    }

    private static void append(Path logPath, String text) {
        try {
            Files.write(logPath, text.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void logCommand(Path logPath, @Nullable String buildTool, Map<String, String> environment, String command, Path rootDir) {
        // LinkedHashMap keeps the fields in insertion order, which is the order they are printed.
        Map<String, Object> fields = new LinkedHashMap<>();
        if (buildTool != null) {
            fields.put("Build tool", buildTool);
        }
        // Only MODERNE_CLI_PORT is dropped from the listing; every other variable is printed as
        // KEY=value, in the map's iteration order.
        List<String> envVars = environment.entrySet().stream()
                .filter(entry -> !"MODERNE_CLI_PORT".equals(entry.getKey()))
                .map(entry -> entry.getKey() + "=" + entry.getValue())
                .collect(Collectors.toList());
        fields.put("Environment", envVars);
        fields.put("Command", command);
        fields.put("Ran from", rootDir);
        logCommandInfo(logPath, fields);
    }

    public static void logCommandInfo(Path logPath, Map<String, Object> fields) {
        StringBuilder builder = new StringBuilder(512)
                .append(LOG_START);
        for (Map.Entry<String, Object> entry : fields.entrySet()) {
            String field = entry.getKey();
            Object value = entry.getValue();
            // Lists and Sets print one "  - item" line per element; any other value, including
            // other collections, prints through toString(), so a null value throws
            // NullPointerException.
            if (value instanceof List || value instanceof Set) {
                builder.append(field).append(":\n");
                for (Object item : (Iterable<?>) value) {
                    builder.append("  - ").append(item).append('\n');
                }
            } else {
                builder.append(field)
                        .append(": ")
                        .append(value.toString())
                        .append('\n');
            }
        }
        builder.append(LOG_END);
        byte[] logOutputBytes = builder.toString().getBytes(StandardCharsets.UTF_8);
        try {
            // CREATE with APPEND creates a missing log file and never truncates an existing one.
            Files.write(logPath, logOutputBytes, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    public static void logStackTrace(@Nullable Path logPath, String context, Throwable t) {
        if (logPath == null) {
            return;
        }
        // The true flag appends to the log file. FileWriter encodes with the platform default
        // charset, not UTF-8.
        try (FileWriter w = new FileWriter(logPath.toFile(), true);
             PrintWriter out = new PrintWriter(w)) {
            out.printf("%n%n%s:%n", context);
            t.printStackTrace(out);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
