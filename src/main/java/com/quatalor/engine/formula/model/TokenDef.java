package com.quatalor.engine.formula.model;

/**
 * Definition of a formula function or operator: its name, its kind (1-3 operators, 4 aggregates,
 * 7 SQL constructs such as CASE, 13 analytic clauses, 14 postfix operators), the number of
 * arguments it takes and the SQL text it is written as.
 */
public class TokenDef {
    public String name;
    public int type;
    public int argCount;
    public int flags;
    /** the SQL text, the name when null */
    public String sql;

    public TokenDef(String name, int type, int argCount, String sql) {
        this.name = name;
        this.type = type;
        this.argCount = argCount;
        this.sql = sql;
    }

    public boolean isAggregate() {
        return type == 4;
    }

    public String getSql() {
        return sql != null ? sql : name;
    }
}
