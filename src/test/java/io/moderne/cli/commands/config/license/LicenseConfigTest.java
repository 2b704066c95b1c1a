/*
 * Checks that a licence key that fails verification is refused with a non-zero exit and is not
 * stored, so show still reports that no key is configured.
 */
package io.moderne.cli.commands.config.license;

import io.moderne.cli.commands.config.ConfigTestSupport;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LicenseConfigTest extends ConfigTestSupport {

    @Test
    void keyThatDoesNotVerifyIsRefusedAndNotStored() {
        String output = run(new License(), "edit", "bm90IGEga2V5");
        assertNotEquals(0, exitCode);
        assertTrue(output.contains("Invalid license key"), output);
        assertTrue(run(new License(), "show").contains("No license key is configured."));
    }
}
