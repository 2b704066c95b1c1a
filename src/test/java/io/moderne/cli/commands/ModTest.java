package io.moderne.cli.commands;

import io.micrometer.core.instrument.simple.SimpleMeterRegistry;
import io.moderne.cli.ActivityLog;
import io.moderne.cli.commands.config.ConfigTestSupport;

import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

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
                assertTrue(help.contains("  " + name + " "), name + " missing from:\n" + help);
            }
        });

        String jdks = run(new Mod(), "config", "java", "installation", "list");
        assertEquals(0, exitCode, jdks);
        assertTrue(jdks.contains(System.getProperty("java.home")), jdks);
    }

    @Test
    void logBuildsAddPutsARecordedBuildIntoTheLogAggregate() throws Exception {
        String buildId = "20261212153000000-a1";
        Path buildDir = home.resolve("work/res/.moderne/build/" + buildId);
        Files.createDirectories(buildDir);
        Files.writeString(buildDir.resolve("build.log"), "RESOURCE BUILD SUCCESS\n");
        new ActivityLog().insert(new ActivityLog.Build(buildId, null, "example.com", "acme/res", "main",
                ActivityLog.Outcome.Success, Duration.ofSeconds(3), Duration.ZERO, null, null, null, null,
                1, 10, buildDir), new SimpleMeterRegistry());
        Path aggregate = home.resolve("logs/aggregate.zip");

        String output = run(new Mod(), "log", "builds", "add", home.resolve("work").toString(),
                aggregate.toString(), "--build", buildId);

        assertEquals(0, exitCode, output);
        try (FileSystem zip = FileSystems.newFileSystem(URI.create("jar:" + aggregate.toUri()), Map.of())) {
            assertEquals("RESOURCE BUILD SUCCESS\n", Files.readString(zip.getPath("acme/res/main/build.log")));
            try (XSSFWorkbook workbook = new XSSFWorkbook(Files.newInputStream(zip.getPath("builds.xlsx")))) {
                assertEquals(buildId, workbook.getSheet("builds").getRow(1).getCell(0).getStringCellValue());
                assertEquals("Success", workbook.getSheet("builds").getRow(1).getCell(4).getStringCellValue());
            }
        }
    }
}
