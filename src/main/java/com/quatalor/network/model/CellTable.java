/*
 * Sparse two-dimensional store of arbitrary objects keyed by "row,column" strings, with row and
 * column counts, a title and per-index labels. The counts and the cells are independent: a cell
 * outside the counts is accepted, and an unset cell reads as null.
 */
package com.quatalor.network.model;

import java.util.HashMap;
import java.util.Map;

public class CellTable {
    private int rows;
    private int columns;
    private String title;

    private Map<String, Object> cells;

    private Map<Integer, String> labels = new HashMap<Integer, String>();

    public CellTable () {
        cells = new HashMap<String, Object>();
    }

    public int getRows() {
        return rows;
    }

    public void setRows (int r) {
        rows = r;
    }

    public int getColumns() {
        return columns;
    }

    public void setColumns (int c) {
        columns = c;
    }

    public void setColumnCount (int c) {
        columns = c;
    }

    public void putLabel (int index, String value) {
        labels.put(index, value);
    }

    public int getDefaultValue() {
        return 0;
    }

    public String describe() {
        String s = null;
        for (int i=0; i<getRows(); i++) {
            for (int j=0; j<getColumns(); j++) {

            }
        }
        return s;
    }

    public void setTitle (String value) {
        title = value;
    }

    public Object getCell(int r, int c) {
        // Row 2, column 5 maps to key "2,5", so getCell and setCell must build their keys the same
        // way.
        String key = "" + "" + r + "" + "," + c;
        return cells.get(key);
    }

    public void setCell(Object value, int r, int c) {
        String key = "" + "" + r + "" + "," + c;
        cells.put(key, value);
    }

}
