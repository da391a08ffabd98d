/*
 * Renders a report definition as an HTML document into a byte stream by overriding the
 * ReportExporter hooks for the header, groups, labels, charts, data grids and footer. write
 * depends on the stream that writeHeader stores, so writeHeader has to run before any other hook
 * writes. writeHeader emits either the head of a configured template or a built-in head with grid
 * styles, and it keeps any template footer for writeFooter to emit last. renderGroup recurses
 * through the group tree, nesting layout tables, and passes each row element to the matching draw
 * method. Each draw method first calls the superclass version to get its ChartData.
 */
package com.quatalor.report.export;

import com.quatalor.action.authorization.RequestHandler;
import com.quatalor.authorization.UserSession;
import com.quatalor.exceptions.GenericException;
import com.quatalor.model.ActionResult;
import com.quatalor.model.CellValue;
import com.quatalor.model.GridResult;
import com.quatalor.model.LayoutItem;
import com.quatalor.model.ReportDefinition;
import com.quatalor.model.ResultRow;
import com.quatalor.query.execution.DataLoader;
import com.quatalor.rpc.igcServer;
import com.quatalor.utility.OSUtil;
import com.quatalor.utility.CommonUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HtmlReportWriter extends ReportExporter {

    private final static Logger LOG2 = LoggerFactory.getLogger(HtmlReportWriter.class);

    /**
     * Set by writeHeader and used by every write call; it is null until writeHeader runs.
     */
    private ByteArrayOutputStream output = null;
    /**
     * Increases by one for each data grid so that each grid's column classes get their own prefix;
     * for example, the first grid uses col_0_n and the second uses col_1_n.
     */
    private int blockCounter = 0;
    /**
     * Holds the template text after </content_block>, which writeFooter emits instead of the
     * default closing tags. It stays null when no template is used or the template has no closing
     * marker.
     */
    private String footerHtml = null;

    public HtmlReportWriter(igcServer server) {

        super(server);
        // Turns off the inherited sorting flag for HTML output.
        this.sortEnabled = false;
    }

    @Override
    public ActionResult exportDocument(RequestHandler authority,
                                       UserSession session,
                                       Map<String, String> params,
                                       ReportDefinition definition,
                                       String resultId)
                                       throws GenericException {

        @SuppressWarnings("unused") String resultDir = null;
        return super.exportDocument(authority, session, params, definition, resultId);
    }

    @Override
    protected void writeHeader(@SuppressWarnings("unused") ReportDefinition definition,
                               Map<String, String> params,
                               ByteArrayOutputStream output)
                               throws GenericException {

        try {
            
            this.output = output;    

            String templateName = params.get("html_template");
            // The template name comes from the html_template parameter; a missing or empty value
            // falls back to default.html.
            if (templateName == null || (templateName != null && templateName.isEmpty())) {
                templateName = "default.html";
            }

            // get template html
            String templateDir = server.paths.getTemplateFolder();
            // The template is looked up in the html subfolder of the server template folder; for
            // example, the name sales.html gives the template folder path followed by
            // html/sales.html.
            String templateFile = templateDir + "html/" + templateName;

            File templateDocument = new File(templateFile);
            // Canonical paths are compared, so a name that resolves outside the html folder, for
            // example through ../ segments, is not read. Such a name, or a missing or unreadable
            // file, falls back to the built-in head below.
            if (isInsideFolder(templateDocument, new File(templateDir + "html/")) &&
                templateDocument.exists() && templateDocument.canRead()) {

                // read contents
                String html = OSUtil.readFile(templateDocument);

                // replacing fixed tags
                String reportName = this.properties.get("REPORT_NAME");
                // Every ${REPORT_NAME} placeholder is replaced with the REPORT_NAME property, or
                // removed when that property is unset; the pattern escapes $ and the braces as in
                // a regular expression.
                html = CommonUtil.replaceAll(html, "\\$\\{REPORT_NAME\\}", 
                                 reportName == null ? "" : reportName);

                // process content body
                int index = html.indexOf("<content_block>");
                // With a <content_block> marker, only the text before the marker is written now as
                // the head, the text after </content_block> is kept as the footer, and everything
                // in between is dropped. For example, 'A<content_block>B</content_block>C' writes
                // A now and C at the end.
                if (index > -1) {

                    // load footer html
                    int end = html.indexOf("</content_block>");
                    if (end > -1) {
                        this.footerHtml = html.substring(end + "</content_block>".length());        
                    }

                    // load head
                    html = html.substring(0, index);
                }
                else {
                    // Without the marker, the template is cut just before "<body", so only the
                    // head part is written here.
                    index = html.indexOf("<body");
                    if (index > -1) {
                        html = html.substring(0, index);
                    }                    
                }

                // write document head
                write(html);

            }
            else {

                // write document head
                write("<html><head>" +

                        // common styles
                        "<style type='text/css'>" +
                            ".ing-table-grid {" +
                                "border-spacing: 1px; " +
                                "border-collapse: separate;" +
                                "border-color: #efefef;" +
                                "background-color: #efefef;" +
                                "padding: 0px; " +
                            "}" +
                            ".ing-table-grid td {" +
                                "padding: 5px;" +
                            "}" +
                        "</style>" +
                "</head>");
            }
        }
        catch (Exception ex) {
            // Any failure, including an I/O error while reading the template, is wrapped in
            // GenericException.
            throw new GenericException(ex);
        }
    }

    @Override
    protected void linkCells(ReportDefinition definition, List<ReportElement> elements)
                             throws GenericException {

        super.linkCells(definition, elements);
    }

    @Override
    protected void writeFooter(ByteArrayOutputStream output)
                               throws GenericException {

        try {
            
            // Uses the template footer kept by writeHeader when there is one; otherwise it closes
            // body and html itself.
            if (footerHtml != null) {
                write(footerHtml);                
            }
            else {
                write("</body></html>");
            }

            // flush stream
            output.flush();
        }
        catch (Exception ex) {
            throw new GenericException(ex);
        }
    }

    @Override
    protected ChartData drawLabel(@SuppressWarnings("unused") ReportDefinition definition,
                                  ReportElement parent,
                                  LayoutItem label,
                                  LayoutItem referenced)
                                  throws GenericException {

        // The base class computes the ChartData first; this override only adds HTML and returns
        // that data unchanged.
        ChartData data = super.drawLabel(definition, parent, label, referenced);

        String text = label.text != null ? label.text : "";
        // A label with null or empty text writes nothing.
        if (text.isEmpty()) {
            return data;
        }

        // labels inside a grid or chart are not written
        if (parent.parent != null && (parent.parent.type.equals("datagrid") || parent.parent.type.equals("chart"))) {
            return data;
        }

        // Only a label whose element is neither collapsed nor bordered is written, as a one-cell
        // table with class igc-label; any other label produces no HTML here.
        if (!parent.collapsed && !parent.bordered) {

            // top label
            write("<table class='igc-label'>" +
                    "<tr><td>" +
                    "<span>" + text);

            // write footer
            write("</span></td></tr></table>");
        }

        return data;
    }

    /**
     * Writes a group as a one-row table. The row holds a cell for each below group, then a main
     * cell, then a cell for each leftOf group. The main cell's nested table has a row for each
     * above group, one row with all row elements, and a row for each child group. Each nested
     * group is rendered by recursing into this method, so the HTML nesting follows the group tree;
     * for example, a group with one above group and one child has a main table of three rows.
     */
    @Override
    protected void renderGroup(ReportDefinition definition,
                               ReportObject group,
                               RequestHandler authority, UserSession session)
                               throws GenericException {

        // write layout container
        write("<table class='igc-layout-panel'>" +
                "<tr>");

        // draw elements below
        if (!group.below.isEmpty()) {
            for (int i = 0; i < group.below.size(); i++) {
                write("<td>");
                renderGroup(definition, group.below.get(i), authority, session);
                write("</td>");
            }
        }

        write("<td>" +
                "<table class='igc-layout-main'>");

        // draw elements above
        if (!group.above.isEmpty()) {
            for (int i = 0; i < group.above.size(); i++) {
                write("<tr>" +
                        "<td>");
                renderGroup(definition, group.above.get(i), authority, session);
                write("</td>" +
                      "</tr>");
            }
        }

        // write row label
        write("<tr>" +
                "<td>");

        // write row items
        for (int i = 0; i < group.rows.size(); i++) {

            ReportElement element = group.rows.get(i);

            String type = element.type;
            LayoutItem label = group.rows.get(i).source;
            // The document reference comes from the group's docId, so it is the same for every row
            // element. If the referenced item is hidden, every row element of the group is
            // skipped.
            String docId = group.docId;
            LayoutItem docRef = docId != null ? definition.findItem(docId) : null;
            if (docRef != null && docRef.hidden) {
                continue;
            }
            // With no docId or no matching item, an empty LayoutItem is passed instead, so the
            // draw methods always get a non-null reference.
            if (docRef == null) {
                docRef = new LayoutItem();
            }
            // Element types other than label, datagrid and chart write nothing.
            if (type.equals("label")) {
                drawLabel(definition, element, label, docRef);
            }
            else if (type.equals("datagrid")) {
                drawDataGrid(authority, session, definition, element, label, docRef, null);
            }
            else if (type.equals("chart")) {
                drawChart(definition, element, label, docRef);
            }

        }
        write("</td>" +
            "</tr>");

        // draw subgroups
        if (!group.children.isEmpty()) {
            for (int i = 0; i < group.children.size(); i++) {
                write("<tr>" +
                        "<td>");
                renderGroup(definition, group.children.get(i), authority, session);
                write("</td>" +
                      "</tr>");
            }
        }

        // end of body
        write("</table>" +
            "</td>");

        // draw left elements
        if (!group.leftOf.isEmpty()) {
            for (int i = 0; i < group.leftOf.size(); i++) {
                write("<td>");
                renderGroup(definition, group.leftOf.get(i), authority, session);
                write("</td>");
            }
        }

        // end of group layout
        write("</tr>" +
                "</table>");
    }

    @Override
    protected ChartData drawChart(ReportDefinition definition,
                                  ReportElement parent,
                                  LayoutItem item,
                                  LayoutItem referenced)
                                  throws GenericException {

        // The base class supplies the ChartData; this override adds the panel HTML and returns the
        // same data.
        ChartData data = super.drawChart(definition, parent, item, referenced);

        // codeError stays -1 only when the chart can be drawn. Width that is NaN or zero sets 1,
        // and missing image data sets 3. Any code of zero or above suppresses the img tag, but the
        // surrounding panel tables are still written.
        int codeError = -1;

        if (Float.isNaN(item.width) || item.width == 0) {
            codeError = 1;
        }
        if (codeError < 0 && Float.isNaN(item.height) || item.height == 0){
            codeError = 2;
        }

        if (codeError < 0 && item.values != null) {
            for (int i = 0; i < item.values.size(); i++) {
                CellValue axis = item.values.get(i);
            }
        }

        // write table
        write("<table class='ing-panel-grid'>");

        // top header row
        if (parent.header != null && parent.header.type.equals("label")) {
            // The title row is written only when the element's header is a label, and its text is
            // the item's own text.
            write("<tr>" +
                    "<td class='ing-panel-header'>");

            // get title
            String title = item.text != null ? item.text : "";
            write("<span>" + title + "</span>");

            // end header
            write("</td>" +
                  "</tr>");
        }

        // start table dada
        write("<tr>" +
                "<td class='ing-panel-data'>");

        // start of data and header
        write("<table class='ing-chart-grid'>" +
                "<tr>" +
                    "<td>");

        // decode image
        String base64M = "";
        String imageId = null;
        if (item.getImageData() != null) {
            imageId = Integer.toString(item.id);
            base64M = item.getImageData();
        }
        // Null or empty image data leaves base64M empty, which sets error 3 so that no image is
        // embedded.
        if (base64M.isEmpty()) {
            codeError = 3;
        }
        if (codeError < 0) {
            // decode content
            byte[] image = encodeImage(imageId, base64M);
            // The bytes returned by encodeImage are Base64-encoded into a PNG data URI, so the
            // picture is embedded inline in the HTML.
            write("<img alt='Embedded Image' src='data:image/png;base64,");
            String base64 = CommonUtil.toBase64(image);
            write(base64);
            write("'>");
        }

        // end data and footer
        write("</td>" +
            "</tr>" +
        "</table>");

        // end table data
        write("</td>" +
            "</tr>");

        // end panel
        write("</table>");

        return data;
    }

    @Override
    protected ChartData drawDataGrid(RequestHandler authority,
                                     UserSession session,
                                     ReportDefinition definition,
                                     ReportElement parent,
                                     LayoutItem item,
                                     LayoutItem referenced,
                                     String errorMessage)
                                     throws GenericException {

        // The base class builds the ChartData whose model holds the query results, and loadSeries
        // is called before seriesByIndex is read below.
        ChartData data = super.drawDataGrid(authority, session, definition, parent, item, referenced, errorMessage);
        data.loadSeries();

        // write styles
        @SuppressWarnings("rawtypes")
        Iterator it = data.seriesByIndex.keySet().iterator();
        
        write("<style type='text/css'>");
        // Takes this grid's block number and advances the counter, so later grids never reuse this
        // grid's class names.
        int block = this.blockCounter++;
        int col = 0;
        while (it.hasNext()) {
            int index = (Integer) it.next();
            CellStyleInfo style = data.seriesByIndex.get(index);
            // Each series gets an indent in key iteration order, and its class is
            // col_<block>_<indent>; for example, the third series of the second grid gets col_1_2.
            // The indent is stored on the style so that cells below can find their class.
            style.indent = col++;
            String css = ".col_" + block + "_" + style.indent + " {";

            // write tag
            css += "font-size: " + style.fontSize + "px;";

            // Colors are parsed from hex and written back out through ArgbColor.toHex, and they
            // are added only when set and non-empty.
            if (style.foreColor != null && !style.foreColor.isEmpty()) {
                ArgbColor fore = new ArgbColor(0, false);
                fore.parseHex(style.foreColor, false);
                String color = fore.toHex();
                css += "color: " + color + ";";
            }

            if (style.backColor != null && !style.backColor.isEmpty()) {
                ArgbColor back = new ArgbColor(0, false);
                back.parseHex(style.backColor, false);
                String color = back.toHex();
                css += "background-color: " + color + ";";
            }

            // alignment: 1-3 top, 4-6 middle, 7-9 bottom; left, center, right in each row
            switch (style.alignment) {
                case 1:
                    css += "text-align: left;";
                    css += "vertical-align: top;";
                    break;
                case 2:
                    css += "text-align: center;";
                    css += "vertical-align: top;";
                    break;
                case 3:
                    css += "text-align: right;";
                    css += "vertical-align: top;";
                    break;
                case 4:
                    css += "text-align: left;";
                    css += "vertical-align: middle;";
                    break;
                case 5:
                    css += "text-align: center;";
                    css += "vertical-align: middle;";
                    break;
                case 6:
                    css += "text-align: right;";
                    css += "vertical-align: middle;";
                    break;
                case 7:
                    css += "text-align: left;";
                    css += "vertical-align: bottom;";
                    break;
                case 8:
                    css += "text-align: center;";
                    css += "vertical-align: bottom;";
                    break;
                case 9:
                    css += "text-align: right;";
                    css += "vertical-align: bottom;";
                    break;
                
                // Alignment values outside 1 to 9 add no alignment rules.
                default:
                    break;
            }
            
            css += "}";

            // write line
            write(css);
        }
        write("</style>");

        // write table
        write("<table class='ing-panel-grid'>");

        // top header row
        if (parent.header != null && parent.header.type.equals("label")) {
            write("<tr>" +
                    "<td class='ing-panel-header'>");

            // get title
            String title = item.text != null ? item.text : "";
            write("<span>" + title + "</span>");

            // end header
            write("</td>" +
                  "</tr>");
        }

        // start table dada
        write("<tr>" +
                "<td class='ing-panel-data'>");

        // start of data and header
        write("<table class='ing-table-grid'>");
        // Only the first result of the data source is rendered.
        GridResult grid = null;

        // content
        // place values
        grid = (GridResult) data.model.dataSource.getResults().get(0);

        List<ResultRow> values = grid.getTableData();

        // The merge range is built only when the grid has none and is then stored on the grid.
        if (grid.getMergeRange() == null) {
            grid.setMergeRange(DataLoader.buildMergeRange(data.model.spec, grid));
        }
        
        Set<Integer> hidden = new HashSet<Integer>();
        if (grid.getHiddenColumns()!= null && !grid.getHiddenColumns().isEmpty()) {

            for (int j = 0; j < grid.getHiddenColumns().size(); j++) {
                hidden.add(grid.getHiddenColumns().get(j));
            }
        }

        // process rows
        for (int i = 0; i < values.size(); i++) {

            // Each row is built as one string and written with a single call.
            String row = "<tr>";
            String cellValue = null;
            @SuppressWarnings("unused")
            String style = null;
            ResultRow line = values.get(i);

            // start line
            for (int j = 0; j < data.categoryCount; j++) {

                // Each row writes exactly categoryCount cells. The display value takes priority
                // over the raw value, and a column that is missing or null in both arrays shows as
                // an empty cell. Values are HTML-escaped before they are written.
                String css = "";
                cellValue = "";
                if (line.displayValues.length > j && line.displayValues[j] != null) {
                    cellValue = line.displayValues[j];
                }
                else if (line.rawValues.length > j && line.rawValues[j] != null) {
                    cellValue = line.rawValues[j];
                }

                // get column style
                if (line.seriesIndexes.length > j && 
                    data.seriesByIndex.containsKey(line.seriesIndexes[j])) {

                    // A cell gets a class only when its series index has a style entry; otherwise
                    // its class attribute is empty.
                    CellStyleInfo info = data.seriesByIndex.get(line.seriesIndexes[j]);
                    css = "col_" + block + "_" + info.indent; // retrieve styles
                }

                // start cell
                row += "<td class='" + css + "'>";

                // place value
                row += "<span>" + CommonUtil.escapeHtml(cellValue) + "</span>";

                // close cell
                row += "</td>";
            }

            // end line
            row += "</tr>";

            // write line
            write(row);
        }

        // write footer
        write("</table>");

        // end data and footer
        write("</td>" +
            "</tr>" +
        "</table>");

        // done
        return data;
    }

    /**
     * Resolves both paths canonically, which removes . and .. segments and follows symbolic links,
     * and then compares them element by element. Because the comparison is by element, a sibling
     * folder such as html2 does not count as inside html.
     */
    private static boolean isInsideFolder(File file, File folder)
                                          throws java.io.IOException {

        return file.getCanonicalFile().toPath().startsWith(folder.getCanonicalFile().toPath());
    }

    /**
     * Encodes the text as UTF-8 and appends it to the stream stored by writeHeader. Any failure,
     * including the stream still being null, is rethrown as GenericException.
     */
    private void write(String txt)
                       throws GenericException {

        try {
            output.write(txt.getBytes("UTF8"));
        }
        catch (Exception ex) {
            throw new GenericException(ex);
        }
    }

}
