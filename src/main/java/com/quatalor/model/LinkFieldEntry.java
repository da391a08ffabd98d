package com.quatalor.model;

import com.quatalor.action.authorization.RequestHandler;
import com.quatalor.pivot.tuple.SurveyItem;
import com.quatalor.pivot.tuple.TupleBuilder;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A column that links to the field of another table, as a filter condition is bound to it
 * (FilterCondition.getBinding). It is described like any other column.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class LinkFieldEntry extends LinkedField {
	/** what a click on the field does (type 6: a link field) */
	public Link link;

	/**
	 * As a hierarchy of a pivot: the column of the top value (rootColumn) and of the parent
	 * (parentColumn) of each value, how a root is told (linkMode 0: no parent value, 1: its own
	 * parent), how the levels sort (sortType 1 numeric; direction 2 descending), and the rows kept
	 * under their node (keepRows).
	 */
	@JsonProperty("rootcolumn")
	public ColumnInfo2 rootColumn;

	@JsonProperty("parentcolumn")
	public ColumnInfo2 parentColumn;

	@JsonProperty("linkmode")
	public int linkMode;

	@JsonProperty("sorttype")
	private int sortType;

	@JsonProperty("direction")
	private int direction;

	@JsonProperty("keeprows")
	private boolean keepRows;

	@JsonIgnore
	private Map<String, TupleBuilder.TreeNode> nodes = new HashMap<String, TupleBuilder.TreeNode>();

	@JsonIgnore
	public final List<SurveyItem> keptRows = new ArrayList<SurveyItem>();

	public int getSortType() {
		return sortType;
	}

	public int getDirection() {
		return direction;
	}

	public boolean isKeepRows() {
		return keepRows;
	}

	/** the node of a value in the hierarchy loadLinked built, null for a value not in it */
	public TupleBuilder.TreeNode findNode(String label) {
		return nodes.get(label);
	}

	public void addRow(SurveyItem item) {
		keptRows.add(item);
	}

	/**
	 * Builds the hierarchy of the linked rows (the rows of the query result, each value a cell).
	 */
	public void loadLinked(RequestHandler loader, ContainerItem container, AnalysisPlan plan, TupleBuilder builder, QueryResult model) {
		List<List<SurveyItem>> rows = new ArrayList<List<SurveyItem>>();
		for (String[] row : model.rows) {
			List<SurveyItem> cells = new ArrayList<SurveyItem>();
			for (String value : row) {
				SurveyItem cell = new SurveyItem();
				cell.label = value;
				cells.add(cell);
			}
			rows.add(cells);
		}
		nodes = builder.buildTree(this, rows, true);
	}

	/** the action of a link field: DRILL to an item, DOC to a sheet of a report, EXTERNAL to a url */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class Link {
		public String actionType;
		public String targetUid;
		public String sheet;
		public String url;
	}
}
