package com.quatalor.model;

import com.quatalor.db.pool.SqlStatement;

/**
 * A table of a query that is the result of an SQL statement (kind 72, an inline view).
 */
public class SqlTable extends IndexInfo {
    private SqlStatement statement;

    public void setSqlText(String sqlText) {
        setSqlName(sqlText);
    }

    public void setStatement(SqlStatement statement) {
        this.statement = statement;
    }
}
