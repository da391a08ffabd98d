/*
 * Holds the display settings of one pivot item: border, background and border colors, scaling,
 * font, line and arrow styles, layering, margins, visibility and text extras such as tooltip and
 * CSS class. Settings flow in two directions. copyFrom pulls every setting from another instance.
 * toExportCell pushes the same settings into a fresh ColumnInfo. The two colors are kept as parsed
 * ArgbColor objects and always pass through their string setters. Because setMargin overwrites all
 * four sides at once, call it before any per-side margin setter whose value must survive.
 */
package com.quatalor.pivot.tuple;

import com.quatalor.model.ColumnInfo;
import com.quatalor.report.export.ArgbColor;
import com.quatalor.utility.CommonUtil;

public class ItemExtras {

    /**
     * Integer shape codes from 1 to 10; TYPE_TEN is listed first but holds the largest value. The
     * private constructor keeps code outside ItemExtras from creating instances.
     */
    public class Shapes {
        public static final int TYPE_TEN = 10;
        public static final int TYPE_ONE = 1;
        public static final int TYPE_TWO = 2;
        public static final int TYPE_THREE = 3;
        public static final int TYPE_FOUR = 4;
        public static final int TYPE_FIVE = 5;
        public static final int TYPE_SIX = 6;
        public static final int TYPE_SEVEN = 7;
        public static final int TYPE_EIGHT = 8;
        public static final int TYPE_NINE = 9;

        private Shapes() {
        }
    }

    /**
     * FLAG_ONE, FLAG_TWO and FLAG_FOUR each sit in a separate bit, so every combination is a
     * distinct value, e.g. 1 | 4 = 5, and FLAG_NONE is zero.
     */
    public class Flags {
        public static final int FLAG_NONE = 0;
        public static final int FLAG_ONE = 1;
        public static final int FLAG_TWO = 2;
        public static final int FLAG_FOUR = 4;

        private Flags() {

        }
    }

    public int level = 0;
    public static final int MODE_SINGLE = 1;
    public static final int MODE_DOUBLE = 2;
    public static final int MODE_TRIPLE = 3;
    public static final int MODE_NONE = 0;

