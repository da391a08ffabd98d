/*
 * Builds SQL query items for one sheet of a report model. Construction picks the sheet and fills
 * the shared variables map. generate then calls parseReport, which makes one or more QueryItem
 * objects, splitting the sheet per cube when its fields come from several cubes. It then calls
 * generateQueryItem for each item, which picks a table model, resolves expressions and filters,
 * and builds the FROM clause in buildJoins. Tables without a direct join are linked through a
 * shortest-path search over table links. The instance state (variables, securityFilters, flags,
 * joinModel, queryItems) is written during parsing and read during generation, so parseReport must
 * finish before items are generated.
 */
package com.quatalor.igc.query.parser;

import com.quatalor.exceptions.GenericException;
import com.quatalor.authorization.UserSession;
import com.quatalor.db.pool.ConnectionManager;
import com.quatalor.db.pool.ConnectionPool;
import com.quatalor.igc.meta.ConfigSource;
import com.quatalor.igc.meta.ScoredModel;
import com.quatalor.igc.meta.MetadataObject;
import com.quatalor.igc.meta.ParamField;
import com.quatalor.query.execution.DataLoader;
import com.quatalor.igc.query.execution.QueryCache;
import com.quatalor.igc.query.execution.QueryItem;
import com.quatalor.model.PagingParams;
import com.quatalor.model.AggregateField;
import com.quatalor.model.CubeModel;
import com.quatalor.model.DataModel;
import com.quatalor.model.DataSourceSpec;
import com.quatalor.model.DutyRef;
import com.quatalor.model.FieldLink;
import com.quatalor.model.FilterElement;
import com.quatalor.model.FilterNode;
import com.quatalor.model.HeaderItem;
import com.quatalor.model.LinkedField;
import com.quatalor.model.ModelGroup;
import com.quatalor.model.ModelJoin;
import com.quatalor.model.IndexInfo;
import com.quatalor.model.ColumnInfo2;
import com.quatalor.model.ReportModel;
import com.quatalor.model.ReportSheet;
import com.quatalor.model.SheetItem;
import com.quatalor.model.SqlReportModel;
import com.quatalor.db.pool.SqlStatement;
import com.quatalor.model.SqlTable;
import com.quatalor.model.limits.LimitConfigs;
import com.quatalor.rpc.igcServer;
import com.quatalor.utility.CommonUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One instance serves one report model and one selected sheet. parseReport appends to queryItems
 * without clearing it, so calling it twice leaves a second set of items in the list.
 */
public class ReportQueryBuilder {

    private static final Logger logger = LoggerFactory.getLogger(ReportQueryBuilder.class);
    /**
     * splitMode holds the value of QueryItem.modeOf for the sheet's split kind. parseReport
     * compares it with MODE_NONE, MODE_FIRST and MODE_SECOND to decide which query items to
     * create.
     */
    public static final int MODE_NONE = 0, MODE_FIRST = 1, MODE_SECOND = 2, MODE_THIRD = 3, MODE_FOURTH = 4, MODE_FIFTH = 5;
    /**
     * Keyed by ParamField key. It is filled from session extras (without overwriting), header
     * values, SHEET_NAME, sheet items, filter values and table aliases. It is passed to
     * DataLoader.initialize, to every applyFilter call and to sheet execution.
     */
    private final Map<String, ParamField> variables;

    /**
     * Returns the live map rather than a copy, so changes made by a caller are seen by later
     * filter application and query execution.
     */
    public Map<String, ParamField> getVariables() {
        return variables;
    }

    /**
     * Assigned once in the constructor. Its sheet list must hold at least one sheet, because
     * selectSheet reads index 0.
     */
    private ReportModel model;

    private final DataLoader loader;
    /**
     * Index of the requested sheet. selectSheet and parseReport reset it to 0 when it is past the
     * end of the sheet list.
     */
    private int selectedIndex;
    /**
     * Set only when a generated item carries both a cube name override and a cube id override.
     * hasCubeInfo turns true at the same moment.
     */
    public String cubeName, cubeId;

    public boolean hasCubeInfo = false;
    /**
     * Copied from the current sheet's sourceKind in parseReport.
     */
    public int sourceType = 0;
    public String title, uid;
    /**
     * currentSheet is the sheet at selectedIndex. firstSheet is always the sheet at index 0, even
     * when another sheet is selected.
     */
    public ReportSheet currentSheet, firstSheet;

    /**
     * Filled by splitByCube with one new sheet per distinct cube key found among the current
     * sheet's fields, in order of first appearance.
     */
    public final List<ReportSheet> splitSheets = new ArrayList<ReportSheet>();

    /**
     * True with more than one cube split, or when parseReport found a data source name on any
     * split sheet (multiSource). A single named cube therefore also counts.
     */
    public boolean hasMultipleSheets() {
        return splitSheets.size() > 1 || multiSource;
    }

    /**
     * Set in parseReport when any split sheet reports a non-null data source name. It is never
     * reset to false.
     */
    private boolean multiSource;
    /**
     * Stored model that joins the tables of several cubes. It is set only when the sheet splits
     * into more than one cube. generateQueryItem copies its joins onto the mashup's virtual
     * tables.
     */
    private DataModel joinModel = null;

    public String label;
    private String reportName;
    /**
     * Bit set shared by all items. parseReport ORs in bit 8 in several cases and applyDataSource
     * ORs in each config's flag value. A non-zero forced flag on the sheet replaces the whole
     * value.
     */
    private int flags = 0;
    /**
     * Split mode of the current sheet, taken from QueryItem.modeOf(currentSheet.splitKind).
     */
    private int splitMode = 0;

    public final List<QueryItem> queryItems;
    /**
     * Passed to DataSourceSpec.resolve and DataLoader.executeSheet, so every query run through
     * this builder uses the same cache.
     */
    public final QueryCache queryCache;
    /**
     * Cube relations whose duties the session holds, collected by applyDataSource. processFields
     * applies each of them to every item it processes.
     */
    private final List<FilterNode> securityFilters;
    private final int initialOrder = 0, initialLevel = 1;

    /**
     * operatorSymbol maps codes 1 to 9 to SQL text. OP_OTHER (10) and any other code give null.
     */
    public static final int OP_EQUAL = 1, OP_GREATER_EQUAL = 2, OP_GREATER = 3, OP_LESS_EQUAL = 4, OP_LESS = 5,
            OP_IN = 6, OP_LIKE = 7, OP_BETWEEN = 8, OP_NOT_IN = 9, OP_OTHER = 10;

    /**
     * The order of steps matters. The model is set and the sheet selected before
     * DataLoader.initialize receives the variables map, and copyParameters runs last so it cannot
     * replace a key that is already present. Any failure, including a model with no sheets, is
     * logged and rethrown as GenericException.
     */
    public ReportQueryBuilder(Connection conn, DataLoader loader, UserSession em, ReportModel model, int selectedSheet, String reportName) throws GenericException {
        this.selectedIndex = selectedSheet;
        this.variables = new HashMap<String, ParamField>();
        this.queryCache = new QueryCache();
        this.securityFilters = new ArrayList<FilterNode>();
        this.queryItems = new ArrayList<QueryItem>();
        this.loader = loader;
        this.reportName = reportName;
        try {
            this.model = model;
            this.selectSheet();
            DataLoader.initialize(conn, loader, em, loader.requestContext, this.variables);
            this.copyParameters(em);
        } catch (Exception ex) {
            logger.error("Error on query engine", ex);
            throw new GenericException(ex);
        }
    }

    /**
     * Each session extra parameter becomes a ParamField created with first argument 2 and keyed by
     * the parameter name. A key already in variables keeps its existing entry. A null session or a
     * null extras map adds nothing.
     */
    private void copyParameters(UserSession em) {
        if (em != null) {
            if (em.extraParams != null) {
                Iterator<String> it = em.extraParams.keySet().iterator();
                while (it.hasNext()) {
                    String key = it.next();
                    ParamField p = new ParamField(2, key);
                    p.setValue(em.extraParams.get(key));
                    if (!this.variables.containsKey(p.getKey())) {
                        this.variables.put(p.getKey(), p);
                    }
                }
            }
        }
    }

    public int getFlags() {
        return flags;
    }

    /**
     * Delegates the test of the accumulated flags to ConnectionPool.hasFlag.
     */
    public boolean isFlagged() {
        return ConnectionPool.hasFlag(flags);
    }

    /**
     * Clamps an out-of-range index to the first sheet. For example, with 3 sheets and
     * selectedIndex 5, the index becomes 0. An empty sheet list makes get(0) throw.
     */
    public ReportSheet selectSheet() {
        if (selectedIndex >= model.getSheets().size()) {
            selectedIndex = 0;
        }
        firstSheet = (ReportSheet) model.getSheets().get(0);
        currentSheet = (ReportSheet) model.getSheets().get(selectedIndex);
        return currentSheet;
    }

