package com.quatalor.model;

/**
 * The result a datagrid of a report layout shows: the job key of the report run and the grid's
 * size and data mode.
 */
public class ItemSource {
	public String reportKey;
	public int columns;
	public int rows;
	public int dataMode;
}
