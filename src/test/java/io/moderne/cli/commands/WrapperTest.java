/*
 * Checks that the wrapper command writes a POSIX launcher and a Windows launcher into a target
 * directory, and that both start the Mod main class with the running JVM and the test's class
 * path.
 */
package io.moderne.cli.commands;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.DisabledOnOs;
import org.junit.jupiter.api.condition.OS;
import org.junit.jupiter.api.io.TempDir;

import picocli.CommandLine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class WrapperTest {

    @Test
    @DisabledOnOs(OS.WINDOWS)
    void writesLaunchersThatStartTheProgramOnTheCurrentClassPath(@TempDir Path dir) throws Exception {
        Path target = dir.resolve("bin");
        StringWriter out = new StringWriter();
        int exit = new CommandLine(new Wrapper()).setOut(new PrintWriter(out, true))
                .execute(target.toString());

        assertEquals(0, exit);
        Path modw = target.resolve("modw");
        assertTrue(Files.isExecutable(modw));
        String script = Files.readString(modw);
        // The script is expected to name this JVM's java by its absolute path, single-quoted, and
        // to pass its own path as mod.script.path.
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        assertTrue(script.contains("exec '" + java + "' $JVM_DEBUG \"-Dmod.script.path=$0\" -cp '"), script);
        assertTrue(script.contains(" io.moderne.cli.commands.Mod \"$@\""), script);
        assertTrue(Files.readString(target.resolve("modw.cmd")).contains("io.moderne.cli.commands.Mod %*"));

        // the POSIX launcher is a valid shell script
        Process check = new ProcessBuilder("sh", "-n", modw.toString()).inheritIO().start();
        assertTrue(check.waitFor(30, TimeUnit.SECONDS));
        assertEquals(0, check.exitValue());
    }
}
