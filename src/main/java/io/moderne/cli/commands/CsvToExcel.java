package io.moderne.cli.commands;

import com.univocity.parsers.csv.CsvParser;
import com.univocity.parsers.csv.CsvParserSettings;
import lombok.RequiredArgsConstructor;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.openrewrite.polyglot.ProgressBar;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Converts a data table CSV (as written by {@code mod study}: leading {@code #} metadata lines, a
 * header row, then one line per row) into an Excel workbook with one sheet named after the data
 * table. The header row is bold; the columns named in {@code excludedColumns} are left out.
 */
@RequiredArgsConstructor
public class CsvToExcel {
    /**
     * The most characters an Excel cell holds.
     */
    private static final int MAX_CELL_LENGTH = 32767;

    private final Path csv;
    private final Path basePath;
    private final Path excel;
    private final String dataTableName;
    private final List<String> excludedColumns;

    public void convert(ProgressBar progressBar) throws IOException {
        progressBar.setExtraMessage("Converting " + (csv.startsWith(basePath) ? basePath.relativize(csv) : csv) + " to Excel");

        CsvParserSettings settings = new CsvParserSettings();
        // Lines starting with '#' are skipped as comments, which drops the metadata lines ahead of
        // the header.
        settings.getFormat().setComment('#');
        settings.getFormat().setLineSeparator("\n");
        // There is no per-column character limit, so very long values parse; they are cut to
        // MAX_CELL_LENGTH when written.
        settings.setMaxCharsPerColumn(-1);
        // A row with more columns than this makes the parser fail.
        settings.setMaxColumns(4096);
        settings.setSkipEmptyLines(true);
        CsvParser parser = new CsvParser(settings);

        try (Reader reader = Files.newBufferedReader(csv, StandardCharsets.UTF_8);
             SXSSFWorkbook workbook = new SXSSFWorkbook(100)) {
            Sheet sheet = workbook.createSheet(WorkbookUtil.createSafeSheetName(simpleName(dataTableName)));
            CellStyle bold = workbook.createCellStyle();
            Font font = workbook.createFont();
            font.setBold(true);
            bold.setFont(font);

            parser.beginParsing(reader);
            List<Integer> kept = null;
            int rowIndex = 0;
            String[] values;
            while ((values = parser.parseNext()) != null) {
                // The first parsed row is the header. Kept column indices are chosen once from its
                // names and then applied to every later row.
                if (kept == null) {
                    kept = new ArrayList<>();
                    for (int i = 0; i < values.length; i++) {
                        if (!excludedColumns.contains(values[i])) {
                            kept.add(i);
                        }
                    }
                }
                Row row = sheet.createRow(rowIndex);
                int c = 0;
                for (int i : kept) {
                    Cell cell = row.createCell(c++);
                    // Short rows are padded with empty cells, and null fields become "".
                    String value = i < values.length && values[i] != null ? values[i] : "";
                    // For example, a 40000-character value keeps its first 32767 characters.
                    cell.setCellValue(value.length() > MAX_CELL_LENGTH ? value.substring(0, MAX_CELL_LENGTH) : value);
                    if (rowIndex == 0) {
                        cell.setCellStyle(bold);
                    }
                }
                rowIndex++;
            }
            parser.stopParsing();

            // The output is opened only after every row is parsed, so a parse failure leaves any
            // existing file at excel as it was.
            try (OutputStream out = Files.newOutputStream(excel)) {
                workbook.write(out);
            }
        }
    }

    /**
     * The part after the last dot of a fully qualified data table name, which fits the 31
     * characters Excel allows for a sheet name more often than the full name does.
     */
    private static String simpleName(String dataTableName) {
        int dot = dataTableName.lastIndexOf('.');
        // For example, "a.b.SecurityIssues" gives "SecurityIssues". A name without a dot is used
        // whole.
        return dot < 0 ? dataTableName : dataTableName.substring(dot + 1);
    }
}
