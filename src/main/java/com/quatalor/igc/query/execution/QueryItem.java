/*
 * Gathers the parts of one SQL SELECT for a report sheet and joins them into a DataSourceSpec.
 * setModel takes the model's tables and gives each unaliased one an alias, attachJoins links those
 * tables, and attachTable marks the ones the query reads. buildFieldMap fills fieldMap, which
 * resolveColumns and applyFilter read, so it must run before them. buildSelect then writes the
 * select items, the caller-set fromClause, the filter conditions (each joined by AND), the
 * grouping and the sort into one statement, with the filter values as positional parameters.
 */
package com.quatalor.igc.query.execution;

import com.quatalor.authorization.UserSession;
import com.quatalor.exceptions.GenericException;
import com.quatalor.igc.meta.MetadataObject;
import com.quatalor.igc.meta.ParamField;
import com.quatalor.igc.query.parser.Expression;
import com.quatalor.igc.query.parser.ReportQueryBuilder;
import com.quatalor.igc.query.parser.TableJoin;
import com.quatalor.model.ColumnInfo2;
import com.quatalor.model.DataModel;
import com.quatalor.model.DataSourceSpec;
import com.quatalor.model.FieldLink;
import com.quatalor.model.FilterElement;
import com.quatalor.model.FilterNode;
import com.quatalor.model.IndexInfo;
import com.quatalor.model.ModelJoin;
import com.quatalor.model.ReportModel;
import com.quatalor.model.ReportSheet;
import com.quatalor.query.execution.DataLoader;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One query of a report sheet as ReportQueryBuilder assembles it: the fields it selects, the
 * tables of its data model with their joins, the tables it reads (table map), the FROM clause
 * the builder writes, its conditions; buildSelect makes the statement (DataSourceSpec).
 */
public class QueryItem {
    private final ReportQueryBuilder builder;
    private final ReportModel report;
    private final ReportSheet plan;

    /**
     * When set, buildSelect writes SELECT DISTINCT.
     */
    public boolean distinct;
    public String sortKey, labelKey, groupKey;
    public String cubeNameOverride, cubeIdOverride;
    public boolean merged;
    public String baseKey;
    /**
     * buildSelect appends this text, trimmed, right after FROM and adds no tables itself, so it
     * has to hold the whole FROM clause with its joins.
     */
    public String fromClause = "";
    /**
     * Set by buildFieldMap under the keys SELECT_FIELDS, EXTRA_FIELDS and SECURITY_FILTER;
     * resolveColumns and findField cast and read these keys, so calling them before buildFieldMap
     * fails on a null map.
     */
    public Map fieldMap;
    public DataSourceSpec dataSourceSpec;
    public String sheetKey, tempKey;

    private int sourceFlags;
    private String sourceKey;
    private int fieldType;
    private int dataType;
    /**
     * Counter behind getAliasSeq; it is never reset, so a second setModel keeps numbering after
     * the first.
     */
    private int aliasSeq = 0;
    private String mashupTableId;
    private DataModel model;
    private final List<QueryItem> subItems = new ArrayList<QueryItem>();
    private final List<FieldLink> links = new ArrayList<FieldLink>();
    private final List<Expression> expressions = new ArrayList<Expression>();
    private final List<IndexInfo> tables = new ArrayList<IndexInfo>();
    private final List<TableJoin> joins = new ArrayList<TableJoin>();
    /**
     * Insertion-ordered, so buildSelect lists the read tables in the order attachTable added them;
     * condition also hands this map to each filter expression.
     */
    private final Map<String, IndexInfo> tableMap = new LinkedHashMap<String, IndexInfo>();
    private final Map<String, IndexInfo> otherMap = new LinkedHashMap<String, IndexInfo>();
    private final List<IndexInfo> joinTables = new ArrayList<IndexInfo>();
    private final List<String> conditions = new ArrayList<String>();
    /**
     * Filter values in the order of the "?" marks across conditions; buildSelect copies them
     * unchanged, so both lists must grow together.
     */
    private final List<Object> params = new ArrayList<Object>();
    private final List<String> columns = new ArrayList<String>();
    private final List<String> groupColumns = new ArrayList<String>();

