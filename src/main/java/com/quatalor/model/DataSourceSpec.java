/*
 * A query to run on a data source: the SQL text with ? placeholders and their values, the
 * columns it returns and, for sources queried without SQL (MongoDB, Elasticsearch), the filters
 * to apply. SqlQueryExecutor fills in the pool's schema and catalog and, through
 * applyRowLimitQuery, the row limit pieces of the database type's LimitRule: preSql and postSql
 * run as statements of their own before and after the query, while rowLimitSql, countSql and
 * limitSql go into the text buildQuery returns.
 */
package com.quatalor.model;

import com.quatalor.db.pool.SqlStatement;
import com.quatalor.igc.query.execution.QueryCache;
import com.quatalor.igc.query.parser.ColumnResult;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class DataSourceSpec {
    @JsonProperty("sql")
    public String sql;

    /**
     * Values of the placeholders of sql, in placeholder order.
     */
    @JsonProperty("params")
    public List<Object> params = new ArrayList<Object>();

    /**
     * Uids of the tables the query reads; a spec without tables takes those of its parent
     * (resolve).
     */
    @JsonIgnore
    public List<String> tables;

    @JsonIgnore
    public DataSourceSpec parent;

    public void resolve(QueryCache cache) {
        if ((tables == null || tables.isEmpty()) && parent != null) {
            tables = parent.tables;
        }
    }

    /**
     * One result a column of the query, in the order the query returns them.
     */
    @JsonProperty("columns")
    public List<ColumnResult> columns = new ArrayList<ColumnResult>();

    @JsonProperty("filters")
    public List<FilterCondition> filters = new ArrayList<FilterCondition>();

    @JsonProperty("schemaname")
    public String schemaName;

    @JsonProperty("catalogname")
    public String catalogName;

    @JsonIgnore
    public String preSql;

    @JsonIgnore
    public String postSql;

    @JsonIgnore
    public String rowLimitSql;

    @JsonIgnore
    public String countSql;

    @JsonIgnore
    public String limitSql;

    @JsonIgnore
    public boolean isEmpty() {
        return sql == null || sql.trim().isEmpty();
    }

    /**
     * The query as written, without row limit.
     */
    @JsonIgnore
    public SqlStatement buildPlainQuery(int dbType) {
        return new SqlStatement(sql, new ArrayList<Object>(params));
    }

    /**
     * The query with its row limit: rowLimitSql appended, else countSql put after the leading
     * SELECT (and DISTINCT), else the query wrapped and limitSql applied as condition on its rows. Unprepared
     * (for sources that take no placeholders, such as Elasticsearch) the values are written into
     * the text as literals and no params are returned.
     */
    @JsonIgnore
    public SqlStatement buildQuery(boolean prepared, int dbType) {
        String text = sql == null ? "" : sql.trim();
        if (rowLimitSql != null && !rowLimitSql.isEmpty()) {
            text = text + " " + rowLimitSql;
        } else if (countSql != null && !countSql.isEmpty()) {
            if (text.regionMatches(true, 0, "SELECT", 0, 6)) {
                int at = 6;
                String rest = text.substring(6).trim();
                if (rest.length() > 8 && rest.regionMatches(true, 0, "DISTINCT", 0, 8)
                        && !Character.isLetterOrDigit(rest.charAt(8)) && rest.charAt(8) != '_') {
                    at = text.length() - rest.length() + 8;
                }
                text = text.substring(0, at) + " " + countSql + text.substring(at);
            }
        } else if (limitSql != null && !limitSql.isEmpty()) {
            text = "SELECT * FROM (" + text + ") tb0 WHERE " + limitSql;
        }
        if (prepared) {
            return new SqlStatement(text, new ArrayList<Object>(params));
        }
        return new SqlStatement(inlineParams(text), null);
    }

    /**
     * Replaces each ? outside quoted text by the next value: NULL, a number as it is, anything
     * else as a quoted string with its quotes doubled.
     */
    private String inlineParams(String text) {
        StringBuilder out = new StringBuilder();
        boolean quoted = false;
        int next = 0;
        for (int i = 0, len = text.length(); i < len; i++) {
            char c = text.charAt(i);
            if (c == '\'') {
                quoted = !quoted;
            }
            if (c == '?' && !quoted && next < params.size()) {
                Object value = params.get(next++);
                if (value == null) {
                    out.append("NULL");
                } else if (value instanceof Number) {
                    out.append(value.toString());
                } else {
                    out.append('\'').append(value.toString().replace("'", "''")).append('\'');
                }
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }
}
