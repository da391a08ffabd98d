package com.quatalor.igc.query.parser;

import com.quatalor.model.IndexInfo;

/**
 * A join between two tables of a query: the column of each side, an optional template of each
 * side's value ({FIELD} stands for the column) and the join type (1 inner, 2 left outer, 3 right
 * outer, 4 full, 5 natural).
 */
public class TableJoin {
    public IndexInfo left;
    public IndexInfo right;
    public String leftColumn;
    public String rightColumn;
    public String leftTemplate;
    public String rightTemplate;
    public int joinType;

    /** the relation (igcjoins.join_id) the join was made from */
    private final String key;

    public TableJoin(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
