/*
 * Runs the mod root command through ConfigTestSupport's run helper, after which exitCode holds the
 * command's exit status. The help test walks the root's non-hidden subcommands, expects each name
 * in the usage text, and then runs a nested config command from the root. The log test builds a
 * committed git repository and adds its last build to a zip aggregate. It then opens the zip as a
 * file system to check the build log and the first data row of the builds sheet.
 */
package io.moderne.cli.commands;

import io.moderne.cli.commands.build.Build;
import io.moderne.cli.commands.config.ConfigTestSupport;

import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.openrewrite.jgit.api.Git;
import org.openrewrite.jgit.transport.URIish;

import picocli.CommandLine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The {@code mod} command line as a user starts it: every command is reachable from the root.
 */
class ModTest extends ConfigTestSupport {

    @Test
    void helpListsEveryCommandAndCommandsRunFromTheRoot() {
        String help = run(new Mod(), "--help");

        assertEquals(0, exitCode, help);
        new CommandLine(new Mod()).getSubcommands().forEach((name, sub) -> {
            if (!sub.getCommandSpec().usageMessage().hidden()) {
                // A name must appear with two leading spaces and one trailing space, as in the
                // indented command list, so a match inside another word or description doesn't
                // count.
                assertTrue(help.contains("  " + name + " "), name + " missing from:\n" + help);
            }
        });

        String jdks = run(new Mod(), "config", "java", "installation", "list");
        assertEquals(0, exitCode, jdks);
        // The running JVM's java.home must be among the listed installations.
        assertTrue(jdks.contains(System.getProperty("java.home")), jdks);
    }

    @Test
    void logBuildsAddPutsTheLastBuildIntoTheLogAggregate() throws Exception {
        Path repo = home.resolve("work/res");
        Files.createDirectories(repo);
        Files.writeString(repo.resolve("application.yml"), "server:\n  port: 8080\n");
        try (Git git = Git.init().setDirectory(repo.toFile()).setInitialBranch("main").call()) {
            git.add().addFilepattern(".").call();
            git.commit().setMessage("init").setAuthor("t", "t@example.com").setCommitter("t", "t@example.com").call();
            git.remoteAdd().setName("origin").setUri(new URIish("https://git.example.invalid/acme/res.git")).call();
        }
        String built = run(new Build(), repo.toString());
        assertEquals(0, exitCode, built);
        Path aggregate = home.resolve("logs/aggregate.zip");

        String output = run(new Mod(), "log", "builds", "add", repo.toString(), aggregate.toString(), "--last-build");

        assertEquals(0, exitCode, output);
        try (FileSystem zip = FileSystems.newFileSystem(URI.create("jar:" + aggregate.toUri()), Map.of());
             XSSFWorkbook workbook = new XSSFWorkbook(Files.newInputStream(zip.getPath("builds.xlsx")))) {
            assertTrue(Files.readString(zip.getPath("acme/res/main/build.log")).startsWith("Build log for acme/res@main"));
            // Row 1 is the first row under the header; cell 0 names the build folder, cell 1 must
            // be within 600000 ms, ten minutes, of now, and cell 4 holds the outcome.
            Row row = workbook.getSheet("builds").getRow(1);
            assertTrue(Files.exists(repo.resolve(".moderne/build/" + row.getCell(0).getStringCellValue() + "/build.log")));
            assertTrue(Math.abs(row.getCell(1).getDateCellValue().getTime() - System.currentTimeMillis()) < 600_000);
            assertEquals("Success", row.getCell(4).getStringCellValue());
        }
    }
}
