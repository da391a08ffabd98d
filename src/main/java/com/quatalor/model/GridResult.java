package com.quatalor.model;

import com.quatalor.action.authorization.RequestHandler;
import com.quatalor.authorization.UserSession;
import com.quatalor.exceptions.GenericException;
import com.quatalor.pivot.tuple.SurveyItem;
import com.quatalor.pivot.tuple.TupleBuilder;
import com.quatalor.pivot.tuple.TupleGroup;
import com.quatalor.pivot.tuple.TupleRow;
import com.quatalor.query.execution.CellSpan;
import com.quatalor.query.execution.DataLoader;

import com.quatalor.utility.CommonUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One result grid of a report run: its rows (fixed header rows first), the styles of its cells,
 * the merged ranges and the paging of the rows it holds.
 */
public class GridResult {
	public String contentId;
	public int rowCount;
	public int columnCount;
	public int fixedRowCount;
	public int fixedColumnCount;
	/** separator of the translated keys in the cell texts */
	public String delimiter;
	/** first and last row of the page the grid holds; pageStart -1: all rows */
	public int pageStart = -1;
	public int pageEnd = -1;
	public boolean cache;
	public long cacheTime;
	public long userCacheTime;

	private List<ResultRow> tableData = new ArrayList<ResultRow>();
	private List<String> styleList = new ArrayList<String>();
	private ColumnList styles = new ColumnList();
	private List<CellSpan> mergeRange;
	private List<Integer> hiddenColumns = new ArrayList<Integer>();
	private List<ColumnHeader> params = new ArrayList<ColumnHeader>();
	private int totalRecords;
	private boolean dbPaging;

	/** the pivot the grid is made of (configure): data rows, row keys, its rows and columns */
	private List<List<SurveyItem>> pivotRows;
	private int[] keyIndexes;
	private Map<String, TupleGroup> pivotCells;
	private Map<String, TupleRow> pivotColumns;

	public List<ResultRow> getTableData() {
		return tableData;
	}

	public void setTableData(List<ResultRow> tableData) {
		this.tableData = tableData;
	}

	/** names of the cell styles; a row's style index points into it */
	public List<String> getStyleList() {
		return styleList;
	}

	public void setStyleList(List<String> styleList) {
		this.styleList = styleList;
	}

	public ColumnList getStyles() {
		return styles;
	}

	public void setStyles(ColumnList styles) {
		this.styles = styles;
	}

	public List<CellSpan> getMergeRange() {
		return mergeRange;
	}

	public void setMergeRange(List<CellSpan> mergeRange) {
		this.mergeRange = mergeRange;
	}

	public List<Integer> getHiddenColumns() {
		return hiddenColumns;
	}

	public void setHiddenColumns(List<Integer> hiddenColumns) {
		this.hiddenColumns = hiddenColumns;
	}

	/** the parameters (prompt values) the report ran with */
	public List<ColumnHeader> getParams() {
		return params;
	}

	public void setParams(List<ColumnHeader> params) {
		this.params = params;
	}

	/** rows of the whole result; more than rowCount when the database pages the rows */
	public int getTotalRecords() {
		return totalRecords;
	}

	public void setTotalRecords(int totalRecords) {
		this.totalRecords = totalRecords;
	}

	public boolean isDbPaging() {
		return dbPaging;
	}

	public void setDbPaging(boolean dbPaging) {
		this.dbPaging = dbPaging;
	}

	/**
	 * Takes the pivot TupleBuilder made: the data rows (expanded), the indexes of the row
	 * dimensions in them, the pivot's rows (cells, by the key of their row values) and columns
	 * (by the key of their column values and measure).
	 */
	public void configure(boolean flat, boolean nested, List<List<SurveyItem>> expanded, Map<String, TupleBuilder.TreeNode> nodes,
			int[] keyIndexes, Map<String, TupleGroup> cells, Map<String, TupleRow> columns, ColumnList view) {
		this.pivotRows = expanded;
		this.keyIndexes = keyIndexes;
		this.pivotCells = cells;
		this.pivotColumns = columns;
		if (view != null) {
			this.styles = view;
		}
	}

