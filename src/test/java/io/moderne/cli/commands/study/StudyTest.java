/*
 * Gives one or two git repositories under a work folder, each with an origin under acme and a
 * commit on main. Each holds one data table row written by CsvDataTableStore into the same run
 * folder. Then it runs mod study with --last-recipe-run and --data-table and checks the combined
 * rows as Excel, CSV and JSON, JSON field selection, text that looks numeric, and an unknown table
 * name. The inherited run returns the captured output and sets exitCode, which each test checks
 * right after.
 */
package io.moderne.cli.commands.study;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.moderne.cli.commands.Mod;
import io.moderne.cli.commands.config.ConfigTestSupport;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.openrewrite.CsvDataTableStore;
import org.openrewrite.InMemoryExecutionContext;
import org.openrewrite.Recipe;
import org.openrewrite.jgit.api.Git;
import org.openrewrite.jgit.transport.URIish;
import org.openrewrite.table.SearchResults;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * {@code mod study} gathers a data table of the last recipe run across repositories into one table.
 */
class StudyTest extends ConfigTestSupport {
    /**
     * Full name of the SearchResults data table; the --data-table option and the output file names
     * both use it.
     */
    private static final String TABLE = "org.openrewrite.table.SearchResults";
    /**
     * The same run folder name in every repository, so both tables belong to one run.
     */
    private static final String RUN = "20260101000000000AAAAAAAAA";

    @Test
    void lastRunDataTableOfTwoRepositoriesIsOneTableInEachFormat() throws Exception {
        Path work = home.resolve("work");
        repositoryWithRunOutput(work, "a");
        repositoryWithRunOutput(work, "b");

        // With no -o, the Excel workbook is written under the work folder's own .moderne run
        // folder, where it is read below.
        study(work); // Excel by default, kept in the data tables folder of the run
        study(work, "-o", home.resolve("out.csv").toString());
        study(work, "-o", home.resolve("out.json").toString());

        // Lines starting with # are dropped, leaving the header and one line per repository.
        List<String> csv = Files.readAllLines(home.resolve("out.csv")).stream().filter(l -> !l.startsWith("#")).toList();
        // The repository columns come before the row's own columns, in the order repoAttrs gives
        // them.
        assertTrue(csv.get(0).startsWith("repositoryOrigin,repositoryPath,repositoryBranch,sourcePath,"), csv.get(0));
        // Column 1 is repositoryPath; sorted because the order of repositories in the output is
        // not fixed.
        assertEquals(List.of("acme/a", "acme/b"),
                csv.subList(1, csv.size()).stream().map(l -> l.split(",")[1]).sorted().toList());
        Path excel = work.resolve(".moderne/run/" + RUN + "/datatables/" + TABLE + ".xlsx");
        try (InputStream in = Files.newInputStream(excel); XSSFWorkbook workbook = new XSSFWorkbook(in)) {
            Sheet sheet = workbook.getSheet("SearchResults");
            // getLastRowNum is zero-based, so a header and two rows give 2, which is csv.size() -
            // 1 for three CSV lines.
            assertEquals(csv.size() - 1, sheet.getLastRowNum());
            for (int r = 0; r < csv.size(); r++) {
                // Row 0 compares the header as well, so the sheet and the CSV agree on column
                // names and on each row's repositoryPath and sourcePath.
                assertEquals(csv.get(r).split(",")[1], sheet.getRow(r).getCell(1).getStringCellValue());
                assertEquals(csv.get(r).split(",")[3], sheet.getRow(r).getCell(3).getStringCellValue());
            }
        }
        List<Map<String, Object>> json = new ObjectMapper().readValue(home.resolve("out.json").toFile(), new TypeReference<>() {
        });
        assertEquals(List.of("acme/a a.yml", "acme/b b.yml"),
                json.stream().map(row -> row.get("repositoryPath") + " " + row.get("sourcePath")).sorted().toList());
    }

