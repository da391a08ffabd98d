/*
 * Holds one cell of an exported report: grid position, display and raw text, padding, wrapping,
 * line height, indent, style name, span counts and flags, alignment, a highlight flag and an
 * attached DOM node. Only the raw text is private, and only the constructor sets it.
 */
package com.quatalor.report.export;

import com.quatalor.query.execution.CellSpan;

import org.w3c.dom.Node;

public class ReportCell
{
    public int row;

    public int column;

    public String displayText;

    private String rawText;

    public float paddingLeft;

    public float paddingTop;

    public float paddingRight;

    public float paddingBottom;

    public boolean wrapText;

    public float lineHeight;

    public float indent;

    public String styleName;

    private Node xmlNode;

    public int rowSpan = -1;

    public int colSpan = -1;

    public CellSpan style = null;

    public int alignment = CellSpan.DEFAULT_ALIGNMENT;

    /** place of the cell in a merged range: CellSpan.ROW_START, ROW_MIDDLE, COL_START, COL_MIDDLE */
    public int spanFlags = CellSpan.NONE;
    
    public boolean highlighted = false;

    public void setXmlNode(Node xmlNode)
    {
        this.xmlNode = xmlNode;
    }

    public Node getXmlNode()
    {
        return xmlNode;
    }

    public ReportCell(int rowNum, int columnNum, String displayText, String rawText)
    {
        this.row = rowNum;
        this.column = columnNum;
        this.displayText = displayText;
        this.rawText = rawText;
    }

    /**
     * Returns the display text, else the raw text, else a single space, so callers always get a
     * non-null string; an empty display text is returned as it is.
     */
    public String getDisplayText()
    {
        if (this.displayText != null)
        {
            return displayText;
        }
        else if (rawText != null)
        {
            return rawText;
        }
        else
        {
            return " ";
        }
    }

    public String getRawText()
    {
        return rawText;
    }

}
