package com.quatalor.model;

/**
 * The display settings of one cell or column of an exported grid (ItemExtras.toExportCell).
 */
public class ColumnInfo {
    public String id;
    public String styleName;
    public int borderWidth;
    public float widthScale;
    public int lineStyle;
    public int startArrow;
    public int endArrow;
    public int dashStyle;
    public int layer;
    public int rotation;
    public int opacityLevel;
    public int zOrder;
    public int topMargin;
    public int bottomMargin;
    public int rightMargin;
    public int indent;
    public int level;
    public int columnWidth;
    public int fontSize;
    public boolean visible;
    public int priority;
    public int padding;
    public boolean locked;
    public String annotation;
    public String tooltip;
    public String cssClass;
    private String backgroundColor;
    private String textAlign;
    private String label;
    private String fontFamily;

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void setTextAlign(String textAlign) {
        this.textAlign = textAlign;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setFontFamily(String fontFamily) {
        this.fontFamily = fontFamily;
    }
}
