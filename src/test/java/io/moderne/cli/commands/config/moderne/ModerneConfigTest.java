/*
 * Checks the tenant setting in three ways: edit, show and delete of a host URL; verification of an
 * API token against a local tenant; and login reading the token from standard input in a separate
 * JVM. The tenant is built from a one-row repos CSV, the accepted token s3cret and a store
 * directory in the temporary home. Each test that starts it stops it in finally.
 */
package io.moderne.cli.commands.config.moderne;

import io.moderne.cli.config.ConfigurationDirectory;
import io.moderne.stub.tenant.TenantStandIn;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ModerneConfigTest extends io.moderne.cli.commands.config.ConfigTestSupport {

    @Test
    void tenantEditShowDelete() {
        run(new Moderne(), "edit", "http://localhost:8765");
        assertEquals(0, exitCode);

        String shown = run(new Moderne(), "show");
        assertTrue(shown.contains("API calls to Moderne will be directed to http://localhost:8765"), shown);

        run(new Moderne(), "delete");
        assertTrue(run(new Moderne(), "show").contains("There is no currently configured Moderne tenant."));
    }

    @Test
    void tokenIsVerifiedAgainstTenant() throws Exception {
        Path reposCsv = Files.writeString(home.resolve("repos.csv"), "cloneUrl,branch,org1\nhttps://github.com/acme/api,main,Acme\n");
        TenantStandIn tenant = new TenantStandIn(reposCsv, "s3cret", home.resolve("store"));
        // The tenant is started with port 0, and the value it returns becomes the port of the host
        // URL.
        String host = "http://localhost:" + tenant.start(0);
        try {
            String edited = run(new Moderne(), "edit", host, "--token", "s3cret");
            assertEquals(0, exitCode, edited);
            // A token the tenant accepts produces no WARNINGS section.
            assertFalse(edited.contains("WARNINGS"), edited);
            assertTrue(run(new Moderne(), "show").contains("API calls to Moderne will be directed to " + host));

            // A token the tenant refuses is still saved, with a warning to check it.
            assertTrue(run(new Moderne(), "edit", host, "--token", "wrong").contains("Check your API token"));
        } finally {
            tenant.stop();
        }
    }

    @Test
    void loginReadsTheTokenFromStandardInputOnce() throws Exception {
        Path reposCsv = Files.writeString(home.resolve("repos.csv"), "cloneUrl,branch,org1\nhttps://github.com/acme/api,main,Acme\n");
        TenantStandIn tenant = new TenantStandIn(reposCsv, "s3cret", home.resolve("store"));
        String host = "http://localhost:" + tenant.start(0);
        try {
            // The root moves under home/.moderne/cli. The edit here and the login in the child,
            // which is started with user.home set to home, then use the same moderne.yml that is
            // checked at the end.
            ConfigurationDirectory.setRootDir(home.resolve(".moderne/cli"));
            run(new Moderne(), "edit", host);
            // The login runs as its own process on the test's class path, so its prompt reads real
            // standard input; error output is merged into the text read below.
            Process mod = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                    "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"),
                    "io.moderne.cli.commands.Mod", "config", "moderne", "login", "--with-token")
                    .redirectErrorStream(true).start();
            // Closing the stream after the single line ends the child's input.
            try (OutputStream in = mod.getOutputStream()) {
                in.write("s3cret\n".getBytes(StandardCharsets.UTF_8));
            }
            String out = new String(mod.getInputStream().readAllBytes(), StandardCharsets.UTF_8);

            assertEquals(0, mod.waitFor(), out);
            // Splitting on the prompt gives two pieces when the prompt occurs exactly once with
            // output after it.
            assertEquals(2, out.split("Enter value for --with-token").length, out);
            assertFalse(out.contains("WARNINGS"), out);
            // The token is saved as a Bearer value in moderne.yml under the moved root.
            assertTrue(Files.readString(home.resolve(".moderne/cli/moderne.yml")).contains("Bearer s3cret"));
        } finally {
            tenant.stop();
        }
    }
}
