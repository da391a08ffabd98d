package com.quatalor.report.export;

import com.quatalor.model.LayoutItem;

/**
 * Report layout element with its type, bounds and cell layout.
 */
public class ReportElement {

    /**
     * Type of the element, e.g. label, datagrid or chart.
     */
    public String type = null;

    public ReportElement parent = null;
    public ReportElement header = null;

    public LayoutItem source = null;
    public CellLayout layout = null;
    public Bounds bounds = null;

    public boolean collapsed = false;

    public boolean bordered = false;

    /**
     * Data key of the element.
     */
    public String dataKey = null;

    public ReportElement(LayoutItem item) {

        this.source = item;
        this.position=0;
        this.mode = ReportElement.KIND_NONE;

        // initial values
        type = item.type;
        type = type == null ? "" : type;
        collapsed = item.collapsed;
        bordered = item.bordered;
        dataKey = item.dataKey;

        // bounds
        float left = item.left;
        float top = item.top;
        float width = item.width;
        float height = item.height;
        this.bounds = new Bounds(left, top, width, height);

        // layout
        this.layout = new CellLayout();
    }

    protected float parseDimension(String value) {

        return Float.parseFloat(value);
    }

    public class CellLayout {

        // helpers for layout processing
        public int paddingTop = 0;
        public int paddingRight = 0;
        public int paddingBottom = 0;
        public int paddingLeft = 0;

        public int colSpan = 1;
        public int rowSpan = 1;

        // grid size of the element and the sheet cells it takes (first and last row and column)
        public int columns = 0;
        public int rows = 0;
        public int row = 0;
        public int col = 0;
        public int endRow = 0;
        public int endCol = 0;

        public CellLayout() {

            super();
        }
    }

    public class Bounds {

        public float left = 0;
        public float top = 0;
        public float width = 0;
        public float height = 0;

        public Bounds(float left, float top, float width, float height) {
            
            super();
            this.left = left;
            this.top = top;
            this.width = width;
            this.height = height;
        }
    }
    // Kinds of report element
    public static final int KIND_NONE = 0;
    public static final int KIND_LABEL = 1;
    public static final int KIND_PANEL = 2;
    public static final int KIND_DATAGRID = 3;
    public static final int KIND_CHART = 4;
    public static final int KIND_IMAGE = 5;
    
    public int mode;// report element kind
    public int position; // element position
    
}
