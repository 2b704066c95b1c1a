/*
 * Appends readable records to an optional log file: command blocks framed by LOG_START and
 * LOG_END, warnings, and stack traces. Every method that takes a path returns at once when it is
 * null, so callers can pass a null path to turn logging off. logCommand builds an ordered field
 * map and hands it to logCommandInfo, which formats it and appends it in one write. logWarning and
 * the path-taking logStackTrace each open a writer through createLogWriter and close it, so every
 * record reaches the file before they return. indent is a separate text helper.
 */
package io.moderne.cli.utils;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;

public class LogUtils {

    /**
     * Framing lines put around each block that logCommandInfo writes; the leading newline
     * separates the block from earlier text, and LOG_END adds a trailing blank line.
     */
    public static final String LOG_START = "\n------------------------------------\n";
    public static final String LOG_END = "------------------------------------\n\n";

    /**
     * With a null path this returns a writer whose methods do nothing, so callers can write
     * without checking; otherwise it appends to the file, creating it if absent. The caller owns
     * the result and must close it to flush buffered text.
     */
    public static PrintWriter createLogWriter(@Nullable Path logPath) throws IOException {
        Writer logWriter;
        if (logPath == null) {
            logWriter = new Writer() {
                @Override
                public void write(char[] cbuf, int off, int len) {
                }

                @Override
                public void flush() {
                }

                @Override
                public void close() {
                }
            };
        } else {
            logWriter = Files.newBufferedWriter(logPath, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        return new PrintWriter(logWriter);
    }

    public static void logCommand(@Nullable Path logPath, @Nullable String buildTool, Map<String, String> environment, String command, Path rootDir) {
        if (logPath == null) {
            return;
        }
        // LinkedHashMap keeps insertion order, so the block lists build tool, environment,
        // command, then directory.
        Map<String, Object> fields = new LinkedHashMap<>();
        if (buildTool != null) {
            fields.put("Build tool", buildTool);
        }
        // Each environment entry becomes a "KEY=value" line, except MODERNE_CLI_PORT, which is
        // left out of the log.
        List<String> envVars = environment.entrySet().stream()
                .filter(entry -> !"MODERNE_CLI_PORT".equals(entry.getKey()))
                .map(entry -> entry.getKey() + "=" + entry.getValue())
                .collect(Collectors.toList());
        fields.put("Environment", envVars);
        fields.put("Command", command);
        fields.put("Ran from", rootDir);
        logCommandInfo(logPath, fields);
    }

    public static void logCommandInfo(@Nullable Path logPath, Map<String, Object> fields) {
        if (logPath == null) {
            return;
        }
        StringBuilder builder = new StringBuilder(512)
                .append(LOG_START);
        for (Map.Entry<String, Object> entry : fields.entrySet()) {
            String field = entry.getKey();
            Object value = entry.getValue();
            // Lists and sets print a header plus one bullet per item: an environment of A=1 gives
            // "Environment:" then "  - A=1". Other values print on one line via toString, so they
            // must not be null.
            if (value instanceof List || value instanceof Set) {
                builder.append(field)
                        .append(":\n");
                for (Object item : (Iterable<?>) value) {
                    builder.append("  - ")
                            .append(item)
                            .append('\n');
                }
            } else {
                builder.append(field)
                        .append(": ")
                        .append(value.toString())
                        .append('\n');
            }
        }
        builder.append(LOG_END);
        // The block is written with a single Files.write call. IOException is rethrown unchecked,
        // so callers need not declare it.
        byte[] logOutputBytes = builder.toString().getBytes(StandardCharsets.UTF_8);
        try {
            Files.write(logPath, logOutputBytes, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void logWarning(@Nullable Path logPath, String message) {
        if (logPath == null) {
            return;
        }
        try (PrintWriter logWriter = createLogWriter(logPath)) {
            logWriter.printf("%nWARNING: %s%n", message);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void logStackTrace(@Nullable Path logPath, String context, Throwable t) {
        if (logPath == null) {
            return;
        }
        try (PrintWriter logWriter = createLogWriter(logPath)) {
            logStackTrace(logWriter, context, t);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void logStackTrace(PrintWriter logWriter, String context, Throwable t) {
        logWriter.printf("%n%n%s:%n", context);
        t.printStackTrace(logWriter);
    }

    /**
     * Splits on "\n" and puts indent spaces before each line, optionally leaving the first line as
     * is; every output line ends in '\n'. For example, indent("a\nb", 2, true) gives "a\n  b\n".
     * split drops trailing empty strings, so trailing newlines add no blank lines, and empty text
     * gives one line.
     */
    public static String indent(String text, int indent, boolean skipFirstLine) {
        boolean firstLine = true;
        String[] lines = text.split("\n");
        StringBuilder sb = new StringBuilder();
        for (String line : lines) {
            if (firstLine) {
                firstLine = false;
                if (skipFirstLine) {
                    sb.append(line).append('\n');
                    continue;
                }
            }
            for (int i = 0; i < indent; i++) {
                sb.append(' ');
            }
            sb.append(line).append('\n');
        }
        return sb.toString();
    }

}
