/*
 * Describes one column (field) of a table as stored in the metadata, and as used at run time as a
 * cell of an analysis sheet or a header of a query result. key is the name of the field in its
 * source table, name and label the names shown to users. dataType holds the neutral type name
 * (INTEGER, DOUBLE, DATE, STRING or ARRAY, as ColumnTypes.typeName gives them); sqlType, typeName
 * and displaySize describe a result column as the database reported it.
 * A plain column renders to one select item: its table alias and quoted field name, selected under
 * its uid. Subclasses such as CountColumn override the render and result methods; the JSON
 * property meta_type tells them apart when columns are read.
 */
package com.quatalor.model;

import com.quatalor.action.authorization.RequestHandler;
import com.quatalor.authorization.UserSession;
import com.quatalor.db.pool.ConnectionManager;
import com.quatalor.exceptions.GenericException;
import com.quatalor.igc.query.execution.QueryItem;
import com.quatalor.igc.query.parser.ColumnResult;
import com.quatalor.igc.query.parser.ColumnSpec;
import com.quatalor.igc.query.parser.Expression;
import com.quatalor.model.limits.LimitConfigs;
import com.quatalor.pivot.tuple.SurveyItem;
import com.quatalor.query.execution.DataLoader;
import com.quatalor.query.execution.FieldLoader;
import com.quatalor.rpc.igcServer;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.OptBoolean;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Columns without a known meta_type are read as ColumnInfo2 itself, or as the subclass asked for
 * when one is read directly.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "meta_type",
        visible = true, defaultImpl = ColumnInfo2.class, requireTypeIdForSubtypes = OptBoolean.FALSE)
@JsonSubTypes({@JsonSubTypes.Type(value = CountColumn.class, name = "measure"),
        @JsonSubTypes.Type(value = AggregateField.class, name = "aggregate")})
public class ColumnInfo2 extends ConnectionSettings {
    @JsonProperty("key")
    public String key;

    @JsonProperty("alias")
    public String alias;

    @JsonProperty("primarykey")
    public boolean primaryKey;

    @JsonProperty("flags")
    public int flags;

    /**
     * java.sql.Types code of a result column.
     */
    @JsonProperty("sqltype")
    public int sqlType;

    @JsonProperty("typename")
    public String typeName;

    /**
     * Width the database reports for a result column; also the VARCHAR length columnDdl uses for
     * text columns when it is set.
     */
    @JsonProperty("displaysize")
    public int displaySize;

    /**
     * Columns an expression column is computed from.
     */
    @JsonProperty("children")
    public List<ColumnInfo2> children;

    private String dataType;

    private String nativeType;

    private String label;

    private String tableName;

    /**
     * Table the column belongs to, set when the column is loaded for a query.
     */
    @JsonIgnore
    private IndexInfo table;

    /**
     * Group of an analysis sheet the cell was built for (1 rows, 2 columns, 3 measures, 4
     * clusters) and its index in that group's field list.
     */
    @JsonIgnore
    public int level;

    @JsonIgnore
    public int position;

    /**
     * Result of the first buildResult call, reused by later calls.
     */
    @JsonIgnore
    protected ColumnResult cachedResult;

    /**
     * Sheet formula the analysis sheet attached to this cell.
     */
    @JsonIgnore
    private AggregateDef aggregate;

    /**
     * As a field of a report query: the table item it belongs to, the fields an aggregate
     * reads, the label it is selected under, its cube, and the expression resolveExpression made.
     */
    private String tableId;

    private List<ColumnInfo2> fallbacks;

    @JsonIgnore
    public int columnType;

    @JsonProperty("columnlabel")
    public String columnLabel;

    @JsonIgnore
    public boolean hasFunction;

    @JsonIgnore
    private String sqlName;

    @JsonIgnore
    private String cubeKey;

    @JsonIgnore
    private String cubeLabel;

    @JsonIgnore
    private int ordinal;

    @JsonIgnore
    protected Expression expression;

    /**
     * As a cell of a pivot: the header it is shown under, the indexes of its values in the rows,
     * the style it names instead of its default, the suffix of its keys, its code lookup, the
     * fields its formula names and the style rule it was given.
     */
    @JsonIgnore
    public String headerText;

    @JsonIgnore
    public final List<Integer> indexList = new ArrayList<Integer>();

    @JsonProperty("displayoverride")
    public String displayOverride;

    @JsonProperty("suffix")
    public String suffix;

    @JsonProperty("lookup")
    private CodeLookup lookup;

    @JsonProperty("fieldlinks")
    private List<FieldLinkRecord> fieldLinks = new ArrayList<FieldLinkRecord>();

    @JsonIgnore
    private StyleRequest style;

    @JsonProperty("datatype")
    public String getDataType() {
        return dataType;
    }

