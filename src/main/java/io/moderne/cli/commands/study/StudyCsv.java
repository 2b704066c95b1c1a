/*
 * Merges one data table for each organization into a single CSV in that organization's run
 * directory. visitOrganizationStart visits each repository under the organization once, gathers
 * the gzipped per-repository CSV files whose table name and group match exactly, and records the
 * organization in the set shared with Study. The files are read twice: a pre-scan counts each
 * file's trailing org<N> header columns and keeps the first file's comment lines and header
 * prefix, then a second pass writes the merged header and every padded row to a temporary file
 * that is moved into place at the end. An existing merged file is reused unchanged.
 */
package io.moderne.cli.commands.study;

import io.moderne.cli.RepositoryDirectory;
import io.moderne.cli.commands.task.OrganizationWalker;
import io.moderne.cli.commands.task.OrganizationWalkingCommand;
import io.moderne.cli.commands.task.TaskResult;
import io.moderne.cli.ui.Hyperlinks;
import io.moderne.cli.ui.Links;
import io.moderne.cli.utils.FileUtils;
import io.moderne.organizations.Organization;
import io.moderne.organizations.RepositorySpec;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.jspecify.annotations.Nullable;

public class StudyCsv extends OrganizationWalkingCommand.OrganizationWalkingAction {

    private final OrganizationWalkingCommand command;
    private final String recipeRunId;
    private final String dataTableFqn;
    private final @Nullable String group;
    /**
     * Shared with Study; this action adds the organization when it finds a matching file or reuses
     * an existing merged CSV.
     */
    private final Set<Organization<?>> orgsWithRows;

    public StudyCsv(OrganizationWalkingCommand command,
                    String action,
                    String recipeRunId,
                    String dataTableFqn,
                    @Nullable String group,
                    Set<Organization<?>> orgsWithRows) {
        // Progress for this action is sized by the command's organization count.
        super(command, action, command::countOrganizations);
        this.command = command;
        this.recipeRunId = recipeRunId;
        this.dataTableFqn = dataTableFqn;
        this.group = group;
        this.orgsWithRows = orgsWithRows;
    }

