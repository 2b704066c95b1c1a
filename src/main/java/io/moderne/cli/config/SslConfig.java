/*
 * Holds the javax.net.ssl trust store and key store settings and checks that the JVM can use them.
 * Each setting is named after the matching system property. toSystemProperties collects the set
 * values into a map, while applyTrustStore and applyKeyStore copy them into System properties. The
 * validate methods read the System properties rather than the stored settings, so stored values
 * are checked only after an apply call. Failures become CommandExceptions with a cause-specific
 * hint, and resolveTrustStore checks a trust store path, copying it when the path contains a
 * space.
 */
package io.moderne.cli.config;

import io.moderne.cli.CommandException;
import io.moderne.cli.CommandName;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.jspecify.annotations.Nullable;

public final class SslConfig {

    /**
     * The trust store and key store locations are parsed into Path objects and stored as the path
     * string.
     */
    public static final ObjectProperty<String, Path> TRUST_STORE = new ObjectProperty<>(
            "javax.net.ssl.trustStore",
            (property, value) -> Path.of(value),
            Path::toString
    );
    public static final StringProperty TRUST_STORE_TYPE = new StringProperty("javax.net.ssl.trustStoreType");
    public static final StringProperty TRUST_STORE_PROVIDER = new StringProperty("javax.net.ssl.trustStoreProvider");
    public static final StringProperty TRUST_STORE_PASSWORD = new StringProperty("javax.net.ssl.trustStorePassword");

    public static final ObjectProperty<String, Path> KEY_STORE = new ObjectProperty<>(
            "javax.net.ssl.keyStore",
            (property, value) -> Path.of(value),
            Path::toString
    );
    public static final StringProperty KEY_STORE_TYPE = new StringProperty("javax.net.ssl.keyStoreType");
    public static final StringProperty KEY_STORE_PROVIDER = new StringProperty("javax.net.ssl.keyStoreProvider");
    public static final StringProperty KEY_STORE_PASSWORD = new StringProperty("javax.net.ssl.keyStorePassword");

    /**
     * Commands whose joined arguments start with "config http", such as "config http trust-store
     * file edit", skip validation. Every other command checks both stores with stack traces
     * hidden.
     */
    public static void validateOnStartup(String... args) {
        String joinedArgs = String.join(" ", args);
        if (joinedArgs.startsWith("config http")) {
            return;
        }
        validateTrustStore(false);
        validateKeyStore(false);
    }

    /**
     * Only settings with a non-null value appear, keyed by property name. Trust store entries
     * always come before key store entries.
     */
    public static Map<String, String> toSystemProperties() {
        Map<String, String> properties = new LinkedHashMap<>();
        putProperty(properties, TRUST_STORE);
        putProperty(properties, TRUST_STORE_TYPE);
        putProperty(properties, TRUST_STORE_PROVIDER);
        putProperty(properties, TRUST_STORE_PASSWORD);
        putProperty(properties, KEY_STORE);
        putProperty(properties, KEY_STORE_TYPE);
        putProperty(properties, KEY_STORE_PROVIDER);
        putProperty(properties, KEY_STORE_PASSWORD);
        return properties;
    }

    private static void putProperty(Map<String, String> properties, ObjectProperty<?, ?> property) {
        Object value = property.get();
        if (value != null) {
            properties.put(property.getPropertyName(), value.toString());
        }
    }

    public static void applyTrustStore() {
        applyProperty(TRUST_STORE);
        applyProperty(TRUST_STORE_TYPE);
        applyProperty(TRUST_STORE_PROVIDER);
        applyProperty(TRUST_STORE_PASSWORD);
    }

    public static void applyKeyStore() {
        applyProperty(KEY_STORE);
        applyProperty(KEY_STORE_TYPE);
        applyProperty(KEY_STORE_PROVIDER);
        applyProperty(KEY_STORE_PASSWORD);
    }

