package io.moderne.cli.config;

import io.moderne.cli.CommandException;

import java.time.Duration;
import java.time.format.DateTimeParseException;

import lombok.Getter;

/**
 * A duration stored as ISO-8601 text (for example {@code PT1H30M}) and kept between a minimum and
 * a maximum. Without a stored value the minimum is used unless {@link #getDefault()} is
 * overridden.
 */
@Getter
public class DurationProperty extends ObjectProperty<Object, Duration> {
    private final Duration minValue;
    private final Duration maxValue;

    public DurationProperty(String propertyName, Duration minValue, Duration maxValue) {
        // Stored text is trimmed before parsing; an invalid stored value throws on load, and
        // stored values are not range-checked.
        super(propertyName,
                (name, stored) -> Duration.parse(String.valueOf(stored).trim()),
                Duration::toString);
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    @Override
    public Object getDefault() {
        // Returned as Object to match Property.getDefault, which Property.get casts back to
        // Duration.
        return minValue;
    }

    /**
     * Parses user input, rejecting text that isn't an ISO-8601 duration and values outside the
     * allowed range.
     *
     * @param name  What the input is called in the error message.
     * @param input The text to parse.
     */
    public Duration convert(String name, String input) {
        Duration duration;
        try {
            duration = Duration.parse(input.trim());
        } catch (DateTimeParseException e) {
            throw new CommandException("Invalid " + name + " '" + input + "'. Expected an ISO-8601 duration, " +
                                       "for example PT1H for one hour or PT30M for 30 minutes.", e);
        }
        // Both bounds are included. compareTo orders negative durations too, e.g. PT-1M is below a
        // PT0S minimum.
        if (duration.compareTo(minValue) < 0 || duration.compareTo(maxValue) > 0) {
            throw new CommandException("The " + name + " " + duration + " is outside the allowed range of " +
                                       minValue + " to " + maxValue + ".");
        }
        return duration;
    }
}
