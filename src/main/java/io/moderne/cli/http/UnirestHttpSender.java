/*
 * Adapts OpenRewrite's HttpSender to Unirest. Each send applies the SSL setting and builds a
 * request from the spec's method, URL and headers, using this object's timeouts. It returns the
 * status and body bytes as a Response, and transport failures come back as status -1 instead of an
 * exception. Lombok makes instances immutable, with @With producing modified copies.
 */
package io.moderne.cli.http;

import io.moderne.cli.utils.HttpUtils;

import java.io.ByteArrayInputStream;
import java.time.Duration;

import kong.unirest.HttpRequestWithBody;
import kong.unirest.HttpResponse;
import kong.unirest.Unirest;
import kong.unirest.UnirestException;

import lombok.Value;
import lombok.With;

import org.openrewrite.ipc.http.HttpSender;

/**
 * An HttpSender implementation that uses Unirest.
 */
@Value
@With
public class UnirestHttpSender implements HttpSender {

    boolean skipSsl;
    Duration connectionTimeout;
    Duration socketTimeout;

    public UnirestHttpSender(boolean skipSsl) {
        // Defaults to a 10-second connect timeout and a 60-second socket timeout.
        this(skipSsl, Duration.ofMillis(10_000), Duration.ofMillis(60_000));
    }

    public UnirestHttpSender(final boolean skipSsl,
                             final Duration connectionTimeout,
                             final Duration socketTimeout) {
        this.skipSsl = skipSsl;
        this.connectionTimeout = connectionTimeout;
        this.socketTimeout = socketTimeout;
    }

    @Override
    public HttpSender.Response send(HttpSender.Request requestSpec) {
        HttpUtils.maybeSkipSsl(skipSsl);

        HttpRequestWithBody request = Unirest.request(requestSpec.getMethod().toString(), requestSpec.getUrl().toString())
                .headers(requestSpec.getRequestHeaders())
                .connectTimeout((int) connectionTimeout.toMillis())
                .socketTimeout((int) socketTimeout.toMillis());

        try {
            HttpResponse<byte[]> response;
            // A body is attached only when the entity has bytes, so an empty entity sends no body.
            if (requestSpec.getEntity().length > 0) {
                response = request.body(requestSpec.getEntity()).asBytes();
            } else {
                response = request.asBytes();
            }
            // The whole body is already in memory, so the close callback has nothing to release.
            return new HttpSender.Response(response.getStatus(), new ByteArrayInputStream(response.getBody()), () -> {
            });
        } catch (UnirestException exception) {
            // A Unirest failure becomes status -1, with the exception message as the body bytes.
            return new HttpSender.Response(-1, new ByteArrayInputStream(exception.getMessage().getBytes()), () -> {
            });
        }
    }
}
