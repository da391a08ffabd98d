/*
 * Builds an XLSX workbook with Apache POI from a laid-out report and saves it as a file in the
 * server's export folder. exportDocument drives the work: writeHeader creates the workbook and its
 * sheets, then for each tab it points currentSheet at that tab's sheet, lays out the elements,
 * lets linkCells turn pixel bounds into grid rows and columns, and draws them. drawLabel,
 * drawChart and drawDataGrid write into currentSheet. The grid and table paths also create POI
 * styles and merged regions, and the grid path records column widths. writeFooter then serializes
 * the whole workbook into a memory buffer, which is copied to the file.
 */
package com.quatalor.report.export.document;

import com.quatalor.report.table.CellData;
import com.quatalor.report.table.ChartExtent;
import com.quatalor.report.table.CellStyleSpec;
import com.quatalor.report.export.ArgbColor;
import com.quatalor.report.export.CellStyleInfo;
import com.quatalor.report.export.ChartData;
import com.quatalor.report.export.ReportElement;
import com.quatalor.report.export.ReportExporter;
import com.quatalor.report.export.ReportExporter2;
import com.quatalor.report.export.TextMetrics;
import com.quatalor.query.execution.CellSpan;
import com.quatalor.query.execution.DataLoader;
import com.quatalor.action.authorization.RequestHandler;
import com.quatalor.authorization.UserSession;
import com.quatalor.exceptions.GenericException;
import com.quatalor.model.ActionResult;
import com.quatalor.model.LayoutItem;
import com.quatalor.model.ResultRow;
import com.quatalor.model.GridResult;
import com.quatalor.model.ReportDefinition;
import com.quatalor.model.CellValue;
import com.quatalor.rpc.igcServer;
import com.quatalor.utility.ErrorResponses;
import com.quatalor.utility.CommonUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFDataFormat;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Excel Exporter. Writes the report into an XLSX workbook, one sheet per tab.
 */
public class ExcelReportExporter extends ReportExporter {

    private static final Logger logger = LoggerFactory.getLogger(ExcelReportExporter.class);

    /**
     * Supplies the number for default sheet names and the suffix for shortened names. It goes up
     * each time one is used and is reset only by the constructor, so a second export on the same
     * instance keeps counting.
     */
    private int sheetCounter = 1;

    /* POI API related fields and methods */
    private XSSFWorkbook workbook;
    /**
     * One sheet per tab, in sectionGroups order, so index i matches tab i in exportDocument; a
     * report without tabs uses only index 0.
     */
    private List<org.apache.poi.ss.usermodel.Sheet> sheets;
    /**
     * Maps a sheet column index to the widest width recorded for it, in the units returned by
     * TextMetrics.encodeColumn. exportDocument clears it per tab, and drawDataGrid fills it and
     * applies it.
     */
    private final Map<Integer, Integer> columnWidths;
    /**
     * Measures rendered cell text so drawDataGrid can size columns to their content.
     */
    private final TextMetrics textMeasurer;
    /**
     * The sheet that the draw methods write into; exportDocument sets it before it lays out each
     * tab, and it stays null until then.
     */
    protected Sheet currentSheet = null;

    /**
     * Only the width map and the measurer are made here; workbook and sheets stay null until
     * writeHeader runs.
     */
    public ExcelReportExporter(igcServer server) {
        super(server);
        columnWidths = new HashMap<>();
        textMeasurer = new TextMetrics();
        sheetCounter = 1;
    }

