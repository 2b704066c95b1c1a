/*
 * Turns an exception raised during an HTTPS request into a multi-line diagnostic report.
 * logSslDetails and describeSslConnection walk the cause chain to the first
 * SslConnectionException, and buildConnectionDetails then assembles host, request, a one-line
 * reason from explainSslFailure, a trust store table from TrustStoreInfo, a proxy table read from
 * system properties and a per-certificate listing of the server chain. Both tables go through
 * formatTable, and all timestamps share the static timestampFormat in the system default zone.
 * Nothing is cached, so each report re-reads system properties and the trust store file.
 */
package io.moderne.cli.ssl;

import io.moderne.cli.http.SslConnectionException;
import io.moderne.cli.utils.LogUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.security.cert.CertificateRevokedException;
import java.security.cert.PKIXReason;
import java.security.cert.X509Certificate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javax.net.ssl.SSLException;

import lombok.EqualsAndHashCode;

import org.jspecify.annotations.Nullable;

/**
 * Helpers for surfacing diagnostic details about SSL/TLS failures:
 *
 * <ul>
 *     <li>walking an exception chain looking for an {@link SslConnectionException}
 *         and building a multi-line summary of the connection, proxy and trust store;</li>
 *     <li>describing the details of the server's certificate chain (subjects, SANs,
 *         issuers, validity windows and SHA-256 fingerprints);</li>
 *     <li>translating the underlying {@link SSLException} (and its certificate/path
 *         validation causes) into a one-line, human-readable explanation.</li>
 * </ul>
 */
public final class SslDiagnostics {

    /**
     * Logs the SSL details for the given throwable to the provided log file, if present.
     *
     * @param logPath   the log path (may be {@code null})
     * @param throwable the throwable whose cause chain should be inspected
     */
    public static void logSslDetails(@Nullable Path logPath, Throwable throwable) {
        // Without a log file there is nowhere to write, so the throwable is not inspected at all.
        if (logPath == null) {
            return;
        }
        // Any exception while building or writing the report is swallowed, so this method never
        // throws while the original failure is being handled.
        try {
            describeSslConnection(throwable)
                    .ifPresent(details -> LogUtils.logInfo(logPath, "SSL connection details:\n" + details));
        } catch (Exception e) {
            // Failures while describing the connection are ignored.
        }
    }

    /**
     * Walks the cause chain of {@code throwable} looking for an
     * {@link SslConnectionException} and returns a multi-line summary of details
     * about the connection (host, request, reason, trust store, proxy and
     * server certificate chain) if one is found.
     */
    public static Optional<String> describeSslConnection(Throwable throwable) {
        // The walk stops when getCause returns null or the throwable itself, and only the
        // outermost SslConnectionException found is described.
        for (Throwable t = throwable; t != null; t = t.getCause() == t ? null : t.getCause()) {
            if (t instanceof SslConnectionException sslConnectionException) {
                return Optional.of(buildConnectionDetails(sslConnectionException));
            }
        }

        // An empty result makes logSslDetails write nothing.
        return Optional.empty();
    }

    /**
     * Sections are written in a fixed order with labels padded so values start in the same column;
     * indent(4) shifts each multi-line table right and ends every line with a newline.
     */
    private static String buildConnectionDetails(SslConnectionException ex) {
        StringBuilder builder = new StringBuilder();
        builder.append("  Host:        ").append(ex.getHost()).append('\n');
        builder.append("  Request:     ").append(ex.getRequest()).append('\n');
        builder.append("  Reason:      ").append(explainSslFailure(ex.getCause())).append('\n');

        // Trust store
        builder.append("  Trust store: \n").append(TrustStoreInfo.describe().indent(4));

        // Proxy configuration
        builder.append("  Proxy:       \n").append(describeProxySettings().indent(4));

        // Server certificate chain
        String chainDetails = describeCertificateChain(ex.getServerCertificateChain());
        // The chain section is left out entirely when no certificates were captured (null or empty
        // array).
        if (chainDetails != null) {
            builder.append("  Server certificate chain:\n").append(chainDetails);
        }

        return builder.toString();
    }

