package com.quatalor.model;

import com.quatalor.query.execution.CellSpan;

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
	private List<CellSpan> mergeRange = new ArrayList<CellSpan>();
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
}
