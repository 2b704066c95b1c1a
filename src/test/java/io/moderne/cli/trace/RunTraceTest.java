/*
 * Writes a run's trace into one session CSV as two rows, a bare canceled row for a repository that
 * never ran and a full row read from a run directory, then reads them back as the audit listing
 * and run history do. RunTrace.start records an outcome in the repository's run directory,
 * Sample.read picks that record up so the recipe run can add to it, and RunTrace.read builds the
 * row from the last outcome recorded.
 */
package io.moderne.cli.trace;

import com.univocity.parsers.csv.CsvParser;
import com.univocity.parsers.csv.CsvParserSettings;

import io.moderne.organizations.IngestSpec;
import io.moderne.organizations.Organization;
import io.moderne.organizations.Publication;
import io.moderne.organizations.RepositoryId;
import io.moderne.organizations.RepositorySpec;

import java.io.File;
import java.nio.file.Path;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

class RunTraceTest {

    @Test
    void runRecordedPerRepositoryIsListedByTheAuditAndRunHistory(@TempDir Path root) {
        Organization<Object> org = new Organization<>(null, "acme", true, null,
                new ConcurrentSkipListSet<>(), new ConcurrentSkipListSet<>());
        RepositorySpec<Object> app = repository("acme/app");
        // The repository's run directory and the session-level CSV share the run id as their
        // directory name.
        Path runDir = root.resolve("app/.moderne/run/20250101120000-abc");
        Path sessionCsv = root.resolve(".moderne/run/20250101120000-abc/trace.csv");

        // a repository still pending when the run was canceled gets a bare row first
        ZonedDateTime now = ZonedDateTime.now();
        // The null third argument stands for no extra columns; the later append passes a map that
        // adds experiment.
        CommandTrace.appendCsv(sessionCsv, RunTrace.draft()
                .runStage(RunTrace.RunStage.draft().outcome(Outcome.Canceled).startTime(now).endTime(now).create())
                .org("acme")
                .repository(repository("acme/lib").getId())
                .create(), null);

        // the caller records Failed up front; the recipe run continues the sample and succeeds
        RunTrace.start(org, app, runDir)
                .recipeId("org.example.Cleanup")
                .recipeOptions(Map.of("style", "tabs"))
                .record(Outcome.Failed);
        RunTrace.Sample.read(runDir)
                .recipeInstanceName("Cleanup up code")
                .estimatedEffortTimeSavingsMs(1500)
                .record(Outcome.Succeeded);
        // The row is built from the run directory, and the experiment entry becomes a column of
        // its own.
        CommandTrace.appendCsv(sessionCsv, RunTrace.read("acme", app, runDir), Map.of("experiment", "a"));

        // read back as `audit runs list` does
        CsvParserSettings settings = new CsvParserSettings();
        // With headers extracted, rows holds only data, so index 0 is the canceled row and index 1
        // the full one, and cells are found by header name.
        settings.setHeaderExtractionEnabled(true);
        settings.setLineSeparatorDetectionEnabled(true);
        CsvParser parser = new CsvParser(settings);
        List<String[]> rows = parser.parseAll(new File(sessionCsv.toString()), "UTF-8");
        List<String> headers = List.of(parser.getContext().headers());
        String[] canceled = rows.get(0);
        String[] ran = rows.get(1);
        assertEquals(2, rows.size());
        assertEquals("acme/lib", canceled[headers.indexOf("path")]);
        assertEquals("false", canceled[headers.indexOf("runSuccess")]);
        // Path and branch come from the RepositoryId that repository() builds, acme/app on main.
        assertEquals("acme/app@main", ran[headers.indexOf("path")] + "@" + ran[headers.indexOf("branch")]);
        assertEquals("true", ran[headers.indexOf("runSuccess")]);
        assertEquals("org.example.Cleanup", ran[headers.indexOf("runRecipeId")]);
        assertEquals("Cleanup up code", ran[headers.indexOf("runRecipeInstanceName")]);
        assertEquals("a", ran[headers.indexOf("experiment")]);
        // readCsvColumn streams one column down the file; the canceled row gives no value for it,
        // so only 1500 is listed.
        assertEquals(List.of("1500"), CommandTrace.readCsvColumn(sessionCsv, "runEstimatedEffortTimeSavingsMs").toList());

        // and as `run-history` does
        RunTrace.RunStage stage = RunTrace.read("acme", app, runDir).getRunStage();
        assertEquals("org.example.Cleanup", stage.getRecipeId());
        assertEquals(Map.of("style", "tabs"), stage.getRecipeOptions());
        // A run directory with no trace yields the shared EMPTY_RUN_STAGE, which is why identity
        // is compared.
        assertSame(RunTrace.EMPTY_RUN_STAGE, RunTrace.read("acme", app, root.resolve("app/.moderne/run/none")).getRunStage());
    }

    /**
     * Builds a repository spec whose id is the given path on branch main, with the clone URL
     * derived from that path and the other fields empty or null.
     */
    private static RepositorySpec<Object> repository(String path) {
        return new RepositorySpec<>("https://github.com/" + path + ".git", List.of(),
                new RepositoryId("github.com", path, "main"), "0123456789abcdef",
                new IngestSpec(null, null, null, null, null, null), new Publication(null, null), null);
    }
}