    /**
     * Walks the cause chain of the given {@link SSLException} and returns a
     * human-readable one-line explanation.
     */
    private static String explainSslFailure(SSLException sslException) {
        // Walk cause chain looking for certificate/path validation exceptions
        for (Throwable t = sslException; t != null; t = t.getCause() == t ? null : t.getCause()) {
            // Each throwable is tested outermost first, so a matching exception higher in the
            // chain wins over one nested deeper.
            Throwable cause = t;
            switch (cause) {
                case CertificateExpiredException ignored -> {
                    return "The server's certificate has expired.";
                }
                case CertificateNotYetValidException ignored -> {
                    return "The server's certificate is not yet valid.";
                }
                case CertificateRevokedException ignored -> {
                    return "The server's certificate has been revoked.";
                }
                case CertPathBuilderException ignored -> {
                    return "The server's certificate is not trusted by any certificate in your trust store.";
                }
                case CertificateParsingException ignored -> {
                    return "The server's certificate could not be parsed.";
                }
                case CertPathValidatorException certPathValidatorException -> {
                    // Reasons from both BasicReason and PKIXReason arrive through the same
                    // interface, so each case names its enum constant fully qualified.
                    CertPathValidatorException.Reason reason = certPathValidatorException.getReason();
                    return switch (reason) {
                        case CertPathValidatorException.BasicReason.ALGORITHM_CONSTRAINED ->
                                "The server's certificate uses a signature algorithm that is not allowed by your security policy.";
                        case CertPathValidatorException.BasicReason.EXPIRED -> "The server's certificate has expired.";
                        case PKIXReason.INVALID_KEY_USAGE ->
                                "The server's certificate does not have the required key usage for SSL/TLS server authentication.";
                        case PKIXReason.INVALID_NAME ->
                                "The server's certificate has invalid name constraints that do not match the requested hostname.";
                        case PKIXReason.INVALID_POLICY ->
                                "The server's certificate does not comply with the specified policy constraints.";
                        case CertPathValidatorException.BasicReason.INVALID_SIGNATURE -> "The server's certificate has an invalid signature.";
                        case PKIXReason.NAME_CHAINING ->
                                "The server's certificate chain is not properly ordered or has an invalid issuer/subject chaining.";
                        case PKIXReason.NOT_CA_CERT ->
                                "The server's certificate is not a valid CA certificate and cannot be used to establish trust.";
                        case CertPathValidatorException.BasicReason.NOT_YET_VALID -> "The server's certificate is not yet valid.";
                        case PKIXReason.NO_TRUST_ANCHOR ->
                                "The server's certificate is not trusted by any certificate in your trust store.";
                        case PKIXReason.PATH_TOO_LONG ->
                                "The server's certificate chain is too long and exceeds the maximum allowed path length.";
                        case CertPathValidatorException.BasicReason.REVOKED -> "The server's certificate has been revoked.";
                        case CertPathValidatorException.BasicReason.UNDETERMINED_REVOCATION_STATUS ->
                                "The revocation status of the server's certificate could not be determined.";
                        case PKIXReason.UNRECOGNIZED_CRIT_EXT ->
                                "The server's certificate contains unrecognized critical extensions that could not be processed.";
                        case CertPathValidatorException.BasicReason.UNSPECIFIED -> "The server's certificate failed validation for an unspecified reason.";
                        // Any other Reason implementation is reported through its toString rather
                        // than dropped.
                        default -> "The server's certificate failed validation: " + reason;
                    };
                }
                // No match on this throwable: the loop moves on to its cause.
                default -> {
                }
            }
        }

        // Check common SSLException message patterns
        String message = sslException.getMessage();
        // Reached only when no certificate or path exception exists anywhere in the chain, and
        // only the top-level message is searched; the first matching pattern wins, so a message
        // containing both "doesn't match any" and "handshake_failure" is reported as a SAN
        // mismatch.
        if (message != null) {
            if (message.contains("No subject alternative names") || message.contains("doesn't match any")) {
                return "The server's certificate does not match the requested hostname (SAN mismatch).";
            }
            if (message.contains("handshake_failure") || message.contains("Handshake failed")) {
                return "The TLS handshake failed. This may indicate a protocol or cipher suite mismatch.";
            }
            if (message.contains("protocol_version") || message.contains("No appropriate protocol")) {
                return "No compatible TLS protocol version found between client and server.";
            }
        }

        // Fallback is the raw message; if it is null, StringBuilder.append writes the text "null"
        // on the Reason line.
        return sslException.getMessage();
    }

