/*
 * Holds one report sheet as it is read from JSON and turns its field links into loaded field
 * columns. load hands each of the three link lists (dimensions, measures, secondary) to
 * loadFields, which calls loadField for every link and appends the result to the matching derived
 * list. loadField reads the item through the DataLoader and stamps it with the item uid, a label
 * and a table id cut from the item's node path. The derived lists are not serialized and persist
 * between calls, so a sheet reads its fields once until resetExpression empties them.
 */
package com.quatalor.model;

import com.quatalor.authorization.UserSession;
import com.quatalor.exceptions.GenericException;
import com.quatalor.igc.meta.MetadataObject;
import com.quatalor.query.execution.DataLoader;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A sheet of a report: the fields it selects (dimensions, measures and secondary row fields, as
 * links to field items), its filters and sort. load reads the linked field items into the field
 * lists the query is built from.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ReportSheet {
    @JsonProperty("name")
    public String sheetName;

    @JsonProperty("sourcekind")
    public int sourceKind;

    /** how the sheet splits into queries: 0 one query, 1 one query with links, 2 one per child plan */
    @JsonProperty("splitkind")
    public int splitKind;

    @JsonProperty("distinct")
    public boolean distinct;

    @JsonProperty("labelkey")
    public String labelKey;

    @JsonProperty("groupkey")
    public String groupKey;

    @JsonProperty("extrafields")
    public List<FieldLink> extraFields;

    /**
     * Not part of the JSON form, so a deserialized sheet has it null until code sets it.
     */
    @JsonIgnore
    public ReportModel model;

    @JsonProperty("sortkey")
    private String sortKey;

    @JsonProperty("source")
    private FieldLink primaryLink;

    @JsonProperty("cubekey")
    private String cubeKey;

    @JsonProperty("sourcename")
    private String dataSourceName;

    @JsonProperty("dimensions")
    private List<FieldLink> dimensions = new ArrayList<FieldLink>();

    @JsonProperty("measures")
    private List<FieldLink> measures = new ArrayList<FieldLink>();

    @JsonProperty("secondary")
    private List<FieldLink> secondary = new ArrayList<FieldLink>();

    @JsonProperty("links")
    private List<FieldLink> links;

    @JsonProperty("childplans")
    private List<ReportSheet> childPlans;

    @JsonProperty("sheetitems")
    private List<SheetItem> sheetItems;

    @JsonProperty("options")
    private Map<String, Object> options;

    @JsonProperty("filters")
    private Map<String, FilterNode> filters;

    @JsonProperty("filter")
    private FilterNode defaultFilter;

    @JsonProperty("exclude")
    private FilterNode excludeFilter;

    @JsonProperty("forcedflags")
    private int forcedFlags;

    @JsonProperty("sqlid")
    private String sqlId;

    /**
     * The three derived lists are final and filled only by load, in link order, so entry i of each
     * list belongs to link i of its source list.
     */
    @JsonIgnore
    private final List<ColumnInfo2> dimensionFields = new ArrayList<ColumnInfo2>();

    @JsonIgnore
    private final List<ColumnInfo2> measureFields = new ArrayList<ColumnInfo2>();

    @JsonIgnore
    private final List<ColumnInfo2> rowFields = new ArrayList<ColumnInfo2>();

    /**
     * Reads the field items the dimension, measure and secondary links name into the field lists
     * (once; resetExpression makes the next load read them again). A link to no item is an error.
     */
    public void load(Connection con, UserSession em, DataLoader loader, int mode) throws GenericException {
        // The read happens only while all three lists are empty; a sheet with no links reads
        // nothing and enters this branch again on each call.
        if (dimensionFields.isEmpty() && measureFields.isEmpty() && rowFields.isEmpty()) {
            loadFields(con, em, loader, dimensions, dimensionFields);
            loadFields(con, em, loader, measures, measureFields);
            loadFields(con, em, loader, secondary, rowFields);
        }
    }

    private void loadFields(Connection con, UserSession em, DataLoader loader, List<FieldLink> fl, List<ColumnInfo2> out)
            throws GenericException {
        // One loadField call per link, appended in order; an exception on any link ends the loop.
        for (FieldLink l : fl) {
            out.add(loadField(con, em, loader, l));
        }
    }

    /**
     * The field item a link names, with the table it belongs to (its parent item); a link to no
     * item is an error.
     */
    public static ColumnInfo2 loadField(Connection con, UserSession em, DataLoader loader, FieldLink l) throws GenericException {
        // The link's objectId names the item; a null result becomes the error below, labelled by
        // the link's label when there is one, else by the id.
        MetadataObject d = loader.loadObject(con, em, l.objectId, false);
        if (d == null) {
            throw new GenericException("field not found: " + (l.label != null ? l.label : l.objectId));
        }
        // The loaded detail is cast to ColumnInfo2, so an item whose detail is of another type
        // fails here with a ClassCastException.
        ColumnInfo2 f = (ColumnInfo2) loader.loadDetail(con, em, d, 3);
        f.uid = d.itemUid;
        // A label on the link takes the place of the item's own name.
        f.columnLabel = l.label != null ? l.label : d.name;
        String node = d.node;
        // The table id is the segment before the last '@' of the node: "a@b@c" gives parent "a@b"
        // and table id "b", and "a@c" gives "a". A node that starts with its only '@', or has
        // none, leaves the table id unset.
        if (node != null && node.lastIndexOf('@') > 0) {
            String parent = node.substring(0, node.lastIndexOf('@'));
            f.setTableId(parent.substring(parent.lastIndexOf('@') + 1));
        }
        return f;
    }

    /**
     * Only the derived lists are emptied and the links stay, so the next load reads the same links
     * again.
     */
    public void resetExpression() {
        dimensionFields.clear();
        measureFields.clear();
        rowFields.clear();
    }

    public String getSortKey() {
        return sortKey;
    }

    public FieldLink getPrimaryLink() {
        return primaryLink;
    }

    public String getCubeKey() {
        return cubeKey;
    }

    public void setCubeKey(String cubeKey) {
        this.cubeKey = cubeKey;
    }

    public String getDataSourceName() {
        return dataSourceName;
    }

    public void setSourceName(String dataSourceName) {
        this.dataSourceName = dataSourceName;
    }

    public List<FieldLink> getDimensions() {
        return dimensions;
    }

    /**
     * These getters hand out the live lists and maps rather than copies, so changes made through
     * them change the sheet itself.
     */
    public List getMeasures() {
        return measures;
    }

    public List getSecondary() {
        return secondary;
    }

    public List getDimensionFields() {
        return dimensionFields;
    }

    public List getMeasureFields() {
        return measureFields;
    }

    public List getRowFields() {
        return rowFields;
    }

    public List getLinks() {
        return links;
    }

    public List getChildPlans() {
        return childPlans;
    }

    public List getSheetItems() {
        return sheetItems;
    }

    public Map getOptions() {
        return options;
    }

    public Map getFilters() {
        return filters;
    }

    public void setFilterMap(Map filters) {
        this.filters = filters;
    }

    public FilterNode getDefaultFilter() {
        return defaultFilter;
    }

    public void setFilter(FilterNode defaultFilter) {
        this.defaultFilter = defaultFilter;
    }

    public FilterNode getExcludeFilter() {
        return excludeFilter;
    }

    public int getForcedFlags() {
        return forcedFlags;
    }

    public String getSqlId() {
        return sqlId;
    }
}
