/*
 * Appends a data table's rows to a single-sheet .xlsx file, one table per call. The whole workbook
 * is read into memory, or created new if the file is missing or empty. The repository columns and
 * the table's columns are added as rows after the last one, and the whole workbook is written back
 * over the file. The header is written only when the sheet has no rows, so it comes from the first
 * table written to the file.
 */
package io.moderne.cli.modjava.commands.study;

import io.moderne.cli.ui.Icons;
import lombok.RequiredArgsConstructor;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.openrewrite.config.ColumnDescriptor;
import org.openrewrite.polyglot.ProgressBar;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

/**
 * Appends one repository's rows of a data table to an Excel workbook (.xlsx), so that a study over
 * many repositories collects all their rows in one sheet. The first three columns say which
 * repository a row came from; the header is written when the sheet is new.
 */
@RequiredArgsConstructor
public class ExcelDataTableWriter {
    /**
     * Its order fixes the first three columns of every row, and its entries are the keys looked up
     * in the table's SCM properties. JsonDataTableWriter uses it too.
     */
    static final List<String> SCM_COLUMNS = List.of("origin", "path", "branch");

    private final Path outputFile;
    private final ProgressBar progressBar;

    public void write(RepositoryStoredDataTable table) {
        List<ColumnDescriptor> columns = table.getDataTable().getDescriptor().getColumns();
        List<Map<String, Object>> rows = table.getDataTable().getRowData();
        try (XSSFWorkbook workbook = open()) {
            Sheet sheet = workbook.getNumberOfSheets() == 0 ? workbook.createSheet("Data table") : workbook.getSheetAt(0);
            // On an appended file the header row already exists, so the later rows are placed
            // under it by column position.
            if (sheet.getPhysicalNumberOfRows() == 0) {
                Row header = sheet.createRow(0);
                int c = 0;
                for (String scm : SCM_COLUMNS) {
                    header.createCell(c++).setCellValue(scm);
                }
                for (ColumnDescriptor column : columns) {
                    // Falls back to the column's name when it has no display name.
                    header.createCell(c++).setCellValue(column.getDisplayName() == null ? column.getName() : column.getDisplayName());
                }
            }
            // For a new sheet the header is row 0, so data starts at 1. For a file holding a
            // header and 5 rows, the last row is 5, so data starts at 6.
            int next = sheet.getLastRowNum() + 1;
            for (Map<String, Object> rowData : rows) {
                Row row = sheet.createRow(next++);
                int c = 0;
                for (String scm : SCM_COLUMNS) {
                    // A missing SCM property gives an empty string rather than a blank cell.
                    row.createCell(c++).setCellValue(table.getScmProperties().getProperty(scm, ""));
                }
                for (ColumnDescriptor column : columns) {
                    // Values are looked up by the column's name, not its display name. A key
                    // missing from the row gives null and so a blank cell.
                    setValue(row.createCell(c++), rowData.get(column.getName()));
                }
            }
            // Making the path absolute first gives a bare file name such as "out.xlsx" a parent,
            // which is the working directory.
            Path parent = outputFile.toAbsolutePath().getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            // The input stream from open() is already closed here. By default newOutputStream
            // truncates the file, so it is replaced by the full workbook.
            try (OutputStream out = Files.newOutputStream(outputFile)) {
                workbook.write(out);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // The word agrees with the count, e.g. "Wrote 1 row" or "Wrote 3 rows".
        progressBar.intermediateResult(Icons.SUCCESS + " Wrote " + rows.size() + (rows.size() == 1 ? " row" : " rows"));
    }

    private XSSFWorkbook open() throws IOException {
        // A file that exists but has zero bytes is treated as absent and gets a fresh workbook.
        if (Files.exists(outputFile) && Files.size(outputFile) > 0) {
            try (InputStream in = Files.newInputStream(outputFile)) {
                return new XSSFWorkbook(in);
            }
        }
        return new XSSFWorkbook();
    }

    private static void setValue(Cell cell, Object value) {
        if (value == null) {
            cell.setBlank();
        } else if (value instanceof Number n) {
            // Every number is stored as a double, e.g. an Integer 3 becomes the numeric cell 3.0.
            cell.setCellValue(n.doubleValue());
        } else if (value instanceof Boolean b) {
            cell.setCellValue(b);
        } else {
            // Any other type is written as its toString text.
            String s = value.toString();
            // An Excel cell holds at most 32767 characters.
            cell.setCellValue(s.length() > 32767 ? s.substring(0, 32767) : s);
        }
    }
}