    /**
     * Formats a multi-line description of the server certificate chain including
     * subject, SANs, issuer, serial number, validity dates and SHA-256 fingerprint.
     */
    private static @Nullable String describeCertificateChain(X509Certificate @Nullable [] chain) {
        // Null tells buildConnectionDetails to omit the chain section.
        if (chain == null || chain.length == 0) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < chain.length; i++) {
            X509Certificate cert = chain[i];
            // Index 0 is labelled as the leaf and later entries as CA 1, CA 2 and so on; %-7s pads
            // "[leaf]" and "[CA 1]" (6 characters) with one space so the Subject column lines up,
            // while "[CA 10]" fills exactly 7.
            String label = i == 0 ? "[leaf]" : "[CA %d]".formatted(i);
            builder.append("    ").append("%-7s".formatted(label))
                    .append(" Subject: ").append(cert.getSubjectX500Principal()).append('\n');
            String sans = subjectAlternativeNames(cert);
            if (sans != null) {
                builder.append("            SANs: ").append(sans).append('\n');
            }
            builder.append("            Issuer: ").append(cert.getIssuerX500Principal()).append('\n');
            // BigInteger.toString(16) gives lowercase hex without leading zeros.
            builder.append("            Serial: ").append(cert.getSerialNumber().toString(16)).append('\n');
            builder.append("            Valid: ")
                    .append(timestampFormat.format(cert.getNotBefore().toInstant()))
                    .append(" to ")
                    .append(timestampFormat.format(cert.getNotAfter().toInstant())).append('\n');
            // A null fingerprint drops only this line, so one certificate that cannot be encoded
            // does not abort the listing.
            String fingerprint = sha256Fingerprint(cert);
            if (fingerprint != null) {
                builder.append("            SHA-256: ").append(fingerprint).append('\n');
            }
        }
        return builder.toString();
    }

    /**
     * Shared with TrustStoreInfo.lastModifiedText; the pattern has no offset, so times read as
     * local to the machine running the CLI.
     */
    private static final DateTimeFormatter timestampFormat =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")
                    .withZone(ZoneId.systemDefault());

    /**
     * Returns null when the extension is absent, when it holds no DNS or IP entries, or when
     * reading it fails.
     */
    private static @Nullable String subjectAlternativeNames(X509Certificate cert) {
        try {
            Collection<List<?>> sans = cert.getSubjectAlternativeNames();
            if (sans == null || sans.isEmpty()) {
                return null;
            }
            StringBuilder builder = new StringBuilder();
            for (List<?> entry : sans) {
                // Only DNS names (type 2) and IP addresses (type 7) are included.
                int type = (Integer) entry.get(0);
                if (type != 2 && type != 7) {
                    continue;
                }
                // The space is added only between kept entries, so skipped types leave no stray
                // separators.
                if (!builder.isEmpty()) {
                    builder.append(' ');
                }
                builder.append(entry.get(1));
            }
            if (builder.isEmpty()) {
                return null;
            }
            return builder.toString();
        } catch (Exception e) {
            return null;
        }
    }

    private static @Nullable String sha256Fingerprint(X509Certificate cert) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // The hash covers the DER encoding of the whole certificate.
            byte[] digest = md.digest(cert.getEncoded());
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < digest.length; i++) {
                if (i > 0) {
                    builder.append(':');
                }
                // Formatter treats a negative Byte as unsigned for %X, so -1 prints "FF"; 32
                // digest bytes give 32 pairs joined by 31 colons.
                builder.append("%02X".formatted(digest[i]));
            }
            return builder.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Describes proxy settings if any are configured via system properties.
     */
    private static String describeProxySettings() {
        // http.proxyHost takes precedence and https.proxyHost is consulted only when it is unset;
        // port, user, password and non-proxy hosts are always read from the http.* properties,
        // even when the host came from https.proxyHost.
        String proxyHost = System.getProperty("http.proxyHost");
        if (proxyHost == null) {
            proxyHost = System.getProperty("https.proxyHost");
        }
        if (proxyHost == null) {
            return "direct connection (no proxy configured)";
        }

        String nonProxyHosts = System.getProperty("http.nonProxyHosts");

        Map<String, String> proxyInfo = new LinkedHashMap<>();
        proxyInfo.put("Host", proxyHost);
        proxyInfo.put("Port", Objects.toString(System.getProperty("http.proxyPort"), "(not set)"));
        proxyInfo.put("Username", Objects.toString(System.getProperty("http.proxyUser"), "(not set)"));
        // Only the presence of a password is reported, never its value.
        proxyInfo.put("Password", System.getProperty("http.proxyPassword") != null ? "(present but redacted)" : "(not set)");
        // The pipe-separated list is made readable, e.g. "localhost|*.internal" becomes
        // "localhost, *.internal".
        proxyInfo.put("Non-proxy hosts", nonProxyHosts != null ? nonProxyHosts.replace("|", ", ") : "(not set)");

        return formatTable(proxyInfo);
    }

    private static String formatTable(Map<String, String> values) {
        // Width is the longest key plus one for the colon; in the proxy table "Non-proxy hosts"
        // (15) gives 16, so "Host:" is padded to 16 characters before the separating space. An
        // empty map gives width 1 and an empty table.
        int max = values.keySet().stream().mapToInt(String::length).max().orElse(0) + 1;

        StringBuilder table = new StringBuilder();
        // Each row ends with the platform line separator; stripTrailing removes the last one so
        // the caller's indent(4) supplies the single final newline.
        values.forEach((key, value) -> table.append(("%-" + max + "s %s%n").formatted(key + ":", value)));
        return table.toString().stripTrailing();
    }

    /**
     * Represents information about the trust store used for SSL/TLS connections.
     * Collects details in the constructor and provides a formatted
     * multi-line description via {@link #toString()} or {@link #describe()}.
     */
    @EqualsAndHashCode
    static final class TrustStoreInfo {
        /**
         * Computed once at class initialisation, from the keystore.type security property.
         */
        private static String defaultType = KeyStore.getDefaultType();

        private final String source;
        private final String type;
        private final Path path;
        private final String provider;
        private final String password;
        private final String lastModified;
        private final String accessStatus;

        /**
         * Each final field is assigned exactly once on every path through the constructor, as the
         * compiler requires.
         */
        private TrustStoreInfo() {
            String trustStore = System.getProperty("javax.net.ssl.trustStore");

            if (trustStore != null) {
                path = Paths.get(trustStore).toAbsolutePath();
                source = "javax.net.ssl.trustStore system property";
                // A missing property falls back to the default type, marked "(default)" so the
                // report shows the value was not set explicitly.
                type = System.getProperty("javax.net.ssl.trustStoreType", defaultType + " (default)");
                provider = System.getProperty("javax.net.ssl.trustStoreProvider", providerName(type) + " (default)");
                String rawPassword = System.getProperty("javax.net.ssl.trustStorePassword");
                // Three states are distinguished (unset, empty, present) and the password itself
                // never reaches the report.
                password = rawPassword == null ? "(not set)" : rawPassword.isEmpty() ? "(empty)" : "(present but redacted)";
            } else {
                // Default Java trust store is called cacerts.
                path = Paths.get(System.getProperty("java.home"), "lib", "security", "cacerts").toAbsolutePath();
                source = "JDK default";
                type = defaultType;
                provider = providerName(type);
                // In the JDK default branch this is a fixed label; no password property is read
                // here.
                password = "changeit (default)";
            }

            // Existence is checked first so a missing file is reported distinctly from an
            // unreadable one, and the modification time is read only for a file that exists.
            if (!Files.exists(path)) {
                accessStatus = "FILE NOT FOUND";
                lastModified = "n/a";
            } else {
                accessStatus = Files.isReadable(path) ? "readable" : "FILE NOT READABLE";
                lastModified = lastModifiedText(path);
            }
        }

        /**
         * A fresh instance per call picks up any change to system properties or to the file since
         * the last report.
         */
        static String describe() {
            return new TrustStoreInfo().toString();
        }

        private static String providerName(String type) {
            try {
                // Provider.toString gives the provider's name and version.
                return KeyStore.getInstance(type).getProvider().toString();
            } catch (Exception e) {
                // Failures become the row's text instead of propagating, so the table always has a
                // Provider row.
                return "Error retrieving provider: " + e.getMessage();
            }
        }

        private static String lastModifiedText(Path path) {
            try {
                return timestampFormat.format(Files.getLastModifiedTime(path).toInstant());
            } catch (IOException e) {
                return "Error retrieving last modified time: " + e.getMessage();
            }
        }

        @Override
        public String toString() {
            // LinkedHashMap keeps insertion order, which fixes the order of rows in the printed
            // table.
            Map<String, String> trustStore = new LinkedHashMap<>();
            trustStore.put("Path", path.toString());
            trustStore.put("Source", source);
            trustStore.put("Type", type);
            trustStore.put("Provider", provider);
            trustStore.put("Password", password);
            trustStore.put("Last modified", lastModified);
            trustStore.put("Access", accessStatus);

            return formatTable(trustStore);
        }
    }
}
