package io.moderne.cli.config;

import java.util.Map;

/**
 * The trust store and key store settings that become {@code javax.net.ssl.*} system properties.
 */
public final class SystemProperties {
    /**
     * These are the SslConfig properties themselves, so a read or write through here reaches the
     * same settings.
     */
    public static final ObjectProperty<String, java.nio.file.Path> TRUST_STORE = SslConfig.TRUST_STORE;
    public static final StringProperty TRUST_STORE_TYPE = SslConfig.TRUST_STORE_TYPE;
    public static final StringProperty TRUST_STORE_PROVIDER = SslConfig.TRUST_STORE_PROVIDER;
    public static final StringProperty TRUST_STORE_PASSWORD = SslConfig.TRUST_STORE_PASSWORD;
    public static final ObjectProperty<String, java.nio.file.Path> KEY_STORE = SslConfig.KEY_STORE;
    public static final StringProperty KEY_STORE_TYPE = SslConfig.KEY_STORE_TYPE;
    public static final StringProperty KEY_STORE_PROVIDER = SslConfig.KEY_STORE_PROVIDER;
    public static final StringProperty KEY_STORE_PASSWORD = SslConfig.KEY_STORE_PASSWORD;

    private SystemProperties() {
    }

    /**
     * The configured stores as system property names and values.
     */
    public static Map<String, String> asMap() {
        return SslConfig.toSystemProperties();
    }

    /**
     * Clears the trust store system properties and applies the configured ones, so a check sees
     * exactly what is configured now.
     */
    public static void resetTrustStore() {
        // Clearing comes first so that a store dropped from the settings does not stay in force
        // from an earlier apply.
        clear("javax.net.ssl.trustStore");
        SslConfig.applyTrustStore();
    }

    /**
     * Clears the key store system properties and applies the configured ones.
     */
    public static void resetKeyStore() {
        clear("javax.net.ssl.keyStore");
        SslConfig.applyKeyStore();
    }

    /**
     * Checks the trust store now in force; with {@code verbose} a failure shows its stack trace.
     */
    public static void setVerbose(boolean verbose) {
        SslConfig.validateTrustStore(verbose);
    }

    /**
     * Checks the key store now in force; with {@code showStackTrace} a failure shows its stack
     * trace.
     */
    public static void setShowStackTrace(boolean showStackTrace) {
        SslConfig.validateKeyStore(showStackTrace);
    }

    private static void clear(String prefix) {
        // The empty suffix clears the store path itself, e.g. javax.net.ssl.trustStore, before
        // trustStoreType, trustStoreProvider and trustStorePassword.
        for (String suffix : new String[]{"", "Type", "Provider", "Password"}) {
            System.clearProperty(prefix + suffix);
        }
    }
}
