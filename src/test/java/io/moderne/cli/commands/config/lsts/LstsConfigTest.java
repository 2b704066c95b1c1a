/*
 * Checks adding, showing and deleting a Maven repository for LST artifacts, and that a value that
 * is not a URL is refused.
 */
package io.moderne.cli.commands.config.lsts;

import io.moderne.cli.commands.config.ConfigTestSupport;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LstsConfigTest extends ConfigTestSupport {

    @Test
    void mavenRepositoryAddShowDelete() {
        run(new Lsts(), "artifacts", "maven", "add", "https://repo.example.com/lsts");
        assertEquals(0, exitCode);

        String shown = run(new Lsts(), "artifacts", "maven", "show");
        assertTrue(shown.contains("https://repo.example.com/lsts"), shown);

        run(new Lsts(), "artifacts", "maven", "delete");
        assertFalse(run(new Lsts(), "artifacts", "maven", "show").contains("https://repo.example.com/lsts"));
    }

    @Test
    void malformedRepositoryUrlIsRefused() {
        String output = run(new Lsts(), "artifacts", "maven", "add", "not a url");
        // Exit code 2 is picocli's usage code, so the malformed value is refused as a bad
        // parameter, as the LST version check does with an out-of-range value.
        assertEquals(2, exitCode);
        assertTrue(output.contains("'not a url' is not a valid URL"), output);
    }
}
