/*
 * Represents one survey item as a tree node carrying display text, a sort order, a branching
 * condition and layout fields. Both constructors go through initialize, which sets the given
 * values and resets sortOrder, groupId, weight, groupOrder, colIndex, span and choices to their
 * unset defaults. Parent and child object links are kept apart from parentIndex and source, and
 * addChild creates the child list on first use. getDisplayText and setText both prefer text over
 * label, and copy builds a field-by-field shallow copy.
 */
package com.quatalor.pivot.tuple;

import com.quatalor.utility.CommonUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SurveyItem
{
	public static final int TYPE_NONE = 0;
	public static final int TYPE_TEXT = 1;
	public static final int TYPE_NUMBER = 2;
	public static final int TYPE_CHOICE = 3;
	public static final int TYPE_MATRIX = 4;
	public static final int TYPE_DATE = 5;
	public static final int MODE_NONE = 0;
	public static final int MODE_SINGLE = 1;
	public static final int MODE_MULTI = 2;
	public static final int MODE_RANGE = 3;
	public static final int MODE_GRID = 4;
	public static final int MODE_RANKED = 5;
	public static final int MODE_OTHER = 6;
	
	public int index;
	public int level;
	public int position;
	public boolean multiple;
	public Map<String, Double> choices;
	public boolean checked;
	public String label;
	public String text;
	public String hint;
	/**
	 * -1 marks that no sort order was given; ColorMap.fillTemplate prints nothing for it.
	 */
	public int sortOrder = -1;
	public String tag;
	//survey item list depth
	public int depth = 0;
	public boolean hidden = false;
	public int groupId;			//group index
	public boolean locked = false;
	
	//parent info
	public int parentIndex = -1;
	public SurveyItem source = null;
	public double defaultValue = Double.NaN;
	
	//relative column index
	public int column = -1;
	
	
	//All field & properties for condition
	public Condition condition;
	public int groupIndex = -1;
	public Map<String, List<Branch>> branches;
	public boolean exclusive = false;
	public boolean answered = false;
	public boolean skipped = false;
	public boolean required = false;
	/** the label held its text after an @ (date columns), split off into text */
	public boolean atSplit = false;
	public int priority = 0;
	
	//All fields and properties for item layout
	public DisplayFormat format;
	public double weight;
	public int groupOrder;
	public int colIndex;
	public int span;
	public int width;
	
	public boolean dirty = false;
	private ItemExtras extras;
	public double ratio;
	private String comment;
	private String remark;
	public boolean hasOther = false;
	public int rank = 0;
	public int variant = 0;
	
	public String styleClass = null;
	
	//parent and child items
	private SurveyItem parent = null;
	
	/**
	 * Stays null until the first addChild, so getChildren can return null.
	 */
	private List<SurveyItem> children = null;
	private List<SurveyItem> siblings;
	
	public void setParent(SurveyItem parent)
	{
		this.parent = parent;
	}

	public SurveyItem getParent()
	{
		return this.parent;
	}
	
	public List<SurveyItem> getChildren()
	{
		// Returns the held list itself, so changes made by the caller alter this item's children.
		return this.children;
	}
	
	public void addChild(SurveyItem item)
	{
		if (this.children == null)
			this.children = new ArrayList<SurveyItem>();
		
		this.children.add(item);
	}
	
	public void setSiblings(List<SurveyItem> list)
	{
		this.siblings = list;
	}

	public List<SurveyItem> getSiblings()
	{
		return this.siblings;
	}
		
	public void setComment(String comment)
	{
		this.comment = comment;
	}
	
	public String getComment()
	{
		return this.comment;
	}
	
	public void setRemark(String remark)
	{
		this.remark = remark;
	}
	
	public String getRemark()
	{
		return this.remark;
	}
	
	public SurveyItem()
	{
		// The defaults give column -1 and a null sort, hence sortOrder -1; every other field
		// starts at 0, null or false.
		initialize(0, 0, 0, null, null, null, null, 0, -1, null, null, false, 0, 0);
	}
	
	public SurveyItem(int index, int level, int position, String label, String text, String hint, 
			String sort, int depth, int column, String comment, String remark, boolean hasOther, int rank,
			int variant)
	{
		initialize(index, level, position, label, text, hint, sort, depth, column, comment, remark, 
				hasOther, rank, variant);
	}
	
	/**
	 * Can be rerun on an existing item to reset it. Fields outside this list, such as condition,
	 * branches, hidden and the parent and child links, keep their values.
	 */
	public void initialize(int index, int level, int position, String label, String text, String hint, 
			String sort, int depth, int column, String comment, String remark, boolean hasOther, int rank,
			int variant)
	{
		this.index = index;
		this.level = level;		
		this.position = position;
		this.label = label;
		this.text = text;
		this.hint = hint;
		// A non-empty sort string goes through CommonUtil.parseIntOrMinusOne, so "3" gives 3; null
		// or empty gives -1.
		this.sortOrder = sort != null && !sort.isEmpty() ? 
				CommonUtil.parseIntOrMinusOne(sort) : -1;
		
		this.depth = depth;
		this.groupId = -1;
		this.column = column;
		this.comment = comment;
		this.remark = remark;
		this.hasOther = hasOther;
		this.rank = rank;
		this.weight = Double.NaN;
		this.groupOrder = -1;
		this.colIndex = -1;
		this.span = 0;
		this.variant = variant;
		// Choices are always cleared here, so they must be set after initialize.
		this.choices = null;
	}
	
	public ItemExtras getExtras()
	{
		return this.extras;
	}
	
	public void setExtras(ItemExtras extras)
	{
		this.extras = extras;
	}
	
	public boolean hasExtras()
	{
		return this.extras != null;
	}
	
	public String getDisplayText()
	{
		String result = "";
		
		// Falls back from text to label, and to an empty string when both are null.
		if (this.text != null)
			result = this.text;
		else if (this.label != null)
			result = this.label;
			
		return result;	
	}
	
	public void setText(String text)
	{
		// Writes to the field getDisplayText shows: text when it is present, otherwise label. A
		// later getDisplayText then returns any non-null argument.
		if (this.text != null)
			this.text = text;
		else
			this.label = text;
	}
	
	
	public static SurveyItem copy(SurveyItem from)
	{
		// condition, branches, format, choices, parent and source are shared references, not
		// copied. children, siblings, extras, styleClass and atSplit are not carried over, and the
		// copy is not added to its parent's children.
		SurveyItem item = new SurveyItem();
		item.span = from.span;
		item.width = from.width;
		item.colIndex = from.colIndex;
		item.groupOrder = from.groupOrder;
		item.weight = from.weight;
		item.setComment(from.getComment());
		item.setRemark(from.getRemark());
		item.hint = from.hint;
		item.sortOrder = from.sortOrder;
		item.condition = from.condition;
		item.groupId = from.groupId;
		item.branches = from.branches;
		item.format = from.format;
		item.label = from.label;
		item.exclusive = from.exclusive;
		item.level = from.level;
		item.checked = from.checked;
		item.dirty = from.dirty;
		item.answered = from.answered;
		item.skipped = from.skipped;
		item.groupIndex = from.groupIndex;
		item.setParent(from.getParent());
		item.position = from.position;
		item.index = from.index;
		item.multiple = from.multiple;
		item.column = from.column;
		item.ratio = from.ratio;
		item.depth = from.depth;
		item.text = from.text;
		item.choices = from.choices;
		item.variant = from.variant;
		item.hidden = from.hidden;
		item.defaultValue = from.defaultValue;
		item.parentIndex = from.parentIndex;
		item.source = from.source;
		item.hasOther = from.hasOther;
		item.rank = from.rank;
		item.required = from.required;
		item.locked = from.locked;
		item.tag = from.tag;
		item.priority = from.priority;
		
		return item;
	}
}
