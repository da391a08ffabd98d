package com.quatalor.model;

/**
 * One row of a result grid, a value of each column: the text shown, the raw value (the code),
 * the index of the cell's style (GridResult.getStyleList, -1 none), a text that replaces the
 * shown one, and the sort and filter values of the cells. The cells of the header rows also
 * hold their kind (1 a row field, 3 a column field, 0 none) and the index of that field in the
 * sheet's rows or columns.
 */
public class ResultRow {
	public String[] displayValues;
	public String[] rawValues;
	public int[] seriesIndexes;
	public String[] overrides;
	public String[] data;
	public String[] sortValues;
	public String[] filterValues;
	public int[] kinds;
	public int[] indexes;

	public ResultRow() {
	}

	public ResultRow(int columns) {
		displayValues = new String[columns];
		rawValues = new String[columns];
		seriesIndexes = new int[columns];
		java.util.Arrays.fill(seriesIndexes, -1);
		overrides = new String[columns];
		data = new String[columns];
		kinds = new int[columns];
		indexes = new int[columns];
		java.util.Arrays.fill(indexes, -1);
	}

	/**
	 * The text shown in the cell, its raw value when it has none.
	 */
	public String valueAt(int index) {
		return displayValues[index] == null ? rawValues[index] : displayValues[index];
	}
}
