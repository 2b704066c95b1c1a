/*
 * Checks that the LST version setting accepts 3 and shows it back, and that it refuses 4 with exit
 * code 2 while keeping the stored value.
 */
package io.moderne.cli.commands.config.features;

import io.moderne.cli.commands.config.ConfigTestSupport;
import io.moderne.cli.commands.config.Features;
import io.moderne.cli.config.ArtifactStore;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FeaturesConfigTest extends ConfigTestSupport {

    @Test
    void lstVersionIsStoredAndShownAndOnlyTwoOrThreeIsTaken() {
        run(new Features(), "lst", "--version=3");
        assertEquals(0, exitCode);
        assertTrue(run(new Features(), "lst").contains("    3"));

        String refused = run(new Features(), "lst", "--version=4");
        assertEquals(2, exitCode, refused);
        assertTrue(refused.contains("The LST version 4 is outside the allowed range of 2 to 3."), refused);
        // The refused value leaves the shared setting at 3, the value stored by the first call.
        assertEquals(3, ArtifactStore.LST_VERSION.get());
    }
}
