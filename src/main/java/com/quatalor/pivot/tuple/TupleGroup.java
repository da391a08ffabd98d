package com.quatalor.pivot.tuple;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A row of a pivot: the data rows (by their index) that fall into each of its columns.
 */
public class TupleGroup {
    public final int measure;
    public final int measureIndex;
    public final String key;
    /** indexes of the data rows by the key of the column they fall into */
    public final Map<String, List<Integer>> rowsByColumn = new LinkedHashMap<String, List<Integer>>();

    public TupleGroup(int measure, int measureIndex, String key) {
        this.measure = measure;
        this.measureIndex = measureIndex;
        this.key = key;
    }

    public void register(String columnKey, int setIndex) {
        List<Integer> rows = rowsByColumn.get(columnKey);
        if (rows == null) {
            rows = new ArrayList<Integer>();
            rowsByColumn.put(columnKey, rows);
        }
        rows.add(setIndex);
    }
}
