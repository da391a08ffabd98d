/*
 * Describes one layout item built from a comma-separated key=value string: document id, object
 * type, size, the neighbour references top, bottom, left, right and inner, and a primary flag.
 * Items are linked into a tree through attachChildren, which resolves a semicolon-separated id
 * list against a map of items. Each found item is marked as a non-root child of the given item at
 * the given depth.
 */
package com.quatalor.report.export;

import com.quatalor.utility.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReportObject {

    public ReportObject(String config) {
        // config is a comma separated list of key=value pairs
        String[] parts = config.split(",");
        Map index = new HashMap();
        for (int i = 0; i < parts.length; i = i + 1) {
            String[] parts2 = parts[i].split("=");
            if (parts2.length == 2) {
                index.put(parts2[0], parts2[1]);
            }
        }
        this.docId = (String) index.get("docid");
        this.objType = (String) index.get("objtype");
        this.width = CommonUtil.parseIntOrMinusOne((String) index.get("width"));
        this.height = CommonUtil.parseIntOrMinusOne((String) index.get("height"));
        this.bottom = (String) index.get("bottom");
        this.top = (String) index.get("top");
        this.left = (String) index.get("left");
        this.right = (String) index.get("right");
        this.inner = (String) index.get("inner");
        // Only the exact text true sets primary; any other value, or no value, leaves it false.
        this.primary = "true".equals(index.get("primary"));
        this.children = new ArrayList<>();
        this.above = new ArrayList<>();
        this.below = new ArrayList<>();
        this.leftOf = new ArrayList<>();
        this.rightOf = new ArrayList<>();
        this.rows = new ArrayList<>();
    }

    public String docId;
    public String objType;
    public int width = -1;
    public int height = -1;
    public String bottom = null;
    public String top = null;
    public String left = null;
    public String right = null;
    public String inner = null;
    /** the group that drives the rendering of the layout */
    public boolean primary = false;

    /**
     * Starts true and is cleared by attachChildren once the item is listed under another item.
     */
    public boolean isRoot = true;
    public List<ReportObject> children;
    public List<ReportObject> above;
    public List<ReportObject> below;
    public List<ReportObject> leftOf;
    public List<ReportObject> rightOf;

    public ReportObject parent = null;
    public int depth = 0;

    public static final int TYPE_TEXT = 1;
    public static final int TYPE_IMAGE = 2;
    public static final int TYPE_CHART = 3;
    public static final int TYPE_GRID = 4;
    public static final int TYPE_FRAME = 5;

    /**
     * Ids missing from reportItems are ignored, e.g. the vector a;b with only a known adds just a.
     * An item listed by several calls stays in every target list but keeps the parent and depth of
     * the last call.
     */
    public void attachChildren(ReportObject child, String vector, Map<String, ReportObject> reportItems, List<ReportObject> target, int depth) {
        if (vector != null && vector.isEmpty() == false) {
            String[] varParts = vector.split(";");
            for (int i = 0; i < varParts.length; i = i + 1) {
                if (reportItems.containsKey(varParts[i])) {
                    ReportObject cObj = reportItems.get(varParts[i]);
                    cObj.isRoot = false;
                    cObj.parent = child;
                    cObj.depth = depth;
                    target.add(cObj);
                }
            }
        }
    }

    public List<ReportElement> rows = null;
}
