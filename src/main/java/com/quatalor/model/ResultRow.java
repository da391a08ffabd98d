package com.quatalor.model;

/**
 * One row of a result grid: per cell its raw value, its display text, its kind (1 a row header,
 * 3 a column header) and the index of the header member it shows.
 */
public class ResultRow {
    public String[] rawValues;
    public String[] textValues;
    public int[] kinds;
    public int[] indexes;

    /**
     * The display text of the cell, its raw value when it has none.
     */
    public String valueAt(int index) {
        return textValues[index] == null ? rawValues[index] : textValues[index];
    }
}
