package io.moderne.cli.config;

/**
 * A key paired with its value.
 */
public record KeyValue(String key, String value) {
}
