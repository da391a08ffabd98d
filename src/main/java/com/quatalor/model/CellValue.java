package com.quatalor.model;

/**
 * One value of a sheet cell: its text and typed value.
 */
public class CellValue {
	/** 0 text, 1 number, 2 date (epoch milliseconds) */
	public int type;
	public String text;
	public Object value;
}