    @Override
    public final TaskResult visitOrganizationStart(OrganizationWalker task) {
        Path orgPath = command.path.resolve(task.getRunPath(recipeRunId));
        return runStep(task, executor -> {
            // Repository ids already read; a repository reachable through several
            // sub-organizations contributes its rows only once.
            Set<Object> repositoriesSeen = new HashSet<>();
            Path output = orgPath.resolve(Study.fileNameFor(dataTableFqn, group, ".csv"));
            // A merged file left by an earlier run is reused and still counted as having rows, so
            // complete() does not report an empty result.
            if (Files.exists(output)) {
                this.orgsWithRows.add(task.getOrganization());
                return executor.recordSkipped(
                        Hyperlinks.linkOrText(new Hyperlinks.Link("Data table", output) + " already exists", "Data table already exists at " + Links.link(output, command.path)));
            }
            FileUtils.createDirectoriesIfNotExists(orgPath);

            List<Path> foundDataTables = new ArrayList<>();
            try {
                task.getOrganization().forEachOrganization(sub -> {
                    for (RepositorySpec<RepositoryDirectory.Partition> repository : sub.getRepositories()) {
                        if (repositoriesSeen.add(repository.getId())) {
                            RepositoryDirectory.Partition materialized = repository.getMaterialized();
                            for (RepositoryDirectory.DataTableFile dataTableFile : materialized.dataTables(recipeRunId)) {
                                // Unlike the substring filter in Study, this requires the exact
                                // FQN, and Objects.equals lets a null group match only files with
                                // no group.
                                if (dataTableFile.getName().equals(dataTableFqn) &&
                                        Objects.equals(dataTableFile.getGroup(), group)) {
                                    this.orgsWithRows.add(task.getOrganization());
                                    foundDataTables.add(dataTableFile.getPath());
                                }
                            }
                        }
                    }
                });

                // With no matching file, nothing is written and the organization is not added to
                // orgsWithRows.
                if (foundDataTables.isEmpty()) {
                    return executor.recordSkipped("No data table output for this organization");
                }

                // Stream each organization's CSV in turn, padding each row's trailing org<N> columns to the
                // widest count found in the pre-scan.
                List<Path> producing = foundDataTables;
                if (foundDataTables.isEmpty()) {
                    // Ensures that a CSV file still exists even if no rows were produced in a run.
                    Files.newBufferedWriter(output).close();
                } else {
                    // Pre-scan each per-organization file's header for its count of trailing org<N> columns.
                    int[] organizationColumns = new int[producing.size()];
                    int maxColumns = 0;
                    List<String> metadataLines = new ArrayList<>();
                    String headerRow = "";
                    for (int i = 0; i < producing.size(); i++) {
                        try (GZIPInputStream in = new GZIPInputStream(Files.newInputStream(producing.get(i)));
                             BufferedReader reader = new BufferedReader(new InputStreamReader(in))) {
                            List<String> comments = new ArrayList<>();
                            String line;
                            String header = null;
                            while ((line = reader.readLine()) != null) {
                                if (line.startsWith("#")) {
                                    comments.add(line);
                                } else {
                                    header = line;
                                    break;
                                }
                            }
                            // Per-file count of trailing org<N> columns in the header (0 if there is none).
                            int columns;
                            if (header == null) {
                                columns = 0;
                            } else {
                                // The -1 limit keeps trailing empty cells, so a header a,b, ends
                                // in an empty cell that fails the org pattern and counts 0.
                                String[] headerCells = header.split(",", -1);
                                int organization = 0;
                                // Example: header a,b,org1,org2 matches org2 and org1, then stops
                                // at b, giving 2.
                                for (int j = headerCells.length - 1; j >= 0 && headerCells[j].matches("org\\d+"); j--) {
                                    organization++;
                                }
                                columns = organization;
                            }
                            organizationColumns[i] = columns;
                            maxColumns = Math.max(maxColumns, columns);
                            if (i == 0) {
                                // Keep the first file's metadata lines and the non-organization prefix of its
                                // header row.
                                metadataLines = comments;
                                if (header == null) {
                                    headerRow = "";
                                } else {
                                    // Example: indexOfColumnFromEnd on a,b,org1,org2 with 2
                                    // returns 3, so headerRow is a,b; a header made only of org
                                    // columns has no such comma, returns -1, and headerRow becomes
                                    // empty.
                                    headerRow = columns == 0 ? header : header.substring(0, indexOfColumnFromEnd(header, columns) < 0 ? 0 : indexOfColumnFromEnd(header, columns));
                                }
                            }
                        }
                    }

                    // Second pass: write the merged CSV, padding each row to `maxColumns`, into a
                    // temporary file that is moved into place only once complete.
                    Path tempOutput = output.resolveSibling(output.getFileName() + ".tmp");
                    try (BufferedWriter writer = Files.newBufferedWriter(tempOutput)) {
                        for (String line : metadataLines) {
                            writer.write(line);
                            writer.write('\n');
                        }
                        writer.write(headerRow);
                        // Example: headerRow a,b with maxColumns 3 gives a,b,org1,org2,org3; an
                        // empty headerRow gets no leading comma before org1.
                        for (int k = 1; k <= maxColumns; k++) {
                            if (k > 1 || !headerRow.isEmpty()) {
                                writer.write(',');
                            }
                            writer.write("org" + k);
                        }
                        writer.write('\n');

                        for (int i = 0; i < producing.size(); i++) {
                            // Example: a file with 1 org column when maxColumns is 3 gets padding
                            // 2, so the row x,y,v1 is cut at 3 and written as x,y,,,v1, moving its
                            // org value into the last column.
                            int padding = maxColumns - organizationColumns[i];
                            try (GZIPInputStream in = new GZIPInputStream(Files.newInputStream(producing.get(i)));
                                 BufferedReader reader = new BufferedReader(new InputStreamReader(in))) {
                                String line;
                                // Any line starting with # is dropped wherever it appears, and the
                                // first other line is taken as this file's header and skipped.
                                boolean headerWritten = false;
                                while ((line = reader.readLine()) != null) {
                                    // Skip the leading comment block and the header row (already written)
                                    if (line.startsWith("#")) {
                                        continue;
                                    }
                                    if (!headerWritten) {
                                        headerWritten = true;
                                        continue;
                                    }
                                    // Blank lines are kept as blank lines and are not padded.
                                    if (line.isEmpty()) {
                                        writer.write('\n');
                                        continue;
                                    }
                                    // No pad to apply; the row is written as-is.
                                    if (padding == 0) {
                                        writer.write(line);
                                    } else {
                                        int cut = indexOfColumnFromEnd(line, organizationColumns[i]);
                                        // A row with fewer fields than this file's org column
                                        // count gets its padding commas appended at the end.
                                        if (cut < 0) {
                                            // No org columns to split at — emit verbatim plus pad.
                                            writer.write(line);
                                            for (int k = 0; k < padding; k++) {
                                                writer.write(',');
                                            }
                                        } else {
                                            writer.write(line, 0, cut);
                                            for (int k = 0; k < padding; k++) {
                                                writer.write(',');
                                            }
                                            writer.write(line, cut, line.length() - cut);
                                        }
                                    }
                                    writer.write('\n');
                                }
                            }
                        }
                    }
                    // Replaces any file at the output path only after the merged file has been
                    // written completely.
                    Files.move(tempOutput, output, StandardCopyOption.REPLACE_EXISTING);
                }
                return executor.recordSuccess(
                        Hyperlinks.linkOrText(new Hyperlinks.Link("Data table", output) + " produced", "Data table produced at " + Links.link(output, command.path)),
                        () -> {
                        });
            } catch (Throwable t) {
                // Any failure is recorded for this organization only, and the walk goes on to the
                // next one.
                return executor.recordFailed(t);
            }
        });
    }

    /**
     * Returns the 0-based offset at which the trailing {@code depth}-th CSV field of {@code line} begins —
     * i.e. the position of the comma separating it from the field before it, or {@code -1} if the line has
     * fewer than {@code depth} fields or {@code depth} is not positive. A comma inside a double-quoted field
     * is ignored. Scans backward in {@code O(line length)} with no substring allocation per field.
     */
    private static int indexOfColumnFromEnd(String line, int depth) {
        if (depth <= 0) {
            return -1;
        }
        // Each double quote flips the state, so a doubled quote inside a quoted field flips twice
        // and leaves it unchanged.
        boolean inQuotes = false;
        int found = 0;
        for (int i = line.length() - 1; i >= 0; i--) {
            char c = line.charAt(i);
            if (c == '"') {
                inQuotes = !inQuotes;
            } else if (c == ',' && !inQuotes) {
                // Example: in a,"x,y",1 depth 1 returns 7; with depth 2 the quoted comma at 4 is
                // ignored and 1 is returned.
                if (++found == depth) {
                    return i;
                }
            }
        }
        return -1;
    }
}
