package io.moderne.cli.utils;

import java.io.PrintWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Short human readable durations, as printed after commands and steps: {@code 450ms}, {@code 3s},
 * {@code 2m 5s}, {@code 1h 4m}. Zero parts are left out and negative durations count as zero.
 */
public final class DurationUtils {

    private DurationUtils() {
    }

    public static String formatDuration(Duration duration) {
        Duration d = duration.isNegative() ? Duration.ZERO : duration;
        if (d.compareTo(Duration.ofSeconds(1)) < 0) {
            return d.toMillis() + "ms";
        }
        List<String> parts = new ArrayList<>(3);
        if (d.toHours() > 0) {
            parts.add(d.toHours() + "h");
        }
        if (d.toMinutesPart() > 0) {
            parts.add(d.toMinutesPart() + "m");
        }
        if (d.toSecondsPart() > 0) {
            parts.add(d.toSecondsPart() + "s");
        }
        return String.join(" ", parts);
    }

    /**
     * Like {@link #formatDuration(Duration)}, but counts whole days first, e.g. {@code 30d} or
     * {@code 1d 2h}.
     */
    public static String formatDurationWithDays(Duration duration) {
        Duration d = duration.isNegative() ? Duration.ZERO : duration;
        long days = d.toDays();
        if (days == 0) {
            return formatDuration(d);
        }
        Duration rest = d.minusDays(days);
        return rest.compareTo(Duration.ofSeconds(1)) < 0 ? days + "d" : days + "d " + formatDuration(rest);
    }

    /**
     * The time-savings lines of a command's summary: the build time saved by reusing LSTs, and the
     * estimated developer effort the recipe results save. Zero savings give no line, so the result
     * is empty when there is nothing to report.
     */
    public static String buildTimeSavingsMessage(Duration buildTimeSavings, Duration effortTimeSavings) {
        List<String> lines = new ArrayList<>(2);
        if (buildTimeSavings.compareTo(Duration.ZERO) > 0) {
            lines.add("Saved " + formatDuration(buildTimeSavings) + " of build time by reusing LSTs.");
        }
        if (effortTimeSavings.compareTo(Duration.ZERO) > 0) {
            lines.add("Estimated time savings: " + formatDurationWithDays(effortTimeSavings) + ".");
        }
        return String.join("\n", lines);
    }

    public static void printTimeSavings(PrintWriter out, Duration buildTimeSavings) {
        String message = buildTimeSavingsMessage(buildTimeSavings, Duration.ZERO);
        if (!message.isEmpty()) {
            out.println(message);
        }
    }
}