    @JsonProperty("datatype")
    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    /**
     * Type name in the source's own terms, e.g. KEYWORD for an Elasticsearch text field.
     */
    @JsonProperty("nativetype")
    public String getNativeType() {
        return nativeType;
    }

    @JsonProperty("nativetype")
    public void setNativeType(String nativeType) {
        this.nativeType = nativeType;
    }

    @JsonProperty("label")
    public String getLabel() {
        return label;
    }

    @JsonProperty("label")
    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Table a result column came from, as the database reported it.
     */
    @JsonProperty("tablename")
    public String getTableName() {
        return tableName;
    }

    @JsonProperty("tablename")
    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    @JsonIgnore
    public IndexInfo getTable() {
        return table;
    }

    @JsonIgnore
    public void setTable(IndexInfo table) {
        this.table = table;
    }

    @JsonIgnore
    public void setAggregate(AggregateDef aggregate) {
        this.aggregate = aggregate;
    }

    /** the sheet formula attached to the cell, as a list (empty when none) */
    @JsonIgnore
    public List<AggregateDef> getAggregates() {
        List<AggregateDef> list = new ArrayList<AggregateDef>();
        if (aggregate != null) {
            list.add(aggregate);
        }
        return list;
    }

    @JsonIgnore
    public CodeLookup getLookup() {
        return lookup;
    }

    @JsonIgnore
    public List<FieldLinkRecord> getFieldLinks() {
        return fieldLinks;
    }

    @JsonIgnore
    public StyleRequest getStyle() {
        return style;
    }

    @JsonIgnore
    public void setStyle(StyleRequest style) {
        this.style = style;
    }

    @JsonIgnore
    public boolean isDate() {
        return "DATE".equals(dataType);
    }

    @JsonIgnore
    public boolean isDecimal() {
        return "DOUBLE".equals(dataType);
    }

    /**
     * Takes the position of the column's values in a row from the index of the names.
     */
    public void bindIndex(Map<String, Integer> index) {
        Integer i = index.get(name);
        if (i != null) {
            position = i;
        }
    }

    /**
     * The levels above a value of a hierarchical column, added to levels from the top; a plain
     * column has none and keeps every row.
     */
    public boolean expandRow(SurveyItem item, List<SurveyItem> levels) {
        return true;
    }

    @JsonProperty("tableid")
    public String getTableId() {
        return tableId;
    }

    @JsonProperty("tableid")
    public void setTableId(String tableId) {
        this.tableId = tableId;
    }

    /** the name the column has in its table's SQL: the key unless another name is set */
    @JsonIgnore
    public String getSqlName() {
        return sqlName != null ? sqlName : key;
    }

    @JsonIgnore
    public void setSqlName(String sqlName) {
        this.sqlName = sqlName;
    }

    @JsonProperty("fallbacks")
    public List getFallbacks() {
        return fallbacks;
    }

    @JsonProperty("fallbacks")
    public void setFallbacks(List<ColumnInfo2> fallbacks) {
        this.fallbacks = fallbacks;
    }

    public String resolveCubeKey(Connection con, DataLoader loader, UserSession em) {
        return cubeKey;
    }

    @JsonIgnore
    public void setCubeKey(String cubeKey) {
        this.cubeKey = cubeKey;
    }

    @JsonIgnore
    public String getCubeLabel() {
        return cubeLabel;
    }

    @JsonIgnore
    public void setCubeLabel(String cubeLabel) {
        this.cubeLabel = cubeLabel;
    }

    @JsonIgnore
    public String getDisplayName() {
        return columnLabel != null ? columnLabel : name;
    }

    @JsonIgnore
    public void setOrdinal(int ordinal) {
        this.ordinal = ordinal;
    }

    @JsonIgnore
    public void resetExpression() {
        expression = null;
    }

    @JsonIgnore
    public void applyTables(Map tableMap, int level) {
        if (expression != null) {
            expression.applyTables(tableMap, level);
        }
    }

    /**
     * The SQL of the field in a query, {table uid}.column, made once (resetExpression drops it).
     * A field without a table is an error.
     */
    @JsonIgnore
    public Expression resolveExpression(Connection con, DataLoader loader, UserSession em, QueryItem item, int context, int level)
            throws GenericException {
        if (expression == null) {
            if (tableId == null) {
                throw new GenericException("field " + getDisplayName() + " has no table");
            }
            expression = new Expression("{" + tableId + "}." + getSqlName());
            expression.tables.add(tableId);
        }
        return expression;
    }

    /**
     * Name of the field in its source table (the key).
     */
    @JsonIgnore
    public String getFieldName() {
        return key;
    }

    @JsonIgnore
    public boolean isNumeric() {
        return "INTEGER".equals(dataType) || "DOUBLE".equals(dataType);
    }