    /**
     * Starts a fresh workbook on every call, so it must run before any draw method, which all
     * write into this workbook. The "layout" parameter is read only for a report without tabs.
     */
    @Override
    protected void writeHeader(ReportDefinition reportdefinition, Map<String, String> parameters, ByteArrayOutputStream out) throws GenericException {
        String layout = parameters.get("layout");

        workbook = new XSSFWorkbook();

        sheets = new ArrayList<>();

        if (reportdefinition.sectionGroups == null || reportdefinition.sectionGroups.isEmpty()) {
            // Create Sheet only for single sheets
            String name = "sheet_" + sheetCounter++;
            // A non-empty "sheetname" parameter replaces the default name, and only this given
            // name goes through sanitizeFileName on this path.
            if (parameters.containsKey("sheetname") && !parameters.get("sheetname").isEmpty()) {
                name = ReportExporter2.sanitizeFileName(parameters.get("sheetname"));
                // Cut long names and add "_<number>" - a counter to make it unique
                if (name.length() > 28) {
                    // Example: with the counter at 2 after the default name, a 40-character name
                    // becomes its first 28 characters plus "_2". While the counter has at most two
                    // digits, this keeps the name within Excel's 31-character limit for sheet
                    // names.
                    name = name.substring(0, 28) + "_" + sheetCounter++;
                }
            }
            // POI rejects a sheet name that the workbook already uses, so the shortened name must
            // differ from every other sheet name.
            XSSFSheet sheet = workbook.createSheet(name);
            // Landscape printing is applied only on this single-sheet path; tab sheets keep the
            // default orientation.
            if ("landscape".equals(layout)) {
                sheet.getPrintSetup().setLandscape(true);
            }
            // Print proper
            sheet.setFitToPage(true);
            // Scales the printout to the page and centers it horizontally; tab sheets get neither
            // setting.
            sheet.setHorizontallyCenter(true);
            sheets.add(sheet);
        } else {
            // Create Sheets for multitab reports
            for (int i = 0; i < reportdefinition.sectionGroups.size(); i++) {
                // sheet number used when the tab has no name
                String name = "sheet_" + sheetCounter++;
                // A tab with a name uses it, but the counter was already advanced above, so the
                // next unnamed tab skips a number.
                if (reportdefinition.sectionGroups.get(i).name != null && !reportdefinition.sectionGroups.get(i).name.isEmpty()) {
                    name = reportdefinition.sectionGroups.get(i).name;
                }
                // Both default names and tab names are sanitized on this path.
                name = ReportExporter2.sanitizeFileName(name);
                // Cut long names and add "_<number>" - a counter to make it unique
                if (name.length() > 28) {
                    name = name.substring(0, 28) + "_" + sheetCounter++;
                }
                // POI throws if two tabs end up with the same name after sanitizing and
                // shortening.
                XSSFSheet sheet = workbook.createSheet(name);
                sheets.add(sheet);
            }
        }

    }

    /**
     * After the base linking, gives each element a grid position based on all the elements before
     * it in the list, so the list order decides placement. Each target reads the layouts already
     * assigned to earlier elements, and this is a pairwise pass that grows with the square of the
     * element count.
     */
    @Override
    protected void linkCells(ReportDefinition report, List<ReportElement> cells) throws GenericException {
        super.linkCells(report, cells);

        for (int i = 0; i < cells.size(); i++) {
            ReportElement target = cells.get(i);
            int columnOffset = 0;
            int rowOffset = 0;

            if (i > 0) {
                for (int j = 0; j < i; j++) {
                    ReportElement source = cells.get(j);

                    // Previous starts above
                    if (source.bounds.top < target.bounds.top) {
                        // Previous is entirely above
                        if (source.bounds.top + source.bounds.height <= target.bounds.top) {
                            // Example: a source with top 0, height 100 and endRow 4, against a
                            // target with top 120, lies wholly above it, so rowOffset becomes 4.
                            rowOffset = Math.max(rowOffset, source.layout.endRow);
                        }
                        // The starting positions are the same, won't happen
                        else if (source.bounds.top >= target.bounds.top) {
                        }
                        // Any source that starts higher also lifts rowOffset to at least its start
                        // row, whether it overlaps the target or not. Comparisons with NaN bounds
                        // are false, so such elements add no offset.
                        rowOffset = Math.max(rowOffset, source.layout.row);
                    }

                    // Previous starts to the left
                    if (source.bounds.left < target.bounds.left) {
                        // Previous is entirely left
                        if (source.bounds.left + source.bounds.width <= target.bounds.left) {
                            // Example: a source with left 0, width 200 and endCol 3, against a
                            // target with left 250, gives columnOffset 3.
                            columnOffset = Math.max(columnOffset, source.layout.endCol);
                        }
                        // The starting positions are the same, won't happen
                        else if (source.bounds.left >= target.bounds.left) {
                            columnOffset = Math.max(columnOffset, source.layout.col);
                        }
                    }
                }
            }

            // Labels and charts are shifted right by their horizontal pixel position
            if (("label".equals(target.type) || "chart".equals(target.type)) && target.bounds != null && !Float.isNaN(target.bounds.left) && target.bounds.left > 0) {
                // Example: a chart with left 200 maps to round(2.5) = 3, so it starts at column 3
                // or later.
                columnOffset = Math.max(columnOffset, toRowSpan(target.bounds.left));
            }

            target.layout.col = columnOffset;
            target.layout.row = rowOffset;
            // The end indexes lie one past the span. Example: col 3 with colSpan 2 gives endCol 6.
            // Later targets read these values, and drawChart uses them as the picture's far anchor
            // corner.
            target.layout.endCol = columnOffset + target.layout.colSpan + 1;
            target.layout.endRow = rowOffset + target.layout.rowSpan + 1;
        }

    }

    /**
     * Converts screen pixels to a number of cells, counting 80 pixels per cell.
     * 
     * @param pixels
     * @return
     */
    private int toRowSpan(float pixels) {
        int result = 0;
        // Math.round on a float rounds halves up. Example: 119 px gives 1 and 120 px gives 2.
        result = Math.round(pixels / 80);
        return result;
    }

