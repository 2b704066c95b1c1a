/*
 * Adapts Nimbus OAuth SDK requests to the OpenRewrite HttpSender from HttpUtils, so the token and
 * revocation calls go through that client. Only POST is supported. The URL, body and headers are
 * copied onto the outgoing request, and the reply's status, headers and UTF-8 body are copied back
 * into a Nimbus HTTPResponse. Any Throwable, checked or not, is rethrown unchanged through
 * sneakyThrow.
 */
package io.moderne.cli.auth;

import com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.nimbusds.oauth2.sdk.http.HTTPRequestSender;
import com.nimbusds.oauth2.sdk.http.HTTPResponse;
import com.nimbusds.oauth2.sdk.http.ReadOnlyHTTPRequest;
import com.nimbusds.oauth2.sdk.http.ReadOnlyHTTPResponse;

import io.moderne.cli.utils.HttpUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.openrewrite.ipc.http.HttpSender;

public final class NimbusHttpSender implements HTTPRequestSender {
    private final HttpSender sender = HttpUtils.defaultHttpSender();

    @Override
    public ReadOnlyHTTPResponse send(ReadOnlyHTTPRequest originalRequest) {
        try {
            if (originalRequest.getMethod() != HTTPRequest.Method.POST) {
                throw new UnsupportedOperationException();
            }

            // The request must carry a Content-Type header; its first value is used for the
            // content.
            String contentType = originalRequest.getHeaderMap().get("Content-Type").getFirst();
            HttpSender.Request.Builder builder = sender.newRequest(originalRequest.getURL().toString())
                    .withMethod(HttpSender.Method.POST)
                    .withContent(contentType, originalRequest.getBody());

            // Every header, including Content-Type, is also copied one value at a time.
            for (Map.Entry<String, List<String>> header : originalRequest.getHeaderMap().entrySet()) {
                for (String value : header.getValue()) {
                    builder.withHeader(header.getKey(), value);
                }
            }

            try (HttpSender.Response response = builder.send()) {
                HTTPResponse nimbusResponse = new HTTPResponse(response.getCode());
                for (Map.Entry<String, List<String>> header : response.getHeaders().entrySet()) {
                    for (String value : header.getValue()) {
                        nimbusResponse.setHeader(header.getKey(), value);
                    }
                }

                String body = null;
                if (response.getBody() != null) {
                    body = IOUtils.toString(response.getBody(), StandardCharsets.UTF_8);
                    nimbusResponse.setBody(body);
                }

                // A code of -1 marks a transport error, so the body read above becomes the
                // exception message.
                if (response.getCode() == -1) {  // There was an error from HttpSender
                    throw new IOException("Error sending HTTP request: " + body);
                }

                return nimbusResponse;
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * The cast to T is erased at runtime, so checked exceptions such as IOException leave send
     * unchanged even though send declares none. The RuntimeException return type lets callers
     * write "throw sneakyThrow(t)".
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
