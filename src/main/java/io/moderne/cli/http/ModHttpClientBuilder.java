/*
 * Collects connection settings and default headers, then build() turns them into an Apache
 * HttpClient 5 classic client backed by a pooling connection manager. The connect and read
 * timeouts become the pool's default connection config, and the headers go on every request. TLS
 * settings come from the JVM's system properties unless skipSsl is set, in which case the pool
 * gets its own TLS strategy. Each setter returns the builder so calls chain, and build() can be
 * called again to get another client from the same settings.
 */
package io.moderne.cli.http;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.hc.client5.http.config.ConnectionConfig;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import org.apache.hc.client5.http.ssl.DefaultClientTlsStrategy;
import org.apache.hc.client5.http.ssl.NoopHostnameVerifier;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.message.BasicHeader;
import org.apache.hc.core5.util.Timeout;

/**
 * Builds the HTTP client used for downloads and uploads. The client honours the JVM's proxy and
 * {@code javax.net.ssl} system properties (which carry the configured proxy and trust store);
 * with {@link #skipSsl(boolean)} it accepts any certificate and host name.
 */
public class ModHttpClientBuilder {
    private boolean skipSsl;
    /**
     * These defaults apply when the setter is never called: 10 seconds to connect, and 60 seconds
     * without data on the socket before a read fails.
     */
    private Duration connectTimeout = Duration.ofSeconds(10);
    private Duration readTimeout = Duration.ofSeconds(60);
    /**
     * Headers are kept in call order. Adding the same name twice sends both headers, because
     * nothing here replaces an earlier entry.
     */
    private final List<Header> defaultHeaders = new ArrayList<>();

    public ModHttpClientBuilder skipSsl(boolean skipSsl) {
        this.skipSsl = skipSsl;
        return this;
    }

    public ModHttpClientBuilder connectTimeout(Duration connectTimeout) {
        this.connectTimeout = connectTimeout;
        return this;
    }

    public ModHttpClientBuilder readTimeout(Duration readTimeout) {
        this.readTimeout = readTimeout;
        return this;
    }

    /**
     * A header sent with every request, e.g. the Authorization of an artifact repository.
     */
    public ModHttpClientBuilder defaultHeader(String name, String value) {
        defaultHeaders.add(new BasicHeader(name, value));
        return this;
    }

    public CloseableHttpClient build() {
        // Timeout.of turns each Duration into the pool's default connection config, so the
        // timeouts hold for every pooled connection rather than being set per request.
        PoolingHttpClientConnectionManagerBuilder connections = PoolingHttpClientConnectionManagerBuilder.create()
                .setDefaultConnectionConfig(ConnectionConfig.custom()
                        .setConnectTimeout(Timeout.of(connectTimeout))
                        .setSocketTimeout(Timeout.of(readTimeout))
                        .build());
        if (skipSsl) {
            connections.setTlsSocketStrategy(new DefaultClientTlsStrategy(trustAll(), NoopHostnameVerifier.INSTANCE));
        } else {
            // Without skipSsl, the pool reads its trust and key material from the javax.net.ssl
            // system properties.
            connections.useSystemProperties();
        }
        // The client-level useSystemProperties picks up the JVM's proxy settings. This happens
        // apart from the pool's TLS choice above, so proxies apply in both branches.
        return HttpClients.custom()
                .setConnectionManager(connections.build())
                .setDefaultHeaders(defaultHeaders)
                .useSystemProperties()
                .build();
    }

    private static SSLContext trustAll() {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[]{new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            }}, null);
            return context;
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            throw new IllegalStateException("Unable to create an SSL context that skips verification", e);
        }
    }
}