    /**
     * Writes the whole workbook into memory and then copies it to a temp file in the export
     * folder. The result carries that file's name as downloadurl. Any failure becomes an error
     * result with code 900 and is not thrown.
     */
    @Override
    public ActionResult exportDocument(RequestHandler par, UserSession session, Map<String, String> parameters, ReportDefinition definition, String appName) throws GenericException {
        ActionResult actionresult = new ActionResult();
        // Cleared so that a group left from an earlier call on this instance is not rendered
        // unless it is set again during this export.
        primaryGroup = null;
        loader = par;

        String mTimestamp;
        // This 14-character timestamp becomes the temp-file prefix, and File.createTempFile needs
        // a prefix of at least three characters.
        mTimestamp = CommonUtil.formatNow("yyyyMMddHHmmss");
        // directory the exported files are written to
        String uri = server.paths.getExportFolder();
        String filename = mTimestamp;
        String fullfilename = uri + "/" + filename;
        File file = new File(fullfilename);
        try (ByteArrayOutputStream out = new ByteArrayOutputStream();) {
            // createTempFile adds random characters to the prefix, so two exports in the same
            // second get different files. The empty suffix gives the file no extension.
            file = File.createTempFile(mTimestamp, "", new File(uri));
            filename = file.getName();
            try (FileOutputStream os = new FileOutputStream(file)) {
                // Must come first, because it creates the workbook and the sheets list read just
                // below.
                writeHeader(definition, parameters, out);
                if (definition.sectionGroups != null && !definition.sectionGroups.isEmpty()) {
                    for (int i = 0; i < definition.sectionGroups.size(); i++) {
                        // Activate the sheet of this tab
                        currentSheet = sheets.get(i);
                        // Clearing per tab keeps widths measured on one sheet from resizing
                        // columns on another.
                        columnWidths.clear();

                        List<ReportElement> cells = layoutCells(definition.sectionGroups.get(i).items, sortEnabled);
                        linkCells(definition, cells);
                        // When a primary group is set and sorting is off, the group renderer draws
                        // the tab; otherwise each laid-out element is drawn directly.
                        if (primaryGroup != null && !sortEnabled) {
                            renderGroup(definition, primaryGroup, par, session);
                        } else {
                            drawCells(par, session, definition, cells);
                        }
                    }
                } else if (definition.items != null) {
                    // Without tabs, the single sheet from writeHeader is used. If items is also
                    // null, that sheet is still written, but empty.
                    currentSheet = sheets.get(0);
                    columnWidths.clear();
                    List<ReportElement> cells = layoutCells(definition.items, sortEnabled);
                    // Set cell contents
                    linkCells(definition, cells);
                    if (primaryGroup != null && !sortEnabled) {
                        renderGroup(definition, primaryGroup, par, session);
                    } else {
                        drawCells(par, session, definition, cells);
                    }
                }
                // Finalize file structure
                writeFooter(out);
                // Save file
                out.writeTo(os);
                os.flush();
                os.close();
                Map<String, Object> map = new HashMap<>();
                actionresult.data = map;
                map.put("status", "complete");
                // Only the bare temp-file name is returned, not the folder path.
                map.put("downloadurl", filename);
            }

        } catch (Exception e) {
            // Every exception on this path is caught here, including GenericException from the
            // draw methods, and becomes a code-900 error result.
            logger.error("Error while make document file", e);
            actionresult = ErrorResponses.create(900, server, e.getMessage(), appName, e);
        }
        return actionresult;
    }

    @Override
    protected void writeFooter(ByteArrayOutputStream out) throws GenericException {
        try {
            workbook.write(out);
        } catch (Exception ex) {
            throw new GenericException(ex);
        }
    }

    @Override
    protected ChartData drawLabel(ReportDefinition report, ReportElement cell, LayoutItem generatedrectangle, LayoutItem parentrectangle) throws GenericException {
        Sheet sheet = currentSheet;

        ChartData rr = super.drawLabel(report, cell, generatedrectangle, parentrectangle);

        String text = generatedrectangle.text != null ? generatedrectangle.text : "";
        if (text.isEmpty()) {
            return rr;
        }
        Row row = sheet.getRow(cell.layout.row);
        // An existing row is reused, because POI's createRow on an index that is already in use
        // replaces that row and drops cells other elements wrote there.
        if (row == null) {
            row = sheet.createRow(cell.layout.row);
        }
        // createCell replaces any cell already at this column of the row.
        row.createCell(cell.layout.col).setCellValue(text);
        return rr;
    }

    /**
     * One drawing patriarch per sheet, reused for every picture placed on that sheet. It is keyed
     * by the sheet object, so sheets of a newer workbook never match older entries.
     */
    private Map<Sheet, Drawing<?>> drawingsBySheet = new HashMap<Sheet, Drawing<?>>();

