package io.moderne.cli.http;

import java.io.IOException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLException;

import lombok.Getter;

import org.jspecify.annotations.Nullable;

/**
 * A TLS handshake or connection failure, with the host and request it happened on and, when the
 * server presented one, its certificate chain.
 */
@Getter
public class SslConnectionException extends IOException {
    private final String host;
    private final String request;
    private final X509Certificate @Nullable [] serverCertificateChain;

    public SslConnectionException(String host, String request, SSLException cause, X509Certificate @Nullable [] serverCertificateChain) {
        // For example, host "h" and a cause message "m" give "SSL connection to h failed: m".
        super("SSL connection to " + host + " failed: " + cause.getMessage(), cause);
        this.host = host;
        this.request = request;
        this.serverCertificateChain = serverCertificateChain;
    }

    /**
     * The TLS failure given at construction.
     */
    @Override
    public synchronized SSLException getCause() {
        // The constructor accepts only an SSLException as the cause, and initCause cannot replace
        // a cause set by a constructor, so this cast always holds.
        return (SSLException) super.getCause();
    }
}
