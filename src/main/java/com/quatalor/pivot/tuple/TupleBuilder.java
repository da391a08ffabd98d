/*
 * Turns a QueryResult's raw rows, given either as inline string arrays or as a delimited UTF-8
 * file, into SurveyItem cells and groups them into pivot blocks keyed by dimension, column and
 * measure labels. loadRows drives the main path: it stores the AnalysisPlan, builds the style maps
 * through initViews, classifies every source column, binds plan columns to cell positions, parses
 * each row, feeds it to addBlocks and finally links deferred hierarchy columns through buildTree.
 * buildResults must run after loadRows, because it reads the index arrays, groups, sharedCells,
 * sharedBlocks and style maps that loadRows fills, and wraps them in GridResult objects. prepare
 * is a separate path that loads column metadata and relation objects for the same model.
 */
package com.quatalor.pivot.tuple;

import com.quatalor.action.authorization.RequestHandler;
import com.quatalor.authorization.UserSession;
import com.quatalor.igc.meta.MetadataObject;
import com.quatalor.exceptions.GenericException;
import com.quatalor.model.ActionResult;
import com.quatalor.model.AggregateDef;
import com.quatalor.model.AnalysisPlan;
import com.quatalor.model.ColumnHeader;
import com.quatalor.model.ColumnInfo;
import com.quatalor.model.ColumnInfo2;
import com.quatalor.model.ColumnList;
import com.quatalor.igc.query.parser.ColumnSpec;
import com.quatalor.model.ComputedColumn;
import com.quatalor.model.ContainerItem;
import com.quatalor.model.FieldLinkRecord;
import com.quatalor.model.FilterCondition;
import com.quatalor.model.GridResult;
import com.quatalor.model.HighlightRule;
import com.quatalor.model.LinkFieldEntry;
import com.quatalor.model.PagingParams;
import com.quatalor.model.QueryResult;
import com.quatalor.model.RelationalModel;
import com.quatalor.model.ReportStyle;
import com.quatalor.model.StyleRequest;
import com.quatalor.rpc.igcServer;
import com.quatalor.utility.DelimitedTokenizer;
import com.quatalor.utility.CommonUtil;

import edu.emory.mathcs.backport.java.util.Collections;