    public int borderWidth = 0;
    /**
     * Null means no color. Both color fields change only through setBackgroundColor and
     * setBorderColor, which parse a string.
     */
    private ArgbColor backgroundColor = null;
    private ArgbColor borderColor = null;
    public float widthScale = 1f;
    public float heightScale = 1f;
    public String fontFamily = null;
    /**
     * Kept as a float, but exported as a whole number by Math.round, e.g. 10.5f becomes 11 and
     * 10.4f becomes 10.
     */
    public float fontSize = 10;
    public String textAlign = null;
    /**
     * These integer style codes all start at 1 and are copied and exported unchanged.
     */
    public int lineStyle = 1;
    public int opacityLevel = 1;
    public int startArrow = 1;
    public int endArrow = 1;
    public int dashStyle = 1;
    public String label = null;
    public int layer = 1;
    public int rotation = 1;
    public int zOrder = 1;
    /**
     * Remembers only the last value given to setMargin. The per-side setters leave it alone, so
     * setMargin(4) followed by setTopMargin(8) gives getMargin 4 but getTopMargin 8.
     */
    private int margin = 0;
    private int topMargin = 0;
    private int bottomMargin = 0;
    private int rightMargin = 0;
    private int indent = 0;
    private boolean visible = true;
    private boolean locked = false;
    private int priority = 0;
    private int padding = 0;

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return this.visible;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public boolean isLocked() {
        return this.locked;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getPriority() {
        return this.priority;
    }

    public void setPadding(int padding) {
        this.padding = padding;
    }

    public int getPadding() {
        return this.padding;
    }

    public void setTopMargin(int margin) {
        topMargin = margin;
    }

    public void setBottomMargin(int margin) {
        bottomMargin = margin;
    }

    public void setRightMargin(int margin) {
        rightMargin = margin;
    }

    public void setIndent(int indent) {
        this.indent = indent;
    }

    public int getTopMargin() {
        return topMargin;
    }

    public int getBottomMargin() {
        return bottomMargin;
    }

    public int getIndent() {
        return indent;
    }

    public int getRightMargin() {
        return rightMargin;
    }

    /**
     * Fills the shared value and all four sides, indent included. A later per-side setter then
     * overrides just that one side.
     */
    public void setMargin(int margin) {
        this.margin = margin;
        topMargin = margin;
        bottomMargin = margin;
        rightMargin = margin;
        indent = margin;
    }

    public int getMargin() {
        return margin;
    }

    public String annotation = null;
    public String identifier;
    public String type;
    public int columnWidth = 10;

    /**
     * Kept apart from visible. copyFrom carries both over, while toExportCell writes visible.
     */
    public boolean hidden = false;

    /**
     * These text extras start as empty strings rather than null.
     */
    public String tooltip = "";
    public String cssClass = "";
    public String styleName = "";

    /**
     * Leaves identifier and type null until they are assigned.
     */
    public ItemExtras() {
    }

    public ItemExtras(String id, String type) {
        identifier = id;
        this.type = type;
    }

    /**
     * A null or empty string clears the color. Any other string is handed to the ArgbColor
     * constructor, which decides what formats it accepts.
     */
    public void setBackgroundColor(String value) {

        if (value == null || value.isEmpty())
            backgroundColor = null;
        else
            backgroundColor = new ArgbColor(value);
    }

    public void setBorderColor(String value) {

        if (value == null || value.isEmpty())
            borderColor = null;
        else
            borderColor = new ArgbColor(value);
    }

    /**
     * Copies every setting from w field by field, leaving this instance's identifier and type as
     * they are. A null w fails on the first field read.
     */
    public void copyFrom(ItemExtras w) {

        styleName = w.styleName;
        tooltip = w.tooltip;
        cssClass = w.cssClass;

        borderWidth = w.borderWidth;

        // Colors go through getValue and are parsed again, so this instance gets its own ArgbColor
        // objects. A missing source color becomes null and clears the target.
        setBackgroundColor(w.backgroundColor != null ? w.backgroundColor.getValue() : null);
        setBorderColor(w.borderColor != null ? w.borderColor.getValue() : null);
        widthScale = w.widthScale;
        heightScale = w.heightScale;
        textAlign = w.textAlign;
        lineStyle = w.lineStyle;
        startArrow = w.startArrow;
        endArrow = w.endArrow;
        dashStyle = w.dashStyle;
        label = w.label;
        layer = w.layer;
        rotation = w.rotation;
        opacityLevel = w.opacityLevel;
        zOrder = w.zOrder;
        // Each side is copied through its own setter, independently of the others.
        margin = w.margin;
        setIndent(w.getIndent());
        setTopMargin(w.getTopMargin());
        setBottomMargin(w.getBottomMargin());
        setRightMargin(w.getRightMargin());

        columnWidth = w.columnWidth;

        level = w.level;

        fontFamily = w.fontFamily;
        fontSize = w.fontSize;

        hidden = w.hidden;
        setVisible(w.isVisible());
        setPriority(w.getPriority());
        setLocked(w.isLocked());
        setPadding(w.getPadding());

        annotation = w.annotation;
    }

    // Blends the given color with this item's background; the blended result is not stored.
    public void blendBackground(ArgbColor color, double pctBlend) {

        // Only red, green and blue are taken; alpha plays no part.
        int[] baseColors = new int[]{color.getRed(), color.getGreen(), color.getBlue()};
        // Stays 0, 0, 0 when this item has no background color.
        int[] thisColors = new int[3];

        if (backgroundColor != null) {
            thisColors[0] = backgroundColor.getRed();
            thisColors[1] = backgroundColor.getGreen();
            thisColors[2] = backgroundColor.getBlue();
        }

        // The fraction is scaled to the 0 to 255 range and rounded down, e.g. pctBlend 0.5 gives
        // floor(127.5) = 127, and 1.0 gives 255.
        CommonUtil.blendChannels(baseColors, thisColors, (int) Math.floor(pctBlend * 255));
    }

    // Builds the column description of this item.
    public ColumnInfo toExportCell() {

        // Each call builds a new ColumnInfo. The identifier becomes its id, and the background is
        // turned back into its string form through getValue.
        ColumnInfo status = new ColumnInfo();
        status.id = identifier;
        status.styleName = styleName;
        status.borderWidth = borderWidth;
        status.setBackgroundColor(backgroundColor != null ? backgroundColor.getValue() : null);
        status.widthScale = widthScale;
        status.setTextAlign(textAlign);
        status.lineStyle = lineStyle;
        status.startArrow = startArrow;
        status.endArrow = endArrow;
        status.dashStyle = dashStyle;
        status.setLabel(label);
        status.layer = layer;
        status.rotation = rotation;
        status.opacityLevel = opacityLevel;
        status.zOrder = zOrder;
        status.rightMargin = rightMargin;
        status.indent = indent;
        status.bottomMargin = bottomMargin;
        status.topMargin = topMargin;

        status.level = level;

        status.columnWidth = columnWidth;

        status.setFontFamily(fontFamily);
        // Math.round on a float yields an int, e.g. 12.5f becomes 13.
        status.fontSize = Math.round(fontSize);
        status.visible = visible;
        status.priority = priority;
        status.padding = padding;
        status.locked = locked;

        status.annotation = annotation;

        status.tooltip = tooltip;
        status.cssClass = cssClass;

        return status;
    }
}