    /**
     * Java class of the column's values: Long, Double, java.util.Date, or String for every other
     * type.
     */
    @JsonIgnore
    public String getJavaType() {
        if ("INTEGER".equals(dataType)) {
            return Long.class.getName();
        } else if ("DOUBLE".equals(dataType)) {
            return Double.class.getName();
        } else if ("DATE".equals(dataType)) {
            return java.util.Date.class.getName();
        }
        return String.class.getName();
    }

    @JsonIgnore
    public boolean isMeasure() {
        return false;
    }

    /**
     * A plain column neither aggregates nor uses a window function.
     */
    @JsonIgnore
    public boolean usesAggregation() {
        return false;
    }

    @JsonIgnore
    public boolean isWindowed() {
        return false;
    }

    /**
     * Rewrites references to child columns by key, [key], into references by the name renderSql
     * matches, [alias] or [name] when the alias is empty. Text without such references comes back
     * unchanged.
     */
    @JsonIgnore
    public String resolveExpression(String expression) {
        String resolved = expression;
        if (resolved != null && children != null) {
            for (int i = 0, len = children.size(); i < len; i++) {
                ColumnInfo2 child = children.get(i);
                if (child.key == null || child.key.isEmpty()) {
                    continue;
                }
                String ref = (child.alias != null && !child.alias.isEmpty()) ? child.alias : child.name;
                if (ref != null) {
                    resolved = resolved.replace("[" + child.key + "]", "[" + ref + "]");
                }
            }
        }
        return resolved;
    }

    /**
     * Adds the table of this column and of its children, by table uid, to the map; a table already
     * there is kept.
     */
    @JsonIgnore
    public void collectDependencies(Map<String, IndexInfo> grandFactTables, int level) {
        if (table != null && table.getUid() != null && !grandFactTables.containsKey(table.getUid())) {
            grandFactTables.put(table.getUid(), table);
        }
        if (children != null) {
            for (int i = 0, len = children.size(); i < len; i++) {
                children.get(i).collectDependencies(grandFactTables, level + 1);
            }
        }
    }

    /**
     * Builds the result once and caches it: the select item of the column and, as sql, the
     * qualified name of its table (null when the column has no table). Later calls return the
     * cached result whatever they pass.
     */
    @JsonIgnore
    public ColumnResult buildResult(Connection con, RequestHandler res, UserSession userSession, FieldLoader fieldLoader, int dbType, int level) throws GenericException {
        if (cachedResult == null) {
            ColumnResult result = new ColumnResult(this);
            result.sql = sourceSql(dbType);
            result.columns.add(selectItem(res.server, dbType));
            cachedResult = result;
        }
        return cachedResult;
    }

    /**
     * One spec: the column selected under its uid, e.g. n10."AMOUNT" for a column of the table
     * aliased n10.
     */
    @JsonIgnore
    public List<ColumnSpec> renderSql(igcServer server, int dbType) {
        List<ColumnSpec> out = new ArrayList<ColumnSpec>();
        out.add(selectItem(server, dbType));
        return out;
    }

    /**
     * The field name quoted for the database type.
     */
    @JsonIgnore
    public String renderName(igcServer server, int dbType) {
        LimitConfigs lc = ConnectionManager.getConfigs((String) null);
        return lc.quoteName(dbType, getFieldName());
    }

    /**
     * Column definition for a CREATE TABLE written in SqlBuilder's markers, e.g. "AMOUNT" #NUMBER#
     * or "NAME" #VARCHAR#(4000). Key columns are NOT NULL.
     */
    @JsonIgnore
    public String columnDdl(int dbType) {
        LimitConfigs lc = ConnectionManager.getConfigs((String) null);
        String type;
        if ("INTEGER".equals(dataType)) {
            type = "#LONG#";
        } else if ("DOUBLE".equals(dataType)) {
            type = "#NUMBER#";
        } else if ("DATE".equals(dataType)) {
            type = "TIMESTAMP";
        } else {
            type = "#VARCHAR#(" + (displaySize > 0 ? displaySize : 4000) + ")";
        }
        return lc.quoteName(dbType, getFieldName()) + " " + type + (primaryKey ? " NOT NULL" : "");
    }

    private ColumnSpec selectItem(igcServer server, int dbType) {
        ColumnSpec spec = new ColumnSpec();
        spec.init(uid, isNumeric(), false, false);
        spec.typeName = dataType;
        String ref = renderName(server, dbType);
        if (table != null && table.alias != null && !table.alias.isEmpty()) {
            ref = table.alias + "." + ref;
        }
        spec.expression = ref;
        spec.sql = sourceSql(dbType);
        return spec;
    }

    private String sourceSql(int dbType) {
        return table != null ? table.getQualifiedName(dbType) : null;
    }
}
