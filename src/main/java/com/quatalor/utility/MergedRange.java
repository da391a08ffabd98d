package com.quatalor.utility;

/**
 * A merged cell range of a workbook sheet (first and last row and column, inclusive).
 */
public class MergedRange {
	private final int firstRow;
	private final int lastRow;
	private final int firstColumn;
	private final int lastColumn;

	public MergedRange(int firstRow, int lastRow, int firstColumn, int lastColumn) {
		this.firstRow = firstRow;
		this.lastRow = lastRow;
		this.firstColumn = firstColumn;
		this.lastColumn = lastColumn;
	}

	public boolean contains(int row, int column) {
		return row >= firstRow && row <= lastRow && column >= firstColumn && column <= lastColumn;
	}

	public int getLastRow() {
		return lastRow;
	}

	public int getLastColumn() {
		return lastColumn;
	}
}
