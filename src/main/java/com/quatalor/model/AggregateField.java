package com.quatalor.model;

import com.quatalor.authorization.UserSession;
import com.quatalor.exceptions.GenericException;
import com.quatalor.igc.query.execution.QueryItem;
import com.quatalor.igc.query.parser.Expression;
import com.quatalor.query.execution.DataLoader;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.sql.Connection;
import java.util.List;

/**
 * A measure computed by an aggregate expression over the fields it falls back to, e.g.
 * SUM([amount]).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AggregateField extends ColumnInfo2 {
    @JsonProperty("aggregate")
    public String aggregateExpr;

    /**
     * The aggregate expression with each [label] replaced by the SQL of the fallback field of
     * that label; it reads the tables of those fields.
     */
    @Override
    public Expression resolveExpression(Connection con, DataLoader loader, UserSession em, QueryItem item, int context, int level)
            throws GenericException {
        if (expression == null) {
            Expression g = new Expression(aggregateExpr);
            List fl = getFallbacks();
            for (int i = 0; fl != null && i < fl.size(); i++) {
                ColumnInfo2 f = (ColumnInfo2) fl.get(i);
                Expression fg = f.resolveExpression(con, loader, em, item, context, level + 1);
                g.template = g.template.replace("[" + f.columnLabel + "]", fg.template);
                g.tables.addAll(fg.tables);
            }
            g.sql = g.template;
            hasFunction = true;
            expression = g;
        }
        return expression;
    }
}
