package com.quatalor.pivot.tuple;

import com.quatalor.model.ResultRow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The pivot of one cluster (the values of the cluster columns): its rows and columns, and the
 * table made of them.
 */
public class RowGroup {
    public final String key;
    public final String label;
    public final String[] cluster;
    public final String[] names;
    public final Map<String, TupleGroup> cellsByKey = new HashMap<String, TupleGroup>();
    public final Map<String, TupleRow> rowsByKey = new HashMap<String, TupleRow>();
    public final List<ResultRow> tableData = new ArrayList<ResultRow>();
    public final List<String> styleList = new ArrayList<String>();

    public RowGroup(String key, String label, String[] cluster, String[] names) {
        this.key = key;
        this.label = label;
        this.cluster = cluster;
        this.names = names;
    }
}
