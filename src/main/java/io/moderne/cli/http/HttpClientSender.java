package io.moderne.cli.http;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.SSLException;

import lombok.RequiredArgsConstructor;

import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.io.entity.ByteArrayEntity;
import org.apache.hc.core5.http.io.entity.InputStreamEntity;
import org.apache.hc.core5.http.io.support.ClassicRequestBuilder;
import org.openrewrite.ipc.http.HttpSender;

/**
 * An {@link HttpSender} on an Apache HTTP client. A TLS failure is thrown as an
 * {@link UncheckedIOException} around an {@link SslConnectionException}; other transport
 * failures are thrown as {@link UncheckedIOException}.
 */
@RequiredArgsConstructor
public class HttpClientSender implements HttpSender {
    private final CloseableHttpClient httpClient;

    @Override
    public Response send(Request request) {
        ClassicRequestBuilder builder = requestBuilder(request);
        if (request.getEntity().length > 0) {
            String contentType = request.getRequestHeaders().get("Content-Type");
            builder.setEntity(new ByteArrayEntity(request.getEntity(),
                    contentType == null ? ContentType.APPLICATION_OCTET_STREAM : ContentType.parse(contentType)));
        }
        return execute(request, builder);
    }

    /**
     * Sends the request with a streamed body of the given length and content type, e.g. a file
     * upload, instead of the request's in-memory entity.
     */
    public Response send(Request request, InputStream body, long length, ContentType contentType) {
        ClassicRequestBuilder builder = requestBuilder(request);
        builder.setEntity(new InputStreamEntity(body, length, contentType));
        return execute(request, builder);
    }

    private static ClassicRequestBuilder requestBuilder(Request request) {
        ClassicRequestBuilder builder = ClassicRequestBuilder.create(request.getMethod().name())
                .setUri(request.getUrl().toString());
        for (Map.Entry<String, String> header : request.getRequestHeaders().entrySet()) {
            builder.addHeader(header.getKey(), header.getValue());
        }
        return builder;
    }

    private Response execute(Request request, ClassicRequestBuilder builder) {
        try {
            ClassicHttpResponse response = httpClient.executeOpen(null, builder.build(), null);
            InputStream body = response.getEntity() == null ? new ByteArrayInputStream(new byte[0]) : response.getEntity().getContent();
            // Header names are matched regardless of case, as HTTP defines them.
            Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (Header header : response.getHeaders()) {
                headers.computeIfAbsent(header.getName(), name -> new ArrayList<>()).add(header.getValue());
            }
            return new Response(response.getCode(), body, headers, () -> {
                try {
                    response.close();
                } catch (IOException ignored) {
                    // closing a finished response has nothing left to report
                }
            });
        } catch (SSLException e) {
            throw new UncheckedIOException(new SslConnectionException(request.getUrl().getHost(),
                    request.getMethod() + " " + request.getUrl(), e, null));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
