/*
 * Part of the stand-in platform (not a platform class): reads and writes the Excel files of the
 * imports (Apache POI). A sheet's first row holds the field keys, its second row the captions the
 * user reads, and the data starts at the third row; a reference field is written "field" (matched by
 * its default property) or "field.property" (e.g. "org.number").
 */
package kd.bos.standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public final class ExcelSheets {

    /** The row of the field keys and the first data row (0-based). */
    private static final int KEY_ROW = 0;
    private static final int FIRST_DATA_ROW = 2;

    static {
        // POI logs through log4j-api; without a logging back end on the class path, its simple logger
        // (errors only) keeps it from complaining that there is none
        if (System.getProperty("log4j2.loggerContextFactory") == null) {
            System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        }
    }

    private ExcelSheets() {
    }

    /** A sheet: its name, the field keys and captions of its columns, and its data rows. */
    public static final class Table {

        private final String name;
        private final List<String> keys = new ArrayList<>();
        private final List<String> captions = new ArrayList<>();
        private final List<Line> lines = new ArrayList<>();

        public Table(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public List<String> getKeys() {
            return keys;
        }

        public List<String> getCaptions() {
            return captions;
        }

        public List<Line> getLines() {
            return lines;
        }
    }

    /** A data row: its number as the user counts rows (1-based) and its non-empty cells by key. */
    public static final class Line {

        private final int number;
        private final Map<String, String> values = new LinkedHashMap<>();

        public Line(int number) {
            this.number = number;
        }

        public int getNumber() {
            return number;
        }

        public Map<String, String> getValues() {
            return values;
        }
    }

    /** The sheets of a workbook (xlsx or xls); rows with no value are left out. */
    public static List<Table> read(InputStream in) {
        List<Table> tables = new ArrayList<>();
        DataFormatter formatter = new DataFormatter(Locale.ROOT);
        try (Workbook workbook = WorkbookFactory.create(in)) {
            for (Sheet sheet : workbook) {
                Table table = new Table(sheet.getSheetName());
                Row keyRow = sheet.getRow(KEY_ROW);
                if (keyRow == null) {
                    continue;
                }
                for (int c = 0; c < keyRow.getLastCellNum(); c++) {
                    table.getKeys().add(text(keyRow.getCell(c), formatter).trim());
                }
                Row captionRow = sheet.getRow(KEY_ROW + 1);
                for (int c = 0; c < table.getKeys().size(); c++) {
                    table.getCaptions().add(captionRow == null ? "" : text(captionRow.getCell(c), formatter));
                }
                for (int r = FIRST_DATA_ROW; r <= sheet.getLastRowNum(); r++) {
                    Row row = sheet.getRow(r);
                    if (row == null) {
                        continue;
                    }
                    Line line = new Line(r + 1);
                    for (int c = 0; c < table.getKeys().size(); c++) {
                        String value = text(row.getCell(c), formatter);
                        if (!table.getKeys().get(c).isEmpty() && !value.trim().isEmpty()) {
                            line.getValues().put(table.getKeys().get(c), value.trim());
                        }
                    }
                    if (!line.getValues().isEmpty()) {
                        table.getLines().add(line);
                    }
                }
                tables.add(table);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return tables;
    }

    /** A cell as text; a date as "yyyy-MM-dd" (with " HH:mm:ss" when it has a time). */
    private static String text(Cell cell, DataFormatter formatter) {
        if (cell == null) {
            return "";
        }
        if (cell.getCellType() == CellType.NUMERIC && DateUtil.isCellDateFormatted(cell)) {
            java.util.Date date = cell.getDateCellValue();
            boolean time = cell.getNumericCellValue() % 1 != 0;
            return new SimpleDateFormat(time ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd", Locale.ROOT).format(date);
        }
        return formatter.formatCellValue(cell);
    }

    /** A workbook of the tables' key and caption rows and data rows (a template when there are none). */
    public static byte[] write(List<Table> tables) {
        try (Workbook workbook = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            for (Table table : tables) {
                Sheet sheet = workbook.createSheet(table.getName());
                Row keys = sheet.createRow(KEY_ROW);
                Row captions = sheet.createRow(KEY_ROW + 1);
                for (int c = 0; c < table.getKeys().size(); c++) {
                    keys.createCell(c).setCellValue(table.getKeys().get(c));
                    captions.createCell(c).setCellValue(c < table.getCaptions().size() ? table.getCaptions().get(c) : "");
                }
                int r = FIRST_DATA_ROW;
                for (Line line : table.getLines()) {
                    Row row = sheet.createRow(r++);
                    for (int c = 0; c < table.getKeys().size(); c++) {
                        String value = line.getValues().get(table.getKeys().get(c));
                        if (value != null) {
                            row.createCell(c).setCellValue(value);
                        }
                    }
                }
            }
            workbook.write(out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
