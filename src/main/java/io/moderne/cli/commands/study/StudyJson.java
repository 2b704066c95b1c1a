/*
 * For each organization visited by the walk, collects the rows of one data table, matched by name
 * and group, from each distinct repository. It streams them into a JSON array of objects stored
 * under the organization's run path. Each gzip-compressed CSV table is parsed row by row, columns
 * are optionally filtered by the configured JSON fields, and number-like cells are written
 * unquoted. Output goes to a ".tmp" sibling that is moved into place only when at least one table
 * matched, and an existing output file makes the step skip. Organizations that produce output, or
 * already have it, are added to the shared organizationsWithRows set.
 */
package io.moderne.cli.commands.study;

import com.univocity.parsers.csv.CsvParser;
import com.univocity.parsers.csv.CsvParserSettings;

import io.moderne.cli.RepositoryDirectory;
import io.moderne.cli.commands.task.OrganizationWalker;
import io.moderne.cli.commands.task.OrganizationWalkingCommand;
import io.moderne.cli.commands.task.TaskResult;
import io.moderne.cli.ui.Hyperlinks;
import io.moderne.cli.ui.Links;
import io.moderne.cli.utils.FileUtils;
import io.moderne.organizations.RepositorySpec;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;

import org.apache.commons.lang3.math.NumberUtils;
import org.jspecify.annotations.Nullable;

/**
 * Creates a json file for each organization
 */
class StudyJson extends OrganizationWalkingCommand.OrganizationWalkingAction {
    /**
     * Shared study settings: base path, recipe run id, data table name and group, output options,
     * and the organizationsWithRows set that this action adds to.
     */
    private final Study study;

    public StudyJson(Study study) {
        // The step total for the progress bar is supplied lazily by countOrganizations, one step
        // per organization.
        super(study, "Building JSON output for each organization", study::countOrganizations);
        this.study = study;
    }