    /**
     * Main parse pass. It publishes header and sheet variables, builds the sheet's QueryItem and
     * splits it per cube when needed. It then resolves a data source for every item and publishes
     * sheet items and filter values as variables. When the model has no sheets, nothing is built
     * and only the timing is logged.
     */
    public void parseReport(Connection con, UserSession em) throws GenericException {

        long start_time = System.nanoTime();
        try {
            // Header entries with a non-empty name and a non-empty value become variables with
            // first argument 1. They overwrite existing keys, including session extras copied in
            // the constructor.
            if (model.getHeaderInfo() != null && model.getHeaderInfo().headers != null) {
                int tot = model.getHeaderInfo().headers.size();
                String n;
                HeaderItem hc;
                for (int i = 0; i < tot; i++) {
                    hc = model.getHeaderInfo().headers.get(i);
                    n = hc.name;
                    if (n != null && !n.isEmpty()) {
                        if (hc.getValue() != null && !hc.getValue().isEmpty()) {
                            ParamField p = new ParamField(1, n);
                            p.setStringValue(hc.getValue());
                            variables.put(n, p);
                        }
                    }
                }
            }

            // Applies the same sheet choice as selectSheet, so currentSheet and firstSheet are
            // correct even if selectedIndex changed after construction.
            if (model.getSheets() != null && !model.getSheets().isEmpty()) {
                if (selectedIndex >= model.getSheets().size()) {
                    selectedIndex = 0;
                }
                firstSheet = (ReportSheet) model.getSheets().get(0);
                currentSheet = (ReportSheet) model.getSheets().get(selectedIndex);
                if (currentSheet != null) {
                    String s = currentSheet.sheetName;
                    if (s != null && !s.isEmpty()) {
                        // The sheet name is published as the SHEET_NAME variable, but only when it
                        // is non-empty.
                        ParamField p = new ParamField(3, "SHEET_NAME");
                        p.setStringValue(s);
                        variables.put(p.getKey(), p);
                    }
                    sourceType = currentSheet.sourceKind;
                    splitMode = QueryItem.modeOf(currentSheet.splitKind);
                    // Sheet-level item. MODE_FIRST and MODE_NONE add it to queryItems further
                    // down. MODE_SECOND does not, and in the multi-cube case it collects the
                    // per-cube plans through attachPlan.
                    QueryItem item = new QueryItem(this, model, currentSheet, reportName);
                    item.setSourceFlags(this.flags);
                    item.distinct = currentSheet.distinct;
                    item.sortKey = currentSheet.getSortKey();
                    item.labelKey = currentSheet.labelKey;
                    item.groupKey = currentSheet.groupKey;

                    // The sheet is loaded with its split mode before splitByCube and the item
                    // setup below read its field lists.
                    currentSheet.load(con, em, loader, QueryItem.modeOf(currentSheet.splitKind));
                    // SQL-statement models are never split by cube and never use the multi-source
                    // handling.
                    boolean legacy_setion = model instanceof SqlReportModel;
                    // MODE_SECOND skips the cube split, so splitSheets stays empty and siz below
                    // is 0.
                    if (splitMode != MODE_SECOND && !legacy_setion) {
                        this.splitByCube(con, em, currentSheet);
                    }

                    final int siz = splitSheets.size();
                    // The first split sheet with a data source name sets multiSource. When there
                    // is exactly one split sheet, the current sheet takes that sheet's source
                    // name.
                    if (!legacy_setion && !splitSheets.isEmpty()) {
                        for (int i = 0; i < siz; i++) {
                            ReportSheet ff = splitSheets.get(i);
                            ff.getCubeKey();
                            String sn = ff.getDataSourceName();
                            if (sn != null) {
                                multiSource = true;
                                if (siz == 1) {
                                    currentSheet.setSourceName(splitSheets.get(0).getDataSourceName());
                                }
                                break;
                            }
                        }
                    }

                    if (siz > 1) {  // several cubes: one query per cube, joined afterwards
                        logger.debug(" -processing multiple datasource splitting");
                        // The source id comes from the sheet's primary link, else from the model's
                        // first data source link. resolveJoinModel uses it to pick the stored
                        // model that covers all tables.
                        FieldLink l = currentSheet.getPrimaryLink();
                        List dsl = model.getDataSourceLinks();
                        String sourceId = l != null ? l.objectId : null;
                        if (sourceId == null && dsl != null && !dsl.isEmpty()) {
                            sourceId = ((FieldLink) dsl.get(0)).objectId;
                        }
                        // joinModel stays null when no stored model contains every table used by
                        // the sheet's fields. In that case the flattening and join-column steps
                        // below are skipped.
                        this.joinModel = resolveJoinModel(con, loader, em, item, sourceId);
                        // One query item per cube, each built from its split sheet after loading
                        // it with the current sheet's split mode.
                        for (int i = 0; i < siz; i++) {
                            ReportSheet ff = splitSheets.get(i);
                            ff.load(con, em, loader, QueryItem.modeOf(currentSheet.splitKind));
                            QueryItem item2 = new QueryItem(this, model, ff, reportName);
                            queryItems.add(item2);
                        }
                        if (joinModel != null) {  // flatten table groups into one model
                            DataModel pt = new DataModel();
                            pt.setModelName(joinModel.resolveModelName(con, loader, em));

                            List<DataModel> gl = new ArrayList<DataModel>();
                            IndexInfo qt;
                            // Tables whose metadata object has metaType 15 are marked with type 15
                            // and expanded. Their own table list and joins are loaded and appended
                            // after joinModel's joins. All other tables are copied into pt
                            // directly.
                            int p1 = joinModel.tables.size();
                            for (int j = 0; j < p1; j++) {
                                qt = joinModel.tables.get(j);
                                MetadataObject d = loader.loadObject(con, em, qt.uid, false);
                                if (d.metaType == 15) {
                                    qt.type = 15;
                                    DataModel gt = (DataModel) loader.loadDetail(con, em, d, 3);
                                    gl.add(gt);
                                } else {
                                    pt.tables.add(qt);
                                }
                            }

                            // The order in pt.joins is joinModel's joins first, then the joins of
                            // each expanded group in the order the groups were met.
                            p1 = joinModel.joins.size();
                            for (int j = 0; j < p1; j++) {
                                pt.joins.add(joinModel.joins.get(j));
                            }
                            p1 = gl.size();
                            for (int j = 0; j < p1; j++) {
                                DataModel t2 = gl.get(j);
                                for (int k = 0; k < t2.tables.size(); k++) {
                                    pt.tables.add(t2.tables.get(k));
                                }
                                for (int k = 0; k < t2.joins.size(); k++) {
                                    pt.joins.add(t2.joins.get(k));
                                }
                            }

                            // A separate item for the current sheet is run against the flattened
                            // model to learn which tables the sheet's fields actually join
                            // through. It is not added to queryItems.
                            QueryItem a2 = new QueryItem(this, model, currentSheet, reportName);
                            List<ModelJoin> ja = new ArrayList<ModelJoin>();
                            Set<String> js = this.collectJoinedTables(con, loader, em, a2, currentSheet, pt);
                            ModelJoin rjoin;
                            // Keeps only joinModel joins whose left and right uids are both in
                            // that set. Walking backwards leaves ja in reverse order of
                            // joinModel.joins.
                            for (int k = joinModel.joins.size() - 1; k >= 0; k--) {
                                rjoin = joinModel.joins.get(k);
                                String lid = rjoin.left.uid;
                                String rid = rjoin.right.uid;
                                if (js.contains(lid) && js.contains(rid)) {
                                    ja.add(rjoin);
                                }
                            }
                            int jsiz = ja.size();
                            for (int k = 0; k < jsiz; k++) {
                                rjoin = ja.get(k);
                                ColumnInfo2 ca = rjoin.left;
                                ColumnInfo2 catr = rjoin.right;
                                // add the join column of each side to the plan of its cube
                                MetadataObject fda = loader.loadObject(con, em, ca.uid, false);
                                MetadataObject fdb = loader.loadObject(con, em, catr.uid, false);
                                // Only joins whose two columns resolve to different cube keys
                                // matter here. Each side's column is added as a dimension to the
                                // split plan with the matching cube key, so every per-cube query
                                // returns its half of the join key. addIfAbsent avoids adding the
                                // same objectId twice.
                                if (fda != null && fdb != null) {
                                    ColumnInfo2 fa = (ColumnInfo2) loader.loadDetail(con, em, fda, 3);
                                    ColumnInfo2 fb = (ColumnInfo2) loader.loadDetail(con, em, fdb, 3);
                                    String ma = fa.resolveCubeKey(con, loader, em);
                                    String mb = fb.resolveCubeKey(con, loader, em);
                                    if (ma != null && !ma.equals(mb)) {
                                        ReportSheet plan;
                                        String pj;
                                        int p2 = queryItems.size();
                                        for (int m = 0; m < p2; m++) {
                                            plan = queryItems.get(m).getPlan();
                                            pj = plan.getCubeKey();
                                            if (pj != null && pj.equals(ma)) {
                                                FieldLink pr = new FieldLink();
                                                pr.displayName = fa.getDisplayName();
                                                pr.objectId = fa.uid;
                                                pr.label = fa.columnLabel;
                                                addIfAbsent(plan.getDimensions(), pr);
                                            } else if (pj != null && pj.equals(mb)) {
                                                FieldLink pr = new FieldLink();
                                                pr.displayName = fb.getDisplayName();
                                                pr.objectId = fb.uid;
                                                pr.label = fb.columnLabel;
                                                addIfAbsent(plan.getDimensions(), pr);
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // Added join columns change the plans, so each plan's expression is reset
                        // and the plan reloaded before it is attached to the sheet-level item.
                        final int qit = queryItems.size();
                        for (int i = 0; i < qit; i++) {  // rebuild expressions
                            final QueryItem t = queryItems.get(i);
                            t.getPlan().resetExpression();
                            t.getPlan().load(con, em, loader, QueryItem.modeOf(currentSheet.splitKind));
                            item.attachPlan(t);
                        }
                    }

                    // MODE_FIRST adds the sheet item with the sheet links and carries the item's
                    // bit 8 into the builder flags.
                    if (splitMode == MODE_FIRST) {
                        queryItems.add(item);
                        if (currentSheet.getLinks() != null) {
                            item.addLinks(currentSheet.getLinks());
                        }
                        if ((item.getFlagsValue() & 8) == 8) {
                            flags |= 8;
                        }
                    } else if (splitMode == MODE_NONE) {
                        if (currentSheet.getLinks() != null) {
                            item.addLinks(currentSheet.getLinks());
                        }
                        if ((item.getFlagsValue() & 8) == 8) {
                            flags |= 8;
                        }
                        if (!currentSheet.getRowFields().isEmpty() && item.distinct) {
                            item.distinct = false;
                        }
                        queryItems.add(item);
                    } else if (splitMode == MODE_SECOND) {
                        flags |= 8;
                        if (currentSheet.getChildPlans() != null && !currentSheet.getChildPlans().isEmpty()) {
                            int s2 = currentSheet.getChildPlans().size();
                            for (int j = 0; j < s2; j++) {
                                int ts = currentSheet.getDimensionFields().size(), l;
                                List fl = currentSheet.getChildPlans();
                                ReportSheet p = (ReportSheet) fl.get(j);
                                List t1 = currentSheet.getDimensionFields(), t2 = p.getDimensionFields();
                                for (l = 0; l < ts; l++) {
                                    t2.add(t1.get(l));
                                }
                                QueryItem item2 = new QueryItem(this, model, (ReportSheet) fl.get(j), reportName);
                                item2.distinct = currentSheet.distinct;
                                queryItems.add(item2);
                            }
                        }
                    }
                    // Resolves the source key and field types for each item. This is also the step
                    // that gathers security filters from the cube relations.
                    int qs = queryItems.size();
                    for (int i = 0; i < qs; i++) {
                        this.applyDataSource(con, loader, em, queryItems.get(i));
                    }

                    // A sheet with extra fields sets bit 8 whatever the split mode.
                    if (currentSheet.extraFields != null && !currentSheet.extraFields.isEmpty()) {
                        this.flags |= 8;
                    }

                    // Each sheet item becomes a variable named by its label. The value is the
                    // first element resolved in the context of the first query item, or "" when
                    // there are no elements. This step needs at least one query item, since get(0)
                    // is read first.
                    if (currentSheet.getSheetItems() != null) {
                        int p = currentSheet.getSheetItems().size();
                        String val;
                        SheetItem ib;
                        ParamField param;
                        int ai = queryItems.get(0).getContext();
                        for (int i = 0; i < p; i++) {
                            param = new ParamField(2, null);
                            ib = (SheetItem) currentSheet.getSheetItems().get(i);
                            param.setName(ib.label);
                            this.variables.put(param.getKey(), param);
                            val = "";
                            if (ib.elements != null) {
                                int k = 0;
                                int es = ib.elements.size();
                                for (int j = 0; j < es; j++) {
                                    if (k == 0) {  // only the first element gives the value
                                        val = ib.elements.get(j).resolveValue(loader.server, ai);
                                    }
                                    k++;
                                }
                            }
                            param.displayValue = val;
                            param.setValue(val);
                        }
                    }

                    // The sheet option "uid" becomes the builder's uid. A missing key gives null.
                    if (currentSheet.getOptions() != null) {
                        this.uid = (String) currentSheet.getOptions().get("uid");
                    }

                    // Named filters and the default filter are published as variables through the
                    // first query item only. Their SQL is added later, in processFields.
                    if (currentSheet.getFilters() != null) {
                        Map hs = currentSheet.getFilters();
                        Iterator it = hs.keySet().iterator();
                        QueryItem a = this.queryItems.get(0);
                        while (it.hasNext()) {
                            this.applyFilterNode(a, (FilterNode) hs.get((String) it.next()));
                        }
                    }

                    if (currentSheet.getDefaultFilter() != null) {
                        this.applyFilterNode(this.queryItems.get(0), currentSheet.getDefaultFilter());
                    }
                }
            }
        } catch (Exception ex) {
            throw new GenericException(ex);
        }
        long end_time = System.nanoTime();
        long difference = end_time - start_time;
        logger.debug("parse report : {}", TimeUnit.MILLISECONDS.convert(difference, TimeUnit.NANOSECONDS));
    }

    /**
     * Linear scan by objectId, so entries already in the list must have a non-null objectId.
     */
    private void addIfAbsent(final List<FieldLink> fl, FieldLink r) {
        boolean found = false;
        int fs = fl.size();
        for (int j = 0; j < fs; j++) {
            if (fl.get(j).objectId.equals(r.objectId)) {
                found = true;
                break;
            }
        }
        if (!found) {
            fl.add(r);
        }
    }

    /**
     * Finds the join records that a scratch item produces when it runs over the flattened model
     * pt. The item's select, extra and security-filter fields are resolved to tables, pt becomes
     * the item's model, joins and tables are attached, and the full field pipeline is run. The
     * returned set holds the uids of the resulting join records. Running processFields also writes
     * table-alias variables into the shared map.
     */
    private Set<String> collectJoinedTables(Connection con, DataLoader tr, UserSession em, QueryItem a2, ReportSheet currentSheet, DataModel pt)
            throws GenericException {
        Set<String> m = new HashSet<String>();
        Map fm = a2.buildFieldMap(con, tr, em, a2.getContext(), securityFilters);
        List<ColumnInfo2> fl = new ArrayList<ColumnInfo2>();
        List rf = (List) fm.get("SELECT_FIELDS"), ef = (List) fm.get("EXTRA_FIELDS"), sf = (List) fm.get("SECURITY_FILTER");
        int s1 = rf.size();
        for (int i = 0; i < s1; i++) {
            fl.add((ColumnInfo2) rf.get(i));
        }
        s1 = ef.size();
        for (int i = 0; i < s1; i++) {
            fl.add((ColumnInfo2) ef.get(i));
        }
        s1 = sf.size();
        for (int i = 0; i < s1; i++) {
            fl.add((ColumnInfo2) sf.get(i));
        }

        // sm removes duplicate table ids while tl keeps the order in which tables were first met.
        // The tables are attached in that order.
        Set<String> sm = new HashSet<String>();
        List<String> tl = new ArrayList<String>();
        s1 = fl.size();
        for (int i = 0; i < s1; i++) {
            Expression g = fl.get(i).resolveExpression(con, tr, em, a2, a2.getContext(), 0);
            int s3 = g.tables.size();
            for (int k = 0; k < s3; k++) {
                String ti = g.tables.get(k);
                if (!sm.contains(ti)) {
                    sm.add(ti);
                    tl.add(ti);
                }
            }
        }
        a2.setModel(pt);
        a2.attachJoins(con, loader, em, pt, sm);
        int ds = tl.size();
        for (int i = 0; i < ds; i++) {
            a2.attachTable(con, tr, em, tl.get(i));
        }
        processFields(con, em, tr, rf, a2, null);

        List jl = a2.getJoinRecords();
        if (jl != null) {
            ds = jl.size();
            for (int i = 0; i < ds; i++) {
                m.add(((IndexInfo) jl.get(i)).uid);
            }
        }

        return m;
    }

    /**
     * Sets the item's source key, field type, data type and flags, and collects security filters.
     * SQL models take the key from their statement source. Cube items take it from the plan's cube
     * key when present, otherwise from the primary link or the first data source link.
     */
    private void applyDataSource(Connection con, DataLoader tr, UserSession em, QueryItem item) throws GenericException {
        MetadataObject d = null;
        logger.debug(" -- updating datasource");
        if (model instanceof SqlReportModel) {  // sql query model
            SqlReportModel sm = (SqlReportModel) model;
            d = loader.loadObject(con, em, sm.source.objectId, false);
            // For a SQL model, d must be loadable, since its itemUid is read without a null check.
            item.setSourceKey(d.itemUid);
        } else {
            ReportSheet ml = item.getPlan();
            // Split plans carry the cube key given by splitByCube, and that key takes priority
            // over any link lookup.
            if (ml.getCubeKey() != null) {
                item.setSourceKey(ml.getCubeKey());
            } else {
                FieldLink l = ml.getPrimaryLink();
                List dsl = model.getDataSourceLinks();
                if (l != null) {
                    d = loader.loadObject(con, em, l.objectId, false);
                } else if (dsl != null && !dsl.isEmpty()) {
                    d = loader.loadObject(con, em, ((FieldLink) dsl.get(0)).objectId, false);
                }

                // The loaded object's "attrb1" attribute gives the source id. An object with
                // metaType 40 replaces it with its group link when that link exists.
                if (d != null) {
                    String sourceId = d.attributes.get("attrb1");
                    if (d.metaType == 40) {
                        ModelGroup e = (ModelGroup) loader.loadDetail(con, em, d, 3);
                        if (e.link != null) {
                            sourceId = e.link.objectId;
                        }
                    }
                    item.setSourceKey(sourceId);
                }
            }
        }
        if (d != null) {
            // For metaType 3, findModelGroup may find an enclosing group with metaType 40. The
            // item's source key then becomes that group's link id, or null when the group has no
            // link.
            if (d.metaType == 3) {
                MetadataObject d3 = findModelGroup(con, em, loader, d, currentSheet);
                if (d3 != null) {
                    d = d3;
                    ModelGroup c = (ModelGroup) loader.loadDetail(con, em, d3, 3);
                    item.setSourceKey(c.link != null ? c.link.objectId : null);
                }
            }

            // An item with no base key whose object has metaType 40 uses the loader's default
            // config, and the config name becomes the source key. Otherwise the config is loaded
            // through the base key.
            ConfigSource cs;
            if (item.getBaseKey() == null && d.metaType == 40) {
                cs = loader.loadConfig(con, em);
                item.setSourceKey(cs.name);
            } else {
                MetadataObject bd = loader.loadObject(con, em, item.getBaseKey(), false);
                cs = (ConfigSource) loader.loadDetail(con, em, bd, 3);
            }
            int t = ConnectionManager.toDbType(cs.getDbType());
            // Database types 72 and 73 load their config, and the parent config's type id is used
            // when a parent exists.
            if (t == 72 || t == 73) {
                cs.load(con, loader, em, loader.server);
                ConfigSource scs = cs.getParent();
                if (scs != null) {
                    t = scs.getTypeId();
                }
            }
            item.setFieldType(t);
            item.setDataType(ConnectionManager.getConfigs((String) null).typeCode(item.getContext()));
            this.flags |= cs.getFlagValue();
            // A non-zero forced flag replaces everything gathered so far. For example, flags 9
            // with forced flags 2 give 2, not 11.
            if (currentSheet.getForcedFlags() != 0) {
                this.flags = currentSheet.getForcedFlags();
            }

            if (d.metaType == 3) {  // add security filters of the active duties
                List fl = ((CubeModel) loader.loadDetail(con, em, d, 3)).getRelations();
                int fs;
                if (fl != null && !fl.isEmpty()) {
                    fs = fl.size();
                    FilterNode f2;
                    List dl;
                    for (int i = 0; i < fs; i++) {
                        f2 = (FilterNode) fl.get(i);
                        dl = f2.getDutyIds();
                        if (dl != null && !dl.isEmpty()) {
                            int ts = dl.size();
                            for (int j = 0; j < ts; j++) {
                                // A relation is added once as soon as the session holds any one of
                                // its duty ids. Relations with no duty ids are never added.
                                if (em.hasDutyId(((DutyRef) dl.get(j)).dutyId)) {
                                    this.securityFilters.add(f2);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Groups the sheet's fields by cube key into new sheets. getDimensions(), getMeasures() and
     * getSecondary() are read in parallel with getDimensionFields(), getMeasureFields() and
     * getRowFields() by index, so those list pairs must line up. Fields whose cube key stays null
     * are dropped. Example: dimensions A(X) and B(Y) with measure M(X) give two sheets, X holding
     * A and M, and Y holding B.
     */
    private void splitByCube(Connection con, UserSession em, ReportSheet currentSheet) throws GenericException {
        splitSheets.clear();
        ReportSheet ns;
        String cn, cv;
        ColumnInfo2 cf;
        Map<String, ReportSheet> sm = new HashMap<String, ReportSheet>();
        List dl = currentSheet.getDimensions();
        List ml = currentSheet.getDimensionFields();
        int ts = ml.size();
        for (int j = 0; j < ts; j++) {
            cf = (ColumnInfo2) ml.get(j);
            this.resolveFieldSource(con, em, currentSheet, cf);
            cn = cf.resolveCubeKey(con, loader, em);
            cv = cf.getCubeLabel();
            logger.debug("cubeinfo {}", cn);
            if (cn != null && !sm.containsKey(cn)) {
                ns = new ReportSheet();
                ns.setCubeKey(cn);
                ns.setSourceName(cv);
                ns.model = model;
                sm.put(cn, ns);
                splitSheets.add(ns);
            }
            if (cn != null) {
                ((List) sm.get(cn).getDimensions()).add(dl.get(j));
            }
        }

        dl = currentSheet.getMeasures();
        ml = currentSheet.getMeasureFields();
        ts = ml.size();
        for (int j = 0; j < ts; j++) {
            cf = (ColumnInfo2) ml.get(j);
            this.resolveFieldSource(con, em, currentSheet, cf);
            cn = cf.resolveCubeKey(con, loader, em);
            cv = cf.getCubeLabel();
            logger.debug("cubeinfo {}", cn);
            if (cn != null && !sm.containsKey(cn)) {
                ns = new ReportSheet();
                ns.setCubeKey(cn);
                ns.setSourceName(cv);
                ns.model = model;
                sm.put(cn, ns);
                splitSheets.add(ns);
            }
            if (cn != null) {
                sm.get(cn).getMeasures().add(dl.get(j));
            }
        }

        dl = currentSheet.getSecondary();
        ml = currentSheet.getRowFields();
        ts = ml.size();
        for (int j = 0; j < ts; j++) {
            cf = (ColumnInfo2) ml.get(j);
            this.resolveFieldSource(con, em, currentSheet, cf);
            cn = cf.resolveCubeKey(con, loader, em);
            cv = cf.getCubeLabel();
            logger.debug("cubeinfo {}", cn);
            if (cn != null && !sm.containsKey(cn)) {
                ns = new ReportSheet();
                ns.setCubeKey(cn);
                ns.setSourceName(cv);
                ns.model = model;
                sm.put(cn, ns);
                splitSheets.add(ns);
            }
            if (cn != null) {
                sm.get(cn).getSecondary().add(dl.get(j));
            }
        }

        // Each split sheet receives the default filter and the named filters trimmed to its own
        // cube by copyFilter. Named filters that copy to null are left out of the new map.
        FilterNode df;
        Map am, bm;
        ts = splitSheets.size();
        for (int j = 0; j < ts; j++) {
            ns = splitSheets.get(j);
            df = this.copyFilter(con, em, currentSheet.getDefaultFilter(), ns);
            ns.setFilter(df);

            am = currentSheet.getFilters();
            if (am != null && !am.isEmpty()) {
                bm = new HashMap<String, FilterNode>();
                FilterNode h;
                for (String key : (Set<String>) am.keySet()) {
                    h = this.copyFilter(con, em, (FilterNode) am.get(key), ns);
                    if (h != null) {
                        bm.put(key, h);
                    }
                }
                ns.setFilterMap(bm);
            }
        }
    }

    /**
     * Only acts on a field without a cube key whose type is not a container type. It tries the
     * field's fallbacks in order and takes the first with a key, together with its label. Failing
     * that, it derives the key from the sheet's primary link or the model's first data source
     * link. The result is stored on the field with setCubeKey for later lookups.
     */
    private void resolveFieldSource(Connection con, UserSession em, ReportSheet currentSheet, ColumnInfo2 cf)
            throws GenericException {
        String cn = cf.resolveCubeKey(con, loader, em), cv;
        if (cn == null && !MetadataObject.isContainerType(cf.type)) {
            List fl = cf.getFallbacks();
            if (fl != null && !fl.isEmpty()) {
                int fs = fl.size();
                ColumnInfo2 fa;
                for (int k = 0; k < fs; k++) {
                    fa = (ColumnInfo2) fl.get(k);
                    cn = fa.resolveCubeKey(con, loader, em);
                    if (cn != null) {
                        cf.setCubeKey(cn);
                        cf.setCubeLabel(fa.getCubeLabel());
                        break;
                    }
                }
            }

            // A linked metaType 3 object gives its cube's primary link id. A metaType 40 object
            // gives its group link id, or its own itemUid, which is then also used as the label.
            // Any other metaType leaves cn null, and setCubeKey(null) is still called.
            if (cn == null) {
                FieldLink l = null, l2;
                l2 = currentSheet.getPrimaryLink();
                List dsl = model.getDataSourceLinks();
                if (l2 != null) {
                    l = l2;
                }

                if (l == null && dsl != null && !dsl.isEmpty()) {
                    l = (FieldLink) dsl.get(0);
                }

                if (l != null) {
                    MetadataObject d = loader.loadObject(con, em, l.objectId, false);
                    if (d != null) {
                        if (d.metaType == 3) {
                            CubeModel c = (CubeModel) loader.loadDetail(con, em, d, 3);
                            cn = c.getPrimaryLink().objectId;
                        } else if (d.metaType == 40) {
                            ModelGroup e = (ModelGroup) loader.loadDetail(con, em, d, 3);
                            if (e.link != null && e.link.objectId != null) {
                                cn = e.link.objectId;
                            } else {
                                cn = d.itemUid;
                                cv = d.itemUid;
                                cf.setCubeLabel(cv);
                            }
                        }

                        cf.setCubeKey(cn);
                    }
                }
            }
        }
    }

    /**
     * Recursive copy for one cube. Group nodes with children are copied with their kind, field,
     * flag, params and elements, and with the children that survive the copy. A group is kept even
     * if no child survives. A node with field links survives only when its first link's column
     * resolves to ns's cube key. It is then returned as the same object, not a copy. A null node
     * gives null.
     */
    private FilterNode copyFilter(Connection con, UserSession em, FilterNode da, ReportSheet ns) throws GenericException {
        FilterNode h = null;
        if (da != null) {
            List cl = da.getChildren();
            List bl = da.getFieldLinks();
            if (cl != null && !cl.isEmpty()) {
                h = new FilterNode();
                this.copyFilterFields(da, h);

                List<FilterNode> dl = new ArrayList<FilterNode>();
                int ts = cl.size();
                FilterNode fv;
                for (int j = 0; j < ts; j++) {
                    fv = this.copyFilter(con, em, (FilterNode) cl.get(j), ns);
                    if (fv != null) {
                        dl.add(fv);
                    }
                }
                h.setChildren(dl);
            } else if (bl != null && !bl.isEmpty()) {
                // A leaf whose cube key differs from the sheet's, or whose object cannot be
                // loaded, falls through with h still null, so the caller drops it.
                MetadataObject d = this.loader.loadObject(con, em, ((FieldLink) bl.get(0)).objectId, false);
                if (d != null) {
                    String ck = ((ColumnInfo2) this.loader.loadDetail(con, em, d, 3)).resolveCubeKey(con, loader, em);
                    if (ck != null && ck.equals(ns.getCubeKey())) {
                        return da;
                    }
                }
            } else {
                h = new FilterNode();
                this.copyFilterFields(da, h);
            }
        }
        return h;
    }

    /**
     * Passes the source's params and elements lists to the target's setters; the children are
     * handled separately by copyFilter.
     */
    private void copyFilterFields(FilterNode f1, FilterNode f2) {
        f2.kind = f1.kind;
        f2.field = f1.field;
        f2.flag = f1.flag;
        f2.setParams(f1.getParams());
        f2.setElements(f1.getElements());
    }

    /**
     * Publishes filter values as variables. Kind 2 recurses into its children. Kind 1 with field
     * links and elements creates a variable named by the first link's label. Every other kind is
     * ignored.
     */
    private void applyFilterNode(QueryItem a2, FilterNode h) {
        if (h.kind == 2) {
            List bl = h.getChildren();
            int p = bl.size();
            for (int i = 0; i < p; i++) {
                this.applyFilterNode(a2, (FilterNode) bl.get(i));
            }
        } else if (h.kind == 1) {
            List fl = h.getFieldLinks();
            if (!fl.isEmpty()) {
                String fi = ((FieldLink) fl.get(0)).label;
                if (h.getElements() != null) {
                    boolean skip = false, has = false;
                    FilterElement we;
                    ParamField param = new ParamField(2, fi);
                    List el = h.getElements();
                    int p = el.size();
                    String vv;
                    // setValue runs once per element, so the variable ends with the last element's
                    // value. For example, values "10" and "20" publish "20". Values "10" and ""
                    // still publish, with value "", because one non-empty value sets has.
                    for (int j = 0; j < p; j++) {
                        we = (FilterElement) el.get(j);
                        vv = we.resolveValue(loader.server, a2.getContext());
                        param.setValue(vv);
                        if (we.multiValue) {
                            param.setRequired(true);
                        }
                        // values that still hold a variable are not published
                        String valueTable = ScriptEvaluator.extractVariableName(vv, true);
                        if (valueTable != null) {
                            skip = true;
                            break;
                        }
                        if (vv != null && !vv.isEmpty()) {
                            has = true;
                        }
                    }
                    // Nothing is published when any value still names a variable or when every
                    // value is null or empty.
                    if (skip == false && has == true) {
                        this.variables.put(fi, param);
                    }
                    return;
                }
            }
        }
    }

    /**
     * Takes the first field link from dimensions, else measures, else secondary, and walks that
     * object's path from its end. The first metaType 40 entry is returned. A metaType 3 entry met
     * earlier ends the search with null, as does having no field link.
     */
    public static MetadataObject findModelGroup(Connection con, UserSession em, DataLoader tr, MetadataObject d, ReportSheet currentSheet)
            throws GenericException {
        MetadataObject d3 = null;
        FieldLink l = null;
        List dl = currentSheet.getDimensions(), dl2 = currentSheet.getMeasures(), dl3 = currentSheet.getSecondary();
        if (dl != null && !dl.isEmpty()) {
            l = (FieldLink) dl.get(0);
        }
        if (l == null && dl2 != null && !dl2.isEmpty()) {
            l = (FieldLink) dl2.get(0);
        }
        if (l == null && dl3 != null && !dl3.isEmpty()) {
            l = (FieldLink) dl3.get(0);
        }
        if (l != null) {
            List p = (List) tr.loadDetail(con, em, tr.loadObject(con, em, l.objectId, false), tr.pathMode);
            for (int i = p.size() - 1; i >= 0; i--) {
                MetadataObject c2 = (MetadataObject) p.get(i);
                if (c2.metaType == 40) {
                    return c2;
                }
                if (c2.metaType == 3) {
                    return d3;
                }
            }
            return d3;
        }

        return d3;
    }

    /**
     * parseReport must run first because it creates the items that are then generated, each
     * against the current sheet and the same paging parameters.
     */
    public void generate(Connection con, DataLoader tr, UserSession em, PagingParams pagingParams)
            throws GenericException {
        ConnectionManager.getConfigs((String) null);
        this.parseReport(con, em);
        int s = queryItems.size();
        for (int p = 0; p < s; p++) {
            generateQueryItem(con, tr, em, queryItems.get(p), currentSheet, pagingParams);
        }
    }

    /**
     * Gathers the tables behind the item's select, extra and security-filter fields. It then asks
     * findModelForTables for a stored model containing all of them under the given source. The
     * result is null when the fields touch no tables.
     */
    private DataModel resolveJoinModel(Connection con, DataLoader tr, UserSession em, QueryItem item, String sourceName)
            throws GenericException {
        Map fieldMap = item.buildFieldMap(con, tr, em, item.getContext(), securityFilters);
        List<ColumnInfo2> fl = new ArrayList<ColumnInfo2>();
        List rf = (List) fieldMap.get("SELECT_FIELDS"),
                ef = (List) fieldMap.get("EXTRA_FIELDS"),
                sf = (List) fieldMap.get("SECURITY_FILTER");

        if (item.cubeNameOverride != null && item.cubeIdOverride != null) {
            this.cubeName = item.cubeNameOverride;
            this.cubeId = item.cubeIdOverride;
            this.hasCubeInfo = true;
        }

        int s1 = rf.size();
        for (int i = 0; i < s1; i++) {
            fl.add((ColumnInfo2) rf.get(i));
        }
        s1 = ef.size();
        for (int i = 0; i < s1; i++) {
            fl.add((ColumnInfo2) ef.get(i));
        }
        s1 = sf.size();
        for (int i = 0; i < s1; i++) {
            fl.add((ColumnInfo2) sf.get(i));
        }

        Set<String> sm = new HashSet<String>();
        List<String> tl = new ArrayList<String>();
        DataModel header = null;
        s1 = fl.size();
        for (int i = 0; i < s1; i++) {
            Expression g = fl.get(i).resolveExpression(con, tr, em, item, item.getContext(), 0);
            int s3 = g.tables.size();
            for (int k = 0; k < s3; k++) {
                String ti = g.tables.get(k);
                if (!sm.contains(ti)) {
                    sm.add(ti);
                    tl.add(ti);
                }
            }
        }
        if (!tl.isEmpty()) {
            header = this.findModelForTables(con, tr, em, item, tl, sourceName);
        }
        return header;
    }

    /**
     * Builds the SQL parts of one item. Mashup items get virtual tables built from their
     * sub-items. SQL-statement models get one table wrapping the named statement. Other items get
     * the stored model that covers their tables, or a plain default model. The item's select
     * fields are then processed with the paging parameters.
     */
    public void generateQueryItem(Connection con, DataLoader tr, UserSession em, QueryItem item, ReportSheet sheet, PagingParams pagingParams)
            throws GenericException {
        logger.debug(" - generating query item");
        Map fieldMap = item.buildFieldMap(con, tr, em, item.getContext(), securityFilters);
        List<ColumnInfo2> fl = new ArrayList<ColumnInfo2>();
        List rf = (List) fieldMap.get("SELECT_FIELDS"),
                ef = (List) fieldMap.get("EXTRA_FIELDS"),
                sf = (List) fieldMap.get("SECURITY_FILTER");

        if (item.cubeNameOverride != null && item.cubeIdOverride != null) {
            this.cubeName = item.cubeNameOverride;
            this.cubeId = item.cubeIdOverride;
            this.hasCubeInfo = true;
        }

        int s1 = rf.size();
        for (int i = 0; i < s1; i++) {
            fl.add((ColumnInfo2) rf.get(i));
        }
        s1 = ef.size();
        for (int i = 0; i < s1; i++) {
            fl.add((ColumnInfo2) ef.get(i));
        }
        s1 = sf.size();
        for (int i = 0; i < s1; i++) {
            fl.add((ColumnInfo2) sf.get(i));
        }

        Set<String> sm = new HashSet<String>();
        List<String> tl = new ArrayList<String>();
        item.merged = false;
        // The plan's default and named filters are cleared so that they are not applied again over
        // the mashup tables.
        if (item.isMashup()) {
            logger.debug(" -processing mashing report");
            // every sub query becomes a virtual table of the mashup model
            DataModel mm = new DataModel();
            mm.setModelName(item.getPlan().getCubeKey());
            item.getPlan().setFilter((FilterNode) null);
            item.getPlan().setFilterMap((Map) null);
            List subItems = item.getSubItems();
            sm.clear();
            tl.clear();
            Map<String, String> tm = new HashMap<String, String>();
            int si = subItems.size();
            for (int i = 0; i < si; i++) {
                QueryItem sub = (QueryItem) subItems.get(i);
                IndexInfo mt = new IndexInfo();
                mt.uid = CommonUtil.newId();
                mt.type = 105;
                // Each virtual table name and column alias is built from the uid in lowercase with
                // hyphens removed. For example, uid "AB-12" gives the table name "Tab12", and a
                // field uid "F-1" gives the alias "Cf1".
                mt.setSqlName("T" + mt.uid.toLowerCase().replace("-", ""));
                sub.setMashupTableId(mt.uid);
                ReportSheet sp = sub.getPlan();
                int cs = sp.getDimensionFields().size();
                // Only dimension columns get an SQL name. Measure and row columns get just an
                // alias. tm maps each source field uid to its virtual table, and a uid found in
                // several sub-items maps to the last one.
                for (int j = 0; j < cs; j++) {
                    ColumnInfo2 src = (ColumnInfo2) sp.getDimensionFields().get(j);
                    ColumnInfo2 col = new ColumnInfo2();
                    col.uid = src.uid;
                    col.columnType = 11;
                    col.setTableId(mt.uid);
                    col.alias = "C" + col.uid.toLowerCase().replace("-", "");
                    col.setSqlName("C" + col.uid.toLowerCase().replace("-", ""));
                    col.columnLabel = src.columnLabel;
                    mt.addColumn(col);
                    tm.put(src.uid, mt.uid);
                }
                cs = sp.getMeasureFields().size();
                for (int j = 0; j < cs; j++) {
                    ColumnInfo2 src = (ColumnInfo2) sp.getMeasureFields().get(j);
                    ColumnInfo2 col = new ColumnInfo2();
                    col.uid = src.uid;
                    col.columnType = 11;
                    col.setTableId(mt.uid);
                    col.alias = "C" + col.uid.toLowerCase().replace("-", "");
                    col.columnLabel = src.columnLabel;
                    mt.addColumn(col);
                    tm.put(src.uid, mt.uid);
                }
                cs = sp.getRowFields().size();
                for (int j = 0; j < cs; j++) {
                    ColumnInfo2 src = (ColumnInfo2) sp.getRowFields().get(j);
                    ColumnInfo2 col = new ColumnInfo2();
                    col.uid = src.uid;
                    col.columnType = 11;
                    col.setTableId(mt.uid);
                    col.alias = "C" + col.uid.toLowerCase().replace("-", "");
                    col.columnLabel = src.columnLabel;
                    mt.addColumn(col);
                    tm.put(src.uid, mt.uid);
                }
                mm.tables.add(mt);
                tl.add(mt.uid);
            }
            // Points the mashup plan's own fields at the virtual tables through renameColumn.
            ReportSheet plan = item.getPlan();
            List pl = plan.getDimensionFields();
            int ps = pl.size();
            for (int i = 0; i < ps; i++) {
                renameColumn(tm, (ColumnInfo2) pl.get(i));
            }
            pl = plan.getMeasureFields();
            ps = pl.size();
            for (int i = 0; i < ps; i++) {
                renameColumn(tm, (ColumnInfo2) pl.get(i));
            }
            pl = plan.getRowFields();
            ps = pl.size();
            for (int i = 0; i < ps; i++) {
                renameColumn(tm, (ColumnInfo2) pl.get(i));
            }
            // Each joinModel join is recreated between the virtual columns carrying the same uids
            // as its two ends. A join is skipped when either end is not found among the virtual
            // tables.
            if (joinModel != null) {
                int js = joinModel.joins.size();
                for (int i = 0; i < js; i++) {
                    ModelJoin mj = joinModel.joins.get(i);
                    ColumnInfo2 lc = null;
                    ColumnInfo2 rc = null;
                    int ts = mm.tables.size();
                    for (int j = 0; j < ts; j++) {
                        IndexInfo mt = mm.tables.get(j);
                        int cs = mt.columns.size();
                        for (int k = 0; k < cs; k++) {
                            ColumnInfo2 col = mt.columns.get(k);
                            if (col.uid.equals(mj.left.uid)) {
                                lc = col;
                                lc.setTableId(mt.uid);
                            } else if (col.uid.equals(mj.right.uid)) {
                                rc = col;
                                rc.setTableId(mt.uid);
                            }
                            if (lc != null && rc != null) {
                                break;
                            }
                        }
                        if (lc != null && rc != null) {
                            break;
                        }
                    }
                    if (lc != null && rc != null) {
                        logger.debug("create join between {} => {}", lc.columnLabel, rc.columnLabel);
                        ModelJoin nj = new ModelJoin();
                        nj.left = lc;
                        nj.right = rc;
                        nj.joinType = mj.joinType;
                        nj.condition = mj.condition;
                        nj.cardinality = mj.cardinality;
                        mm.joins.add(nj);
                    }
                }
            }
            // sm was cleared above and stays empty in this branch when attachJoins receives it.
            // Every virtual table is attached in creation order.
            item.setModel(mm);
            item.attachJoins(con, loader, em, mm, sm);
            int jT = tl.size();
            for (int i = 0; i < jT; i++) {
                item.attachTable(con, tr, em, tl.get(i));
            }
        } else {
            s1 = fl.size();
            logger.debug(" -processing report : field size = {}", s1);
            for (int i = 0; i < s1; i++) {
                Expression ng = fl.get(i).resolveExpression(con, tr, em, item, item.getContext(), 0);
                final int s3 = ng.tables.size();
                for (int k = 0; k < s3; k++) {
                    String ti = ng.tables.get(k);
                    if (!sm.contains(ti)) {
                        sm.add(ti);
                        tl.add(ti);
                    }
                }
            }
            logger.debug(" -fields expression completed. tablesize = {}", tl.size());
            if (!tl.isEmpty()) {
                if (this.model != null && this.model instanceof SqlReportModel) {
                    SqlReportModel om = (SqlReportModel) this.model;
                    DataModel ct = new DataModel();
                    SqlStatement st = null;
                    // The statement is found by name equal to the sheet's sqlId. A missing or
                    // empty sqlId, or a name not found, raises GenericException.
                    if (sheet.getSqlId() != null && !sheet.getSqlId().isEmpty()) {
                        int psi = om.statements.size();
                        SqlStatement cc;
                        for (int p = 0; p < psi; p++) {
                            cc = om.statements.get(p);
                            if (cc.name.equals(sheet.getSqlId())) {
                                st = cc;
                                break;
                            }
                        }
                    }
                    if (st == null) {
                        throw new GenericException("report sql does not exists!" + sheet.getSqlId());
                    }

                    // The whole statement becomes a single table with the fixed uid and name
                    // "tb001" and type 72. Its alias is "n" followed by the item's alias sequence.
                    SqlTable bt = new SqlTable();
                    bt.setSqlText(CommonUtil.prepareSql(st.getSql()));
                    bt.setStatement(st);
                    bt.uid = "tb001";
                    bt.name = "tb001";
                    bt.type = 72;
                    bt.alias = "n" + item.getAliasSeq();
                    ct.tables.add(bt);
                    item.setModel(ct);
                    item.attachJoins(con, loader, em, ct, null);

                    int jT = tl.size();
                    for (int i = 0; i < jT; i++) {
                        item.attachTable(con, tr, em, tl.get(i));
                    }
                } else {
                    // The source comes from currentSheet, not from the sheet parameter, and falls
                    // back to the model's first data source link.
                    FieldLink l = currentSheet.getPrimaryLink();
                    String ms = l != null ? l.objectId : null;
                    List all_l = model.getDataSourceLinks();
                    if (ms == null && all_l != null && !all_l.isEmpty()) {
                        ms = ((FieldLink) all_l.get(0)).objectId;
                    }
                    DataModel header = this.findModelForTables(con, tr, em, item, tl, ms);
                    // Applies only when security filter fields exist and more than one table is
                    // involved.
                    if (header == null && !sf.isEmpty() && tl.size() > 1) {
                        // retry without the tables that only security filters bring in
                        for (int i = securityFilters.size() - 1; i >= 0; i--) {
                            // Works from the last security filter to the first, removing the
                            // tables each filter's fields reference from sm and tl. Removals add
                            // up from one filter to the next. Example: tables [T1, T2, T3] where
                            // the last filter uses T3 gives a retry with [T1, T2].
                            List wl = new ArrayList();
                            item.collectFilterFields(con, tr, em, securityFilters.get(i), item.getContext(), wl, new HashSet());
                            if (!wl.isEmpty()) {
                                int ps = wl.size();
                                for (int k = 0; k < ps; k++) {
                                    Expression g = ((ColumnInfo2) wl.get(k)).resolveExpression(con, tr, em, item, item.getContext(), 0);
                                    int np = g.tables.size();
                                    for (int j = 0; j < np; j++) {
                                        String ti = g.tables.get(j);
                                        if (sm.contains(ti)) {
                                            sm.remove(ti);
                                            int ns = tl.size();
                                            for (int n = 0; n < ns; n++) {
                                                if (tl.get(n).equals(ti)) {
                                                    tl.remove(n);
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            header = this.findModelForTables(con, tr, em, item, tl, ms);
                            logger.info(">> security filter ignored for the model table relationship");
                            if (header != null) {
                                break;
                            }
                        }
                    }

                    // With no stored model, each table is loaded bare with a fresh alias and no
                    // joins. buildJoins then finds no shared joins between them.
                    if (header == null) {
                        header = createDefaultModel(con, em, item, tl);
                    }

                    item.setModel(header);
                    item.attachJoins(con, loader, em, header, sm);

                    int jT = tl.size();
                    for (int i = 0; i < jT; i++) {
                        item.attachTable(con, tr, em, tl.get(i));
                    }
                }
            }
        }
        item.baseKey = "";

        logger.debug(">> generate rolap query");
        // Only the select fields go through processFields. Extra and security fields served just
        // to pick the tables above.
        processFields(con, em, tr, rf, item, pagingParams);
        logger.debug(">> query generation finished");
    }

    /**
     * Re-points a mashup plan field at its virtual table. An AggregateField has its fallbacks
     * replaced by one new column aliased from the field uid and placed in the virtual table of the
     * first fallback's uid. Its aggregate becomes SUM over that column's label. An aggregate with
     * no fallbacks is only logged and keeps its reset expression.
     */
    private void renameColumn(Map<String, String> tm, ColumnInfo2 cs) {
        if (cs instanceof AggregateField) {
            AggregateField csn = (AggregateField) cs;
            csn.resetExpression();
            List csf = csn.getFallbacks();
            if (csf != null && !csf.isEmpty()) {
                ColumnInfo2 x = (ColumnInfo2) csf.get(0);
                csf.clear();

                ColumnInfo2 c = new ColumnInfo2();
                c.alias = "C" + cs.uid.toLowerCase().replace("-", "");
                c.columnType = 11;
                final String k = x.uid;
                if (tm.containsKey(k)) {
                    c.setTableId(tm.get(k));
                }
                csf.add(c);
                csn.aggregateExpr = "SUM([" + ((ColumnInfo2) csf.get(0)).columnLabel + "])";
            } else {
                logger.error("Error on item mapping {} -- relation not found!", csn.columnLabel);
            }
        } else {
            cs.resetExpression();
            cs.alias = "C" + cs.uid.toLowerCase().replace("-", "");
            final String k = cs.uid;
            if (tm.containsKey(k)) {
                cs.setTableId(tm.get(k));
            }
        }
    }

    /**
     * Fixed order of steps: paging ordinal, expression preparation, column resolution, paging
     * drill filter, security filters, default filter, exclude filter (reversed), named filters,
     * then joins and select. A null or empty field list skips everything, including the FROM
     * clause and the select.
     */
    private void processFields(Connection con, UserSession em, DataLoader tr, List<ColumnInfo2> vl, QueryItem a2, PagingParams pagingParams)
            throws GenericException {
        ReportSheet plan = a2.getPlan();
        if (vl != null && !vl.isEmpty()) {
            // In paging mode 5, the select field whose uid equals the paging column name gets
            // ordinal index + 1. For example, index 0 gives ordinal 1.
            if (pagingParams != null && pagingParams.mode == 5) {
                int s = vl.size();
                ColumnInfo2 c;
                for (int p = 0; p < s; p++) {
                    c = vl.get(p);
                    if (c.uid.equals(pagingParams.column.name)) {
                        c.setOrdinal(pagingParams.column.index + 1);
                    }
                }
            }

            // A separate shallow copy of the select list is handed to the filter and join steps.
            List<ColumnInfo2> sfl = new ArrayList<ColumnInfo2>();
            int ps = vl.size();
            for (int p = 0; p < ps; p++) {
                sfl.add(vl.get(p));
            }

            this.prepareFieldExpressions(con, em, vl, new HashMap<String, Expression>(), a2, pagingParams);
            a2.resolveColumns(con, loader, em, a2.getContext());
            this.addSecurityFilter(con, em, a2, pagingParams, sfl);
            if (!securityFilters.isEmpty()) {
                int p = securityFilters.size();
                for (int i = 0; i < p; i++) {
                    this.applyFilterToItem(con, em, a2, securityFilters.get(i), sfl, false);
                }
            }
            this.applyFilterToItem(con, em, a2, plan.getDefaultFilter(), sfl, false);
            this.applyFilterToItem(con, em, a2, plan.getExcludeFilter(), sfl, true);
            if (plan.getFilters() != null) {
                Map wm = plan.getFilters();
                for (Object k : wm.keySet()) {
                    FilterNode f = (FilterNode) wm.get(k);
                    if (f != null) {
                        this.applyFilterToItem(con, em, a2, f, sfl, false);
                    }
                }
            }

            this.buildJoins(con, em, tr, sfl, a2);
        }
    }

    /**
     * A null filter is ignored. The shared variables map is passed along, so values published in
     * parseReport are available to the filter SQL.
     */
    private void applyFilterToItem(Connection con, UserSession em, QueryItem a2, FilterNode f, List<ColumnInfo2> vl, boolean reverse)
            throws GenericException {
        if (f != null) {
            a2.applyFilter(con, em, loader, a2, f, variables, a2.getContext(), vl, reverse);
        }
    }

    /**
     * Resolves each field's expression and binds it to the item's table map. For a link type 7
     * field, its first fallback is bound as well. Only fields with hasFunction are registered as
     * item expressions. The map passed as ol is not read.
     */
    private void prepareFieldExpressions(Connection con, UserSession em, List<ColumnInfo2> vl, Map<String, Expression> ol, QueryItem a2, PagingParams pagingParams)
            throws GenericException {
        int s = vl.size();
        ColumnInfo2 f;
        Expression g;
        for (int i = 0; i < s; i++) {
            f = vl.get(i);
            g = f.resolveExpression(con, loader, em, a2, a2.getContext(), 0);
            g.applyTables(a2.getTableMap(), 0);
            if (f instanceof LinkedField) {
                LinkedField cr = (LinkedField) f;
                if (cr.getLinkType() == 7) {  // sub select
                    List fl = cr.getFallbacks();
                    if (!fl.isEmpty()) {
                        ((ColumnInfo2) fl.get(0)).applyTables(a2.getTableMap(), 0);
                    }
                }
            }
            if (f.hasFunction) {
                a2.addExpression(g);
            }
        }
    }

    /**
     * Only acts in paging mode 5 on a select field with columnType 90. It builds an AND group
     * (kind 2) of equality filters from the paging column's filters and applies it to the item.
     */
    private void addSecurityFilter(Connection con, UserSession em, QueryItem a2, PagingParams pagingParams, List<ColumnInfo2> sfl) throws GenericException {
        if (pagingParams != null && pagingParams.mode == 5) {
            FilterNode h = new FilterNode();
            h.kind = 2;
            h.setChildren(new ArrayList());

            ColumnInfo2 f = null;
            List rf = (List) a2.fieldMap.get("SELECT_FIELDS");
            int s = rf.size();
            for (int i = 0; i < s; i++) {
                if (((ColumnInfo2) rf.get(i)).uid.equals(pagingParams.column.name)) {
                    f = (ColumnInfo2) rf.get(i);
                    break;
                }
            }
            if (f != null && f.columnType == 90) {
                int j = 0;
                List fl2 = pagingParams.column.filters;
                int s2 = fl2.size();
                FilterNode ha, ha2;
                FieldLink reg;
                FilterElement wf;
                ColumnInfo2 fc;
                for (int i = 0; i < s2; i++) {
                    ha = (FilterNode) fl2.get(i);
                    wf = (FilterElement) ha.getElements().get(0);
                    // Type 1 elements use the field's fallback at index column.index - j, where j
                    // counts the type 1 filters seen so far. With index 2, successive type 1
                    // filters use fallbacks 2, 1 and 0. The source filter node is also changed to
                    // kind 1 with "=".
                    if (wf.getType() == 1) {
                        ha.kind = 1;
                        ha.op = "=";
                        fc = (ColumnInfo2) f.getFallbacks().get(pagingParams.column.index - j++);
                        ha2 = new FilterNode();
                        ha2.kind = 1;
                        ha2.op = "=";
                        ha2.setParams(new ArrayList());

                        reg = new FieldLink();
                        reg.objectId = fc.uid;
                        reg.displayName = fc.getDisplayName();
                        reg.label = fc.columnLabel;
                        ha2.getFieldLinks().add(reg);
                        ha2.setElements(ha.getElements());
                        h.getChildren().add(ha2);
                    } else if (wf.getType() == 2) {
                        fc = null;
                        for (int r = 0; r < s; r++) {
                            if (((ColumnInfo2) rf.get(r)).uid.equals(((FilterElement) ha.getElements().get(0)).referencedId)) {
                                fc = (ColumnInfo2) rf.get(r);
                                break;
                            }
                        }
                        if (fc != null) {
                            ha2 = new FilterNode();
                            ha2.kind = 1;
                            ha2.op = "=";
                            ha2.setParams(new ArrayList());

                            reg = new FieldLink();
                            reg.objectId = fc.uid;
                            reg.displayName = fc.getDisplayName();
                            reg.label = fc.columnLabel;
                            ha2.getFieldLinks().add(reg);
                            ha2.setElements(ha.getElements());
                            h.getChildren().add(ha2);
                        }
                    }
                }
                this.applyFilterToItem(con, em, a2, h, sfl, false);
            }
            return;
        }
    }

    /**
     * Wraps the name in the configured escape pair when it contains a space, % or #, unless the
     * name already starts and ends with the escape characters. wordLength is not read.
     */
    public static String quoteIdentifier(String schemaName, int wordLength) {
        final char[] ec = ConnectionManager.getConfigs((String) null).escapeChars(0);
        String[] escapes = new String[] {String.valueOf(ec[0]), String.valueOf(ec[1])};
        String name = schemaName;
        if ((!name.startsWith(escapes[0]) || !name.endsWith(escapes[1]))
                && (name.indexOf(" ") > -1 || name.indexOf("%") > -1 || name.indexOf("#") > -1)) {
            name = escapes[0] + name + escapes[1];
        }
        return name;
    }

    /**
     * Builds the item's FROM clause. With exactly one table it writes that table and its alias.
     * Otherwise it finds the joins needed to connect every selected table, groups tables that are
     * already connected, links the groups by shortest paths, and then writes the tables join by
     * join. finishQuery runs at the end either way.
     */
    private void buildJoins(Connection con, UserSession em, DataLoader tr, List<ColumnInfo2> vl, QueryItem a2) throws GenericException {
        List<IndexInfo> ml = new ArrayList<IndexInfo>(), ml2 = new ArrayList<IndexInfo>();
        final char[] escapes = ConnectionManager.getConfigs((String) null).escapeChars(0);
        for (String k : (Set<String>) a2.getTableMap().keySet()) {
            ml.add((IndexInfo) a2.getTableMap().get(k));
        }
        Map om = a2.getOtherMap();
        for (String k : (Set<String>) om.keySet()) {
            ml2.add((IndexInfo) om.get(k));
        }
        int ts = ml.size();
        // Zero tables also take this branch. jt then stays empty and fromClause is not changed.
        if (ts != 1) {
            Map<String, IndexInfo> tm = new HashMap<String, IndexInfo>();
            List<IndexInfo> loose = new ArrayList<IndexInfo>();
            List<TableJoin> jl = new ArrayList<TableJoin>();
            for (int i = 0; i < ts; i++) {
                IndexInfo t = ml.get(i);
                tm.put(t.uid, t);
            }
            // direct joins between the selected tables
            for (int i = 0; i < ts; i++) {
                // Each selected table takes the first other selected table that shares a join key.
                // Both ends of that join are added to tm. A table with no shared join is marked as
                // loose.
                TableJoin h = null;
                IndexInfo t = ml.get(i);
                for (int j = 0; j < ts; j++) {
                    IndexInfo t2 = ml.get(j);
                    String lk = t.getUid();
                    String rk = t2.getUid();
                    if (lk == null || !lk.equals(rk)) {
                        h = findSharedJoin(t, t2);
                        if (h != null) {
                            break;
                        }
                    }
                }
                if (h == null) {
                    loose.add(t);
                } else {
                    String lk = h.left.uid;
                    if (!tm.containsKey(lk)) {
                        tm.put(lk, h.left);
                    }
                    String rk = h.right.uid;
                    if (!tm.containsKey(rk)) {
                        tm.put(rk, h.right);
                    }
                    jl.add(h);
                }
            }
            // tables without a direct join are reached through the model
            if (!loose.isEmpty()) {
                // Loose tables are linked by findJoinPath over all of the item's tables. The
                // path's joins and tables are added. A table with no path is kept alone in tm.
                int ls = loose.size();
                for (int i = 0; i < ls; i++) {
                    IndexInfo t = loose.get(i);
                    List<TableJoin> path = findJoinPath(a2, t, a2.getTables(), ml);
                    if (path != null && !path.isEmpty()) {
                        int ps = path.size();
                        for (int j = 0; j < ps; j++) {
                            jl.add(path.get(j));
                            String lk = path.get(j).left.uid;
                            if (!tm.containsKey(lk)) {
                                tm.put(lk, path.get(j).left);
                            }
                            String rk = path.get(j).right.uid;
                            if (!tm.containsKey(rk)) {
                                tm.put(rk, path.get(j).right);
                            }
                        }
                    } else {
                        String lk = t.uid;
                        if (!tm.containsKey(lk)) {
                            tm.put(lk, t);
                        }
                    }
                }
            }
            // split the tables into connected groups
            List<Map<String, IndexInfo>> groups = new ArrayList<Map<String, IndexInfo>>();
            Iterator<String> it = tm.keySet().iterator();
            List<IndexInfo> rest = new ArrayList<IndexInfo>();
            while (it.hasNext()) {
                rest.add(tm.get(it.next()));
            }
            // Both branches take the first remaining table as a seed, so every pass starts a new
            // group and pulls in the tables connected to it. The n < 100 bound caps the pass
            // count.
            int gi = 0;
            for (int n = 0; !rest.isEmpty() && n < 100; n++) {
                if (gi == 0) {
                    Map<String, IndexInfo> gm = new HashMap<String, IndexInfo>();
                    IndexInfo t = rest.get(gi);
                    gm.put(rest.get(gi).uid, t);
                    groups.add(gm);
                    rest.remove(t);
                    collectConnected(tm, gm, rest, t);
                } else if (!rest.isEmpty()) {
                    Map<String, IndexInfo> gm = new HashMap<String, IndexInfo>();
                    IndexInfo t = rest.get(0);
                    gm.put(rest.get(0).uid, t);
                    groups.add(gm);
                    rest.remove(t);
                    collectConnected(tm, gm, rest, t);
                }
                gi++;
            }
            // connect the groups with the shortest paths
            if (!groups.isEmpty()) {
                // For each group, paths are searched from every table of each other group into it.
                // Redundant joins are removed, and the search stops at the first table without a
                // path. best is kept for group i across the other groups j and is appended after
                // each j.
                int gs = groups.size();
                for (int i = 0; i < gs; i++) {
                    Map<String, IndexInfo> gm = groups.get(i);
                    Iterator<String> git = gm.keySet().iterator();
                    List<IndexInfo> gt = new ArrayList<IndexInfo>();
                    while (git.hasNext()) {
                        gt.add(gm.get(git.next()));
                    }
                    List<TableJoin> best = null;
                    for (int j = 0; j < gs; j++) {
                        if (i != j) {
                            Map<String, IndexInfo> om2 = groups.get(j);
                            Iterator<String> oit = om2.keySet().iterator();
                            List<IndexInfo> ot = new ArrayList<IndexInfo>();
                            while (oit.hasNext()) {
                                ot.add(om2.get(oit.next()));
                            }
                            int os = ot.size();
                            for (int k = 0; k < os; k++) {
                                List<TableJoin> path = findJoinPath(a2, ot.get(k), gt, ml);
                                if (path == null || path.isEmpty()) {
                                    break;
                                }
                                int ps = path.size();
                                for (int p = ps - 1; p >= 0; p--) {
                                    if (isRedundantJoin(path.get(p), ml)) {
                                        path.remove(p);
                                    }
                                }
                                if (best == null) {
                                    best = path;
                                } else if (best.size() > ps) {
                                    best = path;
                                }
                            }
                            if (best != null && !best.isEmpty()) {
                                int bs = best.size();
                                for (int k = 0; k < bs; k++) {
                                    TableJoin h = best.get(k);
                                    jl.add(h);
                                    String lk = h.left.uid;
                                    if (!tm.containsKey(lk)) {
                                        tm.put(lk, h.left);
                                    }
                                    String rk = h.right.uid;
                                    if (!tm.containsKey(rk)) {
                                        tm.put(rk, h.right);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Join order follows the item's own table order and keeps only tables in tm.
            List<IndexInfo> jt = new ArrayList<IndexInfo>();
            List at = a2.getTables();
            int as = at.size();
            for (int i = 0; i < as; i++) {
                IndexInfo t = (IndexInfo) at.get(i);
                if (tm.containsKey(t.uid)) {
                    jt.add(t);
                }
            }
            a2.setJoinTables(jt);
            // Each joined table's alias is published as TABLE_ALIAS_ plus the table name, with
            // format "sql", for use in filter text.
            int js = jt.size();
            for (int i = 0; i < js; i++) {
                IndexInfo t = jt.get(i);
                logger.info("QE : (Attaching table for join) : {}", t.name);
                ParamField p = new ParamField(2, "TABLE_ALIAS_" + t.name);
                p.setValue(t.alias);
                p.setFormat("sql");
                this.variables.put(p.getKey(), p);
            }
            // emit the FROM clause, one joined table at a time
            Map<String, IndexInfo> joined = new HashMap<String, IndexInfo>();
            int level = 0;
            int idx = 0;
            List<JoinStep> pending = new ArrayList<JoinStep>();
            // Example: jt [A, B, C] with joins A-B and B-C. At level 0, A writes "A, then JOIN B
            // on ..." and marks A and B as joined. At level 1, B is already joined and is removed.
            // C then finds joined B and appends "JOIN C on ...". The n < 100 bound limits the
            // iterations.
            for (int n = 0; !jt.isEmpty() && n < 100; n++) {
                if (jt.size() <= idx) {
                    logger.error("error on adhoc query, error while processing query generation");
                    break;
                }
                IndexInfo t = jt.get(idx);
                if (!joined.containsKey(t.uid)) {
                    List<JoinStep> steps = new ArrayList<JoinStep>();
                    int tj = t.joins.size();
                    for (int i = 0; i < tj; i++) {
                        TableJoin h = t.joins.get(i);
                        if (h.left != null && h.right != null) {
                            IndexInfo other;
                            if (h.left.alias.equals(t.alias)) {
                                other = h.right;
                            } else {
                                other = h.left;
                            }
                            if (other != null) {
                                String oid = other.uid;
                                // A step is taken for any joined table whose other end is in tm.
                                // The third branch covers other ends not yet joined at levels
                                // above 0, so every tm target qualifies.
                                if (level == 0 && tm.containsKey(oid)) {
                                    steps.add(new JoinStep(t, other, h));
                                } else if (tm.containsKey(oid) && joined.containsKey(oid)) {
                                    steps.add(new JoinStep(t, other, h));
                                } else if (tm.containsKey(oid) && level > 0 && !joined.containsKey(oid)) {
                                    steps.add(new JoinStep(t, other, h));
                                }
                            }
                        } else {
                            logger.info("table is missing in join");
                        }
                    }
                    // At level 0, steps to any target other than the first are moved to pending.
                    // At later levels, steps to tables not yet joined are moved to pending and
                    // added as extra conditions by buildJoinClause when their table arrives.
                    if (steps != null && !steps.isEmpty()) {
                        int ss = steps.size();
                        String first = steps.get(0).target.uid;
                        for (int i = ss - 1; i >= 0; i--) {
                            JoinStep st = steps.get(i);
                            IndexInfo other = st.target;
                            String oid = st.target.uid;
                            if (level == 0 && i > 0) {
                                if (!other.uid.equals(first)) {
                                    pending.add(st);
                                    steps.remove(i);
                                }
                            } else if (level > 0 && !joined.containsKey(oid)) {
                                pending.add(st);
                                steps.remove(i);
                            }
                        }
                        // A table with no usable step is passed over by moving idx on. After each
                        // written join, idx goes back to 0 so that earlier tables get another try.
                        if (!steps.isEmpty()) {
                            joined.put(t.uid, t);
                            int ss2 = steps.size();
                            for (int i = 0; i < ss2; i++) {
                                joined.put(steps.get(i).target.uid, steps.get(i).target);
                            }
                            jt.remove(t);
                            idx = 0;
                            a2.fromClause = a2.fromClause + " " + buildJoinClause(a2, level, t, steps, pending, joined, escapes);
                            level++;
                        } else {
                            idx++;
                        }
                    } else {
                        idx++;
                    }
                } else {
                    jt.remove(t);
                    idx = 0;
                }
            }
        } else {
            // A single table of type 72 is wrapped as a parenthesised subquery with the alias
            // separator. The table's own name, not a TABLE_ALIAS_ key, becomes a variable holding
            // its alias.
            IndexInfo t = ml.get(0);
            if (t.type == 72) {
                a2.fromClause = " \t(\n" + t.buildSql(a2.getContext()) + "\n\n) " + a2.getAliasSeparator() + " " + t.alias;
            } else {
                a2.fromClause = " \t" + t.buildSql(a2.getContext()) + " " + t.alias;
            }
            ParamField p = new ParamField(2, t.name);
            p.setValue(t.alias);
            this.variables.put(p.getKey(), p);
        }
        finishQuery(a2);
    }

    /**
     * Looks up, in the igctablejoin table, which models contain each listed table, using one bind
     * parameter per table. For example, [t1, t2] gives "... IN (?,?)". Only models containing
     * every table qualify. The first one whose cube matches sourceName wins; null is returned when
     * none does.
     */
    private DataModel findModelForTables(Connection con, DataLoader tr, UserSession em, QueryItem item, List<String> tl, String sourceName)
            throws GenericException {
        DataModel header = null;
        if (!tl.isEmpty()) {
            List<Object> pl = new ArrayList<Object>();
            String sql = "SELECT DISTINCT model_id, table_id FROM igctablejoin WHERE table_id IN (";
            int size = tl.size();
            for (int i = 0; i < size; i++) {
                if (i > 0) {
                    sql = sql + ",";
                }
                sql = sql + "?";
                pl.add(tl.get(i));
            }
            sql = sql + ")";
            Map<String, Set<String>> mm = new HashMap<String, Set<String>>();
            try (PreparedStatement statement = con.prepareStatement(sql)) {
                SqlStatement.bindParams(statement, pl);
                ResultSet rs = statement.executeQuery();
                while (rs.next()) {
                    String modelId = rs.getString(1);
                    String tableId = rs.getString(2);
                    Set<String> ts;
                    if (!mm.containsKey(modelId)) {
                        ts = new HashSet<String>();
                        mm.put(modelId, ts);
                    } else {
                        ts = mm.get(modelId);
                    }
                    ts.add(tableId);
                }
                rs.close();
            } catch (SQLException ex) {
                throw new GenericException(ex);
            }
            logger.debug(" -model found {}", mm.size());
            if (!mm.isEmpty()) {
                // models that contain every table
                Iterator<String> it = mm.keySet().iterator();
                List<String> candidates = new ArrayList<String>();
                while (it.hasNext()) {
                    String mid = it.next();
                    boolean all = true;
                    for (int i = 0; i < size; i++) {
                        if (!mm.get(mid).contains(tl.get(i))) {
                            all = false;
                            break;
                        }
                    }
                    if (all) {
                        candidates.add(mid);
                    }
                }
                if (!candidates.isEmpty()) {
                    int cs = candidates.size();
                    for (int i = 0; i < cs; i++) {
                        String mid = candidates.get(i);
                        MetadataObject d = loader.loadObject(con, em, mid, false);
                        String cube = findCubeUid(con, tr, em, d);
                        // A metaType 40 candidate is accepted when no cube lies above it or its
                        // cube equals sourceName. It is rebuilt from the group's joins and its
                        // loaded child tables.
                        if (d.metaType == 40) {
                            if (cube == null || cube.equals(sourceName)) {
                                ModelGroup g = (ModelGroup) loader.loadDetail(con, em, d, 3);
                                List children = loader.loadChildren(con, em, d, true);
                                header = new DataModel();
                                header.joins = g.joins;
                                int chs = children.size();
                                for (int j = 0; j < chs; j++) {
                                    IndexInfo t = (IndexInfo) loader.loadDetail(con, em, (MetadataObject) children.get(j), 3);
                                    header.tables.add(t);
                                }
                                return header;
                            }
                        } else if (sourceName == null || sourceName.equals(cube)) {
                            return (DataModel) loader.loadDetail(con, em, d, 3);
                        }
                    }
                }
            }
        }
        return header;
    }

    /**
     * Walks the object's path from the end and returns the itemUid of the nearest metaType 3
     * entry, or null when there is none.
     */
    private String findCubeUid(Connection con, DataLoader tr, UserSession em, MetadataObject d) throws GenericException {
        String s = null;
        List path = (List) tr.loadDetail(con, em, d, tr.pathMode);
        for (int i = path.size() - 1; i >= 0; i--) {
            if (((MetadataObject) path.get(i)).metaType == 3) {
                s = ((MetadataObject) path.get(i)).itemUid;
                break;
            }
        }
        return s;
    }

    /**
     * Loads each table as is and gives it a fresh alias "n" plus the item sequence. The model has
     * no joins.
     */
    private DataModel createDefaultModel(Connection con, UserSession em, QueryItem item, List<String> tl) throws GenericException {
        DataModel dm = new DataModel();
        int size = tl.size();
        logger.debug("creating default model with tables {}", size);
        for (int i = 0; i < size; i++) {
            MetadataObject d = loader.loadObject(con, em, tl.get(i), false);
            IndexInfo t = (IndexInfo) loader.loadDetail(con, em, d, 3);
            t.alias = "n" + item.getAliasSeq();
            dm.tables.add(t);
        }
        return dm;
    }

    /**
     * Builds the item's SELECT after the FROM clause is done, using the item's context.
     */
    private void finishQuery(QueryItem a2) {
        a2.buildSelect(loader, a2.getContext());
    }

    /**
     * Flood fill. A table in rest joins the group when one of its joins has both ends in the group
     * or touches t. It is then moved out of rest and used as the next start. The rest.size() > i
     * check is needed because the recursive calls shrink rest during the loop.
     */
    private void collectConnected(Map<String, IndexInfo> tm, Map<String, IndexInfo> gm, List<IndexInfo> rest, IndexInfo t) {
        if (rest.isEmpty()) {
            return;
        }
        for (int i = rest.size() - 1; i >= 0; i--) {
            if (rest.size() > i) {
                IndexInfo t2 = rest.get(i);
                int size = t2.joins.size();
                for (int j = 0; j < size; j++) {
                    TableJoin h = t2.joins.get(j);
                    if (h.left != null && h.right != null && gm.containsKey(h.left.uid) && gm.containsKey(h.right.uid)) {
                        gm.put(t2.uid, t2);
                        rest.remove(i);
                        collectConnected(tm, gm, rest, t2);
                        break;
                    }
                    if (h.left != null && h.left.getUid().equals(t.getUid()) || h.right != null && h.right.getUid().equals(t.getUid())) {
                        gm.put(t2.uid, t2);
                        rest.remove(i);
                        collectConnected(tm, gm, rest, t2);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Searches a path from t to each other selected table, first resetting distances, links and
     * parents on the item's join ends. Joins whose two ends are both selected are removed from
     * each path, and the shortest non-empty path is kept. A path that becomes empty this way ends
     * the search with an empty result.
     */
    private List<TableJoin> findJoinPath(QueryItem a2, IndexInfo t, List<IndexInfo> tables, List<IndexInfo> selected) {
        List<TableJoin> best = new ArrayList<TableJoin>();
        int size = selected.size();
        for (int i = 0; i < size; i++) {
            IndexInfo t2 = selected.get(i);
            if (!t2.getUid().equals(t.getUid())) {
                List jl = a2.getJoins();
                int js = jl.size();
                for (int j = 0; j < js; j++) {
                    TableJoin h = (TableJoin) jl.get(j);
                    if (h.left != null && h.right != null) {
                        h.left.shortestDistance = Double.POSITIVE_INFINITY;
                        h.right.shortestDistance = Double.POSITIVE_INFINITY;
                        h.left.links.clear();
                        h.right.links.clear();
                        h.left.parentTable = null;
                        h.right.parentTable = null;
                    }
                }
                List<List<TableJoin>> paths = searchPaths(a2, t, t2, tables, selected);
                if (!paths.isEmpty()) {
                    int ps = paths.size();
                    for (int j = 0; j < ps; j++) {
                        List<TableJoin> path = paths.get(j);
                        int s3 = path.size();
                        for (int k = s3 - 1; k >= 0; k--) {
                            if (isRedundantJoin(path.get(k), selected)) {
                                path.remove(k);
                            }
                        }
                        if (best.isEmpty()) {
                            best = path;
                        } else if (!path.isEmpty() && best.size() > s3) {
                            best = path;
                        }
                        if (best.isEmpty()) {
                            break;
                        }
                    }
                    if (best.isEmpty()) {
                        return best;
                    }
                    continue;
                }
                logger.info("{} is not joined", t.getDisplayName());
            }
        }
        return best;
    }

    /**
     * Priority-queue search over table links, ordered by IndexInfo's natural ordering. Each time
     * an edge into a selected table is examined, its score rises by 10, from the base 10 set in
     * searchPaths to 20, and the change persists on the edge. The search ends at the first edge
     * reaching to, using that edge's distance. Callers must set every shortestDistance to infinity
     * first.
     */
    public static void computeShortestPath(IndexInfo from, IndexInfo to, Set<String> selected) {
        from.parentTable = null;
        from.shortestDistance = 0.0;
        PriorityQueue<IndexInfo> queue = new PriorityQueue<IndexInfo>();
        queue.add(from);
        while (!queue.isEmpty()) {
            IndexInfo cur = queue.poll();
            boolean found = false;
            int size = cur.links.size();
            for (int i = 0; i < size; i++) {
                ScoredModel edge = cur.links.get(i);
                IndexInfo next = edge.model;
                if (selected.contains(next.getUid())) {
                    edge.score += 10.0;
                }
                double w = edge.score;
                double dist = cur.shortestDistance + w;
                if (next.getUid().equals(to.getUid())) {
                    found = true;
                    next.parentTable = cur;
                    next.shortestDistance = dist;
                    break;
                }
                if (dist < next.shortestDistance) {
                    queue.remove(next);
                    next.shortestDistance = dist;
                    next.parentTable = cur;
                    queue.add(next);
                }
            }
            if (found) {
                return;
            }
        }
    }

    /**
     * Follows parentTable links from from, adding unique tables until the target uid is reached.
     * It stops after size + 2 steps at most. The list is reversed so that it runs from the
     * target's end. searchPaths passes the destination as from, giving a list ordered from search
     * start to end.
     */
    private List<IndexInfo> tracePath(QueryItem a2, IndexInfo from, IndexInfo to) {
        List<IndexInfo> path = new ArrayList<IndexInfo>();
        Set<String> seen = new HashSet<String>();
        int i = 0;
        int size = a2.getTables().size();
        String target = to.getUid();
        for (IndexInfo t = from; t != null; t = t.parentTable) {
            if (target.equals(t.getUid())) {
                path.add(t);
                break;
            }
            if (!seen.contains(t.getUid())) {
                path.add(t);
                seen.add(t.getUid());
            }
            if (i > size) {
                break;
            }
            i++;
        }
        Collections.reverse(path);
        return path;
    }

    /**
     * Resets every item table and rebuilds its links with weight 10 per join. Joins with a missing
     * end are removed from the table. It then runs the search, traces the table path, and turns
     * each consecutive pair of tables into the join between them. The result is always a list
     * holding one path, which is empty when the destination is not reached.
     */
    private List<List<TableJoin>> searchPaths(QueryItem a2, IndexInfo from, IndexInfo to, List<IndexInfo> tables, List<IndexInfo> selected) {
        logger.info(" ***** searching path : {} : {}", from.getDisplayName(), to.getDisplayName());
        List at = a2.getTables();
        int size = at.size();
        for (int i = 0; i < size; i++) {
            IndexInfo t = (IndexInfo) at.get(i);
            t.shortestDistance = Double.POSITIVE_INFINITY;
            t.resetPath();
            String key = t.getUid();
            for (int j = t.joins.size() - 1; j >= 0; j--) {
                TableJoin h = t.joins.get(j);
                if (h.right != null && h.left != null) {
                    IndexInfo other = null;
                    String lk = h.left.getUid();
                    String rk = h.right.getUid();
                    if (lk.equals(key)) {
                        other = h.right;
                    } else if (rk.equals(key)) {
                        other = h.left;
                    }
                    t.addLink(other, 10.0);
                } else {
                    t.joins.remove(h);
                }
            }
        }
        Set<String> keys = new HashSet<String>();
        int ss = selected.size();
        for (int i = 0; i < ss; i++) {
            keys.add(selected.get(i).getUid());
        }
        computeShortestPath(from, to, keys);
        List<IndexInfo> path = tracePath(a2, to, from);
        int ps = path.size();
        for (int i = 0; i < ps; i++) {
            logger.info("QE : (ModelPath) : {}", path.get(i).getDisplayName());
        }
        List<List<TableJoin>> paths = new ArrayList<List<TableJoin>>();
        List<TableJoin> jl = new ArrayList<TableJoin>();
        for (int i = 0; i < ps - 1; i++) {
            IndexInfo t = path.get(i);
            IndexInfo t2 = path.get(i + 1);
            String k1 = t.getUid();
            String k2 = t2.getUid();
            int js = t.joins.size();
            // A join in matching orientation ends the scan. A reversed match is added without
            // breaking, so more than one join can be added for a pair.
            for (int j = 0; j < js; j++) {
                TableJoin h = t.joins.get(j);
                String lk = h.left.getUid();
                String rk = h.right.getUid();
                if (lk.equals(k1) && rk.equals(k2)) {
                    jl.add(h);
                    break;
                }
                if (rk.equals(k1) && lk.equals(k2)) {
                    jl.add(h);
                }
            }
        }
        paths.add(jl);
        return paths;
    }

    // true when both ends of the join are already among the selected tables
    private boolean isRedundantJoin(TableJoin h, List<IndexInfo> tables) {
        // Example: with tables [A, B], join A-B is redundant and join A-C is not. The i != j check
        // means a join from A to A counts only when A is listed twice.
        boolean found = false;
        int size = tables.size();
        for (int i = 0; i < size; i++) {
            IndexInfo t = tables.get(i);
            if (h.left.uid.equals(t.uid)) {
                for (int j = 0; j < size; j++) {
                    IndexInfo t2 = tables.get(j);
                    if (i != j && h.right.uid.equals(t2.uid)) {
                        found = true;
                        break;
                    }
                }
            } else if (h.right.uid.equals(t.uid)) {
                for (int j = 0; j < size; j++) {
                    IndexInfo t2 = tables.get(j);
                    if (i != j && h.left.uid.equals(t2.uid)) {
                        found = true;
                        break;
                    }
                }
            }
            if (found) {
                break;
            }
        }
        return found;
    }

    /**
     * Join types 2 and 3 map to LEFT and RIGHT OUTER JOIN, and reversed swaps them. For example,
     * type 2 with reversed 1 gives RIGHT OUTER JOIN. Type 4 is FULL JOIN, type 5 is NATURAL JOIN,
     * and anything else is INNER JOIN.
     */
    private String joinKeyword(int joinType, int reversed) {
        String s = null;
        switch (joinType) {
            case 2:
                if (reversed == 0) {
                    s = "LEFT OUTER JOIN";
                    break;
                }
                s = "RIGHT OUTER JOIN";
                break;
            case 3:
                if (reversed == 0) {
                    s = "RIGHT OUTER JOIN";
                    break;
                }
                s = "LEFT OUTER JOIN";
                break;
            case 4:
                s = "FULL JOIN";
                break;
            case 5:
                s = "NATURAL JOIN";
                break;
            default:
                break;
        }
        if (s == null) {
            s = "INNER JOIN";
        }
        return s;
    }

    private String buildJoinClause(QueryItem a2, int level, IndexInfo t, List<JoinStep> steps, List<JoinStep> pending, Map<String, IndexInfo> joined, char[] escapes) {
        String s = "";
        int joinType = 0;
        String sql;
        // At level 0 the clause opens with t itself, and the first step's other table is joined
        // after it. At later levels t is joined to the tables already written, using the first
        // step's join type, reversed when t is that join's left side.
        if (level == 0) {
            if (t.type == 72) {
                sql = "\t(" + t.buildSql(a2.getContext()) + ") " + a2.getAliasSeparator() + " " + t.alias + "\n";
            } else {
                sql = "\t" + t.buildSql(a2.getContext()) + " " + t.alias + "\n";
            }
        } else {
            TableJoin h = steps.get(0).join;
            int reversed = 0;
            if (h.left.getUid().equals(t.getUid())) {
                reversed = 1;
            }
            joinType = h.joinType;
            String head = s + "\t " + joinKeyword(joinType, reversed) + " ";
            if (t.type == 72) {
                sql = head + "(" + t.buildSql(a2.getContext()) + ") " + a2.getAliasSeparator() + " " + t.alias;
            } else {
                sql = head + t.buildSql(a2.getContext()) + " " + t.alias;
            }
            if (joinType != 5) {
                sql = sql + " on ";
            }
        }
        int size = steps.size();
        for (int i = 0; i < size; i++) {
            TableJoin h = steps.get(i).join;
            // Steps written now are removed from pending so that their condition is not emitted
            // twice.
            if (level > 0 && pending != null && !pending.isEmpty()) {
                for (int j = pending.size() - 1; j >= 0; j--) {
                    if (pending.get(j).join.equals(h)) {
                        pending.remove(j);
                    }
                }
            }
            int reversed = 0;
            IndexInfo other;
            String col, expr, otherCol, otherExpr;
            if (h.left.alias.equals(t.alias)) {
                other = h.right;
                col = h.leftColumn;
                expr = h.leftTemplate;
                otherCol = h.rightColumn;
                otherExpr = h.rightTemplate;
            } else {
                other = h.left;
                col = h.rightColumn;
                expr = h.rightTemplate;
                otherCol = h.leftColumn;
                otherExpr = h.leftTemplate;
                reversed = 1;
            }
            // A column containing a space is wrapped in the escape pair unless its first and last
            // characters are already the escapes.
            if (col != null && col.indexOf(" ") > -1 && (col.charAt(0) != escapes[0] || col.charAt(col.length() - 1) != escapes[1])) {
                col = escapes[0] + col + escapes[1];
            }
            if (otherCol != null && otherCol.indexOf(" ") > -1 && (otherCol.charAt(0) != escapes[0] || otherCol.charAt(otherCol.length() - 1) != escapes[1])) {
                otherCol = escapes[0] + otherCol + escapes[1];
            }
            String lv;
            // A side template replaces {FIELD} with alias.column. For example, template
            // "UPPER({FIELD})" with alias n1 and column code gives "UPPER(n1.code)".
            if (expr != null && !expr.isEmpty()) {
                lv = CommonUtil.replaceAll(expr, "\\{FIELD\\}", t.alias + "." + col);
            } else {
                lv = t.alias + "." + col;
            }
            String rv;
            if (otherExpr != null && !otherExpr.isEmpty()) {
                rv = CommonUtil.replaceAll(otherExpr, "\\{FIELD\\}", other.alias + "." + otherCol);
            } else {
                rv = other.alias + "." + otherCol;
            }
            if (level == 0 && i == 0) {
                joinType = h.joinType;
                String head = sql + "\t" + joinKeyword(joinType, reversed) + " ";
                if (other.type == 72) {
                    sql = head + "(" + other.buildSql(a2.getContext()) + ") " + a2.getAliasSeparator() + " " + other.alias;
                } else {
                    sql = head + other.buildSql(a2.getContext()) + " " + other.alias;
                }
                if (joinType != 5) {
                    sql = sql + " on ";
                }
            }
            // Multiple steps add up as AND conditions. NATURAL JOIN (type 5) writes no ON and no
            // conditions.
            if (i > 0 && joinType != 5) {
                sql = sql + " AND ";
            }
            if (joinType != 5) {
                sql = sql + lv + "=" + rv + "\n";
            }
        }
        // Pending joins between t and an already joined table are added as extra AND conditions
        // using the raw column names, then removed from pending.
        if (level > 0 && pending != null && !pending.isEmpty() && joinType != 5) {
            for (int i = pending.size() - 1; i >= 0; i--) {
                TableJoin h = pending.get(i).join;
                String rid = h.right.uid;
                String lid = h.left.uid;
                if (h.left.equals(t) && joined.containsKey(rid) || h.right.equals(t) && joined.containsKey(lid)) {
                    sql = sql + " AND " + h.left.alias + "." + h.leftColumn + "=" + h.right.alias + "." + h.rightColumn;
                    pending.remove(i);
                }
            }
        }
        return sql;
    }

    /**
     * Returns t's first join whose key equals the key of any join of t2. Null keys never match.
     */
    private TableJoin findSharedJoin(IndexInfo t, IndexInfo t2) {
        TableJoin h = null;
        int size = t.joins.size();
        int size2 = t2.joins.size();
        for (int i = 0; i < size; i++) {
            TableJoin h1 = t.joins.get(i);
            for (int j = 0; j < size2; j++) {
                TableJoin h2 = t2.joins.get(j);
                if (h1.getKey() != null && h1.getKey().equals(h2.getKey())) {
                    return h1;
                }
            }
        }
        return h;
    }

    /**
     * True only for the numeric code 2. For example, "decimal(10,2)" maps to DECIMAL, giving 2 and
     * true.
     */
    public static boolean isNumberType(String dt) {
        switch (ReportQueryBuilder.toTypeCode(dt != null ? dt.toUpperCase() : "")) {
            case 2:
                return true;
            default:
                return false;
        }
    }

    /**
     * Upper-cases the name, cuts it at the first "(" and trims it before matching. For example,
     * "varchar2(30)" gives 1. A null or unknown name gives 0, and "INT UNSIGNED" is not listed, so
     * it also gives 0.
     */
    public static int toTypeCode(String dt) {
        int tid = 0;
        dt = dt != null ? dt.toUpperCase() : "";
        if (dt.indexOf("(") > -1) {
            dt = dt.substring(0, dt.indexOf("("));
        }
        dt = dt.trim();
        if (dt.equals("CHAR") || dt.equals("VARCHAR") || dt.equals("VARCHAR2") || dt.equals("CLOB") || dt.equals("TEXT")) {
            tid = 1;
        } else if (dt.equals("NUMBER") || dt.equals("INTEGER") || dt.equals("INT") || dt.equals("BIGINT")
                || dt.equals("FLOAT") || dt.equals("SMALLINT") || dt.equals("DECIMAL") || dt.equals("NUMERIC")
                || dt.equals("TINYINT") || dt.equals("DOUBLE") || dt.equals("MEDIUMINT") || dt.equals("MEDIUMINT UNSIGNED") || dt.equals("SMALLINT UNSIGNED")) {
            tid = 2;
        } else if (dt.equals("DATE")) {
            tid = 3;
        } else if (dt.equals("DATETIME")) {
            tid = 4;
        } else if (dt.equals("TIMESTAMP")) {
            tid = 5;
        }
        return tid;
    }

    /**
     * Codes outside 1 to 5, including 0 from toTypeCode, give "unknown".
     */
    public static String typeName(int typeCode) {
        String s = "unknown";
        switch (typeCode) {
            case 1:
                s = "string";
                break;
            case 2:
                s = "number";
                break;
            case 3:
                s = "date";
                break;
            case 4:
                s = "datetime";
                break;
            case 5:
                s = "timestamp";
                break;
            default:
                break;
        }
        return s;
    }

    /**
     * Unknown codes fall back to Types.VARCHAR, while code 1 maps to Types.CHAR. Codes 4 and 5
     * both map to TIMESTAMP.
     */
    public static int toJdbcType(int typeId) {
        int jdbcType = Types.VARCHAR;
        switch (typeId) {
            case 1:
                jdbcType = Types.CHAR;
                break;
            case 2:
                jdbcType = Types.NUMERIC;
                break;
            case 3:
                jdbcType = Types.DATE;
                break;
            case 4:
                jdbcType = Types.TIMESTAMP;
                break;
            case 5:
                jdbcType = Types.TIMESTAMP;
                break;
            default:
                break;
        }
        return jdbcType;
    }

    /**
     * Only value types 3, 4 and 5 are reformatted for the dialect; type 5 uses the date-time
     * formatter as well. Other values are returned unchanged.
     */
    public static String formatValue(igcServer server, String value, int valueType, int dialectType) {
        String df = value;
        LimitConfigs config = ConnectionManager.getConfigs((String) null);
        if (valueType == 3) {
            df = config.formatDate(dialectType, value);
        } else if (valueType == 4) {
            df = config.formatDateTime(dialectType, value);
        } else if (valueType == 5) {
            df = config.formatDateTime(dialectType, value);
        }

        return df;
    }

    public DataSourceSpec runSheetQuery(Connection con, DataLoader tr, String xml, QueryItem item, UserSession em, int parallel)
            throws GenericException {
        DataSourceSpec qs = item.getDataSourceSpec();
        // Runs only when the spec or its parent has tables. The spec is resolved against the
        // shared cache before the sheet executes.
        if (qs != null && ((qs.tables != null && !qs.tables.isEmpty()) || ((qs.parent != null) && qs.parent.tables != null && !qs.parent.tables.isEmpty()))) {
            qs.resolve(queryCache);
            DataLoader.executeSheet(con, tr, qs, item.sheetKey, item.tempKey, xml, em, variables, queryCache, parallel);
        }
        return qs;
    }

    public DataSourceSpec runQuery(Connection con, DataLoader tr, String xml, QueryItem item, UserSession em, int parallel)
            throws GenericException {
        // Unlike runSheetQuery, this runs whenever the spec is non-null, whether or not it has
        // tables.
        DataSourceSpec qs = item.dataSourceSpec;
        if (qs != null) {
            qs.resolve(queryCache);
            DataLoader.executeSheet(con, tr, qs, item.sheetKey, item.tempKey, xml, em, variables, queryCache, parallel);
        }
        return qs;
    }

    /**
     * not gives the negated operator. For example, "NOTIN" with not gives "IN", and "GT" with not
     * gives "<=". Unknown names such as "NE" fall back to "=" or "<>". op must be non-null.
     */
    public static String comparisonOperator(String op, boolean not) {
        String bf;
        if (op.equals("EQUAL") || op.equals("EQ")) {
            bf = !not ? "=" : "<>";
        } else if (op.equals("LTE")) {
            bf = !not ? "<=" : ">";
        } else if (op.equals("LT")) {
            bf = !not ? "<" : ">=";
        } else if (op.equals("GTE")) {
            bf = !not ? ">=" : "<";
        } else if (op.equals("GT")) {
            bf = !not ? ">" : "<=";
        } else if (op.equals("BETWEEN")) {
            bf = !not ? "BETWEEN" : "NOT BETWEEN";
        } else if (op.equals("IN")) {
            bf = !not ? "IN" : "NOT IN";
        } else if (op.equals("NOTIN")) {
            bf = !not ? "NOT IN" : "IN";
        } else if (op.equals("LIKE")) {
            bf = !not ? "LIKE" : "NOT LIKE";
        } else if (op.equals("IS")) {
            bf = !not ? "IS" : "IS NOT";
        } else if (op.equals("EXISTS")) {
            bf = !not ? "EXISTS" : "NOT EXISTS";
        } else {
            bf = !not ? "=" : "<>";
        }
        return bf;
    }

    /**
     * Follows the OP_ constants 1 to 9. OP_OTHER and any other code give null.
     */
    public static String operatorSymbol(int opid) {
        String s = null;
        if (opid == 1) {
            s = "=";
        } else if (opid == 2) {
            s = ">=";
        } else if (opid == 3) {
            s = ">";
        } else if (opid == 4) {
            s = "<=";
        } else if (opid == 5) {
            s = "<";
        } else if (opid == 6) {
            s = "IN";
        } else if (opid == 7) {
            s = "LIKE";
        } else if (opid == 8) {
            s = "BETWEEN";
        } else if (opid == 9) {
            s = "NOT IN";
        }
        return s;
    }
}
