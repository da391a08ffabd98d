package com.quatalor.model;

/**
 * Style of a column (or a named cell style) of a result grid: its name, colors, number pattern,
 * alignment, margins and the drawing settings the pivot items carry.
 */
public class ColumnInfo {
	public String id;
	public String key;
	public String styleName;
	public String displayName;
	public String headerName;
	public String pattern;
	/** one of CellStyleInfo.ALIGN_* (1 left top .. 9 right bottom) */
	public int alignment;
	public float marginLeft;
	public float marginTop;
	public float marginRight;
	public float marginBottom;
	public int topMargin;
	public int bottomMargin;
	public int rightMargin;
	public int indent;
	public int padding;
	public int level;
	public int borderWidth;
	public float widthScale = 1f;
	public int lineStyle;
	public int startArrow;
	public int endArrow;
	public int dashStyle;
	public int layer;
	public int rotation;
	public int opacityLevel;
	public int zOrder;
	public int columnWidth;
	public int fontSize;
	public boolean visible = true;
	public boolean locked;
	public int priority;
	public String annotation;
	public String tooltip;
	public String cssClass;
	public String fontFamily;
	public String textAlign;
	public String foreColor;
	public String backColor;

	public String getForeColor() {
		return foreColor;
	}

	public String getBackColor() {
		return backColor;
	}

	public void setBackgroundColor(String color) {
		this.backColor = color;
	}

	public void setFontFamily(String fontFamily) {
		this.fontFamily = fontFamily;
	}

	public void setTextAlign(String textAlign) {
		this.textAlign = textAlign;
	}

	/** The label is the name the column is shown with. */
	public void setLabel(String label) {
		this.displayName = label;
	}
}
