/*
 * Immutable outcome of one trace upload: a classified status, the HTTP code (0 when no response
 * arrived), the possibly truncated body and, for rate limiting, the Retry-After delay.
 */
package io.moderne.cli.telemetry;

import java.time.Duration;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.jspecify.annotations.Nullable;

@AllArgsConstructor
public final class UploadResponse {
    public enum UploadStatus { OK, UNAUTHORIZED, FORBIDDEN, NOT_FOUND,
        RATE_LIMITED, CLIENT_ERROR, SERVER_ERROR, NETWORK }

    @Getter
    private final UploadStatus kind;
    @Getter
    private final int statusCode;
    @Getter
    @Nullable
    private final String responseBody;
    @Getter
    @Nullable
    private final Duration retryAfter;
}
