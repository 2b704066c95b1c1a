package io.moderne.cli.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * The version of this program and of the LST format it writes, read once from the
 * {@code moderne-cli.properties} ({@code version}) and {@code moderne-ast-write.properties}
 * ({@code ast.version}) resources.
 */
public final class Versions {
    private static volatile String cliVersion;
    private static volatile String astWriteVersion;

    private Versions() {
    }

    public static String getCliVersion() {
        load();
        return cliVersion;
    }

    public static String getAstWriteVersion() {
        load();
        return astWriteVersion;
    }

    private static synchronized void load() {
        // The check runs under the lock, so concurrent first calls read the resources only once.
        // cliVersion is assigned last, so once it is non-null astWriteVersion is set too.
        if (cliVersion != null) {
            return;
        }
        Properties properties = new Properties();
        read(properties, "moderne-cli.properties");
        read(properties, "moderne-ast-write.properties");
        // Each key falls back on its own, so a resource that lacks one key still gives the other.
        astWriteVersion = properties.getProperty("ast.version", "latest.release");
        cliVersion = properties.getProperty("version", "v0.1.1-SNAPSHOT");
    }

    // A missing resource leaves the defaults in place.
    private static void read(Properties properties, String resource) {
        try (InputStream in = Versions.class.getClassLoader().getResourceAsStream(resource)) {
            if (in != null) {
                properties.load(in);
            }
        } catch (IOException e) {
            // The exception leaves cliVersion null, so the next lookup reads both resources again.
            throw new UncheckedIOException("Unable to read " + resource, e);
        }
    }
}
