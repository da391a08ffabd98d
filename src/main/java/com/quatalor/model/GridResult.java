package com.quatalor.model;

import com.quatalor.action.authorization.RequestHandler;
import com.quatalor.authorization.UserSession;
import com.quatalor.exceptions.GenericException;
import com.quatalor.query.execution.CellSpan;
import com.quatalor.query.execution.DataLoader;

import com.quatalor.utility.CommonUtil;

import java.util.ArrayList;
import java.util.List;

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
