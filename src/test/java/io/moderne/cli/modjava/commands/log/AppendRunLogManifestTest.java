/*
 * Inserts one successful run into the activity log, runs the worker command
 * append-run-log-manifest for that run ID with "acme" as its third argument, then opens the
 * written workbook with Apache POI and checks cells of the second row of the "runs" sheet.
 */
package io.moderne.cli.modjava.commands.log;

import io.micrometer.core.instrument.simple.SimpleMeterRegistry;
import io.moderne.cli.ActivityLog;
import io.moderne.cli.commands.config.ConfigTestSupport;
import io.moderne.cli.modjava.commands.ModJava;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The worker's {@code append-run-log-manifest} adds the runs of one run ID from the activity log
 * to the "runs" sheet of the log manifest.
 */
class AppendRunLogManifestTest extends ConfigTestSupport {

    @Test
    void runsOfTheRunIdAreAppendedToTheRunsSheet() throws Exception {
        String runId = "20261218101500000-abcde";
        // The run carries the recipe, the options map {n=1}, repository acme/res on branch main
        // and outcome Success; several of these reappear in the cell checks below.
        new ActivityLog().insert(new ActivityLog.Run(runId, "org.example.Recipe", Map.of("n", 1), "Default",
                "example.com", "acme/res", "main", ActivityLog.Outcome.Success, Duration.ofSeconds(3),
                null, 10, 1L, 0L, 0, home.resolve("run")), new SimpleMeterRegistry());
        Path manifest = home.resolve("runs.xlsx");

        // The positional arguments are the manifest path, the run ID and "acme", in that order;
        // "acme" is expected back in column 3.
        String output = run(new ModJava(), "append-run-log-manifest", manifest.toString(), runId, "acme",
                "--progress-bar-port", "0", "--log", home.resolve("log.txt").toString());

        assertEquals(0, exitCode, output);
        try (XSSFWorkbook workbook = new XSSFWorkbook(Files.newInputStream(manifest))) {
            // Row index 1 is read, so the appended run is expected below row 0.
            Row row = workbook.getSheet("runs").getRow(1);
            assertEquals(runId, row.getCell(0).getStringCellValue());
            assertEquals("acme/res", row.getCell(1).getStringCellValue());
            assertEquals("acme", row.getCell(3).getStringCellValue());
            // The options map {n=1} is expected as the text n=1.
            assertEquals("n=1", row.getCell(7).getStringCellValue());
            assertEquals("Success", row.getCell(10).getStringCellValue());
        }
    }
}
