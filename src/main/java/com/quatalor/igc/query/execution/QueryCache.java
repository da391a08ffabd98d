package com.quatalor.igc.query.execution;

import com.quatalor.model.ResultRow;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The rows the queries of a report run gave, by the key of their sheet.
 */
public class QueryCache {
    private final Map<String, List<ResultRow>> results = new HashMap<String, List<ResultRow>>();

    public void put(String key, List<ResultRow> rows) {
        results.put(key, rows);
    }

    public List<ResultRow> get(String key) {
        return results.get(key);
    }
}
