package io.moderne.cli.config;

/**
 * A key paired with its value.
 */
public record KeyValue(String key, String value) {
    /**
     * The key, read as a parser type.
     */
    public String getType() {
        return key;
    }

    /**
     * The value, read as the inclusion pattern of a parser type.
     */
    public String getInclusion() {
        return value;
    }
}
