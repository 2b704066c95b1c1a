/*
 * Implements OpenRewrite's HttpSender on top of Unirest, so Maven downloads use the same HTTP
 * client and SSL setting as the CLI's other calls.
 */
package io.moderne.cli.a;

import io.moderne.cli.utils.HttpUtils;

import java.io.ByteArrayInputStream;

import kong.unirest.HttpRequestWithBody;
import kong.unirest.HttpResponse;
import kong.unirest.Unirest;

import lombok.EqualsAndHashCode;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

import org.openrewrite.ipc.http.HttpSender;

@RequiredArgsConstructor
@EqualsAndHashCode
@ToString
public final class UnirestHttpSender implements HttpSender {
    private final boolean skipSsl;

    @SuppressWarnings("resource")
    @Override
    public Response send(Request requestSpec) {
        // Reapplied on every send from this instance's flag.
        HttpUtils.maybeSkipSsl(skipSsl);

        HttpRequestWithBody request = Unirest.request(requestSpec.getMethod().toString(), requestSpec.getUrl().toString())
                .headers(requestSpec.getRequestHeaders());

        HttpResponse<byte[]> response;
        // A body is attached only for a non-empty entity; a zero-length entity sends none.
        if (requestSpec.getEntity().length > 0) {
            response = request.body(requestSpec.getEntity()).asBytes();
        } else {
            response = request.asBytes();
        }

        // asBytes has already read the whole body into memory, and the returned stream wraps that
        // array.
        return new Response(response.getStatus(), new ByteArrayInputStream(response.getBody()), () -> {

        });
    }
}
