/*
 * Holds one data set to be placed in a report: its identity, kind (grid or chart), size, cell rows
 * and styles, plus the arithmetic that turns relative column weights into widths. init must run
 * before the cell and style lookups, since it creates the collections they read. computeWidths
 * must run before getWidth or sumWidths, which fall back to 120 per column; row heights fall back
 * to 20.
 */
package com.quatalor.report.export2;

import com.quatalor.model.LayoutItem;
import com.quatalor.query.execution.CellSpan;
import com.quatalor.report.export.CellStyleInfo;
import com.quatalor.report.export.ReportCell;
import com.quatalor.report.export.ReportExporter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Data set
 */
public class ReportDataset {

    private final static Logger LOG = LoggerFactory.getLogger(ReportDataset.class);

    public String name;

    public int index;

    public String subdataName;

    public int width;

    public int height;

    public int padding;

    // type of data: 0 => undefined, 1 => table/grid, 2 => chart
    public int type = 0;
    public static final int TYPE_NONE = 0;
    public static final int TYPE_GRID = 1;
    public static final int TYPE_CHART = 2;
    public String templateName;
    public String format;
    public byte[] imageData;
    /** name of the file a chart's image is written to (below ReportConfig.tempDir) */
    public String key;
    /** columns of a grid, and how its data is laid out */
    public int columns;
    public int dataMode;
    /** leading columns whose repeated values are printed once */
    public int repeatedColumns;

    /**
     * Created empty by the constructor, so it is never null on a new instance.
     */
    public Map<String, String> properties = null;

    public List<List<ReportCell>> cells = null;

    public List<List<ReportCell>> gridCells = null;

    public List<CellSpan> items = null;

    /**
     * Stays null until init, so getStyleFor and getStyleMap depend on init having run.
     */
    private Map<String, CellStyleInfo> styleMap = null;
    /**
     * Drives computeWidths; when it is null, widths ends up empty and every column uses the 120
     * fallback.
     */
    private List<Float> weights = null;
    private List<Float> heights = null;
    private List<Integer> widths = null;

    /**
     * constructor
     *
     * @param index Dataset's index
     * @param name Dataset's name
     * @param type Dataset's type
     */
    public ReportDataset(int index, String name, int type) {
        this.index = index;
        this.name = name;
        this.type = type;
        // Derived from the index, e.g. index 3 gives subdata_3.
        this.subdataName = "subdata_" + this.index;
        this.properties = new HashMap<>();
    }

    /**
     * Retrieve data set type name
     *
     * @return type name
     */
    public String getTypeName() {
        String ret = "none";
        switch (type) {
            case ReportDataset.TYPE_CHART:
                ret = "chart";
                break;
            case ReportDataset.TYPE_GRID:
                ret = "grid";
                break;
            // Any other value, including TYPE_NONE, reports none.
            default:
                break;
        }
        return ret;
    }

    /**
     * returns data cells of this data set
     *
     * @return data cells
     */
    public List<List<ReportCell>> getCells() {
        return cells;
    }

    /**
     * returns data cells of this data set
     *
     * @return data cells
     */
    public List<List<ReportCell>> getGridCells() {
        return gridCells;
    }

    /**
     * returns a data cell at specified row and column
     *
     * @param r row of the data cell
     * @param c column of the data cell
     * @return reference of the data cell on the location
     */
    public ReportCell getCell(int r, int c) {
        ReportCell result = null;
        // Returns null rather than throwing when r or c lies past the end, e.g. r equal to
        // cells.size(); cells must already exist, which init ensures.
        if (cells.size() > r && cells.get(r).size() > c) {
            result = cells.get(r).get(c);
        }
        return result;
    }

    /**
     * returns a data cell at specified row and column
     *
     * @param r row of the data cell
     * @param c column of the data cell
     * @return reference of the data cell on the location
     */
    public ReportCell getGridCell(int r, int c) {
        ReportCell result = null;
        if (gridCells.size() > r && gridCells.get(r).size() > c) {
            result = gridCells.get(r).get(c);
        }
        return result;
    }

    /**
     * returns style of a data cell
     *
     * @param cell reference of the data cell
     * @return style of the cell, or null if none is registered
     */
    public CellStyleInfo getStyleFor(ReportCell cell) {
        CellStyleInfo result = null;
        // A cell with no style name, or with a name not in the map, yields null.
        if (cell.styleName != null && styleMap.containsKey(cell.styleName)) {
            result = styleMap.get(cell.styleName);
        }
        return result;
    }

    /**
     * retrieves all style of this data set
     *
     * @return style map
     */
    public Map<String, CellStyleInfo> getStyleMap() {
        return styleMap;
    }

    /**
     * computing width of data cells
     *
     * @param pageWidth width of this data set in Jasper library's document
     */
    public void computeWidths(int pageWidth) {
        float sum = 0.0f;
        widths = new ArrayList<>();
        if (weights != null) {
            for (int i = 0; i < weights.size(); i++) {
                sum += weights.get(i);
            }
            for (int i = 0; i < weights.size(); i++) {
                // Each column gets its share of pageWidth rounded down, e.g. weights 1,1,2 on 400
                // give 100,100,200, while 1,1,1 on 100 give 33 each, leaving 1 unassigned.
                float w = (weights.get(i) * pageWidth) / sum;
                widths.add((int) Math.floor(w));
            }
        }
    }

    /**
     * retrieves width of a specific cell
     *
     * @param index index of the cell
     * @return width of the cell
     */
    public int getWidth(int index) {
        // widths is only created by computeWidths, which must run first; an index past the
        // computed list yields 120.
        return widths.size() > index ? widths.get(index) : 120;
    }

    /**
     * computes width of a range of cells
     *
     * @param start start column
     * @param end end column
     * @return widths of specified range of cells
     */
    public int sumWidths(int start, int end) {
        int result = 0;
        // Both ends are inclusive, e.g. sumWidths(1,2) adds columns 1 and 2, giving 240 when only
        // fallbacks apply.
        for (int i = start; i < end + 1; i++) {
            result += getWidth(i);
        }
        return result;
    }

    /**
     * retrieves height of a specific cell
     *
     * @param index index of the cell
     * @return height of the cell
     */
    public int getHeight(int index) {
        // falls back to a default row height of 20
        return (int) ((heights != null && heights.size() > index) ? heights.get(index) : 20.0f);
    }

    /**
     * initialization of a data set
     *
     * @param exporter reporter class for styling
     */
    public void init(ReportExporter exporter, LayoutItem layout) {
        try {
            this.cells = new ArrayList<>();
            this.gridCells = new ArrayList<>();
            this.styleMap = new HashMap<>();
            // The collections are assigned before padding is read, so if layout or its style is
            // null the new collections remain and only padding keeps its previous value; the
            // exception is logged, not thrown.
            this.padding = layout.style.padding;
        } catch (Exception ex) {
            ReportDataset.LOG.error("Exception during draw label ", ex);
        }
    }

}
