package io.moderne.cli.config;

/**
 * A property holding true or false; the text "true" (any case) also reads as true.
 */
public class BooleanProperty extends ObjectProperty<Object, Boolean> {
    public BooleanProperty(String propertyName) {
        // Other text, such as "yes" or "1", reads as false. Surrounding whitespace is trimmed
        // first.
        super(propertyName,
                (name, stored) -> stored instanceof Boolean b ? b : Boolean.parseBoolean(String.valueOf(stored).trim()),
                value -> value);
    }
}
