/*
 * Checks that pointing the JDK setting at a directory with no Java installation, here the empty
 * temporary home, fails with a message naming that path.
 */
package io.moderne.cli.commands.config.java;

import io.moderne.cli.commands.config.ConfigTestSupport;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JavaConfigTest extends ConfigTestSupport {

    @Test
    void jdkPathWithoutJavaIsRefused() {
        String output = run(new Java(), "jdk", "edit", home.toString());
        assertNotEquals(0, exitCode);
        assertTrue(output.contains("No JDK(s) found at " + home), output);
    }
}
