package io.moderne.cli.config;

/**
 * A property holding text. A number or boolean written by hand in the settings file reads back
 * as its text.
 */
public class StringProperty extends ObjectProperty<Object, String> {
    public StringProperty(String propertyName) {
        // Values are saved as the string itself, so a hand-written number becomes quoted text
        // after the next save.
        super(propertyName, (name, stored) -> String.valueOf(stored), value -> value);
    }
}
