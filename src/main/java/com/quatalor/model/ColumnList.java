package com.quatalor.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A view of a result's columns: the column styles, the items of the view by kind and the number
 * settings (prefix, approximation) the view applies.
 */
public class ColumnList {
	public String name;
	public List<ColumnInfo> columns = new ArrayList<ColumnInfo>();
	public List<StyleRequest> allItems;
	public List<StyleRequest> columnItems;
	public List<StyleRequest> dimensionItems;
	public List<StyleRequest> measureItems;
	public Map<String, String> extras;
	/** number pattern the grid's cells take when their style names none */
	public String defaultFormat;
	public String prefix;
	public boolean approx;
	public String approxName;
	public double approxThreshold;
}
