/*
 * The SQL settings that differ between database types: the row limit rule of each database type
 * number (as ConnectionPool.dbType numbers them) and the quoting of names. Read from JSON such as
 * {"rules": {"60": {"row_limit_sql": "LIMIT {n}"}}}.
 */
package com.quatalor.model.limits;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class LimitConfigs {
    @JsonProperty("rules")
    public Map<Integer, LimitRule> rules = new HashMap<Integer, LimitRule>();

    /**
     * Quotes a table, schema or column name for the database type: backquotes for MySQL (5) and
     * MariaDB (74), brackets for SQL Server (12), double quotes for the others. A quote character
     * inside the name is doubled; null stays null.
     */
    public String quoteName(int dbType, String name) {
        if (name == null) {
            return null;
        }
        switch (dbType) {
            case 5:
            case 74:
                return "`" + name.replace("`", "``") + "`";
            case 12:
                return "[" + name.replace("]", "]]") + "]";
            default:
                return "\"" + name.replace("\"", "\"\"") + "\"";
        }
    }

    /** the opening and closing quote of names for the database type */
    public char[] escapeChars(int dbType) {
        String q = quoteName(dbType, "");
        return new char[] { q.charAt(0), q.charAt(1) };
    }

    /** how the database type writes date literals: 0 ANSI (DATE '...'), 12 SQL Server */
    public int typeCode(int dbType) {
        return dbType == 12 ? 12 : 0;
    }

    public String formatDate(int dialect, String value) {
        return dialect == 12 ? "CAST('" + value + "' AS DATE)" : "DATE '" + value + "'";
    }

    public String formatDateTime(int dialect, String value) {
        return dialect == 12 ? "CAST('" + value + "' AS DATETIME2)" : "TIMESTAMP '" + value + "'";
    }
}
