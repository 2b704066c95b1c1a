package io.moderne.cli.config;

import lombok.Value;

import org.jspecify.annotations.Nullable;

/**
 * An HTTP proxy host and optional port, as set by {@code config http proxy}.
 */
@Value
public class HttpConfig {
    @Nullable String host;
    @Nullable Integer port;

    /**
     * "host:port" (or just the host without a port), or null when no host is set.
     */
    public @Nullable String proxy() {
        if (host == null) {
            return null;
        }
        // The port is appended only when set, e.g. host "proxy" with port 8080 gives "proxy:8080".
        return port == null ? host : host + ":" + port;
    }
}
