package io.moderne.cli.utils;

import io.moderne.cli.config.ArtifactRepository;
import io.moderne.cli.config.Tenant;
import io.moderne.cli.http.HttpClientSender;
import io.moderne.cli.http.ModHttpClientBuilder;

import java.net.URI;
import java.net.URL;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import kong.unirest.Unirest;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.jspecify.annotations.Nullable;
import org.openrewrite.ipc.http.HttpSender;

/**
 * The HTTP senders and clients the commands use (plain, for a tenant, for an artifact repository),
 * and URL helpers.
 */
public final class HttpUtils {
    public static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(10);
    public static final Duration READ_TIMEOUT = Duration.ofSeconds(60);

    /**
     * For uploads, which can take much longer than a read of a response.
     */
    public static final Duration UPLOAD_TIMEOUT = Duration.ofMinutes(10);

    private HttpUtils() {
    }

    /**
     * Makes the shared Unirest client verify SSL or not. The client is rebuilt only when the
     * setting changes, since its configuration can't be changed while it runs.
     */
    public static synchronized void maybeSkipSsl(boolean skipSsl) {
        if (Unirest.config().isVerifySsl() == skipSsl) {
            if (Unirest.config().isRunning()) {
                Unirest.config().reset();
            }
            Unirest.config().verifySsl(!skipSsl);
        }
    }

    /**
     * Joins a base URL and a path with exactly one slash between them.
     */
    public static String urlWithPath(String baseUrl, String path) {
        String base = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
        if (path.isEmpty()) {
            return base;
        }
        return base + (path.startsWith("/") ? path : "/" + path);
    }

    public static String urlWithPath(URI baseUrl, String path) {
        return urlWithPath(baseUrl.toString(), path);
    }

    public static String urlWithPath(URL baseUrl, String path) {
        return urlWithPath(baseUrl.toString(), path);
    }

    /**
     * Whether two URLs (as {@link URI}, {@link URL} or text) point at the same host (ignoring case)
     * and port, where a missing port is the scheme's default one.
     */
    public static boolean hostPortEquals(@Nullable Object url1, @Nullable Object url2) {
        URI uri1 = toUri(url1);
        URI uri2 = toUri(url2);
        if (uri1 == null || uri2 == null || uri1.getHost() == null || uri2.getHost() == null) {
            return false;
        }
        return uri1.getHost().equalsIgnoreCase(uri2.getHost()) && port(uri1) == port(uri2);
    }

    private static @Nullable URI toUri(@Nullable Object url) {
        if (url == null) {
            return null;
        }
        try {
            return url instanceof URI uri ? uri : URI.create(url.toString());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static int port(URI uri) {
        if (uri.getPort() != -1) {
            return uri.getPort();
        }
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        return switch (scheme) {
            case "http" -> 80;
            case "https" -> 443;
            default -> -1;
        };
    }

    /**
     * A sender with no credentials that verifies SSL.
     */
    public static HttpClientSender defaultHttpSender() {
        return new HttpClientSender(new ModHttpClientBuilder().build());
    }

    /**
     * A sender for the tenant's API: every request carries the tenant's Authorization, and SSL is
     * skipped when the tenant is configured so.
     */
    public static HttpSender tenantHttpSender(Tenant tenant) {
        HttpClientSender sender = new HttpClientSender(new ModHttpClientBuilder()
                .skipSsl(tenant.isSkipSsl())
                .connectTimeout(CONNECT_TIMEOUT)
                .readTimeout(READ_TIMEOUT)
                .build());
        String authorization = tenant.getAuthorization();
        if (authorization == null) {
            return sender;
        }
        return request -> {
            Map<String, String> headers = new LinkedHashMap<>(request.getRequestHeaders());
            headers.putIfAbsent("Authorization", authorization);
            return sender.send(new HttpSender.Request(request.getUrl(), request.getEntity(), request.getMethod(),
                    headers, request.getConnectTimeout(), request.getReadTimeout()));
        };
    }

    /**
     * The sender with every request's read timeout set to the given one.
     */
    public static HttpSender withReadTimeout(HttpSender sender, Duration readTimeout) {
        return request -> sender.send(new HttpSender.Request(request.getUrl(), request.getEntity(), request.getMethod(),
                request.getRequestHeaders(), request.getConnectTimeout(), readTimeout));
    }

    /**
     * An HTTP client for an artifact repository, sending its authorization header with each request
     * and skipping SSL when it is configured so. A null repository gives a plain client.
     */
    public static CloseableHttpClient artifactRepositoryHttpClient(@Nullable ArtifactRepository repository) {
        ModHttpClientBuilder builder = new ModHttpClientBuilder()
                .connectTimeout(CONNECT_TIMEOUT)
                .readTimeout(READ_TIMEOUT);
        if (repository != null) {
            builder.skipSsl(repository.isSkipSsl());
            if (repository.getAuthorization() != null) {
                builder.defaultHeader(repository.getAuthorization().getName(), repository.getAuthorization().getValue());
            }
        }
        return builder.build();
    }

    public static HttpClientSender artifactRepositoryHttpSender(@Nullable ArtifactRepository repository) {
        return new HttpClientSender(artifactRepositoryHttpClient(repository));
    }
}
