package io.moderne.cli.commands.study;

import io.moderne.cli.commands.config.ConfigTestSupport;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.openrewrite.CsvDataTableStore;
import org.openrewrite.ExecutionContext;
import org.openrewrite.InMemoryExecutionContext;
import org.openrewrite.Recipe;
import org.openrewrite.jgit.api.Git;
import org.openrewrite.jgit.transport.URIish;
import org.openrewrite.table.SearchResults;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * {@code mod study} gathers a data table of the last recipe run into a workbook.
 */
class StudyTest extends ConfigTestSupport {

    @Test
    void lastRunDataTableIsWrittenToExcel() throws Exception {
        Path repo = home.resolve("work/res");
        Files.createDirectories(repo);
        Files.writeString(repo.resolve("application.yml"), "port: 8080\n");
        try (Git git = Git.init().setDirectory(repo.toFile()).setInitialBranch("main").call()) {
            git.add().addFilepattern(".").call();
            git.commit().setMessage("init").setAuthor("t", "t@example.com").setCommitter("t", "t@example.com").call();
            git.remoteAdd().setName("origin").setUri(new URIish("https://example.com/acme/res.git")).call();
        }
        // the data table a recipe run stores, written as the run writes it
        Path runDir = repo.resolve(".moderne/run/20260101000000000AAAAAAAAA");
        Path dataTables = Files.createDirectories(runDir.resolve("datatables"));
        try (CsvDataTableStore store = new CsvDataTableStore(dataTables,
                f -> gzipOut(f), f -> gzipIn(f), ".csv.gz",
                new LinkedHashMap<>(Map.of("repositoryPath", "acme/res")), new LinkedHashMap<>(Map.of("org1", "ALL")))) {
            ExecutionContext ctx = new InMemoryExecutionContext();
            store.insertRow(new SearchResults(Recipe.noop()), ctx,
                    new SearchResults.Row("application.yml", null, "port: 8080", "found", "org.openrewrite.text.Find"));
        }

        String output = run(new Study(), repo.toString(), "--last-recipe-run", "--data-table", "org.openrewrite.table.SearchResults");

        assertEquals(0, exitCode, output);
        Path excel;
        try (Stream<Path> files = Files.walk(repo.resolve(".moderne/run"))) {
            excel = files.filter(f -> f.endsWith("org.openrewrite.table.SearchResults.xlsx")).findFirst().orElseThrow(() -> new AssertionError(output));
        }
        try (InputStream in = Files.newInputStream(excel);
             XSSFWorkbook workbook = new XSSFWorkbook(in)) {
            Sheet sheet = workbook.getSheet("SearchResults");
            assertEquals("repositoryPath", sheet.getRow(0).getCell(0).getStringCellValue());
            assertEquals("acme/res", sheet.getRow(1).getCell(0).getStringCellValue());
            assertEquals("application.yml", sheet.getRow(1).getCell(1).getStringCellValue());
        }
    }

    private static GZIPOutputStream gzipOut(Path f) {
        try {
            return new GZIPOutputStream(Files.newOutputStream(f, StandardOpenOption.CREATE, StandardOpenOption.APPEND));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static GZIPInputStream gzipIn(Path f) {
        try {
            return new GZIPInputStream(Files.newInputStream(f));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
