/*
 * Models a measure column whose value may be an expression over child columns. buildResult builds
 * and caches the column's result once: it resolves the expression and, when one is present, builds
 * each child's result one level deeper. Later calls return the cached object. renderSql rewrites
 * bracketed child references in the expression into the names the children render to.
 * usesAggregation and isWindowed share one lazily parsed copy of the expression, and both also
 * feed the ColumnSpec flags built in buildResult and renderSql.
 */
package com.quatalor.model;

import com.quatalor.authorization.UserSession;
import com.quatalor.action.authorization.RequestHandler;
import com.quatalor.expression.Expression2;
import com.quatalor.expression.ExpressionParser;
import com.quatalor.igc.query.parser.ColumnSpec;
import com.quatalor.igc.query.parser.ColumnResult;
import com.quatalor.query.execution.FieldLoader;
import com.quatalor.exceptions.GenericException;
import com.quatalor.rpc.igcServer;
import com.quatalor.utility.CommonUtil;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonTypeName(value = "measure")
public class CountColumn extends ColumnInfo2 {
    @JsonProperty("meta_type")
    public String metaType="measure";
    @JsonProperty("grouping")
    public NumericGroup grouping;

    @JsonProperty("expression")
    public String expression;

    @JsonProperty("expression_type")
    public String expressionType;

    @JsonProperty("measure_filter")
    public String measureFilter;

    @JsonProperty("calcmode")
    public boolean calcMode;

    @JsonProperty("measuregroup")
    public String measureGroup;

    @JsonProperty("fieldname")
    public String fieldName;

    @JsonProperty("nodename")
    public String nodeName;

    /**
     * Parsed on first use by usesAggregation or isWindowed and then reused; later changes to
     * expression are not re-parsed.
     */
    private Expression2 parsedExpr=null;

    @Override
    public ColumnResult buildResult(Connection con, RequestHandler res, UserSession userSession, FieldLoader fieldLoader, int dbType, int level) throws GenericException {
        // Only the first call does work and later calls reuse cachedResult, so the connection,
        // level or dbType passed on later calls have no effect.
        if(cachedResult==null){
            cachedResult=super.buildResult(con, res, userSession, fieldLoader, dbType, level);
            String sql=null;
            List<ColumnInfo2> subColumns=this.children;
            if(expression!=null&&!expression.isEmpty()){
                // The resolved text replaces the field itself, so renderSql and the parse step see
                // the resolved form from here on.
                expression=resolveExpression(expression);
            }
            if(expression!=null&&!expression.isEmpty()){
                if(subColumns!=null){
                    for(int i=0,len=subColumns.size();i<len;i++){
                        // Child results are keyed by their position in children, the same order
                        // renderSql walks them in.
                        ColumnResult subResult=subColumns.get(i).buildResult(con, res, userSession, fieldLoader, dbType, level+1);
                        cachedResult.subResults.put(i, subResult);
                    }
                }
            }
            // Drops whatever columns the base result produced, so the result carries exactly one
            // spec, for this measure's uid.
            cachedResult.columns.clear();
            ColumnSpec columnSpec = new ColumnSpec();
            // Calling usesAggregation and isWindowed here, after resolution, parses the resolved
            // expression unless it was parsed earlier.
            columnSpec.init(uid, isNumeric(), usesAggregation(), isWindowed());
            cachedResult.columns.add(columnSpec);
        }
        return cachedResult;
    }

    @JsonIgnore
    @Override
    public boolean isMeasure(){
        return true;
    }
    @JsonIgnore
    @Override
    public void collectDependencies(Map<String, IndexInfo> grandFactTables, int level){
        super.collectDependencies(grandFactTables, level);
    }

    @JsonIgnore
    @Override
    public List<ColumnSpec> renderSql(igcServer server, int dbType){
        String sql=null;
        List<ColumnSpec> out = new ArrayList();
        sql=this.expression;
        // The name comes from each child's first rendered spec. Any [token] in the expression that
        // matches the child's alias is replaced, or its name when the alias is empty. E.g.
        // "SUM([Sales])" with a child aliased Sales that renders as c1 becomes "SUM(c1)".
        if(children!=null){
            for(int i=0,len=children.size();i<len;i++){
                ColumnInfo2 childColumn=children.get(i);
                ColumnSpec columnSpec=childColumn.renderSql(server, dbType).get(0);
                if(childColumn.alias!=null&&!childColumn.alias.isEmpty())
                    sql=CommonUtil.regexReplace(sql, "\\["+CommonUtil.quoteRegex(childColumn.alias)+"\\]", columnSpec.getName());
                else
                    sql=CommonUtil.regexReplace(sql, "\\["+CommonUtil.quoteRegex(childColumn.name)+"]", columnSpec.getName());
            }
        }
        ColumnSpec columnSpec = new ColumnSpec();
        columnSpec.init(uid, isNumeric(), usesAggregation(), isWindowed());
        columnSpec.filter=null;
        columnSpec.expression=sql;
        // SQL is carried over only when buildResult has already run; otherwise it is not set here.
        if(cachedResult!=null)
            columnSpec.sql=cachedResult.sql;
        out.add(columnSpec);
        return out;
    }

    @JsonIgnore
    @Override
    public boolean usesAggregation(){
        if(this.expression!=null){
            if(parsedExpr==null)
                this.parsedExpr=new ExpressionParser(this.expression).parse();
        }
        // Aggregation anywhere below counts: the result is true if this expression has an
        // aggregate function or if any child, checked recursively, uses one.
        if(parsedExpr!=null&&parsedExpr.hasAggregateFunction()) return true;
        if(this.children!=null){
            for(int i=0,len=this.children.size();i<len;i++){
                if(this.children.get(i).usesAggregation()) return true;
            }
        }
        return false;
    }

    @JsonIgnore
    @Override
    public boolean isWindowed(){
        if(this.expression!=null){
            if(parsedExpr==null)
                this.parsedExpr=new ExpressionParser(this.expression).parse();
        }
        // Unlike usesAggregation, children are not consulted; only this column's own expression
        // decides.
        if(parsedExpr!=null&&parsedExpr.hasWindowFunction()) return true;
        return false;
    }
}
