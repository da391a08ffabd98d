/*
 * Collects code-to-label entries and a separate code-to-color table for a set of answer codes,
 * which Jackson serializes under the cmap_ names. addEntry keeps the first entry per code in both
 * the keyed map data and the ordered list. It also raises a flag when any entry carries a sort
 * value, and sortEntries orders the list numerically only if that flag is up. lookupColors and
 * getSortOrder read data.get(key) directly, so containsCode is the guard to call first. The static
 * fillTemplate methods fill {CODE}, {VALUE} and {SORT} placeholders from a ResponseRecord or a
 * SurveyItem.
 */
package com.quatalor.pivot.tuple;

import com.quatalor.model.ElementValue;
import com.quatalor.utility.CommonUtil;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import edu.emory.mathcs.backport.java.util.Collections;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ColorMap 
{
	public class ColorEntry
	{
		@JsonProperty("code")
		public String code = null;
		@JsonProperty("value")
		public String value = null;
		@JsonProperty("sort")
		public String sort = "";
		
		public ColorEntry(String code, String value, String sort)
		{
			this.code = code;
			this.value = value;
			this.sort = sort;
		}
	}
	
	@JsonProperty("cmap_data")
	public Map<String, ColorEntry> data = null;
	@JsonProperty("cmap_list")
	public List<ColorEntry> list = null;
	@JsonProperty("cmap_color")
	public Map<String, String> colors = null;
	@JsonProperty("displabel")
	public String displayLabel = null;
	public static final int TYPE_NONE = 0;
	public static final int TYPE_RANGE = 1;
	public static final int TYPE_EMPTY = 2;
	
	@JsonProperty("haserror")
	public boolean hasError;
	@JsonProperty("errormessage")
	public String errorMessage;
	
	private int type = TYPE_NONE;
	/**
	 * Set by addEntry when any entry has a non-empty sort; while it is false, sortEntries leaves
	 * list in insertion order.
	 */
	private boolean sorted = false;
	
	public ColorMap()
	{
		data = new HashMap<String, ColorEntry>();
		list = new ArrayList<ColorEntry>();
		colors = new HashMap<String, String>();
	}
	
	@JsonProperty("cm_type")
	public void setType(int value)
	{
		this.type = value;
	}
	
	@JsonProperty("cm_type")
	public int getType()
	{
		return type;
	}
	
	@JsonIgnore
	public boolean containsCode(String key)
	{
		// A map of type TYPE_EMPTY reports no codes even when data has entries.
		return (this.type != TYPE_EMPTY) ? data.containsKey(key) : false;
	}
	
	@JsonIgnore
	public String[] lookupColors(String key)
	{
		// Element 0 is the entry's label value and element 1 is its color from colors, or null
		// when no color was added for the key. The key must be present in data, since a missing
		// key makes data.get return null.
		String[] result = new String[2];
		
		result[0] = data.get(key).value;
		result[1] = colors.containsKey(key) ? colors.get(key) : null;
		
		return result;
	}
	
	@JsonIgnore
	public int getSortOrder(String key)
	{
		String value;
		int result;
		
		value = data.get(key).sort;
		// A null or empty sort yields -1, the same value SurveyItem uses for an unset sort order.
		result = value != null && !value.isEmpty() ? CommonUtil.parseIntOrMinusOne(value) : -1;
		
		return result;
	}
	
	@JsonIgnore
	public void addEntry(String key, String value, String sort)
	{
		// Duplicate codes are ignored, so the first value and sort given for a code win.
		if (!data.containsKey(key))
		{
			ColorEntry item = new ColorEntry(key, value, sort);
			data.put(key, item);
			list.add(item);
			
			if (sort != null && !sort.isEmpty())
				this.sorted = true;
		}
	}
	
	@JsonIgnore
	public void addColors(List<ElementValue> values)
	{
		if (values != null)
		{
			int n = values.size();
			
			for (int i = 0; i < n; i++)
			{
				String code = values.get(i).getCode();
				String value = values.get(i).getValue();
				// Entries with a null or empty code or value are skipped, and a repeated code
				// overwrites the earlier color.
				if (code != null && value != null && !value.isEmpty() && !code.isEmpty())
					this.colors.put(code, value);
			}
		}
	}
	
	@JsonIgnore
	public static String fillTemplate(ResponseRecord record, String input)
	{
		// Each brace token is escaped for the regex, and a null record field is replaced by an
		// empty string rather than the text null.
		input = CommonUtil.regexReplace(input, "\\{CODE\\}", record.code == null ? "" : record.code);
		input = CommonUtil.regexReplace(input, "\\{VALUE\\}", record.value == null ? "" : record.value);
		input = CommonUtil.regexReplace(input, "\\{SORT\\}", record.sort == null ? "" : record.sort);
		
		return input;
	}
	
	@JsonIgnore
	public static String fillTemplate(SurveyItem item, String input)
	{
		input = CommonUtil.regexReplace(input, "\\{CODE\\}", item.label == null ? "" : item.label);
		input = CommonUtil.regexReplace(input, "\\{VALUE\\}", item.text == null ? "" : item.text);
		// The item's label and text stand in for code and value, and a sortOrder of -1, the unset
		// value, fills {SORT} with an empty string.
		input = CommonUtil.regexReplace(input, "\\{SORT\\}", item.sortOrder > -1 ? Integer.toString(item.sortOrder) : "");
		
		return input;
	}
	
	public class LabelComparator implements Comparator<ColorEntry> 
	{
		public LabelComparator()
		{
			
		}
		
		@Override
		public int compare(final ColorEntry e1, final ColorEntry e2) 
		{
			// Entries whose sort gives a number from parseDoubleOrNaN come first in ascending
			// numeric order, so "2" precedes "10". Entries without a numeric sort rank after them
			// and compare equal to one another.
			int result = 0;
			double v1 = CommonUtil.parseDoubleOrNaN(e1.sort);
			double v2 = CommonUtil.parseDoubleOrNaN(e2.sort);
			
			if (!Double.isNaN(v1) && !Double.isNaN(v2))
			{
				if (v1 > v2)
					result = 1;
				else if (v1 < v2)
					result = -1;
			}
			else if (!Double.isNaN(v2))
			{
				result = 1;
			}
			else if (!Double.isNaN(v1))
			{
				result = -1;
			}
		
			return result;
		}
	}
	
	public void sortEntries()
	{
		// When no entry was added through addEntry with a sort, the comparator would rank every
		// entry equal, so sorting is skipped.
		if (this.sorted)
		{
			LabelComparator labelComparator = new LabelComparator();			
			Collections.sort(this.list, labelComparator);
		}
	}
}
