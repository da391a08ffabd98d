package com.quatalor.engine.formula.model;

/**
 * A field a formula names: by its name, or, for a field without one, by its SQL expression.
 */
public class FieldRef {
    private final String name;
    private final String sql;

    public FieldRef(String name, String sql) {
        this.name = name;
        this.sql = sql;
    }

    public String getName() {
        return name;
    }

    public String getSql() {
        return sql;
    }
}