    @Override
    public final TaskResult visitOrganizationStart(OrganizationWalker task) {
        // Per-organization, per-run directory resolved against the study path; all output for this
        // organization is written under it.
        Path organizationRunPath = study.path.resolve(task.getRunPath(study.recipeRunId));
        // Null when no JSON options were given; a null or empty list later keeps every column.
        List<String> fields = study.outputOptions.jsonOptions == null ? null : study.outputOptions.jsonOptions.jsonFields;
        return runStep(task, currentProgressBar -> {
            Path dataTablePath = organizationRunPath.resolve(study.dataTableFileName(".json"));

            // Created per organization visit, so a repository reached through several nested
            // organizations adds its rows only once to this organization's file.
            Set<Object> seenRepositories = new HashSet<>();

            // An existing file counts as done, but the organization is still recorded as having
            // rows so later phases still include it.
            if (Files.exists(dataTablePath)) {
                study.organizationsWithRows.add(task.getOrganization());
                return currentProgressBar.recordSkipped(Hyperlinks.linkOrText(new Hyperlinks.Link("Data table", dataTablePath) + " already exists", "Data table already exists at " + Links.link(dataTablePath, study.path)));
            }
            // Ensure the organization directory exists
            FileUtils.createDirectoriesIfNotExists(organizationRunPath);

            // Write the data table in JSON format using streaming, into a temporary file that is
            // moved into place only once complete
            Path tempPath = dataTablePath.resolveSibling(dataTablePath.getFileName() + ".tmp");
            try (BufferedWriter org = Files.newBufferedWriter(tempPath)) {
                org.write("[\n");
                // Atomic only so it can be changed inside the lambda below; it tracks whether any
                // row has been written yet.
                AtomicBoolean atomicFirst = new AtomicBoolean(true);

                // Counts matching data table files, not rows: a matched table with no data rows
                // still yields an output file containing just the brackets.
                AtomicInteger datatableCount = new AtomicInteger();

                // Checked exceptions raised inside the callback are rethrown through sneakyThrow
                // and reach the outer catch, which marks the step failed.
                task.getOrganization().forEachOrganization(o -> {
                    try {
                        for (RepositorySpec<RepositoryDirectory.Partition> repository : o.getRepositories()) {
                            if (seenRepositories.add(repository.getId())) {
                                for (RepositoryDirectory.DataTableFile dataTable : repository.getMaterialized().dataTables(study.recipeRunId)) {
                                    // Objects.equals lets a null group match only a null study
                                    // group.
                                    if (dataTable.getName().equals(study.dataTableName) && Objects.equals(dataTable.getGroup(), study.group)) {
                                        study.organizationsWithRows.add(task.getOrganization());
                                        datatableCount.incrementAndGet();
                                        try (GZIPInputStream gis = new GZIPInputStream(Files.newInputStream(dataTable.getPath()));
                                             BufferedReader datatable = new BufferedReader(new InputStreamReader(gis))) {

                                            // Use CSVParser to handle headers and parsing
                                            CsvParserSettings settings = new CsvParserSettings();
                                            // The first CSV record becomes the header, so
                                            // parseNext returns only data rows and headers() gives
                                            // the column names.
                                            settings.setHeaderExtractionEnabled(true);
                                            settings.setLineSeparatorDetectionEnabled(true);

                                            CsvParser parser = new CsvParser(settings);
                                            parser.beginParsing(datatable);

                                            String[] headers = parser.getRecordMetadata().headers();
                                            String[] values;

                                            // Process rows one at a time instead of loading entire file into memory
                                            while ((values = parser.parseNext()) != null) {
                                                // The first row gets no separator and each later row
                                                // is preceded by ",\n", giving "[\n{...},\n{...}]"
                                                // across all matched tables.
                                                if (!atomicFirst.get()) {
                                                    org.write(",\n");
                                                } else {
                                                    atomicFirst.set(false);
                                                }

                                                // Build JSON for this row
                                                StringBuilder jsonRow = new StringBuilder();
                                                jsonRow.append("{");
                                                // Stops at the shorter of headers and values; extra
                                                // values past the last header are dropped, and
                                                // missing trailing values are omitted rather than
                                                // written as null. Given --json fields keep only
                                                // those columns.
                                                for (int i = 0; i < headers.length && i < values.length; i++) {
                                                    // Example: fields [a, c] with headers [a, b, c]
                                                    // writes only keys a and c.
                                                    if (fields != null && !fields.isEmpty() && !fields.contains(headers[i])) {
                                                        continue;
                                                    }
                                                    // A length above 1 means a pair already follows the
                                                    // opening brace, so the comma goes only between
                                                    // pairs.
                                                    if (jsonRow.length() > 1) {
                                                        jsonRow.append(", ");
                                                    }
                                                    jsonRow.append("\"").append(escapeJson(headers[i])).append("\":");

                                                    String rawValue = values[i];
                                                    // Values that parse as numbers and are legal JSON
                                                    // numbers are written unquoted; text such as "007"
                                                    // stays a quoted string.
                                                    if (NumberUtils.isParsable(rawValue) && rawValue.matches("-?(0|[1-9]\\d*)(\\.\\d+)?([eE][+-]?\\d+)?")) {
                                                        jsonRow.append(rawValue);
                                                    } else {
                                                        jsonRow.append("\"").append(escapeJson(rawValue)).append("\"");
                                                    }
                                                }
                                                jsonRow.append("}");

                                                org.write(jsonRow.toString());
                                            }

                                            parser.stopParsing();
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Throwable t) {
                        throw sneakyThrow(t);
                    }
                });

                // Closes the array; this is reached even when no table matched, before the
                // temporary file is discarded.
                org.write("]");

                // With no matching table, no output file is created and the organization is not
                // added to organizationsWithRows.
                if (datatableCount.get() == 0) {
                    Files.delete(tempPath);
                    return currentProgressBar.recordSkipped("No data table output for this organization");
                }

                // Closing flushes the buffered JSON before the rename; the later close by
                // try-with-resources has no further effect on a BufferedWriter.
                org.close();
                // The finished file replaces whatever is at the target path.
                Files.move(tempPath, dataTablePath, StandardCopyOption.REPLACE_EXISTING);
                return currentProgressBar.recordSuccess(Hyperlinks.linkOrText(new Hyperlinks.Link("Data table", dataTablePath) + " produced", "Data table produced at " + Links.link(dataTablePath, study.path)));
            } catch (Throwable t) {
                // Any failure, including IO errors, marks this step failed instead of aborting the
                // whole walk; a partly written temporary file may remain.
                return currentProgressBar.recordFailed(t);
            }
        });
    }

    /**
     * Backslashes are doubled first so the backslashes added by later replacements are not doubled
     * again; a"b becomes a\"b. Null yields an empty string.
     */
    private static String escapeJson(@Nullable String value) {
        if (value == null) return "";
        return value
                .replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\b", "\\b")
                .replace("\f", "\\f")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
                .replace("\t", "\\t");
    }

    // Rethrows checked exceptions out of a lambda without wrapping them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable propagates unchanged;
        // the return type only lets callers write "throw sneakyThrow(t)".
        throw (T) thrown;
    }
}