import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TupleBuilder {
    private static final Logger LOG = LoggerFactory.getLogger(TupleBuilder.class);

    /**
     * Source of captions, separators, column lists and row data; release sets it to null, after
     * which loadRows returns null at once.
     */
    private QueryResult model;
    /**
     * Delimiter used to split file rows; prepare and loadRows both fall back to ";" when the model
     * gives null or an empty string.
     */
    private String separator;
    /**
     * Copied from the model in loadRows; offset is later handed to GridResult.populate.
     */
    public int rowLimit = -1;
    public int offset = -1;
    /**
     * One SurveyItem per column spec carrying its caption as text, rebuilt on every prepare and
     * loadRows call; loadRows also has a local list of parsed rows with the same name.
     */
    private List<SurveyItem> rows;

    /**
     * Kept in step with columnsByName through addColumn; a duplicate name stays twice in this list
     * but only the last one is kept in the map.
     */
    public List<ColumnInfo2> columns;
    private Map<String, ColumnInfo2> columnsByName;
    private RequestHandler source;
    private List<MetadataObject> relations;
    /**
     * Maps a source column position to "value" or "code": each listed position p is stored as
     * "value" and p-1 as "code", so the list "3,5" gives {3:value, 2:code, 5:value, 4:code}.
     */
    private Map<Integer, String> valueColumns;
    /**
     * Built like valueColumns but from the model's code column list; in loadRows the "code" slot
     * steps back one more place when the column just before is already taken by the value list.
     */
    private Map<Integer, String> codeColumns;
    private String title;

    public boolean skipEmpty = false;
    /**
     * When 2, initViews registers styles from each of the plan's report items instead of from the
     * plan's own dimension and measure lists.
     */
    private int mode = 0;
    public int headerRow = -1;
    /**
     * Copied from model.sorted and passed to GridResult.setDbPaging.
     */
    public boolean sorted = false;

    /**
     * Filter conditions keyed by their position in the list given to the constructor, starting at
     * 0.
     */
    private Map<Integer, FilterCondition> hierarchies;
    /**
     * Filled in loadRows from model.bindings as name to value; a later binding with the same name
     * replaces an earlier one.
     */
    public Map<String, String> properties = new HashMap<String, String>();
    /**
     * version is copied from the model only when hasValues is true; both end up in each
     * GridResult's cache fields.
     */
    public boolean hasValues = false;
    public long version = 0;
    private String rootValue;
    public final Map<String, Integer> tupleIndex;
    private final int index;
    public boolean flat;
    /**
     * Set when a column expands a row into nested levels during inline parsing; passed to
     * GridResult.configure.
     */
    private boolean hasNested = false;
    /**
     * Every row passed to addBlocks is appended here in call order, in flat and non-flat mode
     * alike.
     */
    private List<List<SurveyItem>> expanded;
    private String sourceName = null;
    /**
     * keyIndexes and valueIndexes hold cell positions looked up by column name in the tuple index,
     * while measureIndexes and totalIndexes hold each column's own position; all four are sized
     * and filled in loadRows before any row reaches addBlocks.
     */
    private int[] keyIndexes;
    private int[] valueIndexes;
    private int[] measureIndexes;
    private int[] totalIndexes;
    /**
     * The plan given to loadRows; initViews, addBlocks, buildTree and registerDimensions all read
     * its column lists.
     */
    private AnalysisPlan axis;
    /**
     * Running counter for assignDepth; it is never reset, so orders keep increasing across
     * buildTree calls on the same builder.
     */
    private int depth = 0;
    /**
     * Holds the map from the last buildTree call made by loadRows.
     */
    private Map<String, TreeNode> nodesByKey = null;
    /**
     * TupleGroup per measure key, used by addBlocks only when the plan has no cluster columns.
     */
    private final Map<String, TupleGroup> sharedCells = new HashMap<String, TupleGroup>();
    /**
     * TupleRow per row key; addBlocks uses it when there are no clusters and addBlocksFor always
     * writes here.
     */
    private final Map<String, TupleRow> sharedBlocks = new HashMap<String, TupleRow>();
    /**
     * One RowGroup per headerKey, the cluster labels joined with "#"; loadRows creates this map
     * only when the plan has cluster columns.
     */
    public Map<String, RowGroup> groups;
    /**
     * Position of the column whose name equals model.rowKey, or -1; totalColumnIndex does the same
     * for model.colKey, and the last matching spec wins.
     */
    private int columnIndex = -1;
    private int totalColumnIndex = -1;
    /**
     * Style templates from the selected view: allDimensions by item code from allItems, dimensions
     * from dimensionItems, and dimensionsByType from column and measure items after
     * registerDimension has normalised their codes.
     */
    private Map<String, StyleRequest> allDimensions;
    private Map<String, StyleRequest> dimensions;
    private Map<String, StyleRequest> dimensionsByType;
    /**
     * Final style per output key, built by registerDimensions and initDefaults and passed to
     * GridResult.populate.
     */
    private Map<String, StyleRequest> outputs;
    /**
     * The view's prefix, or null when it is empty; each result uses it as its default format.
     */
    private String prefix = null;
    /**
     * useApprox ends true only when the view enables it, names an approximation and gives a
     * threshold above zero.
     */
    private boolean useApprox = false;
    private double threshold = 0.6f;
    private ColumnList selectedView = null;
    /**
     * Points at the plan's own styles list, so items that registerColumn adds become part of the
     * plan.
     */
    private List<StyleRequest> viewItems;

    /**
     * Stores the inputs and creates empty collections; a null hierarchy list leaves the map empty,
     * otherwise entry i maps to key i. No rows or columns exist until prepare or loadRows runs.
     */
    public TupleBuilder(RequestHandler source, QueryResult value, String title, int mode, List<FilterCondition> hierarchies, int index) {
        this.index = index;
        this.source = source;
        this.title = title;
        model = value;
        rows = new ArrayList<SurveyItem>();
        tupleIndex = new HashMap<String, Integer>();

        columns = new ArrayList<ColumnInfo2>();
        columnsByName = new HashMap<String, ColumnInfo2>();
        this.mode = mode;

        expanded = new ArrayList<List<SurveyItem>>();
        this.hierarchies = new HashMap<Integer, FilterCondition>();
        if (hierarchies != null) {
            int length = hierarchies.size();
            for (int i = 0; i < length; i++) {
                this.hierarchies.put(i, hierarchies.get(i));
            }
        }
    }

    public List<SurveyItem> getRows() {
        return rows;
    }

    /**
     * Looks the column up by name only, so it finds only columns registered through addColumn.
     */
    public ColumnInfo2 findColumnOf(ColumnInfo2 column) {
        ColumnInfo2 value = null;
        return findColumn(column.name);
    }

    /**
     * Returns null for a null key and for any name that was never added.
     */
    public ColumnInfo2 findColumn(String key) {
        if (key == null) {
            return null;
        }

        ColumnInfo2 info = null;
        if (columnsByName.containsKey(key)) {
            info = columnsByName.get(key);
        }

        return info;
    }

    public void setSeparator(String val) {
        separator = val;
    }

    public int computeIndex(int[] indexes, FilterCondition c) {
        return 0;
    }

    /**
     * An unset root value reads as the empty string, so callers never see null.
     */
    public String getRootValue() {
        return rootValue == null ? "" : rootValue;
    }

    /**
     * Walks the c1 and then the c2 condition trees through loadChildren; either may be null and is
     * then skipped.
     */
    public void loadHierarchies(Connection conn, UserSession session, RequestHandler source, FilterCondition c1, FilterCondition c2, FilterCondition c3) throws GenericException {
        if (c1 != null) {
            loadChildren(conn, session, source, c1);
        }

        if (c2 != null) {
            loadChildren(conn, session, source, c2);
        }
    }

    /**
     * Recurses depth first, descending only into children whose nodeType is 2; other children are
     * not visited further.
     */
    private void loadChildren(Connection conn, UserSession session, RequestHandler source, FilterCondition c1) throws GenericException {
        List children = c1.getChildren();
        int length = children.size();
        for (int i = 0; i < length; i++) {
            FilterCondition c = (FilterCondition) children.get(i);
            if (c.nodeType == 2) {
                loadChildren(conn, session, source, c);
            }
        }
    }

    /**
     * Rebuilds the caption rows, separator, value and code column maps and the column registry
     * from the model, loading each column's metadata by name, then resolves each relation uid. On
     * the first relation that cannot be found it returns status "400" with that uid as detail, and
     * the relations list keeps only the entries resolved before it.
     */
    public ActionResult prepare(Connection conn, UserSession session) throws GenericException {
        ActionResult response = new ActionResult();

        rows = new ArrayList<SurveyItem>();
        String caption = null;

        separator = model.separator;
        if (separator == null || (separator != null && separator.isEmpty())) {
            separator = ";";
        }

        String keyColumns = model.valueColumnList;
        valueColumns = new HashMap<Integer, String>();
        codeColumns = new HashMap<Integer, String>();
        // This local hides the codeColumns field, so the field is written through this.codeColumns
        // below.
        String codeColumns = model.codeColumnList;

        if (codeColumns == null) {
            codeColumns = "";
        }

        // Each comma-separated entry goes through Integer.parseInt, so an entry with spaces or
        // letters throws NumberFormatException. Entries are applied in order and may overwrite one
        // another: "3,4" first sets 3 to value and 2 to code, then 4 to value and 3 to code, so
        // position 3 ends as "code".
        if (keyColumns != null && !keyColumns.isEmpty()) {
            final String[] istr = keyColumns.split(",");

            for (int index = 0; index < istr.length; index++) {
                valueColumns.put(Integer.parseInt(istr[index]), "value");
                valueColumns.put(Integer.parseInt(istr[index]) - 1, "code");
            }
        }

        if (codeColumns != null && !codeColumns.isEmpty()) {
            final String[] istr = codeColumns.split(",");

            for (int index = 0; index < istr.length; index++) {
                this.codeColumns.put(Integer.parseInt(istr[index]), "value");
                this.codeColumns.put(Integer.parseInt(istr[index]) - 1, "code");
            }
        }

        columns = new ArrayList<ColumnInfo2>();
        columnsByName = new HashMap<String, ColumnInfo2>();
        // Each column spec yields a depth-1 caption row and a ColumnInfo2 loaded at level 3 from
        // its metadata; the ColumnInfo2 takes the caption as header text and records the spec
        // position i in its index list.
        int length = model.columnSpecs.size();
        for (int i = 0; i < length; i++) {
            ColumnSpec column = model.columnSpecs.get(i);
            SurveyItem val = new SurveyItem();
            val.text = column.caption;
            val.depth = 1;
            rows.add(val);
            MetadataObject object = source.findMetadata(conn, session, column.name, false);
            ColumnInfo2 info = (ColumnInfo2) source.loadObject(conn, session, object, 3);
            object.fillContent(conn, session, source, info);

            info.headerText = val.text;
            info.indexList.add(i);

            addColumn(info);
        }

        // Relations are resolved in model order; each found object is renamed to its record's name
        // before being kept.
        relations = new ArrayList<MetadataObject>();
        if (model.relations != null) {
            length = model.relations.size();
            for (int i = 0; i < length; i++) {
                FieldLinkRecord record = model.relations.get(i);
                String content = record.uid;
                MetadataObject object = source.findMetadata(conn, session, content, false);
                if (object == null) {
                    response.status = Integer.toString(400);
                    response.detail = content;
                    return response;
                }
                object.name = record.name;

                relations.add(object);
            }
        }

        return response;
    }

    /**
     * Adds to the list and the name map together, so findColumn sees every added column; a
     * repeated name replaces the map entry only.
     */
    public void addColumn(ColumnInfo2 column) {
        columns.add(column);
        columnsByName.put(column.name, column);
    }

    /**
     * Builds a parent/child tree over rows: a row's node key is the label in the relation's target
     * cell, and its parent key is the label in the root cell, with "!empty!" standing in for a
     * missing label. When merge is false, parents that occur in no row are pulled from
     * relation.findNode and added as extra rows, which are also appended to the caller's list.
     * Afterwards each row's target cell receives its tree level, its parent's cell and its sort
     * order.
     */
    public Map<String, TreeNode> buildTree(LinkFieldEntry relation, List<List<SurveyItem>> rows, boolean merge) {
        final Map<String, TreeNode> val = new HashMap<String, TreeNode>();
        final int rootIndex = relation.rootColumn.position;
        final int targetIndex = relation.position;
        final int parentIndex = relation.parentColumn != null ? relation.parentColumn.position : -1;
        int length = rows.size();
        for (int i = 0; i < length; i++) {
            final List<SurveyItem> columns = rows.get(i);
            final SurveyItem tuple = columns.get(targetIndex);
            SurveyItem parent = parentIndex > -1 ? columns.get(parentIndex) : null;
            // Node keys come from labels, so two rows with the same target label give one map
            // entry, the later row's node replacing the earlier.
            final TreeNode node = new TreeNode(tuple.label != null && (tuple.label != null && !tuple.label.isEmpty()) ? tuple.label : "!empty!", tuple, rows.get(i));
            val.put(node.key, node);
            if (parent != null) {
                // With a parent column configured, the target cell's text is overwritten by the
                // parent cell's label.
                tuple.text = parent.label;
            }
        }

        if (!merge) {
            final Iterator<String> it = val.keySet().iterator();
            // Synthesised nodes are collected and only put into the map after the loop, because
            // adding to val while iterating its key set would throw
            // ConcurrentModificationException.
            final List<TreeNode> collected = new ArrayList<TreeNode>();
            final Set<String> keys = new HashSet<String>();
            while (it.hasNext()) {
                final TreeNode current = val.get(it.next());
                if (current.rowCells == null) {
                    continue;
                }

                SurveyItem _item = current.rowCells.get(rootIndex);
                String collapsed = _item.label != null && (_item.label != null && !_item.label.isEmpty()) ? _item.label : "!empty!";
                if ((relation.linkMode == 0 && collapsed.equals("!empty!")) || (relation.linkMode == 1)) {
                    // nothing to resolve for these link modes
                } else {
                    // A parent that is already a node, or already synthesised in this pass, needs
                    // no copy.
                    if (val.containsKey(collapsed)) {
                        continue;
                    } else if (keys.contains(collapsed)) {
                        continue;
                    }

                    TreeNode found = null;
                    found = relation.findNode(collapsed);
                    if (found != null) {
                        // Walks from the found node up through its ancestors; ancestors without
                        // row cells are passed over, and each remaining ancestor is keyed by the
                        // label of its first cell and copied at most once per call.
                        TreeNode it0 = found;
                        while (it0 != null) {
                            if (it0.rowCells == null) {
                                it0 = it0.parent;
                                continue;
                            }

                            _item = it0.rowCells.get(0);
                            collapsed = _item.label != null && (_item.label != null && !_item.label.isEmpty()) ? _item.label : "!empty!";

                            if (keys.contains(collapsed)) {
                                it0 = it0.parent;
                                continue;
                            }

                            // The copy starts as the current row with every label and text
                            // blanked, then the ancestor's cells overwrite it from the relation's
                            // position on; with position 2 and a three-cell ancestor, cells 2, 3
                            // and 4 are filled.
                            final List<SurveyItem> childCells = current.rowCells;
                            final List<SurveyItem> cloneCells = new ArrayList<SurveyItem>();
                            int length1 = childCells.size();
                            for (int i = 0; i < length1; i++) {
                                final SurveyItem null1 = SurveyItem.copy(childCells.get(i));
                                null1.label = null;
                                null1.text = null;
                                cloneCells.add(null1);
                            }

                            int length2 = it0.rowCells.size();
                            for (int j = 0; j < length2; j++) {
                                final SurveyItem source = it0.rowCells.get(j);
                                final SurveyItem target = cloneCells.get(relation.position + j);
                                target.label = source.label;
                                target.text = source.text;
                            }

                            // Appending here makes the linking loop below, which reads rows.size()
                            // afterwards, handle synthesised rows as well.
                            rows.add(cloneCells);
                            final SurveyItem cloneTuple = cloneCells.get(relation.position);
                            final TreeNode cloneNode = new TreeNode(collapsed, cloneTuple, cloneCells);
                            keys.add(cloneNode.key);
                            collected.add(cloneNode);
                            it0 = it0.parent;
                        }
                    }
                }
            }

            // Synthesised rows enter the pivot blocks too, each with its position in collected (0,
            // 1, ...) as set index.
            final int headerRows = this.axis.getRowOrientation();
            final int headerCols = this.axis.getRowCount();
            length = collected.size();
            for (int i = 0; i < length; i++) {
                final TreeNode current = collected.get(i);
                val.put(current.key, current);
                addBlocks(current.rowCells, headerRows, headerCols, i);
            }
        }

        // Artificial top node with no cell or row; it receives the first order value from
        // assignDepth.
        final TreeNode root = new TreeNode("root", null, null);
        int length1 = rows.size();
        for (int j = 0; j < length1; j++) {
            final List<SurveyItem> columns = rows.get(j);
            final SurveyItem targetTuple = columns.get(targetIndex);
            final SurveyItem rootTuple = columns.get(rootIndex);
            final String targetValue = targetTuple.label != null && (targetTuple.label != null && !targetTuple.label.isEmpty()) ? targetTuple.label : "!empty!";
            final String rootValue = rootTuple.label != null && (rootTuple.label != null && !rootTuple.label.isEmpty()) ? rootTuple.label : "!empty!";
            final TreeNode current = val.get(targetValue);
            TreeNode found = null;
            // A row becomes top-level when linkMode is 0 and its root cell is empty, or when
            // linkMode is 1 and the row points at itself; otherwise its parent must be a node
            // keyed by the root label. When no such node exists the row is logged and stays
            // outside the tree, keeping level 0 and order 0.
            if ((relation.linkMode == 0 && rootValue.equals("!empty!"))) {
                found = root;
            } else if (relation.linkMode == 1 && rootValue.equals(targetValue)) {
                found = root;
            } else if (val.containsKey(rootValue)) {
                found = val.get(rootValue);
            }

            if (found == null) {
                LOG.error("parent {} : not defined!", rootValue);
                continue;
            }

            // Only the first row for a given target label attaches its node; later rows with the
            // same label are logged and skipped.
            if (current.parent != null) {
                LOG.error("parent already processed {}: {}", targetValue, rootValue);
                continue;
            }

            current.parent = found;
            found.children.add(current);
        }

        // Numbers the whole tree in preorder starting from the root at level 0, sorting each child
        // list first.
        assignDepth(relation, root, 0);

        int length2 = rows.size();
        // Target cells are handed to the relation through addRow only when merge is false and the
        // relation keeps rows.
        final boolean link = relation.isKeepRows();
        for (int i = 0; i < length2; i++) {
            final SurveyItem tuple = rows.get(i).get(targetIndex);
            final String targetValue = tuple.label != null && (tuple.label != null && !tuple.label.isEmpty()) ? tuple.label : "!empty!";
            if (val.containsKey(targetValue)) {
                final TreeNode current = val.get(targetValue);
                // parentIndex receives the tree depth and source the parent's cell; top-level
                // nodes get a null source because the root carries no cell.
                tuple.parentIndex = current.level;
                tuple.source = current.parent != null ? current.parent.tuple : null;
                tuple.sortOrder = current.order;
                if (!merge && link) {
                    relation.addRow(tuple);
                }
            }
        }

        return val;
    }

    /**
     * Assigns level and a preorder sequence number: the node takes the next counter value, its
     * children are sorted in place with TupleOrder and then numbered recursively. With a root and
     * sorted children A (child C) and B, the orders are root 0, A 1, C 2, B 3. Recursion depth
     * equals tree depth.
     */
    private void assignDepth(LinkFieldEntry column, TreeNode tree, int level) {
        tree.level = level;
        tree.order = this.depth++;
        final TupleOrder order = new TupleOrder(column);
        Collections.sort(tree.children, order);
        final int length = tree.children.size();
        for (int i = 0; i < length; i++) {
            final TreeNode node = tree.children.get(i);
            assignDepth(column, node, level + 1);
        }
    }

    /**
     * Records a row in expanded and, outside flat mode, files it into pivot blocks. Keys join cell
     * labels with "#": cluster cells give headerKey and, from their texts, indexColumnKey, main
     * dimensions give key, and column dimensions give valueKey. Labels "A" and "B" give "A#B#",
     * and a null label contributes "null#" through string concatenation.
     */
    private void addBlocks(List<SurveyItem> rowCells, int headerRows, int headerCols, int setIndex) {
        if (flat) {
            expanded.add(rowCells);
        } else {
            expanded.add(rowCells);

            String key = "";
            String indexColumnKey = "";
            String headerKey = "";
            String valueKey = "";
            String[] cluster = new String[this.totalIndexes.length];
            String[] names = new String[this.totalIndexes.length];
            for (int j = 0; j < this.totalIndexes.length; j++) {
                final SurveyItem item = rowCells.get(this.totalIndexes[j]);
                headerKey += item.label + "#";
                indexColumnKey += item.text + "#";
                cluster[j] = item.label;
                names[j] = item.text;
            }
            for (int j = 0; j < this.keyIndexes.length; j++) {
                final SurveyItem item = rowCells.get(this.keyIndexes[j]);
                key += item.label + "#";
            }
            for (int j = 0; j < this.valueIndexes.length; j++) {
                final SurveyItem item = rowCells.get(this.valueIndexes[j]);
                valueKey += item.label + "#";
            }

            // At least one pass is made even without measures, and measureIndex then stays -1.
            final int mCounter = this.measureIndexes.length > 0 ? this.measureIndexes.length : 1;
            // Row blocks start after the column-dimension cells, plus one slot for a measure label
            // when measures are laid out as rows; with 2 column dimensions, any measures and
            // headerRows 0, startIndex is 3 and the label sits in cell 2.
            int startIndex = this.valueIndexes.length + (headerRows == 0 && this.measureIndexes.length > 0 ? 1 : 0);
            int rowIndex = 0;
            final List<ColumnInfo2> measures = this.axis.getCellsMeasures();
            for (int j = 0; j < mCounter; j++) {
                int measureIndex = -1;
                String mVal = valueKey;
                String mKey = key;
                final List<AggregateDef> aggregates = new ArrayList<AggregateDef>();
                if (this.measureIndexes.length > 0) {
                    measureIndex = this.measureIndexes[j];

                    // With headerRows 0 each measure becomes its own set of rows: its ordinal and
                    // position are appended to the row key and its aggregates add extra sub-rows.
                    // Otherwise the measure position goes into the cell key, so "X#" with ordinal
                    // 1 and position 7 becomes "X#1#7#" in the first case.
                    if (headerRows == 0) {
                        mVal += j + "#" + measureIndex + "#";
                        final List<AggregateDef> list = measures.get(j).getAggregates();
                        if (list != null) {
                            final int length = list.size();
                            for (int i = 0; i < length; i++) {
                                aggregates.add(list.get(i));
                            }
                        }
                    } else {
                        mKey += measureIndex + "#";
                    }
                }

                // Clustered plans get one RowGroup per distinct headerKey, created on first sight;
                // this relies on loadRows creating groups whenever totalIndexes is non-empty.
                RowGroup group = null;
                if (this.totalIndexes.length > 0) {
                    if (groups.containsKey(headerKey)) {
                        group = groups.get(headerKey);
                    } else {
                        group = new RowGroup(headerKey, indexColumnKey, cluster, names);
                        groups.put(headerKey, group);
                    }
                }

                // The TupleGroup for this cell key lives in the row's group when clusters exist,
                // otherwise in sharedCells, and is created only once per key.
                TupleGroup mItem = null;
                if (group != null) {
                    if (!group.cellsByKey.containsKey(mKey)) {
                        mItem = new TupleGroup(j, measureIndex, mKey);
                        group.cellsByKey.put(mKey, mItem);
                    } else {
                        mItem = group.cellsByKey.get(mKey);
                    }
                } else {
                    if (!sharedCells.containsKey(mKey)) {
                        mItem = new TupleGroup(j, measureIndex, mKey);
                        sharedCells.put(mKey, mItem);
                    } else {
                        mItem = sharedCells.get(mKey);
                    }
                }

                // One base row plus one row per aggregate; aggregates are only gathered when
                // headerRows is 0, so other layouts make a single pass. The row key is mVal, "#",
                // then the sub-row number, or "0" when headerRows is 1: "X#1#7#" with i = 2 gives
                // "X#1#7##2".
                int subCount = Math.max(1, aggregates.size() + 1);
                for (int i = 0; i < subCount; i++) {
                    String mKey2 = mVal + "#";
                    if (headerRows == 1) {
                        mKey2 += "0";
                    } else {
                        mKey2 += "" + i;
                    }
                    final Map<String, TupleRow> rowCache = group != null ? group.rowsByKey : sharedBlocks;
                    TupleRow mRowItem = null;
                    if (!rowCache.containsKey(mKey2)) {
                        // A TupleRow is created only for an unseen key and takes copies of the
                        // column-dimension cells; rowIndex counts rows created during this call
                        // only and restarts at 0 on the next call.
                        mRowItem = new TupleRow(startIndex, i > 0 ? aggregates.get(i - 1) : null, measureIndex, j, rowIndex++);
                        int length = this.valueIndexes.length;
                        for (int h = 0; h < length; h++) {
                            final SurveyItem current = rowCells.get(this.valueIndexes[h]);
                            mRowItem.setCell(h, current);
                        }
                        // The label slot before startIndex names the measure on the base row and
                        // the aggregate on each aggregate row.
                        if (headerRows == 0 && this.measureIndexes.length > 0) {
                            if (i == 0) {
                                SurveyItem mTuple = new SurveyItem();
                                mTuple.level = measureIndex;
                                mTuple.label = measures.get(j).headerText;
                                mRowItem.setCell(startIndex - 1, mTuple);
                            } else {
                                final SurveyItem mTuple = new SurveyItem();
                                mTuple.level = measureIndex;
                                mTuple.label = aggregates.get(i - 1).name;
                                mRowItem.setCell(startIndex - 1, mTuple);
                            }
                        }
                        rowCache.put(mKey2, mRowItem);
                    }

                    // Every row registers its set index with the cell group for each sub-row key,
                    // whether or not that TupleRow was new.
                    mItem.register(mKey2, setIndex);
                }
            }
        }
    }

    /**
     * Variant of addBlocks for aggregate holder rows: keys use only column-dimension labels plus,
     * with headerRows 0, the measure position, every row goes into sharedBlocks rather than a
     * cluster group, and no TupleGroup registration occurs. A newly created TupleRow is attached
     * to the aggregate and set index; an existing key is left as it was. In flat mode nothing
     * happens.
     */
    private void addBlocksFor(List<SurveyItem> rowCells, int headerRows, int headerCols, AggregateDef aggregate, int setIndex) {
        if (flat) {
        } else {
            String mKey = "";
            for (int j = 0, max = this.valueIndexes.length; j < max; j++) {
                mKey = mKey + rowCells.get(this.valueIndexes[j]).label + "#";
            }

            final int mCounter = this.measureIndexes.length > 0 ? this.measureIndexes.length : 1;
            int startIndex = this.valueIndexes.length + (headerRows == 0 && this.measureIndexes.length > 0 ? 1 : 0);
            int rowIndex = 0;

            final List<ColumnInfo2> measures = this.axis.getCellsMeasures();
            String mKey2 = "";
            for (int j = 0; j < mCounter; j++) {
                int measureIndex = -1;
                final ColumnInfo2 measure = this.measureIndexes.length > 0 ? measures.get(j) : null;
                String mKey0 = mKey;
                final List<AggregateDef> aggregates = new ArrayList<AggregateDef>();
                if (this.measureIndexes.length > 0) {
                    measureIndex = this.measureIndexes[j];
                    if (headerRows == 0) {
                        // Unlike addBlocks, only the measure position is appended here, not its
                        // ordinal, so "East#Sub#" with position 7 and sub-row 0 gives the key
                        // "East#Sub#7##0".
                        mKey0 = mKey0 + this.measureIndexes[j] + "#";
                        final List<AggregateDef> list = measure.getAggregates();
                        if (list != null) {
                            final int length = list.size();
                            for (int i = 0; i < length; i++) {
                                aggregates.add(list.get(i));
                            }
                        }
                    }
                }

                int subCount = Math.max(1, aggregates.size() + 1);
                for (int i = 0; i < subCount; i++) {
                    mKey2 = mKey0 + "#";
                    if (headerRows == 1) {
                        mKey2 += "0";
                    } else {
                        mKey2 += "" + i;
                    }

                    TupleRow mRowItem = null;
                    if (!sharedBlocks.containsKey(mKey2)) {
                        mRowItem = new TupleRow(startIndex, i > 0 ? aggregates.get(i - 1) : null, measureIndex, j, rowIndex++);
                        mRowItem.attach(aggregate, setIndex);

                        for (int h = 0; h < valueIndexes.length; h++) {
                            final SurveyItem current = rowCells.get(valueIndexes[h]);
                            mRowItem.setCell(h, current);
                        }

                        if (headerRows == 0 && this.measureIndexes.length > 0) {
                            if (i == 0) {
                                SurveyItem mTuple = new SurveyItem();
                                mTuple.level = measureIndex;
                                mTuple.label = measure.headerText;
                                mRowItem.setCell(startIndex - 1, mTuple);
                            } else {
                                SurveyItem mTuple = new SurveyItem();
                                mTuple.level = measureIndex;
                                mTuple.label = aggregates.get(i - 1).name;
                                mRowItem.setCell(startIndex - 1, mTuple);
                            }
                        }
                        sharedBlocks.put(mKey2, mRowItem);
                    }
                }
            }
        }
    }

    /**
     * Resolves a RelationalModel for highlight rules and wraps the pivot state built by loadRows
     * in GridResult objects. The cube object's uid is preferred, then the container's first
     * relation; objects whose metaType is 40 are not loaded. Any failure is logged and leaves doc
     * null, and the connection is released in finally. Clustered plans yield one result per
     * RowGroup, in HashMap iteration order; otherwise a single result comes from the shared maps.
     */
    public List<GridResult> buildResults(UserSession session, RequestHandler source, String viewName, ContainerItem container, AnalysisPlan plan, List<String> drillColumns, List<ColumnHeader> headers, PagingParams paging) throws GenericException {
        final List<GridResult> results = new ArrayList<GridResult>();

        Connection conn = null;
        RelationalModel doc = null;
        try {
            conn = source.server.connectionManager.getConnection("IGCBASE");
            String content = null;
            final FieldLinkRecord link = plan.getCubeObject();
            final List<FieldLinkRecord> relations = container.getRelations();
            if (link != null) {
                content = link.uid;
            } else if (relations != null && !relations.isEmpty()) {
                content = relations.get(0).uid;
            }

            if (content != null) {
                final MetadataObject m = source.findMetadata(conn, session, content, false);
                if (m.metaType != 40) {
                    doc = (RelationalModel) source.loadObject(conn, session, m, 3);
                }
            }
        } catch (Exception x) {
            LOG.error("error on get relational model", x);
        } finally {
            source.server.connectionManager.releaseConnection("IGCBASE", conn, 1);
            conn = null;
        }

        if (totalIndexes.length > 0) {
            for (String key : groups.keySet()) {
                final RowGroup group = groups.get(key);
                final GridResult result = new GridResult();
                result.setTableData(group.tableData);
                result.setStyleList(group.styleList);

                result.configure(flat, hasNested, expanded, nodesByKey, keyIndexes, group.cellsByKey, group.rowsByKey, selectedView);
                // Only rules with a column, a data type and a column key are used. Each one takes
                // its style from the first of dimensions, dimensionsByType or allDimensions that
                // holds its key, and is then grouped by data type. The same rule objects are
                // restyled for every group.
                final Map<String, List<HighlightRule>> cRules2 = new HashMap<String, List<HighlightRule>>();
                if (doc != null && doc.getHighlights() != null) {
                    for (int k = 0, len = doc.getHighlights().size(); k < len; k++) {
                        final HighlightRule rr = doc.getHighlights().get(k);
                        if (rr != null && rr.column != null && rr.column.getDataType() != null && rr.columnKey != null) {
                            if (dimensions != null && dimensions.containsKey(rr.columnKey)) {
                                final StyleRequest _template = dimensions.get(rr.columnKey);
                                rr.applyStyle(_template);
                            } else if (dimensionsByType != null && dimensionsByType.containsKey(rr.columnKey)) {
                                final StyleRequest _template = dimensionsByType.get(rr.columnKey);
                                rr.applyStyle(_template);
                            } else if (allDimensions != null && allDimensions.containsKey(rr.columnKey)) {
                                final StyleRequest _template = allDimensions.get(rr.columnKey);
                                rr.applyStyle(_template);
                            }

                            if (cRules2.containsKey(rr.column.getDataType())) {
                                cRules2.get(rr.column.getDataType()).add(rr);
                            } else {
                                final List<HighlightRule> list0 = new ArrayList<HighlightRule>();
                                list0.add(rr);
                                cRules2.put(rr.column.getDataType(), list0);
                            }
                        }
                    }
                }
                // populate receives the final styles from outputs and the offset copied from the
                // model.
                result.populate(session, source, viewName, plan, drillColumns, headers, cRules2, this.outputs, paging, this.offset);
                result.getStyles().defaultFormat = prefix;
                result.cache = hasValues;
                // Both cache times take the model version, which stays 0 unless the model reported
                // values.
                result.cacheTime = result.userCacheTime = version;
                result.setDbPaging(this.sorted);
                results.add(result);
            }
        } else {
            // Without clusters a single result shares sharedCells and sharedBlocks; its highlight
            // rules are gathered exactly as in the clustered branch.
            final GridResult result = new GridResult();
            result.configure(flat, hasNested, expanded, nodesByKey, keyIndexes, sharedCells, sharedBlocks, selectedView);
            final Map<String, List<HighlightRule>> cRules = new HashMap<String, List<HighlightRule>>();
            if (doc != null && doc.getHighlights() != null) {
                final List<HighlightRule> list = doc.getHighlights();
                for (int k = 0, len = list.size(); k < len; k++) {
                    final HighlightRule rr = list.get(k);
                    if (rr != null && rr.column != null && rr.column.getDataType() != null && rr.columnKey != null) {
                        if (dimensions != null && dimensions.containsKey(rr.columnKey)) {
                            final StyleRequest _template = dimensions.get(rr.columnKey);
                            rr.applyStyle(_template);
                        } else if (dimensionsByType != null && dimensionsByType.containsKey(rr.columnKey)) {
                            final StyleRequest _template = dimensionsByType.get(rr.columnKey);
                            rr.applyStyle(_template);
                        } else if (allDimensions != null && allDimensions.containsKey(rr.columnKey)) {
                            final StyleRequest _template = allDimensions.get(rr.columnKey);
                            rr.applyStyle(_template);
                        }

                        if (cRules.containsKey(rr.column.getDataType())) {
                            cRules.get(rr.column.getDataType()).add(rr);
                        } else {
                            final List<HighlightRule> list0 = new ArrayList<HighlightRule>();
                            list0.add(rr);
                            cRules.put(rr.column.getDataType(), list0);
                        }
                    }
                }
            }
            result.populate(session, source, viewName, plan, drillColumns, headers, cRules, this.outputs, paging, this.offset);
            result.getStyles().defaultFormat = prefix;
            result.cache = hasValues;
            result.cacheTime = result.userCacheTime = version;
            result.setDbPaging(this.sorted);
            results.add(result);
        }

        return results;
    }

    /**
     * The copy is built from the same source, model, title, mode and index with an empty hierarchy
     * list; only the rows list is copied, as a new list holding the same SurveyItem objects.
     * Columns, groups, style maps and index arrays start empty or unset in the copy.
     */
    @Override
    public TupleBuilder clone() {
        List<FilterCondition> hh = new ArrayList<FilterCondition>();
        TupleBuilder result = new TupleBuilder(source, model, title, mode, hh, index);

        List<SurveyItem> rrc = new ArrayList<SurveyItem>();
        rrc.addAll(rows);
        result.rows = rrc;

        return result;
    }

    /**
     * After this, loadRows returns null because the model is gone.
     */
    public void release() {
        model = null;
        separator = null;
        rows = null;
        groups = null;
    }

    /**
     * Resets the four style maps and picks the named view, or the first view when the name is
     * empty or not found; the view's dimension, column and measure items fill the maps. It then
     * indexes the plan's existing styles, registers every plan column, or those of each report
     * item in mode 2, and builds outputs through registerDimensions and initDefaults.
     */
    private void initViews(ReportStyle style, String viewName) throws GenericException {
        allDimensions = new HashMap<String, StyleRequest>();
        dimensions = new HashMap<String, StyleRequest>();
        dimensionsByType = new HashMap<String, StyleRequest>();
        outputs = new HashMap<String, StyleRequest>();

        if (style != null) {
            ColumnList view = null;
            if (viewName == null || viewName.isEmpty()) {
            } else {
                for (int i = 0, len = style.views.size(); i < len; i++) {
                    if (style.views.get(i).name.equals(viewName)) {
                        view = style.views.get(i);
                        break;
                    }
                }
            }

            if (view == null) {
                view = style.views.get(0);
            }
            selectedView = view;

            if (view != null) {
                prefix = view.prefix;
                // Prefix is normalised so an empty string becomes null.
                prefix = prefix != null && !prefix.isEmpty() ? prefix : null;
                this.useApprox = view.approx;
                if (this.useApprox) {
                    String approxName = view.approxName;
                    this.threshold = view.approxThreshold;
                    // Approximation stays on only with a non-empty approxName and a positive
                    // threshold; a threshold of 0 turns it off.
                    this.useApprox = approxName != null && !approxName.isEmpty() && (this.threshold > 0.0f);
                }
                if (view.extras == null || view.extras.isEmpty()) {

                } else {

                }
            }

            registerView(view, true);
        }

        final Map<String, String> cViews = new HashMap<String, String>();
        if (axis.styles == null) {
            axis.styles = new ArrayList<StyleRequest>();
        }
        viewItems = axis.styles;
        final Map<String, StyleRequest> aItems = new HashMap<String, StyleRequest>();
        for (int i = 0, length = viewItems.size(); i < length; i++) {
            final StyleRequest _item = viewItems.get(i);
            // Existing plan styles are indexed by field name, field index and optional formula, so
            // "amount", 2 and "sum" give "amount_2_sum".
            String redirectKey = _item.fieldName + "_" + _item.fieldIndex;
            if (_item.formula != null && !_item.formula.isEmpty()) {
                redirectKey += "_" + _item.formula;
            }
            aItems.put(redirectKey, _item);
        }

        String _defaultStyle = null;
        // In mode 2 measures get "FormulaColumn" as their aggregate style, while the plain plan
        // path below uses "Formula".
        if (mode == 2 && axis.getReportItems() != null && !axis.getReportItems().isEmpty()) {
            final List<AnalysisPlan> subPlans = axis.getReportItems();
            for (int i = 0, len = subPlans.size(); i < len; i++) {
                final AnalysisPlan subPlan = subPlans.get(i);
                List<ColumnInfo2> columns = subPlan.getCellsMain();
                for (int j = 0, cnt = columns.size(); j < cnt; j++) {
                    ColumnInfo2 column = columns.get(j);
                    registerColumn(column, cViews, aItems, viewItems, "Dimension", "Formula");
                }

                columns = subPlan.getCellsCols();
                for (int j = 0, cnt = columns.size(); j < cnt; j++) {
                    final ColumnInfo2 column = columns.get(j);
                    registerColumn(column, cViews, aItems, viewItems, "DimensionColumn", "FormulaColumn");
                }

                columns = subPlan.getCellsMeasures();
                for (int j = 0, cnt = columns.size(); j < cnt; j++) {
                    final ColumnInfo2 column = columns.get(j);
                    registerColumn(column, cViews, aItems, viewItems, "Measure", "FormulaColumn");
                }
            }
        } else {
            List<ColumnInfo2> columns = axis.getCellsMain();
            for (int i = 0, len = columns.size(); i < len; i++) {
                final ColumnInfo2 column = columns.get(i);
                registerColumn(column, cViews, aItems, viewItems, "Dimension", "Formula");
            }

            columns = axis.getCellsCols();
            for (int i = 0, len = columns.size(); i < len; i++) {
                final ColumnInfo2 column = columns.get(i);
                registerColumn(column, cViews, aItems, viewItems, "DimensionColumn", "FormulaColumn");
            }

            columns = axis.getCellsMeasures();
            for (int i = 0, len = columns.size(); i < len; i++) {
                final ColumnInfo2 column = columns.get(i);
                registerColumn(column, cViews, aItems, viewItems, "Measure", "Formula");
            }

            if (axis.getCellsClusters() != null && !axis.getCellsClusters().isEmpty()) {
                // Cluster and line-number entries map the key to itself, so registerDimensions
                // looks their style up under the same name.
                cViews.put("cluster_data", "cluster_data");
            }
        }

        if (axis.lineNumbers) {
            cViews.put("LineNumber_title", "LineNumber_title");
            cViews.put("LineNumber_data", "LineNumber_data");
        }

        if (axis.styles == null) {
            axis.styles = new ArrayList<StyleRequest>();
        }

        // registerDimensions must run before initDefaults, because registerFormulas reads the
        // styles that registerDimensions has set on the plan's columns.
        registerDimensions(viewItems, cViews);

        initDefaults();
    }

    /**
     * Registers a plan column under name_suffix and every aggregate under
     * name_suffix_aggregateSuffix, recording the chosen style name in cViews. A new dimension
     * entry prefers the column's display override, then "Dimension Date", "Dimension Numeric" or
     * "Dimension String" when the column type fits and the view defines that style, and finally
     * the given default. New entries are also appended to the plan's style list.
     */
    private void registerColumn(ColumnInfo2 column, Map<String, String> cViews, Map<String, StyleRequest> aItems, List<StyleRequest> baseItems, String _defaultStyle, String _defaultAggr) {
        String redirectKey = column.name + "_" + column.suffix;
        if (!aItems.containsKey(redirectKey)) {
            final StyleRequest _item = new StyleRequest();
            _item.code = redirectKey;
            _item.header = new ColumnInfo();
            _item.header.headerName = _item.code + "_header";
            _item.data = new ColumnInfo();
            _item.data.headerName = _item.code + "_data";
            if (column.displayOverride != null && !column.displayOverride.isEmpty()) {
                _item.styleName = column.displayOverride;
            } else {
                if (_defaultStyle != null && (_defaultStyle.equals("Dimension") || _defaultStyle.equals("DimensionColumn"))) {
                    if (column.isDate() && dimensions.containsKey("Dimension Date")) {
                        _item.styleName = "Dimension Date";
                    } else if (column.isNumeric() && dimensions.containsKey("Dimension Numeric")) {
                        _item.styleName = "Dimension Numeric";
                    } else if (dimensions.containsKey("Dimension String")) {
                        _item.styleName = "Dimension String";
                    } else {
                        _item.styleName = _defaultStyle;
                    }
                } else {
                    _item.styleName = _defaultStyle;
                }
            }
            baseItems.add(_item);

            aItems.put(redirectKey, _item);
            cViews.put(redirectKey, _item.styleName);
        } else {
            final StyleRequest _item = aItems.get(redirectKey);
            String _ds = _item.styleName;

            if (column.displayOverride != null && !column.displayOverride.isEmpty()) {
                _ds = column.displayOverride;
            }

            if (_ds != null && !_ds.isEmpty()) {
                // An existing entry keeps its style name unless it is one of the two generic
                // dimension names and the default is too; an item styled "Dimension" registered as
                // a column thus becomes "DimensionColumn".
                if (_ds.equals("DimensionColumn") || _ds.equals("Dimension")) {
                    if (_defaultStyle.equals("DimensionColumn") || _defaultStyle.equals("Dimension")) {
                        _item.styleName = _defaultStyle;
                    }
                }
            } else if (column.isDate() && dimensions.containsKey("Dimension Date")) {
                _item.styleName = "Dimension Date";
            } else if (column.isDecimal() && dimensions.containsKey("Dimension Numeric")) {
                _item.styleName = "Dimension Numeric";
            } else {
                _item.styleName = _defaultStyle;
            }

            cViews.put(redirectKey, _item.styleName);
        }

        if (column.getAggregates() != null && !column.getAggregates().isEmpty()) {
            for (int i = 0, len = column.getAggregates().size(); i < len; i++) {
                final AggregateDef _aggregate = column.getAggregates().get(i);
                redirectKey = column.name + "_" + column.suffix + "_" + _aggregate.suffix;

                if (!aItems.containsKey(redirectKey)) {
                    final StyleRequest _item = new StyleRequest();
                    _item.code = redirectKey;
                    _item.header = new ColumnInfo();
                    _item.header.headerName = _item.code + "_header";
                    _item.data = new ColumnInfo();
                    _item.data.headerName = _item.code + "_data";
                    // A new aggregate entry takes the aggregate's expression as style name, or the
                    // aggregate default when the expression is empty.
                    if (_aggregate.expression != null && !_aggregate.expression.isEmpty()) {
                        _item.styleName = _aggregate.expression;
                    } else {
                        _item.styleName = _defaultAggr;
                    }
                    baseItems.add(_item);

                    aItems.put(redirectKey, _item);
                    cViews.put(redirectKey, _item.styleName);
                } else {
                    final StyleRequest _item = aItems.get(redirectKey);
                    String _ds = _item.styleName;
                    if (_ds != null && !_ds.isEmpty()) {
                        // Existing aggregate entries swap one generic formula style for the other
                        // only when the default is generic as well; an empty name takes the
                        // default.
                        if (_ds.equals("FormulaColumn") || _ds.equals("Formula")) {
                            if (_defaultAggr.equals("FormulaColumn") || _defaultAggr.equals("Formula")) {
                                _item.styleName = _defaultAggr;
                            }
                        }
                    } else {
                        _item.styleName = _defaultAggr;
                    }

                    cViews.put(redirectKey, _item.styleName);
                }
            }
        }
    }

    /**
     * Merges every style request into outputs and then attaches the results to the plan's columns.
     * Each request's key is fieldName_fieldIndex when both are set, otherwise its code, with
     * "_formula" appended when a formula exists; a formula also switches the default style to
     * "Formula". A key already in outputs merges the request into it. A new output takes its style
     * name from cViews when present, then from the request, then the default, and merges the
     * request followed by the matching template.
     */
    private void registerDimensions(List<StyleRequest> rs, Map<String, String> cViews) throws GenericException {
        if (rs != null) {
            for (int i = 0, length = rs.size(); i < length; i++) {
                final StyleRequest _item = rs.get(i);

                String key = _item.code;
                String fieldName = _item.fieldName;
                int fieldIndex = _item.fieldIndex;
                String _f = _item.formula;
                String _k = key;
                String _defaultStyle = "Dimension";

                if (fieldName != null && !fieldName.isEmpty() && fieldIndex > -1) {
                    _k = fieldName + "_" + fieldIndex;
                }

                if (_f != null && !_f.isEmpty()) {
                    _k += "_" + _f;
                    _defaultStyle = "Formula";
                }

                if (this.outputs.containsKey(_k)) {
                    final StyleRequest template = this.outputs.get(_k);
                    template.merge(_item);
                } else {
                    final StyleRequest item = new StyleRequest();
                    item.code = _k;
                    String _ds = _item.styleName;

                    if (cViews.containsKey(item.code)) {
                        _ds = cViews.get(item.code);
                    }

                    if (_ds == null) {
                        _ds = _defaultStyle;
                    }

                    StyleRequest td = null;
                    // The template is looked up by style name in dimensions, then in
                    // dimensionsByType, falling back to the default dimension style.
                    if (_ds != null && !_ds.isEmpty() && dimensions.containsKey(_ds)) {
                        td = dimensions.get(_ds);
                    } else if (_ds != null && !_ds.isEmpty() && dimensionsByType.containsKey(_ds)) {
                        td = dimensionsByType.get(_ds);
                    }

                    if (td == null) {
                        td = dimensions.get(_defaultStyle);
                    }
                    item.merge(_item);
                    item.merge(td);
                    outputs.put(item.code, item);
                }
            }

            // Each column, main and measure column takes the output stored under name_suffix, or
            // failing that under its header text.
            String key = "";
            String _defaultStyle = "";
            List<ColumnInfo2> columns = axis.getCellsCols();

            for (int i = 0, len = columns.size(); i < len; i++) {
                final ColumnInfo2 column = columns.get(i);
                key = keyOf(column);
                if (outputs.containsKey(key)) {
                    column.setStyle(outputs.get(key));
                } else if (outputs.containsKey(column.headerText)) {
                    column.setStyle(outputs.get(column.headerText));
                }
            }

            columns = axis.getCellsMain();
            for (int i = 0, len = columns.size(); i < len; i++) {
                final ColumnInfo2 column = columns.get(i);
                key = keyOf(column);
                if (outputs.containsKey(key)) {
                    column.setStyle(outputs.get(key));
                } else if (outputs.containsKey(column.headerText)) {
                    column.setStyle(outputs.get(column.headerText));
                }
            }

            columns = axis.getCellsMeasures();
            for (int i = 0, len = columns.size(); i < len; i++) {
                final ColumnInfo2 column = columns.get(i);
                key = keyOf(column);
                if (outputs.containsKey(key)) {
                    column.setStyle(outputs.get(key));
                } else if (outputs.containsKey(column.headerText)) {
                    column.setStyle(outputs.get(column.headerText));
                }
            }
        }
    }

    /**
     * Produces the same name_suffix key that registerColumn uses, so plan columns find the styles
     * registered for them.
     */
    private String keyOf(ColumnInfo2 column) {
        return column.name + "_" + column.suffix;
    }

    /**
     * Rewrites the item's code in place to fieldName_fieldIndex (plus "_formula"), merges in the
     * template its style name points to, and stores it in target. Called from registerView with
     * dimensionsByType as target, so a later item can resolve against one stored earlier in the
     * same pass.
     */
    private void registerDimension(StyleRequest _item, Map<String, StyleRequest> target) {
        String key = _item.code;
        String fieldName = _item.fieldName;
        int fieldIndex = _item.fieldIndex;
        String _f = _item.formula;
        String _k = key;

        if (fieldName != null && !fieldName.isEmpty() && fieldIndex > -1) {
            _k = fieldName + "_" + fieldIndex;
        }

        if (_f != null && !_f.isEmpty()) {
            final String key2 = _k + "_" + _f;
            _k = key2;
        }

        _item.code = _k;
        String _ds = _item.styleName;
        StyleRequest td = null;
        if (_ds != null && !_ds.isEmpty() && dimensions.containsKey(_ds)) {
            td = dimensions.get(_ds);
        } else if (_ds != null && !_ds.isEmpty() && dimensionsByType.containsKey(_ds)) {
            td = dimensionsByType.get(_ds);
        }

        _item.merge(td);
        target.put(_item.code, _item);
    }

    /**
     * Loads the view's style items into the template maps.
     */
    private void registerView(ColumnList view, boolean primary) {
        if (view.allItems != null) {
            for (int i = 0, length = view.allItems.size(); i < length; i++) {
                final StyleRequest _item = view.allItems.get(i);
                allDimensions.put(_item.code, _item);
            }
        }

        if (view.dimensionItems != null) {
            for (int i = 0, length = view.dimensionItems.size(); i < length; i++) {
                final StyleRequest _item = view.dimensionItems.get(i);
                dimensions.put(_item.code, _item);
            }

            // Runs as a second pass so a dimension item can inherit from a style defined later in
            // the same list.
            for (int i = 0, length = view.dimensionItems.size(); i < length; i++) {
                final StyleRequest _item = view.dimensionItems.get(i);
                final String _ms = _item.styleName;
                if (_ms != null && !_ms.isEmpty() && dimensions.containsKey(_ms)) {
                    _item.merge(dimensions.get(_ms));
                }
            }
        }

        if (view.columnItems != null) {
            for (int i = 0, length = view.columnItems.size(); i < length; i++) {
                final StyleRequest _item = view.columnItems.get(i);
                registerDimension(_item, dimensionsByType);
            }
        }

        if (view.measureItems != null) {
            for (int i = 0, length = view.measureItems.size(); i < length; i++) {
                final StyleRequest _item = view.measureItems.get(i);
                registerDimension(_item, dimensionsByType);
            }
        }
    }

    /**
     * Builds an output style for each column that has none yet, or whose display override matches
     * neither its current style's code nor its non-null style name; && binds tighter than ||, so
     * the test reads "no style, or all the override checks hold". Column types 17 and 23 default
     * to "Measure". Outputs here are keyed by column.name alone, and each aggregate by
     * name_aggregateSuffix, with its style taken from dimensions or dimensionsByType by expression
     * and otherwise from "Formula".
     */
    private void registerFormulas(List<ColumnInfo2> columns, String _defaultStyle, String _defaultAggr) {
        // the template carries over to later columns that find none of their own
        StyleRequest _template = null;

        for (int i = 0, len = columns.size(); i < len; i++) {
            final ColumnInfo2 column = columns.get(i);
            String _cd = column.displayOverride;
            final StyleRequest _current = column.getStyle();

            if (_current == null || (_cd != null && !_cd.isEmpty()) && _current != null && (!_current.code.equals(_cd)) && (_current.styleName != null && !_current.styleName.equals(_cd))) {
                String _def = _defaultStyle;
                if (column.type == 17 || column.type == 23) {
                    _def = "Measure";
                }

                if (_current != null) {
                    _template = _current;
                } else if (dimensionsByType != null && dimensionsByType.containsKey(_cd)) {
                    _template = dimensionsByType.get(_cd);
                } else {
                    if (dimensions != null && dimensions.containsKey(_def)) {
                        _template = dimensions.get(_def);
                    }
                }

                StyleRequest _item = new StyleRequest();
                _item.code = column.name;
                _item.merge(_template);
                column.setStyle(_item);
                outputs.put(_item.code, _item);
                final List<AggregateDef> aggregates = column.getAggregates();
                if (aggregates != null && !aggregates.isEmpty()) {
                    for (int j = 0, cnt = aggregates.size(); j < cnt; j++) {
                        _item = null;
                        final AggregateDef aggregate = aggregates.get(j);
                        if (aggregate.expression != null) {
                            _item = dimensions.get(aggregate.expression);
                        }
                        if (_item == null) {
                            _item = dimensionsByType.get(aggregate.expression);
                        }
                        if (_item == null) {
                            _item = dimensions.get("Formula");
                        }

                        final StyleRequest item1 = new StyleRequest();
                        item1.code = column.name + "_" + aggregate.suffix;
                        item1.merge(_item);
                        outputs.put(item1.code, item1);
                    }
                }
            }
        }
    }

    /**
     * Column dimensions are handled first, then main dimensions, measures and clusters; since
     * outputs are keyed by column name here, a later list replaces an earlier entry with the same
     * name.
     */
    private void initDefaults() {
        if (outputs == null) {
            outputs = new HashMap<String, StyleRequest>();
        }

        registerFormulas(axis.getCellsCols(), "DimensionColumn", "FormulaColumn");
        registerFormulas(axis.getCellsMain(), "Dimension", "Formula");
        registerFormulas(axis.getCellsMeasures(), "Measure", "FormulaColumn");

        if (axis.getCellsClusters() != null && !axis.getCellsClusters().isEmpty()) {
            registerFormulas(axis.getCellsClusters(), "Dimension", "Formula");
        }

        StyleRequest _template = null;
        // A LineNumber output exists only when the plan shows line numbers and the view defines a
        // LineNumber style.
        if (axis.lineNumbers && dimensions.containsKey("LineNumber")) {
            final StyleRequest _item = new StyleRequest();
            _item.code = "LineNumber";
            _item.merge(dimensions.get(_item.code));
            outputs.put(_item.code, _item);
        }
    }

    public Map<String, TreeNode> getNodesByKey() {
        return nodesByKey;
    }

    /**
     * Loads the model's rows into pivot blocks for plan and returns the parsed rows. The list is
     * collected only when useCount is true or the plan has deferred link columns; otherwise it
     * stays null and null is returned. With useCount, rows are collected but addBlocks, aggregate
     * blocks, loadLinked and buildTree are all skipped. Any parsing failure is logged and rethrown
     * as GenericException.
     */
    public List<List<SurveyItem>> loadRows(UserSession session, ContainerItem container, AnalysisPlan plan, FilterCondition fc, Map<String, FilterCondition> filterCache, igcServer server, PagingParams paging, ReportStyle style, String view, boolean useCount) throws GenericException {
        if (this.model == null) {
            return null;
        }

        this.axis = plan;
        rows = new ArrayList<SurveyItem>();
        hasValues = model.hasValues;
        // The model's version is only taken when it reports values, so otherwise version keeps its
        // previous value.
        if (hasValues) {
            version = model.version;
        }

        SurveyItem item = null;
        separator = model.separator;
        offset = model.offset;
        rowLimit = model.rowLimit;
        final int headerRow0 = model.headerRow;
        List<List<SurveyItem>> rows = null;
        sorted = model.sorted;

        if (separator == null || separator.isEmpty()) {
            separator = ";";
        }

        // Styles must be resolved before parsing, since the plan's columns receive their styles
        // here.
        initViews(style, view);

        skipEmpty = model.skipEmpty;

        final int headerRows = plan.getRowOrientation();
        final int headerCols = plan.getRowCount();
        final int columnCount = model.columnCount;
        // This local holds the model's code column list, not its value list; it fills
        // this.codeColumns below.
        final String valueColumns = model.codeColumnList;
        final String _rk = model.rowKey;
        final String _ck = model.colKey;
        final int[] featureColumns = new int[columnCount];
        columnIndex = -1;
        totalColumnIndex = -1;

        sourceName = model.valueColumnList;
        this.valueColumns = new HashMap<Integer, String>();
        this.codeColumns = new HashMap<Integer, String>();

        if (sourceName != null && !sourceName.isEmpty()) {
            final String istr[] = sourceName.split(",");
            for (int index = 0; index < istr.length; index++) {
                this.valueColumns.put(Integer.parseInt(istr[index]), "value");
                this.valueColumns.put(Integer.parseInt(istr[index]) - 1, "code");
            }
        }

        // With value list "3" (giving 3 value and 2 code) and code list "4", position 3 is already
        // in valueColumns, so the code slot moves back to 2 and codeColumns becomes {4:value,
        // 2:code}.
        if (valueColumns != null && !valueColumns.isEmpty()) {
            final String istr[] = valueColumns.split(",");
            for (int index = 0; index < istr.length; index++) {
                this.codeColumns.put(Integer.parseInt(istr[index]), "value");
                if (this.valueColumns.containsKey(Integer.parseInt(istr[index]) - 1)) {
                    this.codeColumns.put(Integer.parseInt(istr[index]) - 2, "code");

                } else {
                    this.codeColumns.put(Integer.parseInt(istr[index]) - 1, "code");
                }
            }
        }

        // Caption rows are rebuilt per column spec, and the row key and column key columns are
        // found by matching their names.
        int length = model.columnSpecs.size();
        for (int i = 0; i < length; i++) {
            final ColumnSpec column = model.columnSpecs.get(i);
            item = new SurveyItem();
            item.text = column.caption;
            this.rows.add(item);

            if (_rk != null && !_rk.isEmpty()) {
                if (_rk.equals(column.name)) {
                    columnIndex = i;
                }
            }
            if (_ck != null && !_ck.isEmpty()) {
                if (_ck.equals(column.name)) {
                    totalColumnIndex = i;
                }
            }
        }

        int tupleCount = 0;
        final int[] columnIndexes = new int[columnCount];
        final Set<String> validNames = new HashSet<String>();
        // Names of every plan column; a row-key or column-key column that is also a plan column
        // stays a visible cell (kind 5 or 6) instead of being folded into the previous one.
        List<ColumnInfo2> columns = plan.getCellsMain();
        for (int i = 0, len = columns.size(); i < len; i++) {
            validNames.add(columns.get(i).name);
        }
        columns = plan.getCellsCols();
        for (int i = 0, len = columns.size(); i < len; i++) {
            validNames.add(columns.get(i).name);
        }
        columns = plan.getCellsMeasures();
        for (int i = 0, len = columns.size(); i < len; i++) {
            validNames.add(columns.get(i).name);
        }
        columns = plan.getCellsClusters();
        for (int i = 0, len = columns.size(); i < len; i++) {
            validNames.add(columns.get(i).name);
        }

        // cell kinds: 1 text, 2 sort order, 3 comment, 4 remark, 5/6 comment/remark columns that are also plan columns
        final Map<String, Integer> tupleIndex = new HashMap<String, Integer>();
        // Kinds are tested in the order value list, code list, column key, row key. Columns not
        // folded into a neighbour receive consecutive cell positions, and the map keeps the first
        // position for each name: kinds [0,1,0,2,0] give positions 0, 1 and 2 to columns 0, 2 and
        // 4. This map is local and separate from the tupleIndex field.
        for (int i = 0; i < columnCount; i++) {
            boolean includeColumn = false;
            int kind = 0;
            if (this.valueColumns.containsKey(i) && this.valueColumns.get(i).equals("value")) {
                kind = 1;
                includeColumn = true;
            } else if (this.codeColumns.containsKey(i) && this.codeColumns.get(i).equals("value")) {
                kind = 2;
                includeColumn = true;
            } else if (this.totalColumnIndex == i) {
                kind = 4;
                includeColumn = true;
                if (validNames.contains(_ck)) {
                    includeColumn = false;
                    kind = 6;
                }
            } else if (this.columnIndex == i) {
                kind = 3;
                includeColumn = true;
                if (validNames.contains(_rk)) {
                    includeColumn = false;
                    kind = 5;
                }
            }

            if (!includeColumn) {
                final String key = this.model.columnSpecs.get(i).name;
                if (!tupleIndex.containsKey(key)) {
                    tupleIndex.put(key, tupleCount);
                }
                tupleCount++;
            }

            // Date and datetime columns are flagged so their labels can be split at '@' while
            // parsing.
            final String kx = this.model.headers.get(i).getDataType();
            if ("DATE".equalsIgnoreCase(kx) || "DATETIME".equalsIgnoreCase(kx)) {
                featureColumns[i] = 1;
            }
            columnIndexes[i] = kind;
        }

        keyIndexes = new int[this.axis.getCellsMain().size()];
        valueIndexes = new int[this.axis.getCellsCols().size()];
        measureIndexes = new int[this.axis.getCellsMeasures().size()];
        totalIndexes = new int[this.axis.getCellsClusters().size()];

        final List<LinkFieldEntry> deferredLinks = new ArrayList<LinkFieldEntry>();
        final Map<Integer, ColumnInfo2> columnIndex = new HashMap<Integer, ColumnInfo2>();
        final List<ComputedColumn> computedColumns = new ArrayList<ComputedColumn>();

        // Main and column dimensions read their cell position from the local map; each such name
        // must be present there, since unboxing a missing entry throws NullPointerException. Type
        // 22 columns with link type 7 are kept for tree building after parsing.
        columns = this.axis.getCellsMain();
        for (int i = 0, size = columns.size(); i < size; i++) {
            final ColumnInfo2 column = columns.get(i);
            column.bindIndex(tupleIndex);
            keyIndexes[i] = tupleIndex.get(column.name);
            columnIndex.put(column.position, column);
            if (column.type == 22) {
                final LinkFieldEntry link = (LinkFieldEntry) column;
                if (link.getLinkType() == 7) {
                    deferredLinks.add(link);
                }
            } else if (column.type == 18) {
                computedColumns.add((ComputedColumn) column);
            }
        }

        columns = this.axis.getCellsCols();
        for (int i = 0, size = columns.size(); i < size; i++) {
            final ColumnInfo2 column = columns.get(i);
            column.bindIndex(tupleIndex);
            valueIndexes[i] = tupleIndex.get(column.name);
            columnIndex.put(column.position, column);
            if (column.type == 18) {
                computedColumns.add((ComputedColumn) column);
            }
        }

        // Measures and clusters use their own position field rather than the local map.
        columns = this.axis.getCellsMeasures();
        for (int i = 0, size = columns.size(); i < size; i++) {
            final ColumnInfo2 column = columns.get(i);
            column.bindIndex(tupleIndex);
            measureIndexes[i] = column.position;
            columnIndex.put(column.position, column);
        }

        columns = this.axis.getCellsClusters();
        for (int i = 0, size = columns.size(); i < size; i++) {
            final ColumnInfo2 column = columns.get(i);
            column.bindIndex(tupleIndex);
            totalIndexes[i] = column.position;
            columnIndex.put(column.position, column);
        }

        int k = 0;
        int _lk = -1;
        int _vk = -1;
        int _codeIndex = -1;
        int _keyIndex = -1;
        int _rowIndex = 0;
        String _value = "";

        if (this.model.bindings != null) {
            for (int i = 0, length1 = this.model.bindings.size(); i < length1; i++) {
                final ColumnHeader record1 = this.model.bindings.get(i);
                properties.put(record1.name, record1.getValue());
            }
        }

        if (model.rootValue != null) {
            this.rootValue = this.model.rootValue;
        }

        String key = null;
        final String stream = model.filePath;
        final Set<String> columnKeys = new HashSet<String>();

        File file = null;
        if (stream != null) {
            file = new File(stream);
        }

        // Aggregates of all column dimensions in plan order; each parsed row produces one holder
        // row per aggregate.
        final List<AggregateDef> aggregates = new ArrayList<AggregateDef>();
        columns = this.axis.getCellsCols();
        for (int j = 0, len = columns.size(); j < len; j++) {
            final ColumnInfo2 column = columns.get(j);
            final List<AggregateDef> list = column.getAggregates();
            if (list != null && !list.isEmpty()) {
                for (int i = 0, length1 = list.size(); i < length1; i++) {
                    aggregates.add(list.get(i));
                }
            }
        }

        // Groups are created only for clustered plans; otherwise the field keeps its previous
        // value.
        if (!plan.getCellsClusters().isEmpty()) {
            groups = new HashMap<String, RowGroup>();
        }

        if ((this.model.rows != null || (file != null && file.exists() && file.canRead()))) {
            final boolean inline = model.filePath == null;

            try {
                // Expected cell count per row: one per caption, less the row-key and column-key
                // columns that are folded away; with 6 captions and a non-plan row-key column this
                // is 5. Shorter rows are padded to it.
                int length1 = this.rows.size();
                if (this.columnIndex > -1 && !validNames.contains(_rk)) {
                    length1--;
                }
                if (totalColumnIndex > -1 && !validNames.contains(_ck)) {
                    length1--;
                }

                if (useCount) {
                    rows = new ArrayList<List<SurveyItem>>();
                } else if (!deferredLinks.isEmpty()) {
                    for (int link = 0, size = deferredLinks.size(); link < size; link++) {
                        deferredLinks.get(link).loadLinked(source, container, plan, this, model);
                    }
                    rows = new ArrayList<List<SurveyItem>>();
                }

                // columnsByLabel is shared by every row, so a nested level label produces one
                // synthetic row across the whole load.
                if (inline == true) {
                    final Map<String, SurveyItem> columnsByLabel = new HashMap<String, SurveyItem>();

                    for (int j = 0, rowCount = model.rows.size(); j < rowCount; j++) {
                        final List<SurveyItem> columns1 = new ArrayList<SurveyItem>();
                        int ik = 0;
                        boolean exclude = false;
                        final String[] istr = this.model.rows.get(j);
                        for (int i = 0, length2 = istr.length; i < length2; i++) {
                            _value = istr[i];
                            // Each token either annotates the last created cell or starts a new
                            // one: kind 1 sets its text, kind 2 its sort order (-1 for empty or
                            // non-numeric input, with the raw value kept as tag), kind 3 its
                            // comment and kind 4 its remark. Any other kind creates a cell
                            // labelled with the token; kinds 5 and 6 also copy the token onto the
                            // row's first cell as comment or remark.
                            k = columnIndexes[ik];
                            _vk = k == 1 ? 0 : -1;
                            _codeIndex = k == 2 ? 0 : -1;
                            _lk = k == 4 ? 0 : -1;
                            _keyIndex = k == 3 ? 0 : -1;
                            if (item != null && _vk == 0) {
                                item.text = _value;
                            } else if (item != null && _codeIndex == 0) {
                                item.sortOrder = _value != null && !_value.isEmpty() ? CommonUtil.parseIntOrMinusOne(_value) : -1;
                                if (item.sortOrder == -1) {
                                    item.tag = _value;
                                }
                            } else if (item != null && _keyIndex == 0) {
                                item.setComment(_value);
                            } else if (item != null && _lk == 0) {
                                item.setRemark(_value);
                            } else {
                                item = new SurveyItem();
                                columns1.add(item);
                                item.label = _value;
                                item.text = null;
                                if (k == 5) {
                                    if (!columns1.isEmpty()) {
                                        final SurveyItem itemc = columns1.get(0);
                                        itemc.setComment(_value);
                                    } else {
                                        item.setComment(_value);
                                    }
                                }
                                if (k == 6) {
                                    if (!columns1.isEmpty()) {
                                        final SurveyItem itemc = columns1.get(0);
                                        itemc.setRemark(_value);
                                    } else {
                                        item.setRemark(_value);
                                    }
                                }
                            }

                            // The column found at this token position (matched against each plan
                            // column's own position) either translates the label through its
                            // lookup, setting text, hint and sort order, or may expand the row.
                            // When expandRow returns false the whole row is dropped and no later
                            // token is read.
                            if (columnIndex.containsKey(ik)) {
                                final ColumnInfo2 column = columnIndex.get(ik);
                                if (column != null && column.getLookup() != null && (column.getLookup().contains(item.label))) {
                                    final String[] translated = column.getLookup().translate(item.label);
                                    item.text = translated[0];
                                    item.hint = translated[1];

                                    final int order = column.getLookup().codeOf(item.label);
                                    item.sortOrder = order;
                                } else if (column != null) {
                                    final List<SurveyItem> columnsC = new ArrayList<SurveyItem>();
                                    boolean includeRow = column.expandRow(item, columnsC);
                                    if (!includeRow) {
                                        exclude = true;
                                        columns1.clear();
                                        break;
                                    }

                                    // Each nested level becomes one synthetic row, blank except
                                    // for the level cell at the current cell's position, built
                                    // from the deepest entry up to entry 0; only newly created
                                    // levels are linked to the level processed before them. With
                                    // levels [A, B, C], A holds B, B holds C, and the row's own
                                    // cell hangs under C with groupIndex 3. Every synthetic row
                                    // consumes a row index.
                                    if (!columnsC.isEmpty()) {
                                        final int base = columns1.size() - 1;
                                        final SurveyItem bottom = columns1.get(base);
                                        SurveyItem previousTuple = null;
                                        SurveyItem parent = null;

                                        for (int level = columnsC.size() - 1; level >= 0; level--) {
                                            SurveyItem targetTuple = columnsC.get(level);

                                            if (!columnsByLabel.containsKey(targetTuple.label)) {
                                                final List<SurveyItem> rowData = new ArrayList<SurveyItem>();

                                                if (previousTuple != null) {
                                                    targetTuple.addChild(previousTuple);
                                                }

                                                for (int i2 = 0; i2 < length1; i2++) {
                                                    if (i2 == base) {
                                                        targetTuple.answered = true;
                                                        targetTuple.skipped = true;
                                                        targetTuple.exclusive = true;
                                                        targetTuple.groupIndex = level;
                                                        targetTuple.setSiblings(rowData);
                                                        rowData.add(targetTuple);
                                                        hasNested = true;
                                                    } else {
                                                        rowData.add(new SurveyItem());
                                                    }
                                                }
                                                addBlocks(rowData, headerRows, headerCols, _rowIndex++);
                                                columnsByLabel.put(targetTuple.label, targetTuple);
                                            } else {
                                                targetTuple = columnsByLabel.get(targetTuple.label);
                                            }

                                            if (parent == null) {
                                                parent = targetTuple;
                                            }
                                            previousTuple = targetTuple;
                                        }

                                        bottom.answered = true;
                                        bottom.exclusive = false;
                                        bottom.groupIndex = parent != null ? parent.groupIndex + 1 : 0;
                                        bottom.setParent(parent);
                                        if (parent != null) {
                                            parent.addChild(bottom);
                                        }
                                        hasNested = true;
                                    }
                                }

                                // Cells of link columns with link type 6 get depth 9.
                                if (column != null && column instanceof LinkFieldEntry) {
                                    final LinkFieldEntry currentLink = (LinkFieldEntry) column;
                                    if (currentLink.getLinkType() == 6) {
                                        item.depth = 9;
                                    }
                                }
                            }

                            // In date columns a label "abc@def" becomes label "abc" with text
                            // "def" and is marked as split.
                            if (featureColumns[i] == 1 && item.label != null && item.label.indexOf("@") > -1) {
                                final int at = item.label.indexOf("@");
                                item.text = item.label.substring(at + 1);
                                item.label = item.label.substring(0, at);
                                item.atSplit = true;
                            }
                            ik++;
                        }

                        if (exclude) {
                            continue;
                        }
                        if (columns1.size() < length1) {
                            final int tlen = columns1.size();
                            for (int nix = 0, ix = length1 - tlen; nix < ix; nix++) {
                                item = new SurveyItem();
                                columns1.add(item);
                            }
                        }

                        // Besides the row's own blocks, each aggregate gets a holder row of
                        // columnCount blank cells: the aggregate's name goes into its
                        // column-dimension cell, and the preceding column-dimension cells copy
                        // this row's labels. A holder is filed through addBlocksFor only the first
                        // time its joined labels appear during this load.
                        if (!useCount) {
                            addBlocks(columns1, headerRows, headerCols, _rowIndex);
                            final int length2 = aggregates.size();

                            for (int j1 = 0; j1 < length2; j1++) {
                                final AggregateDef aggregate = aggregates.get(j1);
                                // The aggregate's column index doubles as an index into
                                // valueIndexes and as the count of leading column dimensions
                                // copied from the row.
                                final int column = aggregate.column.columnIndex;
                                final int index = column;
                                final int vcolumn = this.valueIndexes[index];
                                final List<SurveyItem> holder = new ArrayList<SurveyItem>();

                                for (int i2 = 0; i2 < columnCount; i2++) {
                                    final SurveyItem item1 = new SurveyItem();
                                    if (i2 == vcolumn) {
                                        item1.label = aggregate.name;
                                    }
                                    holder.add(item1);
                                }

                                if (column > 0) {
                                    final int limit = Math.min(column, this.valueIndexes.length);
                                    for (int i2 = 0; i2 < limit; i2++) {
                                        final int vc = this.valueIndexes[i2];
                                        final SurveyItem item1 = holder.get(vc);
                                        item1.label = columns1.get(vc).label;
                                    }
                                }

                                key = "";
                                for (int i2 = 0; i2 < this.valueIndexes.length; i2++) {
                                    final int vc = this.valueIndexes[i2];
                                    final SurveyItem item1 = holder.get(vc);
                                    key += item1.label + "#";
                                }
                                if (!columnKeys.contains(key)) {
                                    addBlocksFor(holder, headerRows, headerCols, aggregate, column);
                                    columnKeys.add(key);
                                }
                            }
                        }

                        if (rows != null) {
                            rows.add(columns1);
                        }
                        _rowIndex++;
                    }
                } else if (inline == false) {
                    // File rows are read as UTF-8 lines split by the separator. Empty lines are
                    // skipped and take no row index. Tokens get the same kind handling as inline
                    // rows, but without lookups, nesting, aggregates or date splitting, and a
                    // non-numeric sort value is not kept as a tag.
                    try (java.io.FileInputStream is = new java.io.FileInputStream(file);) {
                        try (java.io.Reader reader = new java.io.InputStreamReader(is, java.nio.charset.StandardCharsets.UTF_8);) {
                            try (java.io.BufferedReader br = new java.io.BufferedReader(reader)) {
                                String line;
                                while (br != null && (line = br.readLine()) != null) {
                                    if (line.isEmpty()) {

                                    } else {
                                        k = 0;
                                        final List<SurveyItem> rowData = new ArrayList<SurveyItem>();
                                        final DelimitedTokenizer tokens = new DelimitedTokenizer(line, separator);
                                        while (tokens.hasMoreTokens()) {
                                            _value = tokens.nextToken();
                                            _vk = columnIndexes[k] == 1 ? 0 : -1;
                                            _codeIndex = columnIndexes[k] == 2 ? 0 : -1;
                                            _lk = columnIndexes[k] == 4 ? 0 : -1;
                                            _keyIndex = columnIndexes[k] == 3 ? 0 : -1;
                                            if (item != null && _vk == 0) {
                                                item.text = _value;
                                                _vk = -1;
                                            } else if (item != null && _codeIndex == 0) {
                                                item.sortOrder = _value != null && !_value.isEmpty() ? CommonUtil.parseIntOrMinusOne(_value) : -1;
                                                _codeIndex = -1;
                                            } else if (item != null && _keyIndex == 0) {
                                                item.setComment(_value);
                                                _keyIndex = -1;
                                            } else if (item != null && _lk == 0) {
                                                item.setRemark(_value);
                                                _lk = -1;
                                            } else {
                                                item = new SurveyItem();
                                                rowData.add(item);
                                                item.label = _value;
                                                item.text = null;
                                            }
                                            k++;
                                        }

                                        final int tlen = rowData.size();
                                        if (tlen < length1) {
                                            for (int nix = 0, ix = length1 - tlen; nix < ix; nix++) {
                                                item = new SurveyItem();
                                                rowData.add(item);
                                            }
                                        }

                                        if (!useCount) {
                                            addBlocks(rowData, headerRows, headerCols, _rowIndex);
                                        }

                                        _rowIndex++;

                                        if (rows != null) {
                                            rows.add(rowData);
                                        }
                                    }
                                }
                            }
                        }
                    } catch (final Exception x) {
                        // Rethrown exceptions reach the outer handler, which logs them and wraps
                        // them in GenericException.
                        throw x;
                    }
                }

                // Trees are built with merge false, so missing ancestors are appended to rows;
                // nodesByKey keeps the map of the last deferred link only.
                if (!useCount) {
                    for (int i = 0, size = deferredLinks.size(); i < size; i++) {
                        this.nodesByKey = buildTree(deferredLinks.get(i), rows, false);
                    }
                }
                LOG.debug(">> processed {} rows", _rowIndex);
            } catch (final Exception x) {
                LOG.error("error on parse data, value", x);
                throw new GenericException(x);
            }
        }

        this.headerRow = headerRow0 > -1 ? headerRow0 : model.headerRow;

        if (_vk == 0 && item != null) {
            item.text = _value;
        } else if (_codeIndex == 0 && item != null) {
            item.sortOrder = _value != null && !_value.isEmpty() ? CommonUtil.parseIntOrMinusOne(_value) : -1;
        } else if (_lk == 0 && item != null) {
            item.setRemark(_value);
        } else if (_keyIndex == 0 && item != null) {
            item.setComment(_value);
        }

        LOG.debug("map     size: {}", sharedCells.size());
        LOG.debug("mapc    size: {}", sharedBlocks.size());
        LOG.debug("inline  size: {}", expanded.size());
        LOG.debug("tuple   size: {}", this.tupleIndex.size());

        return rows;
    }

    /**
     * Keeps a centre point and a squared-distance threshold chosen from a member count. The
     * constructor sets radius 0 above 14 members, 0.0006 for 13 or 14, 0.001 for 12, 0.006 for 11,
     * 0.009 for 10, 0.01 for 9 and 1 for 6 or 7; every other count, 8 and anything up to 5
     * included, gets 5. memberCount is the constructor argument, not the size of members.
     */
    public class Cluster {
        private int memberCount = 0;
        public double centerX;
        public double centerY;
        private double radius = 0;

        private List<Integer> members = new ArrayList<Integer>();

        public Cluster(int max, double x, double y) {
            this.memberCount = max;
            this.centerX = x;
            this.centerY = y;

            if (memberCount > 14) {
                radius = 0.0;
            } else if (memberCount == 14) {
                radius = 0.0006;
            } else if (memberCount == 13) {
                radius = 0.0006;
            } else if (memberCount == 12) {
                radius = 0.001;
            } else if (memberCount == 11) {
                radius = 0.006;
            } else if (memberCount == 10) {
                radius = 0.009;
            } else if (memberCount == 9) {
                radius = 0.01;
            } else if (memberCount < 8 && memberCount > 5) {
                radius = 1;
            } else {
                radius = 5;
            }
        }

        /**
         * Moves the centre halfway to the new point, so later points weigh more: centre (0,0) plus
         * point (2,4) gives (1,2).
         */
        public void addPoint(double x, double y) {
            centerX = (centerX + x) / 2.0;
            centerY = (centerY + y) / 2.0;
        }

        /**
         * Compares the squared distance directly with radius; with radius 5 a point at distance 2
         * gives 4, which counts as near.
         */
        public boolean isNear(double x, double y) {
            return ((Math.pow((centerX - x), 2) + Math.pow((centerY - y), 2)) < radius);
        }

        public void addMember(int length1) {
            members.add(length1);
        }

    }

    /**
     * Node of the tree built by buildTree. The key is the target label, "!empty!" or "root"; the
     * cell and full row may be null for the root. Level and order are filled in by assignDepth.
     */
    public class TreeNode {
        public final String key;
        public final List<TreeNode> children = new ArrayList<TreeNode>();

        public TreeNode parent = null;
        public int level = 0;
        public SurveyItem tuple = null;
        public List<SurveyItem> rowCells = null;
        public int order = 0;

        public TreeNode(String v, SurveyItem tuple, List<SurveyItem> rowCells) {
            this.key = v;
            this.tuple = tuple;
            this.rowCells = rowCells;
        }
    }

    /**
     * Orders sibling tree nodes. With sort type 1, two non-negative sort orders are compared;
     * otherwise labels are parsed as numbers, and non-numeric labels come after numeric ones. With
     * other sort types, two nodes without sort order compare by tag with null tags last, else by
     * sort order difference, so -1 precedes any real order. Ties fall back to the label with empty
     * and null last, and direction 2 reverses the whole result.
     */
    public class TupleOrder implements Comparator<TreeNode> {

        private LinkFieldEntry root;

        public TupleOrder(LinkFieldEntry root) {
            this.root = root;
        }

        @Override
        public int compare(TreeNode a, TreeNode b) {
            int result = 0;
            final SurveyItem tuple1 = a.tuple;
            final SurveyItem tuple2 = b.tuple;
            String str1 = tuple1.label;
            String str2 = tuple2.label;

            str1 = str1 != null && str1.isEmpty() ? null : str1;
            str2 = str2 != null && str2.isEmpty() ? null : str2;

            if (root.getSortType() == 1) {
                if (tuple1.sortOrder > -1 && tuple2.sortOrder > -1) {
                    final int r0 = tuple1.sortOrder - tuple2.sortOrder;
                    if (r0 > 0) {
                        result = 1;
                    } else if (r0 < 0) {
                        result = -1;
                    }
                } else {
                    // Labels "10" and "9" compare numerically here, so "9" comes first even though
                    // string order would put "10" first.
                    final double d1 = CommonUtil.parseDoubleOrNaN(str1);
                    final double d2 = CommonUtil.parseDoubleOrNaN(str2);

                    if ((Double.isNaN(d1) && Double.isNaN(d2))) {
                        result = 0;
                    } else if (!Double.isNaN(d1) && !Double.isNaN(d2)) {
                        if ((d1 > d2)) {
                            result = 1;
                        } else if ((d1 < d2)) {
                            result = -1;
                        }
                    } else if (Double.isNaN(d1)) {
                        result = 1;
                    } else if (Double.isNaN(d2)) {
                        result = -1;
                    }
                }
            } else if (tuple1.sortOrder <= -1 && tuple2.sortOrder <= -1) {
                if (tuple1.tag != null || tuple2.tag != null) {
                    if (tuple1.tag == null && tuple2.tag == null) {
                        result = 0;
                    } else if (tuple1.tag == null && tuple2.tag != null) {
                        result = 1;
                    } else if (tuple1.tag != null && tuple2.tag == null) {
                        result = -1;
                    } else {
                        final int cp = tuple1.tag.compareTo(tuple2.tag);
                        if (cp > 0) {
                            result = 1;
                        } else if (cp < 0) {
                            result = -1;
                        }
                    }
                }
            } else {
                final int rc = tuple1.sortOrder - tuple2.sortOrder;
                if (rc > 0) {
                    result = 1;
                } else if (rc < 0) {
                    result = -1;
                }
            }

            // Empty labels were turned into null above, so they sort after any real label in
            // ascending direction and before them once direction 2 reverses the result.
            if (result == 0) {
                if ((str1 == null && str2 == null)) {
                    result = 0;
                } else if ((str1 == null && str2 != null)) {
                    result = 1;
                } else if ((str1 != null && str2 == null)) {
                    result = -1;
                } else if (str1 != null && str2 != null) {
                    final int c = str1.compareTo(str2);
                    if (c > 0) {
                        result = 1;
                    } else if (c < 0) {
                        result = -1;
                    }
                }
            }

            if (root.getDirection() == 2) {
                if (result == 1) {
                    result = -1;
                } else if (result == -1) {
                    result = 1;
                }
            }

            return result;
        }
    }
}
