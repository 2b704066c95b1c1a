/*
 * Checks that proxy settings make the round trip of edit, show and delete with the password
 * masked, and that a trust store file that cannot be found is reported.
 */
package io.moderne.cli.commands.config.http;

import io.moderne.cli.commands.config.ConfigTestSupport;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class HttpConfigTest extends ConfigTestSupport {

    /**
     * The trust store properties, with the suffixes none, Type, Provider and Password, are
     * JVM-wide. They are cleared after each test so that any set by a trust-store edit do not
     * reach later tests.
     */
    @AfterEach
    void clearTrustStoreSystemProperties() {
        for (String suffix : new String[]{"", "Type", "Provider", "Password"}) {
            System.clearProperty("javax.net.ssl.trustStore" + suffix);
        }
    }

    @Test
    void proxyEditShowDeleteKeepsThePasswordHidden() {
        run(new Http(), "proxy", "edit", "--host", "proxy.local", "--port", "3128", "--user", "jo", "--password", "s3cret");
        assertEquals(0, exitCode);

        String shown = run(new Http(), "proxy", "show");
        assertTrue(shown.contains("Using proxy proxy.local:3128"), shown);
        // The user name is shown and the password is replaced by eight asterisks; the password's
        // text must appear nowhere in the output.
        assertTrue(shown.contains("jo/********") && !shown.contains("s3cret"), shown);

        run(new Http(), "proxy", "delete");
        assertTrue(run(new Http(), "proxy", "show").contains("There is no currently configured proxy setting."));
    }

    @Test
    void trustStoreFileThatCannotBeReadIsReported() {
        // The path names a file that is never created in the temporary home.
        String output = run(new Http(), "trust-store", "edit", "file", home.resolve("missing.p12").toString());
        assertNotEquals(0, exitCode);
        assertTrue(output.contains("Error loading trust store: The store file was not found"), output);
    }
}
