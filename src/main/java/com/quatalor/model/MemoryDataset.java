/*
 * Content of a data set made of imported files: its tables, each created in the in-memory
 * database from the scripts ImportedTable.buildScripts writes and filled from the table's files
 * (AnalysisPlan.loadIntoMemory). The files of a table are kept in the data folder under
 * dataset/<table uid>/, each named as its link names it: .xls and .xlsx files are read from the
 * table's sheet, any other file as comma separated text. The first row of a file holds the
 * column titles and is not loaded.
 */
package com.quatalor.model;

import com.quatalor.action.authorization.RequestHandler;
import com.quatalor.authorization.UserSession;
import com.quatalor.exceptions.GenericException;
import com.quatalor.utility.DelimitedTokenizer;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class MemoryDataset extends ConnectionSettings {
    private static final Logger LOG = LoggerFactory.getLogger(MemoryDataset.class);

    private static final int BATCH_SIZE = 1000;

    @JsonProperty("tables")
    public List<ImportedTable> tables = new ArrayList<ImportedTable>();

    /**
     * Inserts the rows of one file of the table with the INSERT of the table's scripts, one value
     * a column in column order; a missing or empty cell inserts NULL.
     */
    @JsonIgnore
    public void loadFile(RequestHandler loader, UserSession session, Connection cn, ImportedTable table, FieldLinkRecord file,
                         Map<String, String> scripts) throws GenericException {
        File source = new File(loader.server.paths.getDataFolder() + "dataset/" + table.uid + "/" + file.name);
        LOG.debug("loading file {} into {}", source, table.poolName);
        List<Object[]> rows;
        String lowerName = file.name == null ? "" : file.name.toLowerCase();
        if (lowerName.endsWith(".xls") || lowerName.endsWith(".xlsx")) {
            rows = readSheet(source, table);
        } else {
            rows = readText(source);
        }
        int columnCount = table.columns.size();
        try (PreparedStatement ps = cn.prepareStatement(scripts.get("INSERT"))) {
            int pending = 0;
            // the first row holds the column titles
            for (int r = 1, len = rows.size(); r < len; r++) {
                Object[] row = rows.get(r);
                for (int c = 0; c < columnCount; c++) {
                    Object value = c < row.length ? row[c] : null;
                    if (value == null || "".equals(value)) {
                        ps.setNull(c + 1, Types.VARCHAR);
                    } else {
                        ps.setObject(c + 1, value);
                    }
                }
                ps.addBatch();
                if (++pending == BATCH_SIZE) {
                    ps.executeBatch();
                    pending = 0;
                }
            }
            if (pending > 0) {
                ps.executeBatch();
            }
        } catch (Exception e) {
            LOG.error("error while loading file {} into {}", source, table.poolName, e);
            throw new GenericException(e);
        }
    }

    /**
     * Rows of the table's sheet, by its name when one is set, else by its index: numbers as
     * Double, date cells as Timestamp, other cells as their text.
     */
    private List<Object[]> readSheet(File source, ImportedTable table) throws GenericException {
        List<Object[]> rows = new ArrayList<Object[]>();
        try (Workbook workbook = WorkbookFactory.create(source, null, true)) {
            Sheet sheet = table.sheetName != null && !table.sheetName.isEmpty() ? workbook.getSheet(table.sheetName)
                    : workbook.getSheetAt(table.sheetId);
            if (sheet == null) {
                throw new GenericException("sheet " + table.sheetName + " not found in " + source.getName());
            }
            DataFormatter formatter = new DataFormatter();
            for (Row row : sheet) {
                int width = Math.max(row.getLastCellNum(), 0);
                Object[] values = new Object[width];
                for (int c = 0; c < width; c++) {
                    Cell cell = row.getCell(c);
                    if (cell == null) {
                        continue;
                    }
                    CellType type = cell.getCellType() == CellType.FORMULA ? cell.getCachedFormulaResultType() : cell.getCellType();
                    if (type == CellType.NUMERIC && DateUtil.isCellDateFormatted(cell)) {
                        values[c] = new Timestamp(cell.getDateCellValue().getTime());
                    } else if (type == CellType.NUMERIC) {
                        values[c] = cell.getNumericCellValue();
                    } else if (type == CellType.STRING) {
                        values[c] = cell.getStringCellValue();
                    } else if (type == CellType.BOOLEAN) {
                        values[c] = cell.getBooleanCellValue() ? "TRUE" : "FALSE";
                    } else {
                        values[c] = formatter.formatCellValue(cell);
                    }
                }
                rows.add(values);
            }
        } catch (GenericException e) {
            throw e;
        } catch (Exception e) {
            throw new GenericException(e);
        }
        return rows;
    }

    /**
     * Rows of a comma separated UTF-8 text (DelimitedTokenizer.parseCSV): a value in double quotes
     * may hold commas, doubled quotes and line breaks.
     */
    private List<Object[]> readText(File source) throws GenericException {
        List<Object[]> rows = new ArrayList<Object[]>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(source), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] values = DelimitedTokenizer.parseCSV(line, ',');
                String next;
                // a record with an open quote goes on at the next line
                while (values == null && (next = reader.readLine()) != null) {
                    line = line + "\n" + next;
                    values = DelimitedTokenizer.parseCSV(line, ',');
                }
                if (values != null) {
                    rows.add(values);
                }
            }
        } catch (Exception e) {
            throw new GenericException(e);
        }
        return rows;
    }
}
