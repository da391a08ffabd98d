package com.quatalor.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The data of a report item as its queries gave it: one result (a GridResult) a query.
 */
public class DataSource2 {
    private final List<Object> results = new ArrayList<Object>();

    public List<Object> results() {
        return results;
    }
}
