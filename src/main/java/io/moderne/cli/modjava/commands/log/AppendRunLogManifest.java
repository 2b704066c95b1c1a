/*
 * Appends one row per recipe run found in the activity log for a run ID to the "runs" sheet of a
 * spreadsheet log file, creating that sheet and its header row on first use. doRun only creates
 * the ActivityLog and hands it to appendRuns, which opens the workbook through openWorkbook, fills
 * cells with the style helpers of AppendLogManifest and rewrites the file. A null result from the
 * activity log leaves the file untouched.
 */
package io.moderne.cli.modjava.commands.log;

import io.moderne.cli.ActivityLog;

import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;
import lombok.SneakyThrows;
import org.apache.poi.common.usermodel.HyperlinkType;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFHyperlink;
import org.openrewrite.polyglot.ProgressBar;
import org.openrewrite.polyglot.RemoteException;

import picocli.CommandLine.Command;
import picocli.CommandLine.Parameters;

@Command(name = "append-run-log-manifest")
@NoArgsConstructor
@AllArgsConstructor
public class AppendRunLogManifest extends AppendLogManifest {
    /**
     * As in the build command, this positional path hides the --log field of ModJavaCommand and is
     * the file read and then overwritten.
     */
    @Parameters(index = "0")
    Path logFile;

    @Parameters(index = "1")
    String runId;

    /**
     * When non-null, this name replaces the organization recorded on every run.
     */
    @Parameters(index = "2")
    String organizationName;

    @Override
    public void doRun(ProgressBar progressBar) {
        ActivityLog activityLog = new ActivityLog();
        appendRuns(activityLog);
    }

    @SneakyThrows
    private void appendRuns(ActivityLog activityLog) {
        List<ActivityLog.Run> results = activityLog.runs(runId);
        if (results != null) {
            // Keeps at most 1000 rows in memory; older rows go to temporary storage until dispose.
            try (SXSSFWorkbook wb = new SXSSFWorkbook(openWorkbook(logFile), 1000)) {

                // Cell styles keyed by value type
                Map<Class<?>, CellStyle> styleMap = cellStyles(wb);

                // An existing "runs" sheet is reused so successive calls append; only a new sheet
                // gets the header row and column tracking for auto-sizing.
                SXSSFSheet sheet = wb.getSheet("runs");
                if (sheet == null) {
                    sheet = wb.createSheet("runs");
                    sheet.trackAllColumnsForAutoSizing();
                    SXSSFRow row = sheet.createRow(0);

                    CellStyle style = headerStyle(wb);

                    headerCell(row, "Run ID", 0, style);
                    headerCell(row, "Path", 1, style);
                    headerCell(row, "Branch", 2, style);
                    headerCell(row, "Organization", 3, style);
                    headerCell(row, "LST Build Time", 4, style);
                    headerCell(row, "LST Weight", 5, style);
                    headerCell(row, "Recipe", 6, style);
                    headerCell(row, "Recipe Options", 7, style);
                    headerCell(row, "Run Start Time", 8, style);
                    headerCell(row, "Run Time (sec)", 9, style);
                    headerCell(row, "Outcome", 10, style);
                    headerCell(row, "Run Log", 11, style);
                }

                int rowIndex = dataRowCount(sheet);
                for (ActivityLog.Run run : results) {
                    // The +1 keeps row 0 for the header; if dataRowCount returns 2, the runs go to
                    // rows 3, 4 and onward.
                    Row row = sheet.createRow(rowIndex++ + 1);
                    row.createCell(0)
                            .setCellValue(run.getRunId());
                    row.createCell(1)
                            .setCellValue(run.getRepositoryPath());
                    row.createCell(2)
                            .setCellValue(run.getRepositoryBranch());
                    // The command-line organization wins for every row; the run's own organization
                    // is used only when that argument is null.
                    row.createCell(3)
                            .setCellValue(Optional.ofNullable(organizationName).orElse(run.getOrganization()));
                    Cell createdCell = row.createCell(4);
                    createdCell.setCellStyle(styleMap.get(Date.class));
                    createdCell.setCellValue(run.getLstCreationTime());
                    row.createCell(5)
                            .setCellValue(Optional.ofNullable(run.getWeight()).orElse(0));
                    row.createCell(6)
                            .setCellValue(run.getRecipe());
                    // Options are flattened into one text cell as key=value pairs joined by ", ",
                    // e.g. maxDepth 3 and style tabs give "maxDepth=3, style=tabs"; order follows
                    // the map's iteration order.
                    String recipeOptions = run.getRecipeOptions()
                            .entrySet()
                            .stream()
                            .map(entry -> entry.getKey() + "=" + entry.getValue())
                            .collect(Collectors.joining(", "));
                    row.createCell(7)
                            .setCellValue(recipeOptions);
                    try {
                        Cell runCreatedCell = row.createCell(8);
                        runCreatedCell.setCellStyle(styleMap.get(Date.class));
                        // Unlike builds, the start time comes only from the part of the run ID
                        // before the first "-", parsed with ID_TIME_FORMAT; an ID with no "-"
                        // makes substring throw.
                        runCreatedCell.setCellValue(ID_TIME_FORMAT
                                .parse(run.getRunId().substring(0, run.getRunId().indexOf("-"))));
                    } catch (ParseException e) {
                        // A prefix that does not parse ends the whole append before the file is
                        // written.
                        throw RemoteException.builder("Unable to parse run ID into date")
                                .cause(e)
                                .build();
                    }
                    row.createCell(9)
                            .setCellValue(Optional.ofNullable(run.getRunTime()).map(Duration::getSeconds).orElse(0L));
                    row.createCell(10)
                            .setCellValue(run.getOutcome().toString());

                    CreationHelper helper = wb.getCreationHelper();
                    XSSFHyperlink link = (XSSFHyperlink) helper.createHyperlink(HyperlinkType.FILE);
                    // Relative link to run.log under the repository path and branch, e.g. "a/b" on
                    // "main" gives "a/b/main/run.log"; the cell shows the same address.
                    link.setAddress(run.getRepositoryPath() + "/" + run.getRepositoryBranch() + "/run.log");
                    Cell buildLogCell = row.createCell(11);
                    buildLogCell.setCellValue(link.getAddress());
                    buildLogCell.setCellStyle(styleMap.get(URI.class));
                    buildLogCell.setHyperlink(link);
                }

                try {
                    // Same sizing as the builds sheet: only with data rows present, one column per
                    // header cell, and errors ignored so the file is still saved.
                    if (sheet.getLastRowNum() > 0 && sheet.getRow(0) != null) {
                        int lastColumn = sheet.getRow(0).getPhysicalNumberOfCells();
                        for (int i = 0; i < lastColumn; ++i) {
                            sheet.autoSizeColumn(i);
                        }
                    }
                } catch (Throwable ignore) {
                    // ignore column sizing errors
                }

                // Overwrites the source file with the whole workbook, including any other sheets
                // it holds.
                try (OutputStream os = Files.newOutputStream(logFile)) {
                    wb.write(os);
                    os.flush();
                }
                // Removes the temporary files SXSSF used for rows flushed out of memory.
                wb.dispose();
            }
        }
    }
}
