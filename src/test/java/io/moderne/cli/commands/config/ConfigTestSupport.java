package io.moderne.cli.commands.config;

import io.moderne.cli.config.ConfigurationDirectory;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import picocli.CommandLine;

/**
 * Runs a {@code config} command group as a user does: each call is a fresh command reading and
 * writing the settings file in a temporary configuration directory.
 */
public abstract class ConfigTestSupport {
    @TempDir
    protected Path home;

    /**
     * Holds the exit code of the last run call.
     */
    protected int exitCode;

    @BeforeEach
    void useTempConfigurationDirectory() {
        // Each test gets its own configuration root under its temporary folder, so the user's
        // settings are never read or written.
        ConfigurationDirectory.setRootDir(home.resolve("cli"));
    }

    @AfterEach
    void restoreConfigurationDirectory() {
        // The root directory is set through a static method, so it is put back after every test.
        // Otherwise later tests would keep a deleted folder.
        ConfigurationDirectory.setRootDir(ConfigurationDirectory.DEFAULT_ROOT_DIR);
    }

    /**
     * The output the user sees (standard out and error, without colours).
     */
    protected String run(Object group, String... args) {
        StringWriter out = new StringWriter();
        StringWriter err = new StringWriter();
        exitCode = new CommandLine(group)
                .setOut(new PrintWriter(out, true))
                .setErr(new PrintWriter(err, true))
                .execute(args);
        // Standard out comes first, then error. ANSI colour and style sequences are stripped.
        return (out + "" + err).replaceAll("\u001B\\[[;\\d]*m", "");
    }
}
