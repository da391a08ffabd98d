package com.quatalor.model;

/**
 * One row of a result grid, a value of each column: the text shown, the raw value (the code),
 * the index of the cell's style (GridResult.getStyleList, -1 none), a text that replaces the
 * shown one, and the sort and filter values of the cells.
 */
public class ResultRow {
	public String[] displayValues;
	public String[] rawValues;
	public int[] seriesIndexes;
	public String[] overrides;
	public String[] data;
	public String[] sortValues;
	public String[] filterValues;

	public ResultRow() {
	}

	public ResultRow(int columns) {
		displayValues = new String[columns];
		rawValues = new String[columns];
		seriesIndexes = new int[columns];
		java.util.Arrays.fill(seriesIndexes, -1);
		overrides = new String[columns];
		data = new String[columns];
	}
}
