/*
 * Holds one column's formatting, copied from a ColumnInfo: colors, number pattern, margins,
 * alignment and a label, which like styleName is taken from the column's displayName. The Jasper
 * export turns each instance into a named style element. The nine ALIGN_ codes each pair a
 * horizontal position with a vertical one.
 */
package com.quatalor.report.export;

import com.quatalor.model.ColumnInfo;

import org.apache.poi.ss.usermodel.CellStyle;

public class CellStyleInfo {

    public CellStyleInfo(ColumnInfo column) {
        label = column.displayName;
        styleName = column.displayName;
        label = (label == null) ? styleName : label;

        foreColor = column.getForeColor();
        backColor = column.getBackColor();

        pattern = column.pattern;
        alignment = column.alignment;
        marginLeft = column.marginLeft;
        marginTop = column.marginTop;
        marginRight = column.marginRight;
        marginBottom = column.marginBottom;
    }

    public String styleName;
    public int fontSize = 9;
    public String foreColor;
    public String backColor;
    public float marginLeft = 0;
    public float marginTop = 0;
    public float marginRight = 0;
    public float marginBottom = 0;
    public String pattern;
    /**
     * One of the ALIGN_ codes below, running 1 to 9 in reading order: left, center, right across
     * the top row, then the middle row, then the bottom row. Any other value leaves the generated
     * style with no hAlign or vAlign.
     */
    public int alignment;
    public String label;
    public CellStyle cellStyle;
    public int indent = 0;
    // alignment values
    public static final int ALIGN_LEFT_TOP = 1;
    public static final int ALIGN_CENTER_TOP = 2;
    public static final int ALIGN_RIGHT_TOP = 3;
    public static final int ALIGN_LEFT_MIDDLE = 4;
    public static final int ALIGN_CENTER_MIDDLE = 5;
    public static final int ALIGN_RIGHT_MIDDLE = 6;
    public static final int ALIGN_LEFT_BOTTOM = 7;
    public static final int ALIGN_CENTER_BOTTOM = 8;
    public static final int ALIGN_RIGHT_BOTTOM = 9;

}
