/*
 * Appends one row per build found in the activity log for a build ID to the "builds" sheet of a
 * spreadsheet log file, creating the sheet with a header row on first use. The workbook is opened
 * through openWorkbook, styled with the cellStyles and headerStyle helpers of AppendLogManifest,
 * and written back whole to the same file. Nothing is read or written when the activity log
 * returns null for the ID.
 */
package io.moderne.cli.modjava.commands.log;

import com.github.f4b6a3.ulid.Ulid;

import io.moderne.cli.ActivityLog;

import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.Map;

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

@Command(name = "append-build-log-manifest")
@NoArgsConstructor
@AllArgsConstructor
public class AppendBuildLogManifest extends AppendLogManifest {
    /**
     * This positional path hides the --log field of ModJavaCommand, so the code here reads and
     * overwrites the file given as the first argument.
     */
    @Parameters(index = "0")
    Path logFile;

    @Parameters(index = "1")
    String buildId;

    @SneakyThrows
    @Override
    public void doRun(ProgressBar progressBar) {
        ActivityLog activityLog = new ActivityLog();
        List<ActivityLog.Build> results = activityLog.builds(buildId);
        if (results != null) {
            // The streaming workbook wraps the opened one and keeps at most 1000 rows in memory,
            // flushing older rows to temporary storage.
            try (SXSSFWorkbook wb = new SXSSFWorkbook(openWorkbook(logFile), 1000)) {

                // Cell styles keyed by value type
                Map<Class<?>, CellStyle> styleMap = cellStyles(wb);

                // An existing "builds" sheet is reused so repeated calls keep appending; the
                // header row is written only when the sheet is new.
                SXSSFSheet sheet = wb.getSheet("builds");
                if (sheet == null) {
                    sheet = wb.createSheet("builds");
                    // SXSSF can auto-size only columns it tracks, so tracking is switched on
                    // before any row is written.
                    sheet.trackAllColumnsForAutoSizing();
                    SXSSFRow row = sheet.createRow(0);

                    CellStyle style = headerStyle(wb);

                    headerCell(row, "Build ID", 0, style);
                    headerCell(row, "Build Start Time", 1, style);
                    headerCell(row, "Path", 2, style);
                    headerCell(row, "Branch", 3, style);
                    headerCell(row, "Outcome", 4, style);
                    headerCell(row, "Build Time (sec)", 5, style);
                    headerCell(row, "Maven Version", 6, style);
                    headerCell(row, "Gradle Version", 7, style);
                    headerCell(row, "Total Sources", 8, style);
                    headerCell(row, "Build Log", 9, style);
                }

                // The +1 below keeps row 0 for the header: with dataRowCount returning 0 the first
                // build goes to row 1, with 3 it goes to row 4.
                int rowIndex = dataRowCount(sheet);
                for (ActivityLog.Build build : results) {
                    Row row = sheet.createRow(rowIndex++ + 1);
                    row.createCell(0)
                            .setCellValue(build.getBuildId());
                    try {
                        Cell createdCell = row.createCell(1);
                        createdCell.setCellStyle(styleMap.get(Date.class));
                        // The start time comes from the build ID: the time of a ULID (the IDs
                        // IdGenerator makes), else the part of the ID before the first "-".
                        // With neither, indexOf gives -1 and substring throws.
                        createdCell
                                .setCellValue(Ulid.isValid(build.getBuildId()) ? Date.from(Ulid.from(build.getBuildId()).getInstant()) : ID_TIME_FORMAT
                                        .parse(build.getBuildId().substring(0, build.getBuildId().indexOf("-"))));
                    } catch (ParseException e) {
                        // A build ID whose prefix does not parse ends the whole append here,
                        // before the file is written.
                        throw RemoteException.builder("Unable to parse build ID into date")
                                .cause(e)
                                .build();
                    }
                    row.createCell(2)
                            .setCellValue(build.getRepositoryPath());
                    row.createCell(3)
                            .setCellValue(build.getRepositoryBranch());
                    row.createCell(4)
                            .setCellValue(build.getOutcome().toString());
                    // Whole seconds of the build duration; any fraction of a second is dropped.
                    row.createCell(5)
                            .setCellValue(build.getBuildTime().getSeconds());
                    row.createCell(6)
                            .setCellValue(build.getMavenVersion());
                    row.createCell(7)
                            .setCellValue(build.getGradleVersion());
                    row.createCell(8)
                            .setCellValue(build.getTotalSourceFiles());
                    CreationHelper helper = wb.getCreationHelper();
                    XSSFHyperlink link = (XSSFHyperlink) helper.createHyperlink(HyperlinkType.FILE);
                    // The FILE link is relative to the repository path and branch, e.g. path "a/b"
                    // on branch "main" gives "a/b/main/build.log"; the same address is shown as
                    // the cell text.
                    link.setAddress(build.getRepositoryPath() + "/" + build.getRepositoryBranch() + "/build.log");

                    Cell buildLogCell = row.createCell(9);
                    buildLogCell.setCellValue(link.getAddress());
                    buildLogCell.setCellStyle(styleMap.get(URI.class));
                    buildLogCell.setHyperlink(link);
                }

                try {
                    // Sizing runs only when there is at least one data row, taking the header's
                    // cell count as the column count; any failure is swallowed so sizing never
                    // stops the file from being saved.
                    if (sheet.getLastRowNum() > 0 && sheet.getRow(0) != null) {
                        int lastColumn = sheet.getRow(0).getPhysicalNumberOfCells();
                        for (int i = 0; i < lastColumn; ++i) {
                            sheet.autoSizeColumn(i);
                        }
                    }
                } catch (Throwable ignore) {
                    // ignore column sizing errors
                }

                // The workbook is written over the same file it was read from, replacing its
                // previous contents.
                try (OutputStream os = Files.newOutputStream(logFile)) {
                    wb.write(os);
                    os.flush();
                }
                // Deletes the temporary files SXSSF used for rows flushed out of the 1000-row
                // window.
                wb.dispose();
            }
        }
    }
}
