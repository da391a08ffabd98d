package com.quatalor.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A result grid: its rows, the first fixedRowCount of them header rows, and its columns, the
 * first fixedColumnCount of them header columns.
 */
public class GridResult {
    public int columnCount;
    public int fixedColumnCount;
    public int rowCount;
    public int fixedRowCount;
    private List<ResultRow> tableData = new ArrayList<ResultRow>();

    public List<ResultRow> getTableData() {
        return tableData;
    }
}
