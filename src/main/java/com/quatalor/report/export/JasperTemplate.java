/*
 * Turns a JasperReports .jrxml template into a report-specific copy. loadTemplate reads sourceDir
 * + subreportName + ".jrxml" and renames the root to reportName. It then walks the tree to index
 * keyed component and image elements, resolve #R{...} placeholders, rewrite image paths and
 * SUBREPORT_DIR, and load each referenced subreport under a fresh uuid name. applyStyles needs the
 * parsed tree and the element index from loadTemplate; it applies parameter overrides and adds
 * sub-datasets, styles and generated table columns for each dataset. writeTemplate, compileAndFill
 * and deleteOutputs then walk the same subreport tree to save, compile and fill, or remove the
 * generated files.
 */
package com.quatalor.report.export;

import com.quatalor.query.execution.CellSpan;
import com.quatalor.action.authorization.RequestHandler;
import com.quatalor.report.export2.ReportConfig;
import com.quatalor.report.export2.ReportDataset;
import com.quatalor.igc.meta.MetadataObject;
import com.quatalor.authorization.UserSession;
import com.quatalor.exceptions.GenericException;
import com.quatalor.utility.OSUtil;
import com.quatalor.utility.NodeUtil;
import com.quatalor.utility.CommonUtil;

import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.data.JRXmlDataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class JasperTemplate {

    private static final Logger LOG = LoggerFactory.getLogger(JasperTemplate.class);

    private String sourceDir = null;
    private String outputDir = null;
    private String reportName = null;
    /**
     * Name/value pairs from every property element met while walking the template; rebuilt by each
     * loadTemplate call, and a repeated name keeps its last value.
     */
    private java.util.Map<String, String> properties = null;
    /**
     * Child templates created while walking this template. writeTemplate, compileAndFill and
     * deleteOutputs recurse through this list, so they expect loadTemplate to have run first.
     */
    private java.util.ArrayList<JasperTemplate> subreports;
    /**
     * Base file name of the source .jrxml, without extension; reportName is the name given to the
     * generated copy.
     */
    public String subreportName;
    /**
     * Parsed template tree. loadTemplate sets it, processElements and applyStyles change it in
     * place, and writeTemplate saves it.
     */
    private NodeUtil xmlDocument;
    /**
     * Maps the reportElement key of componentElement and image nodes to the node; only the first
     * node seen with a given key is kept. applyStyles and fillTable look entries up as the dataset
     * name plus an underscore suffix, e.g. sales_grid or sales_chart.
     */
    private Map<String, Node> elementsByKey;
    /**
     * Parameter name to raw value; applyStyles turns matching parameter declarations into fixed,
     * non-prompted defaults.
     */
    private Map<String, String> parameterOverrides;
    /**
     * Opens a placeholder inside static text; the body runs to the next closing brace, e.g.
     * #R{h(0,2)} or #R{title}.
     */
    public static final String PLACEHOLDER_PREFIX = "#R{";

    /**
     * Only stores its arguments and creates an empty element index; nothing is read from disk
     * until loadTemplate.
     */
    public JasperTemplate(String sourceDir, String outputDir, String subreportName,
                          String reportName, Map<String, String> parameterOverrides) {
        this.sourceDir = sourceDir;
        this.outputDir = outputDir;
        this.subreportName = subreportName;
        this.reportName = reportName;
        this.parameterOverrides = parameterOverrides;
        elementsByKey = new HashMap<String, Node>();
    }

    public String getReportName() {
        return reportName;
    }

    /**
     * Loads the template from source file
     */
    public void loadTemplate(UserSession session, RequestHandler modelRepository,
                             List<ReportDataset> datasets, Map<String, ReportDataset> datasetsById,
                             Map<String, String> paramValues, boolean fromRepository) throws GenericException {
        // Any failure, whether an unreadable file, a parse error or an error while processing
        // elements or subreports, is rethrown wrapped in GenericException.
        try {
            // subreports and properties are reset here, so a repeated load does not carry earlier
            // entries into the next save or compile.
            subreports = new java.util.ArrayList<>();
            properties = new HashMap<>();

            // sourceDir is joined without a separator, so it must end with one; e.g. sourceDir
            // /tpl/ and subreportName main read /tpl/main.jrxml.
            String content = OSUtil.readFile(new File(sourceDir + subreportName + ".jrxml"));
            xmlDocument = new NodeUtil(content);

            // modify the loaded XML template
            Node node = xmlDocument.selectNode("/jasperReport");
            // The root element takes reportName. For subreports this is a new uuid, so each
            // generated copy compiles and fills under its own name.
            NodeUtil.setAttribute(node, "name", reportName);

            // The walk starts at the root; processElements recurses into every node it does not
            // treat as a property, parameter or subreport.
            processElements(session, modelRepository, node, datasets, datasetsById, paramValues, fromRepository);
        } catch (Exception ex) {
            throw new GenericException(ex);
        }
    }

    /**
     * Modifies the parsed subreport template by injecting various required
     * info after parsing the style and layout properties from the compound
     * report.
     */
    public void applyStyles(List<ReportDataset> datasets) {
        // After the reverse scan, last holds the earliest subDataset, parameter or queryString
        // child in document order, because each earlier match overwrites it; new subDataset
        // elements are created after this node.
        Node last = null;
        Node parentNode = xmlDocument.selectNode("/jasperReport");
        List children = NodeUtil.childNodes(parentNode);
        // scan the nodes in reverse to find the insert point
        for (int cnt = children.size() - 1; cnt >= 0; cnt = cnt - 1) {
            String name = NodeUtil.nodeName(((Node) children.get(cnt)));
            if (name.equals("subDataset")) {
                last = ((Node) children.get(cnt));
            } else if (name.equals("parameter")) {
                last = ((Node) children.get(cnt));
                // check if it is available in the supplied parameter overrides list
                // then set its defaultValueExpression with the given substitutions

                String pname = NodeUtil.attributeValue(last, "name");
                // A parameter named in the overrides stops prompting, and its default becomes the
                // override quoted as a Java string literal, e.g. the value a"b becomes "a\"b".
                if (parameterOverrides.containsKey(pname)) {
                    NodeUtil.setAttributeValue(last, "isForPrompting", "false");
                    Node defaultValueExpressionNode = NodeUtil.findChild(last, "defaultValueExpression");
                    NodeUtil.setText(defaultValueExpressionNode, toStringLiteral(parameterOverrides.get(pname)), true);
                }
            } else if (name.equals("queryString")) {
                last = ((Node) children.get(cnt));
            } else if (name.equals("property")) {
                Node insertPoint = ((Node) children.get(cnt + 1));
            }
        }
        // declare sub-datasets and styles
        for (int cnt = 0; cnt < datasets.size(); cnt = cnt + 1) {
            ReportDataset dataset = datasets.get(cnt);
            Node subDataset = null;
            Node queryString = null;

            if (dataset.type == 1) {
                subDataset = NodeUtil.createElementAfter(parentNode,
                        "subDataset", last);
                NodeUtil.setAttributeValue(subDataset, "name", dataset.name);
                Node styleInsertPoint = subDataset;

                // add query
                queryString = NodeUtil.getOrCreateChild(subDataset, "queryString");
                // The xPath language makes JasperReports evaluate the query against the XML data
                // source.
                NodeUtil.setAttribute(queryString, "language", "xPath");
                NodeUtil.setText(queryString,
                        "/reportset/" + dataset.name + "/data"
                        , true);

                // Add field definitions to sub-dataset
                addFieldDefinitions(subDataset, dataset);

                // add styles after the sub-dataset
                if (styleInsertPoint != null) {
                    // Each entry becomes a style element named datasetName_styleName, e.g.
                    // sales_header; fillTable refers to cells' styles by that same combined name.
                    Map stylesMap = dataset.getStyleMap();
                    if (stylesMap != null) {
                        Object[] keys = stylesMap.keySet().toArray();
                        for (Object k1 : keys) {
                            CellStyleInfo cssi = (CellStyleInfo) stylesMap.get(k1);
                            // Every generated style has an opaque fill, a 0.5 black pen, padding
                            // of 2 on all sides, and 0.25 borders on top, left and right with none
                            // at the bottom; only the colors and alignment vary from style to
                            // style.
                            Node styleNode = NodeUtil.createElementAfter(parentNode,
                                    "style", styleInsertPoint);
                            Node boxNode = NodeUtil.getOrCreateChild(styleNode, "box");
                            Node penNode = NodeUtil.getOrCreateChild(boxNode, "pen");
                            NodeUtil.setAttributeValue(styleNode, "name", dataset.name + "_" + cssi.styleName);
                            NodeUtil.setAttributeValue(styleNode, "mode", "Opaque");
                            NodeUtil.setAttributeValue(penNode, "lineWidth", "0.5");
                            NodeUtil.setAttributeValue(penNode, "lineColor", "#000000");
                            NodeUtil.setAttributeValue(styleNode, "backcolor", cssi.backColor);
                            NodeUtil.setAttributeValue(styleNode, "forecolor", cssi.foreColor);
                            NodeUtil.setAttributeValue(boxNode, "topPadding", "2");
                            NodeUtil.setAttributeValue(boxNode, "leftPadding", "2");
                            NodeUtil.setAttributeValue(boxNode, "bottomPadding", "2");
                            NodeUtil.setAttributeValue(boxNode, "rightPadding", "2");
                            NodeUtil.setAttributeValue(NodeUtil.getOrCreateChild(boxNode, "topPen"), "lineWidth", "0.25");
                            NodeUtil.setAttributeValue(NodeUtil.getOrCreateChild(boxNode, "leftPen"), "lineWidth", "0.25");
                            NodeUtil.setAttributeValue(NodeUtil.getOrCreateChild(boxNode, "bottomPen"), "lineWidth", "0");
                            NodeUtil.setAttributeValue(NodeUtil.getOrCreateChild(boxNode, "rightPen"), "lineWidth", "0.25");

                            // Maps each alignment code to an hAlign/vAlign pair; a code outside 1
                            // to 9 matches no case and leaves both attributes unset.
                            switch (cssi.alignment) {
                                case CellStyleInfo.ALIGN_LEFT_TOP:
                                    NodeUtil.setAttributeValue(styleNode, "hAlign", "Left");
                                    NodeUtil.setAttributeValue(styleNode, "vAlign", "Top");
                                    break;
                                case CellStyleInfo.ALIGN_CENTER_TOP:
                                    NodeUtil.setAttributeValue(styleNode, "hAlign", "Center");
                                    NodeUtil.setAttributeValue(styleNode, "vAlign", "Top");
                                    break;
                                case CellStyleInfo.ALIGN_RIGHT_TOP:
                                    NodeUtil.setAttributeValue(styleNode, "hAlign", "Right");
                                    NodeUtil.setAttributeValue(styleNode, "vAlign", "Top");
                                    break;
                                case CellStyleInfo.ALIGN_LEFT_MIDDLE:
                                    NodeUtil.setAttributeValue(styleNode, "hAlign", "Left");
                                    NodeUtil.setAttributeValue(styleNode, "vAlign", "Middle");
                                    break;
                                case CellStyleInfo.ALIGN_CENTER_MIDDLE:
                                    NodeUtil.setAttributeValue(styleNode, "hAlign", "Center");
                                    NodeUtil.setAttributeValue(styleNode, "vAlign", "Middle");
                                    break;
                                case CellStyleInfo.ALIGN_RIGHT_MIDDLE:
                                    NodeUtil.setAttributeValue(styleNode, "hAlign", "Right");
                                    NodeUtil.setAttributeValue(styleNode, "vAlign", "Middle");
                                    break;
                                case CellStyleInfo.ALIGN_LEFT_BOTTOM:
                                    NodeUtil.setAttributeValue(styleNode, "hAlign", "Left");
                                    NodeUtil.setAttributeValue(styleNode, "vAlign", "Bottom");
                                    break;
                                case CellStyleInfo.ALIGN_CENTER_BOTTOM:
                                    NodeUtil.setAttributeValue(styleNode, "hAlign", "Center");
                                    NodeUtil.setAttributeValue(styleNode, "vAlign", "Bottom");
                                    break;
                                case CellStyleInfo.ALIGN_RIGHT_BOTTOM:
                                    NodeUtil.setAttributeValue(styleNode, "hAlign", "Right");
                                    NodeUtil.setAttributeValue(styleNode, "vAlign", "Bottom");
                                    break;
                            }
                        }
                    }
                }
            }
            // A table dataset drops its name_chart element and a chart dataset drops its name_grid
            // element, so each keeps one layout in the output; datasets of any other type are left
            // untouched.
            if (dataset.type == 1) {
                // table item: drop the chart element
                Node chartNode = elementsByKey.get(dataset.name + "_chart");
                if (chartNode != null) {
                    NodeUtil.removeNode(chartNode);
                }
                // Report Builder Table Component
                fillTable(dataset);
            } else if (dataset.type == 2) {
                // chart item: drop the grid element
                Node gridNode = elementsByKey.get(dataset.name + "_grid");
                if (gridNode != null) {
                    NodeUtil.removeNode(gridNode);
                }
                // For type 2, fillTable only rewrites the image expression of the element keyed
                // name_chart.
                fillTable(dataset);
            }
        }

    }

    /**
     * Fills the table or image element registered for the dataset.
     */
    private void fillTable(ReportDataset dataset) {
        // select corresponding Table object from report
        if (elementsByKey.containsKey(dataset.name + "_" + dataset.getTypeName())) {
            Node node = elementsByKey.get(dataset.name + "_" + dataset.getTypeName());
            if (dataset.type == 1) {
                if (NodeUtil.nodeName(node).equals("componentElement")) {
                    Node reportElement = NodeUtil.findChild(node, "reportElement");
                    String tmpStr = NodeUtil.attributeValue(reportElement, "width");
                    // The template's table width is stored back on the dataset; a missing or
                    // non-numeric width attribute makes Integer.parseInt throw
                    // NumberFormatException.
                    dataset.width = Integer.parseInt(tmpStr);
                    Node table = NodeUtil.findChild(node, "jr:table");
                    if (table != null) {
                        List tableChildren = NodeUtil.childNodes(table);
                        // Column and column-group children from the template are removed so that
                        // only generated columns remain; other children are kept.
                        for (int cnt = 0; cnt < tableChildren.size(); cnt = cnt + 1) {
                            String nodeName = NodeUtil.nodeName(((Node) tableChildren.get(cnt)));
                            if (nodeName.equals("jr:column")) {
                                NodeUtil.removeNode(((Node) tableChildren.get(cnt)));
                            } else if (nodeName.equals("jr:columnGroup")) {
                                NodeUtil.removeNode(((Node) tableChildren.get(cnt)));
                            } else if (nodeName.equals("datasetRun")) {
                                // The datasetRun is bound to the dataset's subdataName and fed
                                // from /reportset/<name>/data, taken from the main report's XML
                                // data source.
                                NodeUtil.setAttributeValue(((Node) tableChildren.get(cnt)), "subDataset", dataset.subdataName);
                                Node dataSourceExpressionNode = NodeUtil.findChild(((Node) tableChildren.get(cnt)), "dataSourceExpression");
                                NodeUtil.setText(dataSourceExpressionNode,
                                        "((net.sf.jasperreports.engine.data.JRXmlDataSource)$P{REPORT_DATA_SOURCE}).dataSource(\"/reportset/"
                                                + dataset.name + "/data"
                                                + "\")"
                                        , true);
                            }
                        }
                        // Table must include Header and Cell
                        int xVal = 0;
                        int yVal = 0;

                        // The last grid row holds the leaf column headers; any rows above it
                        // become column-group headers in the span pass below.
                        java.util.List gridList = dataset.getGridCells();
                        // Reading the last row throws when getGridCells is empty, so a table
                        // dataset needs at least one header row.
                        java.util.List row = ((List) gridList.get(gridList.size() - 1));

                        // Every header, group header and detail cell uses the height of row 0.
                        int rowHeight = dataset.getHeight(0);

                        // write columns
                        for (int colCount = 0; colCount < dataset.columns; colCount = colCount + 1) {
                            int colWidth = dataset.getWidth(colCount);
                            Node jr_column = NodeUtil.getOrCreateChild(table, "jr:column");
                            NodeUtil.setAttributeValue(jr_column, "width", Integer.toString(colWidth));

                            Node jr_columnHeader = NodeUtil.getOrCreateChild(jr_column, "jr:columnHeader");
                            NodeUtil.setAttributeValue(jr_columnHeader, "height", Integer.toString(rowHeight));

                            Node jr_staticText = NodeUtil.getOrCreateChild(jr_columnHeader, "staticText");
                            Node reportElementNode = NodeUtil.getOrCreateChild(jr_staticText, "reportElement");
                            // The header style comes from the leaf header cell, while the detail
                            // style below comes from the row-0 data cell.
                            if (((ReportCell) row.get(colCount)).styleName != null)
                                NodeUtil.setAttributeValue(reportElementNode, "style",
                                        dataset.name + "_" + ((ReportCell) row.get(colCount)).styleName);
                            NodeUtil.setAttributeValue(reportElementNode, "x", Integer.toString(xVal));
                            NodeUtil.setAttributeValue(reportElementNode, "y", Integer.toString(yVal));
                            NodeUtil.setAttributeValue(reportElementNode, "width", Integer.toString(colWidth));
                            NodeUtil.setAttributeValue(reportElementNode, "height", Integer.toString(rowHeight));

                            // The header text is the leaf header cell at the same index, which is
                            // the same list as row.
                            NodeUtil.setText(NodeUtil.getOrCreateChild(jr_staticText, "text"),
                                    dataset.getGridCell(dataset.getGridCells().size() - 1, colCount).displayText
                                    , true);

                            Node jr_detailCell = NodeUtil.getOrCreateChild(jr_column, "jr:detailCell");
                            NodeUtil.setAttributeValue(jr_detailCell, "height", Integer.toString(rowHeight));

                            Node textField = NodeUtil.getOrCreateChild(jr_detailCell, "textField");
                            Node reportElement2 = NodeUtil.getOrCreateChild(textField, "reportElement");

                            NodeUtil.setAttributeValue(reportElement2, "x", Integer.toString(xVal));
                            NodeUtil.setAttributeValue(reportElement2, "y", Integer.toString(yVal));
                            NodeUtil.setAttributeValue(reportElement2, "width", Integer.toString(colWidth));
                            NodeUtil.setAttributeValue(reportElement2, "height", Integer.toString(rowHeight));

                            // A missing row-0 cell or a cell with no styleName leaves the detail
                            // cell unstyled.
                            ReportCell cell0 = dataset.getCell(0, colCount);
                            if (cell0 != null)
                            if (cell0.styleName != null)
                                NodeUtil.setAttributeValue(reportElement2, "style", dataset.name + "_" + cell0.styleName);

                            // The first repeatedColumns columns print a value only where it
                            // changes and float vertically; e.g. with repeatedColumns 2, columns 0
                            // and 1 get this treatment.
                            if (colCount < dataset.repeatedColumns) {
                                NodeUtil.setAttributeValue(reportElement2, "isPrintRepeatedValues", "false");
                                NodeUtil.setAttributeValue(reportElement2, "mode", "Transparent");
                                NodeUtil.setAttributeValue(reportElement2, "positionType", "Float");
                            }

                            NodeUtil.setText(
                                    NodeUtil.getOrCreateChild(textField, "textFieldExpression"),
                                    "$F{text" + (colCount == 0 ? "" : Integer.toString(colCount + 1)) + "}"
                                    , true);
                            ((ReportCell) row.get(colCount)).setXmlNode(jr_column);
                        }
                        java.util.List spans = dataset.items;
                        // Group headers are built only when header rows sit above the leaf row and
                        // the dataset has span entries.
                        if (gridList.size() > 1 && spans != null) {
                            // we need to handle spans
                            for (int i = 0; i < spans.size(); i = i + 1) {
                                CellSpan cellSpan = (CellSpan) spans.get(i);
                                if (cellSpan.firstRow < dataset.getGridCells().size()
                                        && cellSpan.lastRow < dataset.getGridCells().size()) {
                                    for (int x = cellSpan.firstRow; x < cellSpan.lastRow + 1; x = x + 1)
                                        for (int y = cellSpan.firstCol; y < cellSpan.lastCol + 1; y = y + 1) {
                                            ReportCell cell = (ReportCell) ((java.util.List) (gridList.get(x))).get(y);
                                            if (x == cellSpan.firstRow && y == cellSpan.firstCol) {
                                                cell.highlighted = false;
                                                cell.rowSpan = cellSpan.lastRow - cellSpan.firstRow + 1;
                                                cell.colSpan = cellSpan.lastCol - cellSpan.firstCol + 1;
                                                cell.style = cellSpan;
                                            } else {
                                                cell.highlighted = true;
                                            }
                                        }
                                }
                            }
                            // Header rows are walked from the one just above the leaf row upward,
                            // and each is compared with the row directly below it.
                            for (int rowcnt = gridList.size() - 2; rowcnt >= 0; rowcnt = rowcnt - 1) {
                                java.util.List curRow = (java.util.List) gridList.get(rowcnt);
                                java.util.List nextRow = (java.util.List) gridList.get(rowcnt + 1);
                                for (int colcnt = 0; colcnt < curRow.size(); colcnt = colcnt + 1) {
                                    ReportCell cellEntry = (ReportCell) curRow.get(colcnt);
                                    ReportCell nextEntry = (ReportCell) nextRow.get(colcnt);
                                    if (!cellEntry.highlighted) {
                                        int colWidth;

                                        // A span across several columns takes the summed width of
                                        // those columns, e.g. columns 1 to 3 use sumWidths(1, 3);
                                        // otherwise the group is as wide as its own column.
                                        if (cellEntry.style != null && cellEntry.style.firstCol < cellEntry.style.lastCol) {
                                            colWidth = dataset.sumWidths(cellEntry.style.firstCol, cellEntry.style.lastCol);
                                        } else {
                                            colWidth = dataset.getWidth(colcnt);
                                        }
                                        Node jr_columnHeader;

                                        // Each visible cell gets a jr:columnGroup created after
                                        // the node of the cell below it, with a header of the
                                        // row-0 height showing the cell's text and style.
                                        Node jr_columnGroup = NodeUtil.createElementAfter(table, "jr:columnGroup", nextEntry.getXmlNode());

                                        NodeUtil.setAttributeValue(jr_columnGroup, "width", Integer.toString(colWidth));
                                        jr_columnHeader = NodeUtil.getOrCreateChild(jr_columnGroup, "jr:columnHeader");
                                        NodeUtil.setAttributeValue(jr_columnHeader, "height", Integer.toString(rowHeight));

                                        Node jr_staticText = NodeUtil.getOrCreateChild(jr_columnHeader, "staticText");
                                        Node groupReportElement = NodeUtil.getOrCreateChild(jr_staticText, "reportElement");
                                        NodeUtil.setAttributeValue(groupReportElement, "x", "0");
                                        NodeUtil.setAttributeValue(groupReportElement, "y", "0");
                                        NodeUtil.setAttributeValue(groupReportElement, "width", Integer.toString(colWidth));
                                        NodeUtil.setAttributeValue(groupReportElement, "height", Integer.toString(rowHeight));
                                        if (cellEntry.styleName != null)
                                            NodeUtil.setAttributeValue(groupReportElement, "style", dataset.name + "_" + cellEntry.styleName);
                                        NodeUtil.setText(NodeUtil.getOrCreateChild(jr_staticText, "text"),
                                                cellEntry.displayText
                                                , true);

                                        // With no span, or a single-column span, only the node of
                                        // the cell directly below is moved into the group; a
                                        // multi-column span moves the nodes of every cell below
                                        // from firstCol to lastCol. Cells with no node are
                                        // skipped.
                                        if (cellEntry.style != null)
                                            if (cellEntry.style.firstCol >= cellEntry.style.lastCol) {
                                                Node xmlEntry = ((ReportCell) nextRow.get(colcnt)).getXmlNode();
                                                if (xmlEntry != null)
                                                    NodeUtil.appendChild(jr_columnGroup, xmlEntry);
                                            } else {
                                                for (int i = cellEntry.style.firstCol; i < cellEntry.style.lastCol + 1; i = i + 1) {
                                                    Node xmlEntry = ((ReportCell) nextRow.get(i)).getXmlNode();
                                                    if (xmlEntry != null)
                                                        NodeUtil.appendChild(jr_columnGroup, xmlEntry);
                                                }
                                            }
                                        else {
                                            Node xmlEntry = ((ReportCell) nextRow.get(colcnt)).getXmlNode();
                                            if (xmlEntry != null)
                                                NodeUtil.appendChild(jr_columnGroup, xmlEntry);
                                        }
                                    }
                                }
                            }
                        }

                    }
                }
            } else if (dataset.type == 2) {
                // For charts, the image expression becomes a quoted URL built from
                // resourceBaseUrl, a slash when it lacks one, and dataset.key; e.g. base /res and
                // key c1 give "/res/c1".
                if (NodeUtil.nodeName(node).equals("image")) {
                    Node imageExpression = NodeUtil.findChild(node, "imageExpression");
                    if (imageExpression != null) {
                        NodeUtil.setText(imageExpression, "\""
                                + ReportConfig.resourceBaseUrl
                                + (ReportConfig.resourceBaseUrl.endsWith("/") ? "" : "/")
                                + dataset.key + "\"", true);
                    }
                }
            }
        }
    }

    /**
     * Builds a double-quoted Java string literal for a JRXML expression, escaping backslash,
     * double quote, newline and carriage return; e.g. C:\x becomes "C:\\x". Through
     * String.valueOf, a null value becomes "null" in quotes.
     */
    private static String toStringLiteral(String value) {
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length() + 2).append('"');
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '"': sb.append("\\\""); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                default: sb.append(c);
            }
        }
        return sb.append('"').toString();
    }

    /**
     * Declares two String fields per column, code and text, with no suffix for column 0 and the
     * column number plus one after that, read from column_<index>/code and column_<index>/text;
     * e.g. column 2 yields code3 from column_2/code and text3 from column_2/text.
     */
    private void addFieldDefinitions(Node subDataset, ReportDataset dataset) {
        // Add field definitions to sub-dataset
        for (int y = 0; y < dataset.columns; y = y + 1) {
            for (int y2 = 0; y2 < 2; y2 = y2 + 1) {
                Node fieldNode = NodeUtil.getOrCreateChild(subDataset, "field");
                NodeUtil.setAttributeValue(fieldNode, "name",
                        (y2 == 0 ? "code" : "text") + (y == 0 ? "" : (y + 1)));
                NodeUtil.setAttributeValue(fieldNode, "class",
                        "java.lang.String");
                NodeUtil.setText(
                        NodeUtil.getOrCreateChild(fieldNode,
                                "fieldDescription"),
                        "column_" + y + "/" + (y2 == 0 ? "code" : "text")
                        , true);
            }
        }

    }

    /**
     * Process each node/element collecting properties, adjusting settings,
     * placeholder definitions and subreports. The nodes containing "#R{"
     * are replaced with proper content found referenced in the compound
     * report detailed layout metadata.
     */
    private void processElements(UserSession session, RequestHandler modelRepository
            , Node node, List<ReportDataset> datasets, Map<String, ReportDataset> datasetsById
            , Map<String, String> paramValues, boolean fromRepository)
            throws GenericException {
        // Each child passes through two chains: the first handles component, image and static text
        // content, and the second handles properties, parameters and subreports or else recurses.
        List childList = NodeUtil.childNodes(node);
        for (int cnt = 0; cnt < childList.size(); cnt = cnt + 1) {
            Node tNode = (Node) childList.get(cnt);
            String nodeName = NodeUtil.nodeName(tNode);

            // A component or image node is indexed under its reportElement key. If the key is
            // missing, empty or already taken, its image expression is resolved instead. The node
            // is still recursed into by the final else below.
            if (nodeName.equals("componentElement") || nodeName.equals("image")) {
                Node reportElement = NodeUtil.findChild(tNode, "reportElement");
                if (reportElement != null) {
                    String key = NodeUtil.attributeValue(reportElement, "key");
                    if (key != null && !key.isEmpty() && !elementsByKey.containsKey(key)) {
                        elementsByKey.put(key, tNode);
                    } else {
                        // resolve image paths of elements without a key, such as logos
                        Node imageExpression = NodeUtil.findChild(tNode, "imageExpression");
                        if (imageExpression != null) {
                            String origPath = NodeUtil.textContent(imageExpression);
                            // Surrounding quotes are stripped before the path is reworked, e.g.
                            // "img/logo.png" becomes img/logo.png.
                            origPath = origPath.startsWith("\"") ? origPath.substring(1) : origPath;
                            origPath = origPath.endsWith("\"") ? origPath.substring(0, origPath.length() - 1) : origPath;

                            if (fromRepository) {

                                // For repository templates only the bare file name is kept, the
                                // text after the last double backslash and then after the last
                                // slash; e.g. img/logo.png becomes logo.png and is looked up as
                                // /DashboardResources/logo.png.
                                origPath = (origPath.indexOf("\\\\") > -1) ? origPath.substring(origPath.lastIndexOf("\\\\") + 2) : origPath;
                                origPath = (origPath.lastIndexOf("/") > -1) ? origPath.substring(origPath.lastIndexOf("/") + 1) : origPath;

                                String resourcePath = "/DashboardResources/" + origPath;
                                MetadataObject mo = null;

                                // The connection is opened per image and closed by
                                // try-with-resources; any lookup failure is rethrown as
                                // GenericException and stops the walk.
                                try (Connection conn = modelRepository.server.connectionManager.getConnection("IGCBASE")) {
                                    mo = modelRepository.findMetadata(conn, session, resourcePath, 86);
                                } catch (Exception exp) {
                                    throw new GenericException(exp);
                                }


                                if (mo != null) {
                                    String resourceName = mo.name;
                                    // The text after the last dot of the metadata name is kept as
                                    // an extension, passed to fetchTempFile and appended to the
                                    // name it returns, so the image is looked for as that file
                                    // inside resourceDir.
                                    resourceName = (resourceName.indexOf(".") > -1) ? resourceName.substring(resourceName.lastIndexOf(".") + 1) : resourceName;
                                    resourceName = ReportExporter.fetchTempFile(session, modelRepository, ReportConfig.resourceDir + "/", mo.itemUid, resourceName) + "." + resourceName;
                                    String imgPath = ReportConfig.resourceDir + "/" + resourceName;
                                    File f = new File(imgPath);
                                    // The expression is rewritten only when the file exists;
                                    // backslashes in the absolute path are doubled so the quoted
                                    // expression stays a valid Java string.
                                    if (f.exists()) {
                                        imgPath = CommonUtil.regexReplace(f.getAbsolutePath(), "\\\\", "\\\\\\\\");
                                        NodeUtil.setText(imageExpression, "\"" + imgPath + "\"", true);
                                    }
                                }
                            } else {
                                // Outside the repository the stripped path is resolved under
                                // resourceDir as written, with the same existence check and
                                // escaping.
                                String imgPath = ReportConfig.resourceDir + "/" + origPath;
                                File f = new File(imgPath);
                                if (f.exists()) {
                                    imgPath = CommonUtil.regexReplace(f.getAbsolutePath(), "\\\\", "\\\\\\\\");
                                    NodeUtil.setText(imageExpression, "\"" + imgPath + "\"", true);
                                }
                            }
                        }
                    }
                }
            } else if (nodeName.equals("staticText")) {
                Node textNode = NodeUtil.findChild(tNode, "text");
                if (textNode != null) {
                    String nodeValue = NodeUtil.textContent(textNode);
                    // check if it is a placeholder
                    if (nodeValue.indexOf(PLACEHOLDER_PREFIX) > -1) {
                        nodeValue = this.resolvePlaceholders(nodeValue, datasets, datasetsById, paramValues);

                    }
                    NodeUtil.setText(textNode, nodeValue, true);
                }
            }
            // other properties
            if (nodeName.equals("property")) {
                String propName = NodeUtil.attributeValue(tNode, "name");
                String propValue = NodeUtil.attributeValue(tNode, "value");
                properties.put(propName, propValue);
            } else if (nodeName.equals("parameter")) {
                String name = NodeUtil.attributeValue(tNode, "name");
                // Only SUBREPORT_DIR is rewritten: its default becomes the quoted outputDir. On
                // Windows each backslash is doubled and each slash becomes two backslashes, e.g.
                // C:/out/ becomes C:\\out\\.
                if (name.equals("SUBREPORT_DIR")) {
                    Node defaultValueExpressionNode = NodeUtil.findChild(tNode, "defaultValueExpression");
                    if (defaultValueExpressionNode != null) {
                        String value = NodeUtil.textContent(defaultValueExpressionNode);

                        String targetValue = outputDir;
                        String newTargetValue = outputDir;
                        if(OSUtil.isWindows()){
                            newTargetValue = CommonUtil.regexReplace(targetValue, "\\\\", "\\\\\\\\");
                            newTargetValue = CommonUtil.regexReplace(newTargetValue, "/", "\\\\\\\\");
                        }
                        targetValue = newTargetValue;
                        NodeUtil.setText(defaultValueExpressionNode, "\"" + targetValue + "\"", true);
                    }
                }
            } else if (nodeName.equals("subreport")) {
                Node expressionNode = NodeUtil.findChild(tNode, "subreportExpression");
                if (expressionNode != null) {
                    String text = NodeUtil.textContent(expressionNode);
                    // The subreport's file name is read from its expression and loaded under a new
                    // uuid name, with this walk's paramValues as its parameter overrides.
                    String name = this.extractSubreportName(text);
                    String uuidText = CommonUtil.newUuidText();
                    JasperTemplate template =
                            new JasperTemplate(
                                    sourceDir, outputDir,
                                    name
                                    , uuidText
                                    , paramValues
                            );
                    // Loading recurses, so nested subreports are fully processed before this
                    // reference is rewritten.
                    template.loadTemplate(session,modelRepository, datasets, datasetsById, paramValues, fromRepository);
                    // the subreport template itself is parsed and modified here

                    // now update the reference in the parent template
                    String quotedText = CommonUtil.quoteRegex(name);
                    // The name is regex-quoted so characters such as dots match literally; e.g.
                    // $P{SUBREPORT_DIR} + "detail.jasper" becomes $P{SUBREPORT_DIR} +
                    // "<uuid>.jasper".
                    text = CommonUtil.regexReplace(text, quotedText, template.reportName);
                    NodeUtil.setText(expressionNode, text, true);
                    // add it to the list of subreports for further processing-saving
                    subreports.add(template);
                }
            } else {
                // Recursion reaches nodes nested at any depth, including the children of
                // component, image and static text nodes.
                processElements(session, modelRepository, tNode, datasets, datasetsById, paramValues, fromRepository);
            }
        }
    }

    /**
     * Resolves one placeholder body. With parentheses it reads a cell: a one-letter prefix before
     * the bracket chooses the source (h reads the header grid, anything else the data cells, no
     * prefix means c), and the brackets hold row, column and an optional dataset id, which
     * defaults to "0". Without parentheses the body is a name, looked up first in params and then
     * in each dataset's properties in list order. Anything left unresolved yields an empty string.
     */
    private String resolveParameter(String expression, List<ReportDataset> datasets, Map<String, ReportDataset> datasetsById, Map<String, String> params) {
        String result = "";
        int idxOpenBracket = expression.indexOf("(");
        int idxCloseBracket = -1;
        if (idxOpenBracket > -1) {
            idxCloseBracket = expression.indexOf(")", idxOpenBracket);
        }
        if (idxOpenBracket > -1 && idxCloseBracket > -1) {
            String type = "c";
            if (idxOpenBracket > 0) {
                // Only the first character counts, so hdr(0,1) is treated as h.
                type = expression.substring(0, 1);
            }
            String middlePart = expression.substring(idxOpenBracket + 1, idxCloseBracket);
            if (middlePart != null && !middlePart.isEmpty()) {
                // A body without a comma, e.g. c(3), stays an empty string.
                if (middlePart.indexOf(",") > -1) {
                    String[] parts = middlePart.split(",");
                    for (int i = 0; i < parts.length; i++) {
                        parts[i] = parts[i].trim();
                    }
                    String datasetId = "0";
                    if (parts.length > 2) {
                        // A numeric id is normalised, e.g. 007 becomes 7 to match the key "7"; a
                        // non-numeric id is used as written.
                        int parsedInt = CommonUtil.parseIntOrMinusOne(parts[2]);
                        datasetId = (parsedInt > -1) ? Integer.toString(parsedInt) : parts[2];
                    }

                    if (parts.length > 1) {
                        // format is row,column
                        int col = CommonUtil.parseIntOrMinusOne(parts[1]);
                        int row = CommonUtil.parseIntOrMinusOne(parts[0]);
                        // A negative or non-numeric row or column, or an unknown dataset id,
                        // leaves the result empty.
                        if (row > -1 && col > -1) {
                            if (datasetsById.containsKey(datasetId)) {
                                ReportDataset dataset = datasetsById.get(datasetId);
                                if (type.equals("h")) {
                                    ReportCell cell = dataset.getGridCell(row, col);
                                    if (cell != null) {
                                        result = cell.displayText;
                                    }
                                } else {
                                    ReportCell cell = dataset.getCell(row, col);
                                    if (cell != null) {
                                        result = cell.displayText;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } else {
            // it is not in header,column reference format
            // we can check the params and variables
            if (params.containsKey(expression)) {
                result = params.get(expression);
            } else {
                // check the variables
                for (int i = 0; i < datasets.size(); i++) {
                    if (datasets.get(i).properties.containsKey(expression)) {
                        result = datasets.get(i).properties.get(expression);
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Replaces each #R{...} in content from left to right with resolveParameter's value,
     * continuing after each closing brace, e.g. "Total #R{h(0,1)} of #R{year}" gives "Total ",
     * header cell (0,1), " of " and the year value. Text without a marker is returned as is.
     */
    private String resolvePlaceholders(String content, List<ReportDataset> datasets, Map<String, ReportDataset> datasetsById, Map<String, String> params) {
        String result = "";
        String chunk = content;
        int idxStart = chunk.indexOf(PLACEHOLDER_PREFIX);
        if (idxStart > -1) {
            // The signature of placeholders
            while (idxStart > -1) {
                result += chunk.substring(0, idxStart);
                // The body ends at the first closing brace, so a body cannot itself contain one;
                // an unclosed marker is kept verbatim with the rest of the text.
                int idxEnd = chunk.indexOf("}", idxStart + 1);
                if (idxEnd <= -1) {
                    return result + chunk.substring(idxStart);
                }
                String intermediatePart = chunk.substring(idxStart + PLACEHOLDER_PREFIX.length(), idxEnd);
                // Then resolve this intermediatePart placeholder to the original value
                String resolvedValue = this.resolveParameter(intermediatePart, datasets, datasetsById, params);
                // add it to the result and continue after idxEnd
                result += resolvedValue;
                // resolve the rest of the expression
                chunk = chunk.substring(idxEnd + 1);
                idxStart = chunk.indexOf(PLACEHOLDER_PREFIX);
            }
            result += chunk;
        } else {
            result = chunk;
        }
        return result;
    }

    /**
     * Saves this tree to outputDir/reportName.jrxml, then has each subreport save its own copy
     * recursively.
     */
    public void writeTemplate() {
        // now save it
        File outputFile = new File(outputDir + "/" + reportName + ".jrxml");
        xmlDocument.save(outputFile);
        // then save the subreports
        for (int i = 0; i < subreports.size(); i++) {
            subreports.get(i).writeTemplate();
        }
    }

    private String extractSubreportName(String expression) {
        String result;
        result = expression;
        // format is $P{SUBREPORT_DIR} + "name.jasper"
        // and we need to extract the name part only
        int idxLastPlus = result.lastIndexOf("+");
        if (idxLastPlus > -1) {
            result = result.substring(idxLastPlus + 1).trim();

            if (result.startsWith("\"") && result.endsWith("\"")) {
                result = result.substring(1, result.length() - 1);

                if (result.endsWith(".jasper")) {
                    result = result.substring(0, result.lastIndexOf("."));
                }
            }
        }
        return result;
    }

    /**
     * Subreports are compiled and filled first, depth first, then this report; a subreport failure
     * stops before this report is compiled.
     */
    public void compileAndFill(Document xmlSourceDoc, Map<String, Object> parameterMap) throws GenericException {
        String targetName = reportName;

        if (!subreports.isEmpty()) {
            for (int cnt = 0; cnt < subreports.size(); cnt = cnt + 1) {
                JasperTemplate subReportTemplate = subreports.get(cnt);
                subReportTemplate.compileAndFill(xmlSourceDoc, parameterMap);
            }
        }

        try {
            // outputDir and targetName are joined with no separator, so outputDir is expected to
            // end with one, e.g. /out/ with name r1 compiles /out/r1.jrxml.
            JasperCompileManager.compileReportToFile(
                    outputDir + targetName + ".jrxml"
                    , outputDir + targetName + ".jasper"
            );

            // The whole XML document is the data source; filling writes a .jrprint beside the
            // .jasper, which deleteOutputs removes later.
            JasperFillManager.fillReportToFile(
                    outputDir + targetName + ".jasper"
                    , parameterMap
                    , new JRXmlDataSource(xmlSourceDoc)
            );

            LOG.info(">> Document template is loaded");
        } catch (Exception ex) {
            throw new GenericException(ex);
        }
    }

    /**
     * Removes this report's .jasper and .jrprint files, then each subreport's; the .jrxml files
     * written by writeTemplate are left in place.
     */
    public void deleteOutputs() {
        String targetName = reportName;
        OSUtil.deleteFile(outputDir + targetName + ".jasper");
        OSUtil.deleteFile(outputDir + targetName + ".jrprint");
        for (int i = 0; i < subreports.size(); i++) {
            subreports.get(i).deleteOutputs();
        }
    }
}