	/**
	 * Makes the table of the pivot: a header row (the row dimensions' headers, then each
	 * column's values and measure), then a row for each pivot row in the order of its values:
	 * its row values, then in each column the sum of the measure over the data rows that fall
	 * into it (the count of the rows without a measure; empty for a sheet formula's column). A
	 * total column (a formula attached to a column dimension) sums the rows of its measure's
	 * columns that have its values in the column dimensions before that one.
	 */
	public void populate(UserSession session, RequestHandler loader, String viewName, AnalysisPlan plan, List<String> drillColumns,
			List<ColumnHeader> headers, Map<String, List<HighlightRule>> rules, Map<String, StyleRequest> outputs,
			PagingParams paging, int offset) {
		List<String> columnKeys = new ArrayList<String>(pivotColumns.keySet());
		java.util.Collections.sort(columnKeys);
		List<String> rowKeys = new ArrayList<String>(pivotCells.keySet());
		java.util.Collections.sort(rowKeys);
		int width = keyIndexes.length + columnKeys.size();
		ResultRow header = new ResultRow(width);
		List<ColumnInfo2> dims = plan.getCellsMain();
		for (int i = 0; i < keyIndexes.length; i++) {
			header.rawValues[i] = dims.get(i).headerText != null ? dims.get(i).headerText : dims.get(i).name;
		}
		for (int c = 0; c < columnKeys.size(); c++) {
			StringBuilder text = new StringBuilder();
			for (SurveyItem cell : pivotColumns.get(columnKeys.get(c)).cells) {
				if (cell != null && cell.label != null) {
					text.append(text.length() > 0 ? " " : "").append(cell.label);
				}
			}
			header.rawValues[keyIndexes.length + c] = text.toString();
		}
		tableData = new ArrayList<ResultRow>();
		tableData.add(header);
		for (String rowKey : rowKeys) {
			TupleGroup group = pivotCells.get(rowKey);
			ResultRow row = new ResultRow(width);
			for (int c = 0; c < columnKeys.size(); c++) {
				TupleRow column = pivotColumns.get(columnKeys.get(c));
				List<Integer> set = column.attached != null ? totalRows(group, column) : group.rowsByColumn.get(columnKeys.get(c));
				if (set == null || column.aggregate != null) {
					continue;
				}
				double sum = 0;
				for (int index : set) {
					List<SurveyItem> data = pivotRows.get(index);
					for (int i = 0; i < keyIndexes.length; i++) {
						row.rawValues[i] = data.get(keyIndexes[i]).label;
					}
					sum += column.measureIndex < 0 ? 1 : CommonUtil.parseDoubleOrNaN(data.get(column.measureIndex).label);
				}
				row.rawValues[keyIndexes.length + c] = CommonUtil.formatNumber(sum);
			}
			tableData.add(row);
		}
		for (ResultRow row : tableData) {
			System.arraycopy(row.rawValues, 0, row.displayValues, 0, width);
		}
		rowCount = tableData.size();
		columnCount = width;
		fixedRowCount = 1;
		fixedColumnCount = keyIndexes.length;
	}

	/** the data rows of a pivot row that a total column adds up */
	private List<Integer> totalRows(TupleGroup group, TupleRow total) {
		List<Integer> set = new ArrayList<Integer>();
		for (Map.Entry<String, List<Integer>> entry : group.rowsByColumn.entrySet()) {
			TupleRow column = pivotColumns.get(entry.getKey());
			boolean same = column.aggregate == null && column.measureIndex == total.measureIndex;
			for (int h = 0; same && h < total.attachedIndex; h++) {
				same = java.util.Objects.equals(column.cells.get(h).label, total.cells.get(h).label);
			}
			if (same) {
				set.addAll(entry.getValue());
			}
		}
		return set;
	}

	/**
	 * Takes all rows of a result the database pages: runs the report's sheet again (action 18,
	 * option run, as the exporters run a report) and keeps the rows of the grid it answers.
	 */
	public void loadDetailResults(RequestHandler loader, UserSession session, ReportContext context) throws GenericException {
		ActionRequest request = new ActionRequest();
		request.params.put("jobid", CommonUtil.newUuid());
		request.params.put("active", Integer.toString(context.spec != null ? context.spec.index : 0));
		request.params.put("option", "run");
		request.params.put("pivotresult", "T");
		request.params.put("uid", context.container != null ? context.container.uid : null);
		request.payload = context.container;
		ActionResult result = new DataLoader(loader.server, session, loader.requestKey, request, false, loader.httpSession, false).execute();
		if (result.output instanceof GridResult) {
			GridResult all = (GridResult) result.output;
			this.tableData = all.tableData;
			this.rowCount = all.rowCount;
			this.pageStart = -1;
			this.pageEnd = -1;
			this.dbPaging = false;
		}
	}
}
