package com.quatalor.model;

/**
 * One row of a result grid, a value of each column: the shown text, the value, the data, the
 * code and the index of the cell's style (GridResult.getStyleList).
 */
public class ResultRow {
	public String[] text;
	public String[] values;
	public String[] data;
	public String[] names;
	public String[] codes;
	public String[] overrides;
	public int[] indexes;

	public ResultRow() {
	}

	public ResultRow(int columns) {
		text = new String[columns];
		values = new String[columns];
		data = new String[columns];
		names = new String[columns];
		codes = new String[columns];
		overrides = new String[columns];
		indexes = new int[columns];
		java.util.Arrays.fill(indexes, -1);
	}
}
