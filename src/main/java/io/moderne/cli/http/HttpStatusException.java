package io.moderne.cli.http;

import java.io.IOException;

/**
 * A request answered with a status code other than 2xx.
 */
public class HttpStatusException extends IOException {
    private final int statusCode;

    public HttpStatusException(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }

    public int statusCode() {
        return statusCode;
    }
}