    public QueryItem(ReportQueryBuilder builder, ReportModel report, ReportSheet plan, String reportName) {
        this.builder = builder;
        this.report = report;
        this.plan = plan;
        // For example report "Sales" and sheet "Q1" give the key "Sales#Q1".
        this.sheetKey = reportName + "#" + plan.sheetName;
    }

    /** the split mode of a sheet's split kind */
    public static int modeOf(int splitKind) {
        // Any split kind outside MODE_NONE..MODE_FIFTH falls back to MODE_NONE; values inside the
        // range are returned unchanged.
        return splitKind >= ReportQueryBuilder.MODE_NONE && splitKind <= ReportQueryBuilder.MODE_FIFTH ? splitKind : ReportQueryBuilder.MODE_NONE;
    }

    public void setSourceFlags(int flags) {
        this.sourceFlags = flags;
    }

    public int getFlagsValue() {
        return sourceFlags;
    }

    public void attachPlan(QueryItem item) {
        subItems.add(item);
    }

    public void addLinks(List links) {
        this.links.addAll(links);
    }

    /** the database type the query is written for */
    public int getContext() {
        return fieldType;
    }

    public ReportSheet getPlan() {
        return plan;
    }

    public void setSourceKey(String sourceKey) {
        // baseKey starts equal to the source key but is public, so it may differ later.
        this.sourceKey = sourceKey;
        this.baseKey = sourceKey;
    }

    public String getBaseKey() {
        return baseKey;
    }

