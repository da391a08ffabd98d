package com.quatalor.query.execution;

/**
 * A merged range of grid cells (rows and columns inclusive) and the flags a cell carries for
 * its place in a merged range.
 */
public class CellSpan {
	public static final int DEFAULT_ALIGNMENT = 0;
	public static final int NONE = 0;
	/** first cell of a range merged along a row */
	public static final int ROW_START = 1;
	public static final int ROW_MIDDLE = 2;
	/** first cell of a range merged down a column */
	public static final int COL_START = 4;
	public static final int COL_MIDDLE = 8;
	public static final int HMERGE_START = ROW_START;
	public static final int HMERGE_CONTINUE = ROW_MIDDLE;
	public static final int VMERGE_START = COL_START;
	public static final int VMERGE_CONTINUE = COL_MIDDLE;

	public int firstRow;
	public int lastRow;
	public int firstCol;
	public int lastCol;

	public CellSpan() {
	}

	public CellSpan(int firstRow, int lastRow, int firstCol, int lastCol) {
		this.firstRow = firstRow;
		this.lastRow = lastRow;
		this.firstCol = firstCol;
		this.lastCol = lastCol;
	}

	/** The two ranges share at least one cell. */
	public boolean overlaps(CellSpan other) {
		return firstRow <= other.lastRow && other.firstRow <= lastRow && firstCol <= other.lastCol
				&& other.firstCol <= lastCol;
	}
}