    @Test
    void jsonWritesOnlyTheGivenFields() throws Exception {
        Path work = home.resolve("work");
        repositoryWithRunOutput(work, "a");

        String out = run(new Mod(), "study", work.toString(), "--last-recipe-run", "--data-table", TABLE,
                "--json=sourcePath,repositoryPath");

        assertEquals(0, exitCode, out);
        // Only the two named fields appear in the object, and the output parses as JSON as a
        // whole.
        assertEquals(List.of(Map.of("repositoryPath", "acme/a", "sourcePath", "a.yml")),
                new ObjectMapper().readValue(out, new TypeReference<List<Map<String, Object>>>() {
                }));
    }

    @Test
    void jsonKeepsNumericTextWithLeadingZeroAsString() throws Exception {
        Path work = home.resolve("work");
        repositoryWithRunOutput(work, "a", "007");

        String out = run(new Mod(), "study", work.toString(), "--last-recipe-run", "--data-table", TABLE,
                "--json=description");

        assertEquals(0, exitCode, out);
        // Read back as the string "007" rather than the number 7.
        assertEquals(List.of(Map.of("description", "007")),
                new ObjectMapper().readValue(out, new TypeReference<List<Map<String, Object>>>() {
                }));
    }

    @Test
    void unknownDataTableIsReported() throws Exception {
        Path work = home.resolve("work");
        repositoryWithRunOutput(work, "a");

        String output = run(new Mod(), "study", work.toString(), "--last-recipe-run", "--data-table", "org.example.Nope");

        assertEquals(-1, exitCode, output);
        assertTrue(output.contains("No data tables available"), output);
    }

    /**
     * The given arguments come after the common ones; with none, the default Excel output is used.
     */
    private void study(Path work, String... output) {
        String out = run(new Mod(), Stream.concat(Stream.of("study", work.toString(), "--last-recipe-run",
                "--data-table", TABLE), Stream.of(output)).toArray(String[]::new));
        assertEquals(0, exitCode, out);
    }

    /**
     * A git repository with an origin and the data table a recipe run stores for it, written as the run writes it.
     */
    private static void repositoryWithRunOutput(Path work, String name) throws Exception {
        repositoryWithRunOutput(work, name, "found");
    }

    private static void repositoryWithRunOutput(Path work, String name, String description) throws Exception {
        // Each repository gets its own file named after it, so sourcePath tells the rows apart.
        Path repo = Files.createDirectories(work.resolve(name));
        Files.writeString(repo.resolve(name + ".yml"), "port: 8080\n");
        try (Git git = Git.init().setDirectory(repo.toFile()).setInitialBranch("main").call()) {
            git.add().addFilepattern(".").call();
            git.commit().setMessage("init").setAuthor("t", "t@example.com").setCommitter("t", "t@example.com").call();
            git.remoteAdd().setName("origin").setUri(new URIish("https://git.example.invalid/acme/" + name + ".git")).call();
        }
        // A LinkedHashMap keeps the column order origin, path, branch, which the CSV header check
        // relies on; the values match the origin URL and branch set above.
        Map<String, String> repoAttrs = new LinkedHashMap<>();
        repoAttrs.put("repositoryOrigin", "git.example.invalid");
        repoAttrs.put("repositoryPath", "acme/" + name);
        repoAttrs.put("repositoryBranch", "main");
        Path dataTables = Files.createDirectories(repo.resolve(".moderne/run/" + RUN + "/datatables"));
        try (CsvDataTableStore store = new CsvDataTableStore(dataTables, StudyTest::gzipOut, StudyTest::gzipIn, ".csv.gz",
                repoAttrs, new LinkedHashMap<>(Map.of("org1", "ALL")))) {
            // The first field is the sourcePath and the fourth the description that the tests read
            // back.
            store.insertRow(new SearchResults(Recipe.noop()), new InMemoryExecutionContext(),
                    new SearchResults.Row(name + ".yml", null, "port: 8080", description, "org.openrewrite.text.Find"));
        }
    }

    private static GZIPOutputStream gzipOut(Path f) {
        try {
            // CREATE with APPEND adds to an existing file instead of replacing it if the store
            // opens the same table again.
            return new GZIPOutputStream(Files.newOutputStream(f, StandardOpenOption.CREATE, StandardOpenOption.APPEND));
        } catch (IOException e) {
            // Wrapped unchecked so the method can serve as the factory reference given to
            // CsvDataTableStore.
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
