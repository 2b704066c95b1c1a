/*
 * Drives the study subcommand end to end through picocli on a run directory built by hand. It then
 * checks the JSON output for the stored row and for the repository path taken from scm.properties.
 */
package io.moderne.cli.modjava.commands.study;

import io.moderne.cli.modjava.commands.ModJava;
import io.moderne.cli.recipe.StoredDataTable;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openrewrite.config.ColumnDescriptor;
import org.openrewrite.config.DataTableDescriptor;

import picocli.CommandLine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The worker's {@code study} reads a data table stored by a recipe run and writes its rows, with
 * the repository they came from, to the output file.
 */
class ModJavaStudyTest {

    @Test
    void storedDataTableRowsAreWrittenAsJson(@TempDir Path tmp) throws Exception {
        // r1 is the recipe run id passed later as --recipe-run.
        Path runDir = Files.createDirectories(tmp.resolve("run/r1/fragments"));
        // Gives the repository origin, path and branch; this path value is the one expected under
        // "path" in the output.
        Files.writeString(runDir.resolve("scm.properties"), "origin=example.com\npath=acme/res\nbranch=main\n");
        DataTableDescriptor descriptor = new DataTableDescriptor("org.example.Counts", "org.example.Counts", "Counts", "", null,
                List.of(new ColumnDescriptor("sourcePath", "String", "Source path", ""), new ColumnDescriptor("count", "Integer", "Count", "")));
        new StoredDataTable(tmp.resolve("run/r1"), "org.example.Counts").store(descriptor, List.of(Map.of("sourcePath", "a.yml", "count", 3)));
        Path out = tmp.resolve("out.json");

        int exit = new CommandLine(new ModJava()).execute("study", tmp.resolve("run").toString(), "--recipe-run", "r1",
                "--data-table", "Counts", "--json", "--output-file", out.toString(),
                "--progress-bar-port", "0", "--log", tmp.resolve("log.txt").toString());

        assertEquals(0, exit);
        String json = Files.readString(out);
        // The JSON is checked by substring, so the spacing around each colon in the pretty-printed
        // output matters.
        assertTrue(json.contains("\"path\" : \"acme/res\"") && json.contains("\"sourcePath\" : \"a.yml\"") && json.contains("\"count\" : 3"), json);
    }
}
