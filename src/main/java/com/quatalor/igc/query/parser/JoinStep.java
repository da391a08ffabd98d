package com.quatalor.igc.query.parser;

import com.quatalor.model.IndexInfo;

/**
 * One join the FROM clause makes from a table to another (target) of the query.
 */
public class JoinStep {
    public final IndexInfo source;
    public final IndexInfo target;
    public final TableJoin join;

    public JoinStep(IndexInfo source, IndexInfo target, TableJoin join) {
        this.source = source;
        this.target = target;
        this.join = join;
    }
}