    @Override
    protected ChartData drawChart(ReportDefinition report, ReportElement cell, LayoutItem generatedrectangle, LayoutItem parentrectangle) throws GenericException {
        try {
            final Sheet sheet = currentSheet;
            ChartData rr;
            rr = super.drawChart(report, cell, generatedrectangle, parentrectangle);
            // Stays -1 while drawing should go ahead. It becomes 1 for zero or NaN width, 2 for
            // zero or NaN height, and 3 for missing data; any value of 0 or more stops drawing.
            int breakLocation = -1;
            if (Float.isNaN(generatedrectangle.width) || generatedrectangle.width == 0) {
                breakLocation = 1;
            }
            if (breakLocation < 0 && (Float.isNaN(generatedrectangle.height) || generatedrectangle.height == 0)) {
                breakLocation = 2;

            }
            List<CellValue> errors = generatedrectangle.errors;
            if (breakLocation < 0 && errors != null) {
                // Each error message takes its own row, going down from the element's row in its
                // first column. Example: two errors at row 5 fill rows 5 and 6.
                for (int ii = 0; ii < errors.size(); ii++) {
                    CellValue cv = errors.get(ii);
                    String msg = cv.type + " " + cv.code + " " + cv.message;
                    Row row = sheet.getRow(cell.layout.row + ii);
                    if (row == null) {
                        row = sheet.createRow(cell.layout.row + ii);
                    }
                    row.createCell(cell.layout.col).setCellValue(msg);
                }
            }

            String rawlabeldata = "";
            // encoding type
            String encodingtype = null;
            // With no encoding, rawlabeldata stays empty, so the check below sets breakLocation to
            // 3. That guarantees encodingtype is non-null whenever the branch at the encoding test
            // runs.
            if (generatedrectangle.encoding != null) {
                encodingtype = generatedrectangle.encoding;
                rawlabeldata = generatedrectangle.getData();
            }
            // Nothing to render without data
            if (rawlabeldata == null || ((rawlabeldata != null) && rawlabeldata.isEmpty())) {
                breakLocation = 3;
            }
            if (breakLocation < 0) {
                if (encodingtype.equals("html_json")) {
                    logger.debug("html_json export");

                    ChartExtent ce = generatedrectangle.getTable();
                    // A table needs at least one row and one column; otherwise nothing is written
                    // for html_json.
                    if (ce != null && ce.rowCount > 0 && ce.colCount > 0) {
                        // Create styles from ce
                        if (ce.cellStyles != null && !ce.cellStyles.isEmpty()) {
                            // Each named style becomes one new POI style for this chart. It is
                            // stored back on the spec with setPoiStyle, so the cells below can
                            // find it by name.
                            for (String styleName : ce.cellStyles.keySet()) {
                                CellStyleSpec cellStyle = ce.cellStyles.get(styleName);
                                XSSFCellStyle style = workbook.createCellStyle();
                                XSSFDataFormat format = workbook.createDataFormat();
                                XSSFFont font = workbook.createFont();

                                // Sizes of 5 points or less leave the font at POI's default size.
                                if (cellStyle.fontSize > 5) {
                                    font.setFontHeightInPoints((short) cellStyle.fontSize);
                                }
                                if (cellStyle.foreColor != null && !cellStyle.foreColor.isEmpty()) {
                                    ArgbColor color = new ArgbColor(0, false);
                                    color.parseHex(cellStyle.foreColor, false);
                                    // The hex string is parsed into channels, and only red, green
                                    // and blue reach toColor, so any alpha is dropped.
                                    font.setColor(toColor(color.getRed(), color.getGreen(), color.getBlue()));
                                }

                                style.setFont(font);
                                // Every table style gets thin borders on all four sides.
                                style.setBorderTop(BorderStyle.THIN);
                                style.setBorderBottom(BorderStyle.THIN);
                                style.setBorderLeft(BorderStyle.THIN);
                                style.setBorderRight(BorderStyle.THIN);

                                if (cellStyle.formatString != null && !cellStyle.formatString.isEmpty()) {
                                    // The format passes through fixPercentFormat before POI
                                    // registers it.
                                    style.setDataFormat(format.getFormat(fixPercentFormat(cellStyle.formatString)));
                                }

                                if (cellStyle.backColor != null && !cellStyle.backColor.isEmpty()) {
                                    ArgbColor color = new ArgbColor(0, false);
                                    color.parseHex(cellStyle.backColor, false);
                                    style.setFillForegroundColor(toColor(color.getRed(), color.getGreen(), color.getBlue()));

                                    // The solid pattern is needed; without a fill pattern, Excel
                                    // does not show the foreground fill color.
                                    style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
                                }

                                // "right" and "left" match without regard to case, and any other
                                // value, null included, centers the text. Vertical alignment is
                                // always top.
                                if ("right".equalsIgnoreCase(cellStyle.textAlign)) {
                                    style.setAlignment(HorizontalAlignment.RIGHT);
                                    style.setVerticalAlignment(VerticalAlignment.TOP);
                                } else if ("left".equalsIgnoreCase(cellStyle.textAlign)) {
                                    style.setAlignment(HorizontalAlignment.LEFT);
                                    style.setVerticalAlignment(VerticalAlignment.TOP);
                                } else {
                                    style.setAlignment(HorizontalAlignment.CENTER);
                                    style.setVerticalAlignment(VerticalAlignment.TOP);
                                }

                                cellStyle.setPoiStyle(style);
                            }
                        }
                        // Create cells from ce
                        List<CellSpan> spans = new ArrayList<>();
                        for (int rownum = 0; rownum < ce.rowCount; rownum++) {
                            // A sheet row is fetched or created for every table row, even one with
                            // no data in ce.rows.
                            Row row = sheet.getRow(cell.layout.row + rownum);
                            if (row == null) {
                                row = sheet.createRow(cell.layout.row + rownum);
                            }
                            List<CellData> cdlist;
                            // ce.rows and each row list may be shorter than rowCount and colCount;
                            // missing rows and cells are skipped.
                            cdlist = ce.rows.size() > rownum ? ce.rows.get(rownum) : null;
                            if (cdlist != null) {
                                for (int colnum = 0; colnum < ce.colCount; colnum++) {
                                    CellData cd = cdlist.size() > colnum ? cdlist.get(colnum) : null;
                                    // Cells with null or empty text are not created, so they get
                                    // no style and no border.
                                    if (cd != null && cd.getText() != null && !cd.getText().isEmpty()) {
                                        Cell cell1 = row.createCell(cell.layout.col + colnum);

                                        String content_html = cd.getText();
                                        String content_value = cd.getCode();
                                        
                                        // The code value, decoded when present, is the candidate
                                        // number below; content_html is the text written
                                        // otherwise.
                                        if(content_value != null) {
                                            content_value = decodeNbsp(content_value);
                                        }
                                                
                                        content_html = decodeNbsp(content_html);
                                        
                                        // All style names of a cell are joined with spaces into
                                        // one key. Example: ["num", "bold"] looks up "num bold",
                                        // so a combined style must exist under that exact key. No
                                        // names gives "", and then no style is applied.
                                        String style = String.join(" ", cd.styles);
                                        
                                        CellStyleSpec cs = null;
                                        if (style != null && !style.isEmpty()) {
                                            cs = ce.cellStyles.get(style);
                                        }

                                        // Numeric values with a format are written as numbers
                                        if (cs != null) {
                                            // A number is written only when a style with a format
                                            // exists and the code parses. Example: code "1234.5"
                                            // with format "#,##0.00" is stored as the number
                                            // 1234.5, while code "n/a" falls back to the text.
                                            if ((content_value != null) && (cs.formatString != null) && (!cs.formatString.isEmpty())) {
                                                // Check if we have numerical value and set it differently if possible
                                                double num = CommonUtil.parseDoubleOrNaN(content_value);
                                                if (!Double.isNaN(num)) {
                                                    cell1.setCellValue(num);
                                                } else {
                                                    cell1.setCellValue(content_html);
                                                }
                                            } else {
                                                // No raw value
                                                cell1.setCellValue(content_html);
                                            }

                                            if (cs.getPoiStyle() != null) {
                                                cell1.setCellStyle(cs.getPoiStyle());
                                            }
                                        } else {
                                            cell1.setCellValue(content_html);
                                        }

                                        // Example: a cell at table row 1, column 2 with rowSpan 3
                                        // and colSpan 0 gives rows 1–3 and columns 2–2. A colSpan
                                        // of 0 or 1 still covers one column.
                                        if (cd.rowSpan > 1) {
                                            CellSpan span = new CellSpan();
                                            span.firstCol = colnum;
                                            span.lastCol = colnum + Math.max(cd.colSpan, 1) - 1;
                                            span.firstRow = rownum;
                                            span.lastRow = rownum + cd.rowSpan - 1;
                                            spans.add(span);
                                        } else if (cd.colSpan > 1) {
                                            CellSpan span = new CellSpan();
                                            span.firstCol = colnum;
                                            span.lastCol = colnum + cd.colSpan - 1;
                                            span.firstRow = rownum;
                                            span.lastRow = rownum;
                                            spans.add(span);
                                        }
                                    }
                                }
                            }
                        }
                        // Add merged regions from ce
                        for (int i = 0; i < spans.size(); i++) {
                            CellSpan span = spans.get(i);
                            // Spans are stored relative to the table, so the element's grid row
                            // and column are added here.
                            sheet.addMergedRegion(new CellRangeAddress(cell.layout.row + span.firstRow, cell.layout.row + span.lastRow, cell.layout.col + span.firstCol, cell.layout.col + span.lastCol));
                        }
                    }
                } else {
                    // Get Image from the chart
                    final byte[] bytesOut = encodeImage(encodingtype, rawlabeldata);

                    int pictureIndex = workbook.addPicture(bytesOut, Workbook.PICTURE_TYPE_PNG);

                    Drawing<?> drawing = null;
                    if (drawingsBySheet.containsKey(sheet)) {
                        drawing = drawingsBySheet.get(sheet);
                    } else {
                        drawing = sheet.createDrawingPatriarch();
                        drawingsBySheet.put(sheet, drawing);
                    }

                    // The picture is stretched from the element's start cell to its endCol and
                    // endRow set in linkCells. Example: col 3, row 4, colSpan 2, rowSpan 5 spans
                    // up to column 6 and row 10.
                    XSSFClientAnchor anchor = new XSSFClientAnchor(0, 0, 255, 255, (short) cell.layout.col, cell.layout.row, (short) cell.layout.endCol, cell.layout.endRow);
                    // With DONT_MOVE_AND_RESIZE, the picture keeps its place and size when rows or
                    // columns are resized in Excel.
                    anchor.setAnchorType(ClientAnchor.AnchorType.DONT_MOVE_AND_RESIZE);

                    drawing.createPicture(anchor, pictureIndex);
                }
            }
            return rr;
        } catch (Exception ex) {
            // Any failure, POI errors included, reaches the caller as GenericException.
            throw new GenericException(ex);
        }
    }

