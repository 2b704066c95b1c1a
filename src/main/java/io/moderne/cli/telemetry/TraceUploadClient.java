/*
 * Sends one trace CSV file as a POST to the tenant's /api/telemetry/traces endpoint, with the
 * command type and id as query parameters and the tenant's Authorization header. It maps the
 * outcome to an UploadResponse instead of throwing. Each instance owns one pooled HTTP client
 * built with 30-second connect and 60-second read timeouts, which stays open until close() is
 * called.
 */
package io.moderne.cli.telemetry;

import io.moderne.cli.config.Tenant;
import io.moderne.cli.http.ModHttpClientBuilder;
import io.moderne.cli.telemetry.UploadResponse.UploadStatus;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;

import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.io.entity.FileEntity;
import org.apache.hc.core5.http.message.BasicHeader;
import org.jspecify.annotations.Nullable;

final class TraceUploadClient {

    private static final Duration connectTimeout = Duration.ofSeconds(30);
    private static final Duration readTimeout = Duration.ofSeconds(60);

    private final Tenant tenant;
    private final CloseableHttpClient httpClient;

    /**
     * The {@link CloseableHttpClient} is created once and shared across calls.
     */
    TraceUploadClient(Tenant tenant) {
        this.tenant = tenant;
        this.httpClient = new ModHttpClientBuilder()
                .skipSsl(tenant.isSkipSsl())
                .connectTimeout(connectTimeout)
                .readTimeout(readTimeout)
                .build();
    }

    /**
     * Returns NETWORK with status code 0 when the URI cannot be built or the request fails with an
     * IOException. The query values are concatenated unencoded, so a character that URI.create
     * rejects ends up in the first case.
     */
    final UploadResponse upload(String commandType, String commandId, Path csv) {
        URI uri;
        try {
            uri = URI.create(tenant.getApiHost() + "/api/telemetry/traces" +
                    "?type=" + commandType + "&commandId=" + commandId);
        } catch (IllegalArgumentException e) {
            return new UploadResponse(UploadStatus.NETWORK, 0, "URI construction failed: " + e.getMessage(), null);
        }
        HttpPost request = new HttpPost(uri);
        request.setHeader(new BasicHeader("Authorization", tenant.getAuthorization()));
        // The file is streamed as the request body with type text/csv and charset UTF-8.
        request.setEntity(new FileEntity(csv.toFile(),
                ContentType.create("text/csv", StandardCharsets.UTF_8)));

        try {
            // Reading the body inside the response handler lets the client release the connection
            // once the handler returns.
            return httpClient.execute(request, response -> {
                int status = response.getCode();
                String body = readBody(response.getEntity());
                // Retry-After is parsed for every response but kept only for 429.
                Duration retryAfter = parseRetryAfter(response.getFirstHeader("Retry-After") == null
                        ? null : response.getFirstHeader("Retry-After").getValue());
                // Any 2xx status counts as success.
                if (status >= 200 && status < 300) {
                    return new UploadResponse(UploadStatus.OK, status, body, null);
                }
                return switch (status) {
                    case 401 -> new UploadResponse(UploadStatus.UNAUTHORIZED, status, body, null);
                    case 403 -> new UploadResponse(UploadStatus.FORBIDDEN, status, body, null);
                    case 404 -> new UploadResponse(UploadStatus.NOT_FOUND, status, body, null);
                    case 429 -> new UploadResponse(UploadStatus.RATE_LIMITED, status, body, retryAfter);
                    // Statuses of 500 and above are server errors; everything else not matched
                    // above, such as 400, 409 or a 3xx, is a client error.
                    default -> status >= 500
                            ? new UploadResponse(UploadStatus.SERVER_ERROR, status, body, null)
                            : new UploadResponse(UploadStatus.CLIENT_ERROR, status, body, null);
                };
            });
        } catch (IOException e) {
            return new UploadResponse(UploadStatus.NETWORK, 0, e.getMessage(), null);
        }
    }

    /**
     * Reads at most 128 KiB and drops the rest, so a cut can split a multi-byte character, which
     * UTF-8 decoding replaces. A missing entity, missing stream or read failure yields null.
     */
    private static @Nullable String readBody(@Nullable HttpEntity entity) {
        if (entity == null) {
            return null;
        }
        try (InputStream in = entity.getContent()) {
            if (in == null) {
                return null;
            }
            byte[] cap = new byte[128 * 1024];
            int total = 0;
            int r;
            // Stops when the buffer is full or read returns no more bytes.
            while (total < cap.length && (r = in.read(cap, total, cap.length - total)) > 0) {
                total += r;
            }
            return new String(cap, 0, total, StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Handles only the delta-seconds form. Anything unparsable, such as an HTTP-date, yields null,
     * and values below 1 are raised to one second, e.g. "0" gives 1 s and " 120 " gives 120 s.
     */
    private static @Nullable Duration parseRetryAfter(@Nullable String header) {
        if (header == null) {
            return null;
        }
        try {
            long seconds = Long.parseLong(header.trim());
            return seconds >= 1 ? Duration.ofSeconds(seconds) : Duration.ofSeconds(1);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Release the pooled connections. */
    final void close() {
        // An IOException while closing is ignored.
        try {
            httpClient.close();
        } catch (IOException ignored) {
            // best effort
        }
    }
}
