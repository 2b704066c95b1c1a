package io.moderne.cli.modjava.commands.log;

import io.moderne.cli.modjava.commands.ModJavaCommand;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Shared parts of the commands that append build or run rows to a log manifest workbook (.xlsx):
 * opening the workbook, the header and cell styles, and finding where new rows go.
 */
public abstract class AppendLogManifest extends ModJavaCommand {
    /**
     * Reads the time at the start of a build or run ID ({@code yyyyMMddHHmmssSSS}).
     */
    protected static final DateFormat ID_TIME_FORMAT = new SimpleDateFormat("yyyyMMddHHmmssSSS");

    /**
     * The workbook in the file, or a new one when the file doesn't exist or is empty.
     */
    protected static XSSFWorkbook openWorkbook(Path logFile) throws IOException {
        // An existing but empty file is treated as missing, because zero bytes can't be read as a
        // workbook.
        if (Files.exists(logFile) && Files.size(logFile) > 0) {
            try (InputStream in = Files.newInputStream(logFile)) {
                // The stream is closed on return, and the workbook stays fully in memory, so the
                // same file can be overwritten later.
                return new XSSFWorkbook(in);
            }
        }
        return new XSSFWorkbook();
    }

    /**
     * Cell styles by the type of value they show: dates, and links.
     */
    protected static Map<Class<?>, CellStyle> cellStyles(Workbook wb) {
        // Each call adds two new styles to the workbook, so every append adds more styles to the
        // saved file.
        Map<Class<?>, CellStyle> styles = new HashMap<>();
        CellStyle date = wb.createCellStyle();
        // In this Excel format code, "mm" after "hh" means minutes, and in the date part it means
        // the month.
        date.setDataFormat(wb.getCreationHelper().createDataFormat().getFormat("yyyy-mm-dd hh:mm:ss"));
        styles.put(Date.class, date);

        CellStyle link = wb.createCellStyle();
        Font linkFont = wb.createFont();
        linkFont.setUnderline(Font.U_SINGLE);
        linkFont.setColor(IndexedColors.BLUE.getIndex());
        link.setFont(linkFont);
        styles.put(URI.class, link);
        return styles;
    }

    /**
     * The style of the header row: bold.
     */
    protected static CellStyle headerStyle(Workbook wb) {
        CellStyle style = wb.createCellStyle();
        Font font = wb.createFont();
        font.setBold(true);
        style.setFont(font);
        return style;
    }

    /**
     * Writes a header cell.
     */
    protected static Cell headerCell(Row row, String value, int column, CellStyle style) {
        Cell cell = row.createCell(column);
        cell.setCellValue(value);
        cell.setCellStyle(style);
        return cell;
    }

    /**
     * The number of data rows the sheet already has (below the header row), which is where the
     * next row goes, counted from the first data row.
     */
    protected static int dataRowCount(Sheet sheet) {
        // getLastRowNum is 0-based: for rows 0 to 5 it is 5, which is also the count of data rows
        // below a header at row 0.
        int last = sheet.getLastRowNum();
        // A streaming sheet only sees the rows it wrote; those already in the file are in the
        // workbook it wraps.
        if (sheet instanceof SXSSFSheet streaming && streaming.getWorkbook() instanceof SXSSFWorkbook wb) {
            // The stored sheet is found by name in the wrapped XSSFWorkbook.
            Sheet stored = wb.getXSSFWorkbook().getSheet(streaming.getSheetName());
            if (stored != null) {
                last = Math.max(last, stored.getLastRowNum());
            }
        }
        // An empty sheet can report -1. Raising it to 0 puts the first data row at index 1.
        return Math.max(0, last);
    }
}
