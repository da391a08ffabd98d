package com.quatalor.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A result table of an analysis: header rows, data rows and, for a regression, the settings of
 * its prediction chart.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ReportTable {
    @JsonProperty("headers")
    public List<List<TableCell>> headerRows = new ArrayList<List<TableCell>>();

    @JsonProperty("rows")
    public List<List<TableCell>> dataRows = new ArrayList<List<TableCell>>();

    @JsonProperty("chart")
    public Map<String, Object> chartConfig;

    /** a header row of one cell spanning the columns given */
    public void addHeading(String text, int span) {
        TableCell cell = new TableCell();
        cell.text = text;
        cell.kind = "header";
        cell.span = span;
        List<TableCell> row = new ArrayList<TableCell>();
        row.add(cell);
        headerRows.add(row);
    }

    /** Same as addHeading: the title of a table section. */
    public void addSection(String title, int span) {
        addHeading(title, span);
    }

    /** a data row whose first cell is the label, as a header; setCell fills the rest */
    public List<TableCell> addHeaderRow(String label) {
        List<TableCell> row = new ArrayList<TableCell>();
        TableCell cell = new TableCell();
        cell.text = label;
        cell.kind = "header";
        row.add(cell);
        dataRows.add(row);
        return row;
    }

    /** sets the text of the cell at the index of the row, adding empty cells up to it */
    public TableCell setCell(List<TableCell> row, int index, String text) {
        while (row.size() <= index) {
            row.add(new TableCell(""));
        }
        TableCell cell = row.get(index);
        cell.text = text;
        return cell;
    }

    /** a data row of a label and one or two values (a null value adds no cell) */
    public List<TableCell> addRow(String label, String value, String second) {
        List<TableCell> row = addHeaderRow(label);
        row.add(new TableCell(value));
        if (second != null) {
            row.add(new TableCell(second));
        }
        return row;
    }
}
