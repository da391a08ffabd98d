package com.quatalor.model;

/**
 * One value of a report item or of a sheet cell: its text and typed value, the label, prefix,
 * suffix and unit it is shown with, and for an error value its code and message.
 */
public class CellValue {
	/** 0 text, 1 number, 2 date (epoch milliseconds) */
	public int type;
	public String text;
	public Object value;
	public String label;
	public String prefix;
	public String suffix;
	public String unit;
	public String code;
	public String message;
}
