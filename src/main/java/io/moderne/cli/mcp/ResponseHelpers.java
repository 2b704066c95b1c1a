package io.moderne.cli.mcp;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;

/**
 * Builds tool response bodies that leave out what has no value instead of sending nulls or empty
 * lists.
 */
final class ResponseHelpers {
    private ResponseHelpers() {
    }

    static void putIfPresent(Map<String, Object> body, String key, Optional<?> value) {
        value.ifPresent(v -> body.put(key, v));
    }

    /**
     * The collection must not be null, since isEmpty is called on it; an empty one leaves the key
     * out instead of mapping it to an empty list.
     */
    static void putIfNonEmpty(Map<String, Object> body, String key, Collection<?> value) {
        if (!value.isEmpty()) {
            body.put(key, value);
        }
    }
}
