package io.moderne.cli.config;

import java.util.Map;

/**
 * Prints SSL and proxy JVM system properties as {@code -D} flags.
 */
public final class JvmArgsResolver {

    private JvmArgsResolver() {
    }

    /**
     * Each flag goes on its own line of stdout. SSL properties are printed before proxy
     * properties.
     */
    public static void main(String[] args) {
        try {
            for (Map.Entry<String, String> entry : SslConfig.toSystemProperties().entrySet()) {
                printSystemProperty(entry);
            }
            for (Map.Entry<String, String> entry : ProxyConfig.toSystemProperties().entrySet()) {
                printSystemProperty(entry);
            }
        } catch (Throwable t) {
            // If anything goes wrong, exit without error
            System.exit(0);
        }
    }

    private static void printSystemProperty(Map.Entry<String, String> entry) {
        System.out.println("-D" + entry.getKey() + "=" + entry.getValue());
    }
}
