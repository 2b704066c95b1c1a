/*
 * Checks that the tray command, where no system tray is available, prints a notice to standard
 * error and exits with 0. Standard error is swapped for a UTF-8 buffer during the run and restored
 * in finally, so later tests write to the real stream even if execute throws.
 */
package io.moderne.cli.commands;

import java.awt.GraphicsEnvironment;
import java.awt.SystemTray;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import picocli.CommandLine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

class TrayTest {

    @Test
    void withoutASystemTrayTheCommandSaysSoAndEnds() {
        // Where a tray can be shown, the command would stay up until quit from its menu.
        assumeTrue(GraphicsEnvironment.isHeadless() || !SystemTray.isSupported());

        PrintStream previous = System.err;
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        int exit;
        try {
            System.setErr(new PrintStream(err, true, StandardCharsets.UTF_8));
            exit = new CommandLine(new Tray()).execute();
        } finally {
            System.setErr(previous);
        }

        assertEquals(0, exit);
        assertTrue(err.toString(StandardCharsets.UTF_8).contains("System tray is not supported on this platform"), err.toString());
    }
}
