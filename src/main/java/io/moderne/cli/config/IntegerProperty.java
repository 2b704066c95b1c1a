package io.moderne.cli.config;

import io.moderne.cli.CommandException;

import lombok.Getter;

/**
 * A whole number kept between a minimum and a maximum (both included). Without a stored value the
 * minimum is used unless {@link #getDefault()} is overridden.
 */
@Getter
public class IntegerProperty extends ObjectProperty<Object, Integer> {
    private final int minValue;
    private final int maxValue;

    public IntegerProperty(String propertyName, int minValue, int maxValue) {
        super(propertyName,
                (name, stored) -> stored instanceof Number n ? n.intValue() : Integer.parseInt(String.valueOf(stored).trim()),
                value -> value);
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    @Override
    public Object getDefault() {
        return minValue;
    }

    /**
     * Parses user input, rejecting text that isn't a whole number and values outside the range.
     */
    public Integer convert(String name, String input) {
        int value;
        try {
            // Trimmed first, so " 42 " gives 42; digits beyond the int range fail as not a whole
            // number.
            value = Integer.parseInt(input.trim());
        } catch (NumberFormatException e) {
            throw new CommandException("Invalid " + name + " '" + input + "'. Expected a whole number.", e);
        }
        // Both bounds are included.
        if (value < minValue || value > maxValue) {
            throw new CommandException("The " + name + " " + value + " is outside the allowed range of " +
                                       minValue + " to " + maxValue + ".");
        }
        return value;
    }
}
