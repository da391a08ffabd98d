package com.quatalor.igc.query.parser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.quatalor.model.IndexInfo;

/**
 * The SQL of a field in a query: its text with each column written as {table uid}.column, and
 * the tables it reads. applyTables puts the aliases the query gives those tables in their place.
 */
public class Expression {
    public final List<String> tables = new ArrayList<String>();

    /** the text as the field gives it */
    public String template;

    /** the text with the tables' aliases, once applyTables ran */
    public String sql;

    public Expression(String template) {
        this.template = template;
        this.sql = template;
    }

    /**
     * Writes the alias of each table of the map in place of its {uid} marker; a table the map
     * does not hold keeps its marker.
     */
    public void applyTables(Map tableMap, int level) {
        String s = template;
        for (String t : tables) {
            IndexInfo table = (IndexInfo) tableMap.get(t);
            if (table != null && s != null) {
                s = s.replace("{" + t + "}", table.alias);
            }
        }
        sql = s;
    }
}