    public void setFieldType(int fieldType) {
        this.fieldType = fieldType;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    public boolean isMashup() {
        return !subItems.isEmpty();
    }

    public List getSubItems() {
        return subItems;
    }

    public void setMashupTableId(String mashupTableId) {
        this.mashupTableId = mashupTableId;
    }

    public int getAliasSeq() {
        // Pre-increments, so the first alias number is 1; each call uses up a number, even one
        // made only to read it.
        return ++aliasSeq;
    }

    public String getAliasSeparator() {
        return "AS";
    }

    public Map getTableMap() {
        return tableMap;
    }

    public Map getOtherMap() {
        return otherMap;
    }

    public List getTables() {
        return tables;
    }

    public List getJoins() {
        return joins;
    }

    public void setJoinTables(List<IndexInfo> jt) {
        joinTables.clear();
        joinTables.addAll(jt);
    }

    public List getJoinRecords() {
        return joinTables;
    }

    public void addExpression(Expression g) {
        expressions.add(g);
    }

    public DataSourceSpec getDataSourceSpec() {
        return dataSourceSpec;
    }

    /**
     * The fields of the query: SELECT_FIELDS those of the sheet (dimensions, measures, row
     * fields), EXTRA_FIELDS those its filters name, SECURITY_FILTER those of the security filters.
     */
    public Map buildFieldMap(Connection con, DataLoader tr, UserSession em, int context, List<FilterNode> securityFilters)
            throws GenericException {
        Map<String, List<ColumnInfo2>> m = new HashMap<String, List<ColumnInfo2>>();
        List<ColumnInfo2> sf = new ArrayList<ColumnInfo2>();
        sf.addAll(plan.getDimensionFields());
        sf.addAll(plan.getMeasureFields());
        sf.addAll(plan.getRowFields());
        List<ColumnInfo2> ef = new ArrayList<ColumnInfo2>();
        // Starts with the uids of the selected fields, so a filter field that is already selected
        // is not listed again; the security filters share this set, so a field already in
        // EXTRA_FIELDS does not reappear in SECURITY_FILTER.
        Set<String> seen = new java.util.HashSet<String>();
        for (ColumnInfo2 f : sf) {
            seen.add(f.uid);
        }
        collectFilterFields(con, tr, em, plan.getDefaultFilter(), context, ef, seen);
        collectFilterFields(con, tr, em, plan.getExcludeFilter(), context, ef, seen);
        if (plan.getFilters() != null) {
            for (Object f : plan.getFilters().values()) {
                collectFilterFields(con, tr, em, (FilterNode) f, context, ef, seen);
            }
        }
        List<ColumnInfo2> xf = new ArrayList<ColumnInfo2>();
        // Iterated directly, so securityFilters must not be null; an empty list leaves
        // SECURITY_FILTER empty.
        for (FilterNode f : securityFilters) {
            collectFilterFields(con, tr, em, f, context, xf, seen);
        }
        m.put("SELECT_FIELDS", sf);
        m.put("EXTRA_FIELDS", ef);
        m.put("SECURITY_FILTER", xf);
        this.fieldMap = m;
        return m;
    }

    /**
     * Adds the fields a filter (and its children) names to the list, each once (seen holds the
     * uids already there).
     */
    public void collectFilterFields(Connection con, DataLoader tr, UserSession em, FilterNode f, int context, List out, Set seen)
            throws GenericException {
        if (f == null) {
            return;
        }
        // Children are walked before the node's own links, so their fields come first in the list.
        if (f.getChildren() != null) {
            for (Object c : f.getChildren()) {
                collectFilterFields(con, tr, em, (FilterNode) c, context, out, seen);
            }
        }
        for (FieldLink l : f.getFieldLinks()) {
            // Each uid is loaded once, whichever filter names it first.
            if (!seen.contains(l.objectId)) {
                seen.add(l.objectId);
                out.add(ReportSheet.loadField(con, em, tr, l));
            }
        }
    }

    public void setModel(DataModel model) {
        this.model = model;
        tables.clear();
        tables.addAll(model.tables);
        // The list holds the model's own IndexInfo objects, so the aliases set here are written
        // onto the model's tables; unaliased ones become n1, n2, ... in model order.
        for (IndexInfo t : tables) {
            if (t.alias == null || t.alias.isEmpty()) {
                t.alias = "n" + getAliasSeq();
            }
        }
    }

    /**
     * Joins the tables of the model: the joins of the model between columns of its tables, and
     * the relations saved for its tables (igcjoins). Each join is kept on both its tables.
     */
    public void attachJoins(Connection con, DataLoader loader, UserSession em, DataModel model, Set<String> selected)
            throws GenericException {
        // Table join lists are cleared as well, so calling this again does not add the same join
        // twice.
        joins.clear();
        Map<String, IndexInfo> byUid = new HashMap<String, IndexInfo>();
        for (IndexInfo t : tables) {
            byUid.put(t.uid, t);
            t.joins.clear();
        }
        for (int i = 0; i < model.joins.size(); i++) {
            ModelJoin mj = model.joins.get(i);
            // The join id is the two column uids joined by "="; a side whose table is not in the
            // model looks up to null, and addJoin then drops the join.
            TableJoin h = new TableJoin(mj.left.uid + "=" + mj.right.uid);
            h.left = byUid.get(mj.left.getTableId());
            h.right = byUid.get(mj.right.getTableId());
            h.leftColumn = mj.left.getSqlName();
            h.rightColumn = mj.right.getSqlName();
            h.joinType = mj.joinType;
            addJoin(h);
        }
        // With no tables the IN lists below would be empty, so the saved relations are not read.
        if (byUid.isEmpty()) {
            return;
        }
        StringBuilder in = new StringBuilder();
        List<Object> pl = new ArrayList<Object>();
        for (String uid : byUid.keySet()) {
            // One mark per table uid.
            in.append(in.length() > 0 ? ", ?" : "?");
            pl.add(uid);
        }
        // The uid list is doubled because the same IN list appears twice, once for fr_table and
        // once for to_table; three tables give six parameters.
        pl.addAll(new ArrayList<Object>(pl));
        // A relation is used only when both of its tables are in the model; ordering by udate and
        // join_id keeps the join order stable between runs.
        String sql = "SELECT join_id, fr_table, fr_field, to_table, to_field, s_formula, t_formula FROM igcjoins"
                + " WHERE fr_table IN (" + in + ") AND to_table IN (" + in + ") ORDER BY udate, join_id";
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            com.quatalor.db.pool.SqlStatement.bindParams(ps, pl);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    TableJoin h = new TableJoin(rs.getString(1));
                    h.left = byUid.get(rs.getString(2));
                    h.leftColumn = rs.getString(3);
                    h.right = byUid.get(rs.getString(4));
                    h.rightColumn = rs.getString(5);
                    h.leftTemplate = rs.getString(6);
                    h.rightTemplate = rs.getString(7);
                    h.joinType = 1;
                    addJoin(h);
                }
            }
        } catch (SQLException e) {
            throw new GenericException(e);
        }
    }

    private void addJoin(TableJoin h) {
        // A join missing either side is skipped silently rather than failing.
        if (h.left != null && h.right != null) {
            joins.add(h);
            h.left.joins.add(h);
            h.right.joins.add(h);
        }
    }

    /**
     * Adds a table of the model to the tables the query reads; a table the model does not hold
     * is an error.
     */
    public void attachTable(Connection con, DataLoader tr, UserSession em, String tableId) throws GenericException {
        // Putting a table that is already attached again keeps its first place in the map.
        for (IndexInfo t : tables) {
            if (t.uid.equals(tableId)) {
                tableMap.put(tableId, t);
                return;
            }
        }
        throw new GenericException("table " + tableId + " is not in the data model");
    }

    /**
     * The select items: each field's expression under its label; when a field aggregates, the
     * other fields are the grouping.
     */
    public void resolveColumns(Connection con, DataLoader loader, UserSession em, int context) throws GenericException {
        columns.clear();
        groupColumns.clear();
        // If any field aggregates, every non-aggregated field's expression goes to GROUP BY;
        // fields region and SUM(amount) group by the region expression only.
        boolean aggregated = false;
        List<ColumnInfo2> sf = (List<ColumnInfo2>) fieldMap.get("SELECT_FIELDS");
        for (ColumnInfo2 f : sf) {
            aggregated |= f.hasFunction;
        }
        for (ColumnInfo2 f : sf) {
            Expression g = f.resolveExpression(con, loader, em, this, context, 0);
            // Labels are quoted, so buildSelect's ORDER BY can name them exactly.
            columns.add(g.sql + " AS " + quote(f.columnLabel));
            if (aggregated && !f.hasFunction) {
                groupColumns.add(g.sql);
            }
        }
    }

    /**
     * Adds the condition of a filter to the query, its values as parameters; reverse negates it.
     */
    public void applyFilter(Connection con, UserSession em, DataLoader loader, QueryItem item, FilterNode f,
            Map<String, ParamField> variables, int context, List<ColumnInfo2> vl, boolean reverse) throws GenericException {
        // Values go into a private list first and are added only when a condition results, so
        // params never holds values for a filter that wrote no marks.
        List<Object> pl = new ArrayList<Object>();
        String c = condition(con, em, loader, f, vl, pl, context);
        if (c != null) {
            conditions.add(reverse ? "NOT (" + c + ")" : c);
            params.addAll(pl);
        }
    }

    private String condition(Connection con, UserSession em, DataLoader loader, FilterNode f, List<ColumnInfo2> vl,
            List<Object> pl, int context) throws GenericException {
        // A group node (kind 2) joins its children's conditions with OR when its field is "OR" and
        // with AND otherwise; if no child yields a condition, the group yields none.
        if (f.kind == 2 && f.getChildren() != null) {
            List<String> parts = new ArrayList<String>();
            for (Object c : f.getChildren()) {
                String s = condition(con, em, loader, (FilterNode) c, vl, pl, context);
                if (s != null) {
                    parts.add(s);
                }
            }
            String glue = "OR".equalsIgnoreCase(f.field) ? " OR " : " AND ";
            return parts.isEmpty() ? null : "(" + String.join(glue, parts) + ")";
        }
        // Only a leaf of kind 1 with at least one field link and one element becomes a condition;
        // anything else is ignored.
        if (f.kind != 1 || f.getFieldLinks().isEmpty() || f.getElements() == null || f.getElements().isEmpty()) {
            return null;
        }
        // Only the first field link of the filter is used.
        ColumnInfo2 field = findField(f.getFieldLinks().get(0).objectId, vl);
        Expression g = field.resolveExpression(con, loader, em, this, context, 0);
        g.applyTables(tableMap, 0);
        // A filter without an operator is treated as "EQ".
        String op = ReportQueryBuilder.comparisonOperator(f.op != null ? f.op.toUpperCase() : "EQ", f.flag);
        List<String> marks = new ArrayList<String>();
        // Each element adds one resolved value and one mark, in element order.
        for (Object e : f.getElements()) {
            pl.add(((FilterElement) e).resolveValue(loader.server, context));
            marks.add("?");
        }
        String value;
        // With three elements an IN operator gives "expr IN (?, ?, ?)"; the BETWEEN text always
        // has two marks, for the two bounds.
        if (op.endsWith("IN")) {
            value = "(" + String.join(", ", marks) + ")";
        } else if (op.endsWith("BETWEEN")) {
            value = "? AND ?";
        } else {
            value = "?";
        }
        return g.sql + " " + op + " " + value;
    }

    private ColumnInfo2 findField(String uid, List<ColumnInfo2> vl) throws GenericException {
        // Searches the given fields, then the filter fields, then the security fields; the first
        // uid match wins and no match raises an error.
        List<ColumnInfo2> all = new ArrayList<ColumnInfo2>(vl);
        all.addAll((List<ColumnInfo2>) fieldMap.get("EXTRA_FIELDS"));
        all.addAll((List<ColumnInfo2>) fieldMap.get("SECURITY_FILTER"));
        for (ColumnInfo2 f : all) {
            if (f.uid.equals(uid)) {
                return f;
            }
        }
        throw new GenericException("filter field " + uid + " is not in the query");
    }

    /**
     * The statement of the query: its select items, the FROM clause, the conditions, the
     * grouping and the sort (the field labelled by the sort key).
     */
    public void buildSelect(DataLoader loader, int context) {
        StringBuilder sql = new StringBuilder("SELECT ");
        if (distinct) {
            sql.append("DISTINCT ");
        }
        sql.append(String.join(", ", columns)).append("\nFROM ").append(fromClause.trim());
        if (!conditions.isEmpty()) {
            sql.append("\nWHERE ").append(String.join(" AND ", conditions));
        }
        if (!groupColumns.isEmpty()) {
            sql.append("\nGROUP BY ").append(String.join(", ", groupColumns));
        }
        if (sortKey != null && !sortKey.isEmpty()) {
            // The sort key is quoted as a label, so it has to equal a column label written by
            // resolveColumns.
            sql.append("\nORDER BY ").append(quote(sortKey));
        }
        DataSourceSpec qs = new DataSourceSpec();
        qs.sql = sql.toString();
        qs.params.addAll(params);
        // Lists the attached table ids in the order they were attached.
        qs.tables = new ArrayList<String>(tableMap.keySet());
        this.dataSourceSpec = qs;
    }

    private static String quote(String label) {
        // Embedded double quotes are doubled: a"b becomes "a""b".
        return "\"" + label.replace("\"", "\"\"") + "\"";
    }
}
