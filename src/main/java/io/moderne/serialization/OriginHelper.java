package io.moderne.serialization;

import org.jspecify.annotations.Nullable;

/**
 * Repository origins as the server knows them: the host and any context path, without scheme,
 * user name or trailing slash, e.g. "https://git@github.example.com/scm/" becomes
 * "github.example.com/scm".
 */
public final class OriginHelper {
    private OriginHelper() {
    }

    public static String stripOrigin(@Nullable String origin) {
        if (origin == null) {
            // Null becomes an empty string.
            return "";
        }
        String stripped = origin.trim();
        int scheme = stripped.indexOf("://");
        if (scheme >= 0) {
            stripped = stripped.substring(scheme + 3);
        }
        int at = stripped.indexOf('@');
        int slash = stripped.indexOf('/');
        // An '@' counts as ending a user name only before the first '/', so "host/a@b" keeps its
        // '@'.
        if (at >= 0 && (slash < 0 || at < slash)) {
            stripped = stripped.substring(at + 1);
        }
        // Every trailing slash goes, so "host//" becomes "host".
        while (stripped.endsWith("/")) {
            stripped = stripped.substring(0, stripped.length() - 1);
        }
        return stripped;
    }
}