    /**
     * An unset value leaves any existing System property untouched rather than clearing it.
     */
    private static void applyProperty(ObjectProperty<?, ?> p) {
        Object value = p.get();
        if (value != null) {
            System.setProperty(p.getPropertyName(), value.toString());
        }
    }

    public static void validateTrustStore(boolean showStack) {
        try {
            // Creating an instance proves only that the type and provider are usable, since no
            // file is opened here. With no configured type, the JVM default from
            // KeyStore.getDefaultType is used.
            String type = System.getProperty("javax.net.ssl.trustStoreType", KeyStore.getDefaultType());
            String provider = System.getProperty("javax.net.ssl.trustStoreProvider");
            if (provider != null) {
                KeyStore.getInstance(type, provider);
            } else {
                KeyStore.getInstance(type);
            }

            String trustStorePath = System.getProperty("javax.net.ssl.trustStore");
            // A configured path that does not exist is turned into FileNotFoundException, so
            // findKnownCause reports it as a missing file.
            if (trustStorePath != null && !Files.exists(Path.of(trustStorePath))) {
                throw new FileNotFoundException(trustStorePath);
            }

            TrustManagerFactory tmf = TrustManagerFactory
                    .getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // Passing a null KeyStore makes the factory use the JVM's default trust material,
            // which follows the javax.net.ssl.trustStore system properties.
            tmf.init((KeyStore) null);
            boolean hasCertificate = false;
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    X509TrustManager x509tm = (X509TrustManager) tm;
                    if (x509tm.getAcceptedIssuers().length > 0) {
                        hasCertificate = true;
                        break;
                    }
                }
            }
            // The store counts as empty when no X509 trust manager accepts any issuer. For a
            // PKCS12 store without a password, the message also suggests setting one with
            // --password.
            if (!hasCertificate) {
                String configuredType = System.getProperty("javax.net.ssl.trustStoreType");
                String message = "The trust store contains no certificates";
                if ("PKCS12".equalsIgnoreCase(configuredType)
                        && System.getProperty("javax.net.ssl.trustStorePassword") == null) {
                    message += ". PKCS12 trust stores require a password to read certificates — " +
                            "if the store does contain certificates, configure the password with --password";
                }
                throw new RuntimeException(message);
            }
        } catch (Exception e) {
            // Every failure above, including the RuntimeException for an empty store, is wrapped
            // here with the "trust-store" config key in its suggestion.
            throw buildError("trust store", "trust-store", e, showStack);
        }
    }

    public static void validateKeyStore(boolean showStack) {
        try {
            // With no key store path there is nothing to check, unlike the trust store, which is
            // still validated against the JVM default.
            String keyStorePath = System.getProperty("javax.net.ssl.keyStore", null);
            if (keyStorePath == null) {
                return;
            }

            KeyStore keyStore;
            String provider = System.getProperty("javax.net.ssl.keyStoreProvider", null);
            if (provider != null) {
                keyStore = KeyStore.getInstance(
                        System.getProperty("javax.net.ssl.keyStoreType", KeyStore.getDefaultType()),
                        provider);
            } else {
                keyStore = KeyStore.getInstance(
                        System.getProperty("javax.net.ssl.keyStoreType", KeyStore.getDefaultType()));
            }

            // Loading the file with the password checks the store password. KeyManagerFactory.init
            // then uses the same password for the keys, so a key whose password differs fails with
            // UnrecoverableKeyException.
            try (FileInputStream fis = new FileInputStream(keyStorePath)) {
                String keyStorePassword = System.getProperty("javax.net.ssl.keyStorePassword", null);
                char[] password = keyStorePassword != null ? keyStorePassword.toCharArray() : null;
                keyStore.load(fis, password);

                KeyManagerFactory kmf = KeyManagerFactory
                        .getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(keyStore, password);
            }
        } catch (Exception e) {
            throw buildError("key store", "key-store", e, showStack);
        }
    }

    /**
     * The hint puts the known cause first when one is found. For example,
     * FileNotFoundException("/tmp/ts.p12") gives "Error loading trust store: The store file was
     * not found: /tmp/ts.p12". An exception without a message falls back to its simple class name.
     * The --stacktrace suggestion appears only when the stack is hidden.
     */
    private static CommandException buildError(String storeName, String configKey, Exception e, boolean showStack) {
        String causeMsg = findKnownCause(e);
        String msg = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
        String hint = causeMsg != null ? causeMsg + ": " + msg : msg;
        return CommandException.builder("Error loading " + storeName + ": " + hint)
                .cause(e)
                .showStack(showStack)
                .suggest("Use @|bold " + CommandName.get() + " config http " + configKey
                        + " edit|@ to configure the " + storeName + ".")
                .suggestIf(!showStack, "Add @|bold --stacktrace|@ to the command above to see the full stack trace upon configuration validation failure.")
                .build();
    }

    // A specific cause anywhere in the chain wins over the generic KeyStoreException description.
    private static @Nullable String findKnownCause(Exception e) {
        // Walks from the outer exception down the cause chain. A match that is not a
        // KeyStoreException returns at once, while only the first KeyStoreException match is kept.
        // For example, a KeyStoreException caused by UnrecoverableKeyException reports the
        // password message.
        String firstKeyStoreMatch = null;
        Throwable t = e;
        while (t != null) {
            Throwable current = t;
            String match = null;
            if (current instanceof FileNotFoundException) {
                match = "The store file was not found";
            } else if (current instanceof UnrecoverableKeyException) {
                match = "The store password is incorrect or the key cannot be recovered";
            } else if (current instanceof NoSuchProviderException) {
                match = "The configured security provider is not available in this JVM";
            } else if (current instanceof NoSuchAlgorithmException) {
                match = "The configured store type or algorithm is not supported by this JVM";
            } else if (current instanceof CertificateException) {
                match = "A certificate in the store is malformed or could not be loaded";
            } else if (current instanceof KeyStoreException) {
                match = "The store could not be loaded";
            }
            if (match != null) {
                if (!(current instanceof KeyStoreException)) {
                    return match;
                }
                if (firstKeyStoreMatch == null) {
                    firstKeyStoreMatch = match;
                }
            }
            // The walk ends at the end of the chain, or at a throwable that names itself as its
            // cause.
            t = (t.getCause() == t) ? null : t.getCause();
        }
        return firstKeyStoreMatch;
    }

    /**
     * A missing file is rejected with suggestions to move it, point the setting elsewhere, or
     * delete the setting. Otherwise the method returns the path itself, or a copy when the path
     * contains a space.
     */
    public static Path resolveTrustStore(Path trustStorePath) {
        if (!Files.exists(trustStorePath)) {
            throw CommandException.builder("Trust store does not exist: " + trustStorePath)
                    .showCause(true)
                    .showStack(false)
                    .suggest("Move your trust-store to the configured path")
                    .suggest("Use @|bold " + CommandName.get() + " config http trust-store file edit|@ to configure a new trust-store location")
                    .suggest("Use @|bold " + CommandName.get() + " config http trust-store delete |@ to remove the trust-store configuration")
                    .build();
        }
        // A path containing spaces is replaced by a copy inside the configuration directory
        if (trustStorePath.toString().contains(" ")) {
            // The copy always goes to trust_store in the ConfigurationDirectory.dotModerne()
            // directory and overwrites any earlier copy. For example, "/home/a b/ts.jks" resolves
            // to that fixed file, so later changes to the original are seen only when this runs
            // again.
            Path replacement = ConfigurationDirectory.dotModerne().resolve("trust_store");
            try {
                Files.copy(trustStorePath, replacement, StandardCopyOption.REPLACE_EXISTING);
                return replacement;
            } catch (IOException e) {
                throw CommandException.builder("Unable to copy trust-store to: " + replacement)
                        .showCause(true)
                        .showStack(false)
                        .cause(e)
                        .suggest("Verify that you have write access to " + replacement)
                        .build();
            }
        }

        return trustStorePath;
    }
}