    /**
     * Rewrites a percent sign quoted with single quotes into the double-quoted form that Excel
     * formats use for literal text. Example: 0.00'%' becomes 0.00"%". A format without '%' is
     * returned as it came.
     */
    private static String fixPercentFormat(String input) {
        String result = input;

        if (result.indexOf("'%'") > -1) {
            result = CommonUtil.replace(result, "'%'", "\"%\"");
        }

        return result;
    }

    @Override
    protected ChartData drawDataGrid(RequestHandler par, UserSession session, ReportDefinition report, ReportElement cell, LayoutItem generatedrectangle, LayoutItem parentrectangle, String appName)
            throws GenericException {
        Sheet sheet = currentSheet;
        ChartData rr = super.drawDataGrid(par, session, report, cell, generatedrectangle, parentrectangle, appName);

        // Compute the row / col for the top left of the calculated grid
        int startcol = cell.layout.col;
        int startrow = cell.layout.row;
        rr.loadSeries();
        // The first result is taken to be a GridResult, so getResults() must hold at least one
        // entry.
        GridResult grid = ((GridResult) rr.model.dataSource.getResults().get(0));
        // Create styles
        Iterator<Integer> iterator = rr.seriesByIndex.keySet().iterator();

        // A configured font face replaces POI's default font when it is non-null.
        String fontface = server.environment.getExcelDefaultFont();
        while (iterator.hasNext()) {
            Integer style_key = iterator.next();
            CellStyleInfo cellStyle = rr.seriesByIndex.get(style_key);

            XSSFCellStyle style = workbook.createCellStyle();
            XSSFDataFormat format = workbook.createDataFormat();
            XSSFFont font = workbook.createFont();
            if (fontface != null) {
                font.setFontName(fontface);
            }
            // Unlike the html_json table path, the size is set whatever its value.
            font.setFontHeightInPoints((short) cellStyle.fontSize);

            if (cellStyle.foreColor != null && !cellStyle.foreColor.isEmpty()) {
                ArgbColor color = new ArgbColor(0, false);
                color.parseHex(cellStyle.foreColor, false);
                font.setColor(toColor(color.getRed(), color.getGreen(), color.getBlue()));
            }

            style.setFont(font);
            style.setBorderTop(BorderStyle.THIN);
            style.setBorderBottom(BorderStyle.THIN);
            style.setBorderLeft(BorderStyle.THIN);
            style.setBorderRight(BorderStyle.THIN);

            if (cellStyle.pattern != null && !cellStyle.pattern.isEmpty()) {
                style.setDataFormat(format.getFormat(fixPercentFormat(cellStyle.pattern)));
            }

            if (cellStyle.backColor != null && !cellStyle.backColor.isEmpty()) {
                ArgbColor color = new ArgbColor(0, false);
                color.parseHex(cellStyle.backColor, false);
                style.setFillForegroundColor(toColor(color.getRed(), color.getGreen(), color.getBlue()));
                style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
            }

            // Codes 1–3 align top, 4–6 center and 7–9 bottom, and go left, center and right within
            // each group. Any other code keeps the style's default alignment.
            switch (cellStyle.alignment) {
                case 1:
                    style.setAlignment(HorizontalAlignment.LEFT);
                    style.setVerticalAlignment(VerticalAlignment.TOP);
                    break;
                case 2:
                    style.setAlignment(HorizontalAlignment.CENTER);
                    style.setVerticalAlignment(VerticalAlignment.TOP);
                    break;
                case 3:
                    style.setAlignment(HorizontalAlignment.RIGHT);
                    style.setVerticalAlignment(VerticalAlignment.TOP);
                    break;
                case 4:
                    style.setAlignment(HorizontalAlignment.LEFT);
                    style.setVerticalAlignment(VerticalAlignment.CENTER);
                    break;
                case 5:
                    style.setAlignment(HorizontalAlignment.CENTER);
                    style.setVerticalAlignment(VerticalAlignment.CENTER);
                    break;
                case 6:
                    style.setAlignment(HorizontalAlignment.RIGHT);
                    style.setVerticalAlignment(VerticalAlignment.CENTER);
                    break;
                case 7:
                    style.setAlignment(HorizontalAlignment.LEFT);
                    style.setVerticalAlignment(VerticalAlignment.BOTTOM);
                    break;
                case 8:
                    style.setAlignment(HorizontalAlignment.CENTER);
                    style.setVerticalAlignment(VerticalAlignment.BOTTOM);
                    break;
                case 9:
                    style.setAlignment(HorizontalAlignment.RIGHT);
                    style.setVerticalAlignment(VerticalAlignment.BOTTOM);
                    break;
            }
            cellStyle.cellStyle = style;
        }

        Row row = null;
        int rowNum = startrow;
        grid = ((GridResult) rr.model.dataSource.getResults().get(0));
        List<ResultRow> rows = grid.getTableData();
        // Compute the merged regions if missing
        if (grid.getMergeRange() == null) grid.setMergeRange(DataLoader.buildMergeRange(rr.model.spec, grid));
        // Hidden column indexes go into a set for constant-time lookups per cell.
        Set<Integer> hidden = new HashSet<>();
        if(grid.getHiddenColumns() != null && !grid.getHiddenColumns().isEmpty()) {
            for(int i = 0; i < grid.getHiddenColumns().size(); i++) hidden.add(grid.getHiddenColumns().get(i));
        }
        
        // Add rows
        for (int i = 0; i < rows.size(); i++) {
            ResultRow rowData = rows.get(i);
            // Each result row gets a new sheet row, going down from the element's start row.
            row = sheet.createRow(rowNum++);
            // j walks every source column, while colNum moves only for written cells. Example:
            // with column 1 hidden, source columns 0, 2 and 3 land at startcol, startcol+1 and
            // startcol+2. A row with fewer display values than j skips that column.
            for (int j = 0, colNum = 0; j < rr.categoryCount; j++) {
                if (!hidden.contains(j) && rowData.displayValues.length > j) {
                    String v = rowData.displayValues[j];
                    String val = rowData.rawValues[j];
                    // A null display value falls back to the raw value.
                    if (v == null) {
                        v = val;
                    }
    
                    // The style comes from this cell's series index and is null when no style
                    // exists for it.
                    CellStyleInfo cellStyle = findStyle(rowData.seriesIndexes[j], rr.seriesByIndex);
                    Cell cell1 = row.createCell(startcol + colNum++);
                    
                    String escaped_test = decodeNbsp(val);
                    String noescape_text = decodeNbsp(v);
                    // The display text is preferred, with the raw text as fallback; renderText is
                    // used only to measure width.
                    String renderText = (noescape_text != null && !noescape_text.isEmpty()) ? noescape_text : escaped_test;
                    renderText = decodeNbsp(renderText);

                    // Numeric values with a format are written as numbers
                    if (cellStyle != null) {
                        // Same rule as the table path: a number is written only when the raw value
                        // parses and the style has a pattern. Otherwise the display text is
                        // written.
                        if ((escaped_test != null) && (cellStyle.pattern != null) && (!cellStyle.pattern.isEmpty())) {
                            // Check if we have numerical value and set it differently if possible
                            double num = CommonUtil.parseDoubleOrNaN(escaped_test);
                            if (!Double.isNaN(num)) {
                                cell1.setCellValue(num);
                            } else {
                                cell1.setCellValue(noescape_text);
                            }
                        } else {
                            // No raw value
                            cell1.setCellValue(noescape_text);
                        }
                        if (cellStyle.cellStyle != null) {
                            cell1.setCellStyle(cellStyle.cellStyle);
                        }
                    } else {
                        cell1.setCellValue(noescape_text);
                    }
                    if (cellStyle != null) {
                        // Cells without a style are never measured, so they never widen their
                        // column.
                        int[] metrics = textMeasurer.measureText(cellStyle.fontSize, workbook.getFontAt(cellStyle.cellStyle.getFontIndex()).getFontName(), renderText);
                        // Save the width for the cell if it is first encountered
                        // or larger than the already saved one
                        if (metrics[0] > 10 && metrics[0] < 300) {
                            short milichars = TextMetrics.encodeColumn(metrics[0] + 2 * renderText.length());
                            if (columnWidths.containsKey(startcol + (colNum - 1))) {
                                columnWidths.put((startcol + (colNum - 1)), Math.max(columnWidths.get(startcol + (colNum - 1)), milichars));
                            } else {
                                columnWidths.put((startcol + (colNum - 1)), (int) milichars);
                            }

                        }
                    }
                }
            }
        }

        List<CellSpan> spans = new ArrayList<>();
        // Save the data grid span
        if (grid.getMergeRange() != null && !grid.getMergeRange().isEmpty()) {

            // Set merged regions - take in account any hidden columns
            List<CellSpan> regions = grid.getMergeRange();
            for (int i = 0; i < regions.size(); i++) {
                CellSpan currentregion = new CellSpan();
                // The region is copied, so the hidden-column shift below never changes the ranges
                // kept on the grid.
                currentregion.firstRow = regions.get(i).firstRow;
                currentregion.lastRow = regions.get(i).lastRow;
                currentregion.firstCol = regions.get(i).firstCol;
                currentregion.lastCol = regions.get(i).lastCol;

                // Take in account the hidden columns in the span
                if (!hidden.isEmpty()) {
                    // A one-column region that sits in a hidden column is dropped.
                    if ((currentregion.firstCol == currentregion.lastCol) && hidden.contains(currentregion.firstCol)) {
                        continue; // skip span if its corresponding column is
                                  // invisible
                    }
                    // firstCol moves left once for each hidden column before it, and lastCol once
                    // for each hidden column up to and including it. Example: with column 1
                    // hidden, columns 0–2 become 0–1, and columns 1–2 become 1–1.
                    for (int c = 0; c < regions.get(i).firstCol; c++) {
                        if (hidden.contains(c)) {
                            currentregion.firstCol--;
                        }
                    }

                    for (int c = 0; c <= regions.get(i).lastCol; c++) {
                        if (hidden.contains(c)) {
                            currentregion.lastCol--;
                        }
                    }
                    // A region left with no column, or with just one cell, is skipped.
                    if (currentregion.firstCol > currentregion.lastCol || (currentregion.firstCol == currentregion.lastCol && currentregion.firstRow == currentregion.lastRow)) {
                        continue; // skip span if no more than one visible cell is left
                    }
                }

                boolean found = false;
                // A region that overlaps a span already kept widens that span to the bounding box
                // of both, and is added as a new span only when it overlaps none.
                for (int j = 0; j < spans.size(); j++) {
                    if (spans.get(j).overlaps(currentregion)) {
                        spans.get(j).firstRow = Math.min(currentregion.firstRow, spans.get(j).firstRow);
                        spans.get(j).lastRow = Math.max(currentregion.lastRow, spans.get(j).lastRow);
                        spans.get(j).firstCol = Math.min(currentregion.firstCol, spans.get(j).firstCol);
                        spans.get(j).lastCol = Math.max(currentregion.lastCol, spans.get(j).lastCol);
                        found = true;
                    }
                }
                if (found == false) {
                    spans.add(currentregion);
                }
            }
            for (int i = 0; i < spans.size(); i++) {
                CellSpan span = spans.get(i);
                // Spans are relative to the grid, so the start row and column are added here.
                sheet.addMergedRegion(new CellRangeAddress(span.firstRow + startrow, span.lastRow + startrow, span.firstCol + startcol, span.lastCol + startcol));
            }
        }

        // Finalize settings that could be done only after all the data is present
        for (int column : columnWidths.keySet()) {
            int width = columnWidths.get(column);

            if (width > 10) { // Check for minimum column width.
                sheet.setColumnWidth(column, width);
            }
        }
        return rr;
    }

    private XSSFColor toColor(int r, int g, int b) {
        // The cast to byte keeps the low 8 bits. Example: 200 is stored as -56, and POI reads that
        // byte back as the unsigned channel value 200.
        byte[] cbuff = new byte[3];
        cbuff[0] = (byte) r;
        cbuff[1] = (byte) g;
        cbuff[2] = (byte) b;

        // A null map is passed, so no indexed-color palette is attached to the color.
        XSSFColor definedColor = new XSSFColor(cbuff, null);

        return definedColor;
    }

    /**
     * Returns the style stored under the series index, or null when there is none; the int key is
     * boxed for the map lookup.
     */
    private CellStyleInfo findStyle(int key, Map<Integer, CellStyleInfo> mapStylesonly) {
        CellStyleInfo result = null;
        
        if(mapStylesonly.containsKey(key)) {
            result = mapStylesonly.get(key);
        }
        return result;
    }
    
}
