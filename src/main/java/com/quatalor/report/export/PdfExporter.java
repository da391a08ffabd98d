/*
 * Renders a report definition into a PDF with the iText library, overriding the page-level hooks
 * of ReportExporter. exportDocument picks the font and encoding, then hands control to the
 * inherited export, which calls writeHeader, linkCells, the draw methods and writeFooter.
 * writeHeader creates the Document and PdfWriter, linkCells derives the scale factor, and the
 * drawLabel, drawChart and drawDataGrid methods paint onto the writer's direct content. Layout
 * positions are measured from the top of the page, and PdfPoint flips them into PDF's bottom-up
 * coordinates. The document, writer, scale and font fields are shared state across these calls, so
 * writeHeader must run before any drawing.
 */
package com.quatalor.report.export;

import com.quatalor.exceptions.GenericException;
import com.quatalor.model.ActionResult;
import com.quatalor.model.CellValue;
import com.quatalor.model.LayoutItem;
import com.quatalor.model.ReportDefinition;
import com.quatalor.action.authorization.RequestHandler;
import com.quatalor.authorization.UserSession;
import com.quatalor.query.execution.CellSpan;
import com.quatalor.rpc.igcServer;
import com.quatalor.utility.CommonUtil;
import com.quatalor.utility.DelimitedTokenizer;
import com.lowagie.text.Document;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfTemplate;
import com.lowagie.text.pdf.PdfWriter;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PdfExporter extends ReportExporter {

    private static final Logger logger = LoggerFactory.getLogger(PdfExporter.class);
    
    /**
     * Both are created by writeHeader and then used by every draw method and by PdfPoint;
     * exportDocument closes the document and clears it when the export ends.
     */
    private Document document;
    private PdfWriter pdfWriter;


    public PdfExporter(igcServer server) {
        super(server);
    }
    
    /**
     * These are public and are changed by exportDocument, so a value set by one export stays in
     * place for later exports on the same instance unless new values are passed.
     */
    public String fontName = "Helvetica";
    public String fontEncoding = "Cp1252";
    /**
     * Fixed point size set on the direct content before a data grid is drawn and again after each
     * page break; the cell text itself uses its own size of 9 times the scale.
     */
    private final float fontSize = 9;
    
    /**
     * Applies the font choices, runs the inherited export and always closes the PDF document. Any
     * exception from the export is logged rather than thrown, and in that case the method returns
     * null.
     */
    public ActionResult exportDocument(RequestHandler job, UserSession s, Map<String, String> params, ReportDefinition rpt,
            String fontFamily, String encoding, String outputFileName) {
        ActionResult ret = null;
        
        boolean skip = false;
        
        // An explicit encoding wins, and skip records that it was given so that a font family
        // passed alongside it cannot replace it.
        if(encoding != null && !encoding.isEmpty()) {
            this.fontEncoding = encoding;
            skip = true;
        }
        
        if(fontFamily != null && !fontFamily.isEmpty()) {
            this.fontName = fontFamily;
            // The check is case-insensitive, so "Arial.TTF" also counts as a font file and is
            // prefixed with the directory from getFontDirectory().
            if(fontFamily.toLowerCase().indexOf(".ttf") > -1) {
                this.fontName = server.paths.getFontFolder() + this.fontName;
            }
            // a font other than a built-in one, without an explicit encoding, is embedded as Identity-H
            if(!skip && !fontFamily.matches("(Courier|Helvetica|Times)(-.*)?|Symbol|ZapfDingbats"))
            this.fontEncoding = BaseFont.IDENTITY_H;
        }

        // The inherited export drives the whole sequence of writeHeader, linkCells, the draw calls
        // and writeFooter.
        try {
            ret = super.exportDocument(job, s, params, rpt, outputFileName);
            
        } catch(Exception ex) {
            logger.error("error on export document", ex);
        } finally {
            if(document != null)
            document.close();

            document = null;
        }
        
        return ret;
    }

    /**
     * Picks the page size from the paper-size setting, rotates it for landscape, and opens a
     * document whose PdfWriter writes into the given stream. It must run before any drawing,
     * because every other method uses document and pdfWriter.
     */
    @Override
    protected void writeHeader(ReportDefinition rpt, Map<String, String> params, 
            ByteArrayOutputStream stream) {
   
        try {
            Rectangle pageSize = PageSize.A4;
            
            // Any paper size other than A1, A2, A3, A5, B4 or B5, including null, keeps the A4
            // default.
            if("A1".equals(rpt.pageSetup.paperSize))
                pageSize = PageSize.A1;
            else if("A2".equals(rpt.pageSetup.paperSize))
                pageSize = PageSize.A2;
            else if("A3".equals(rpt.pageSetup.paperSize))
                pageSize = PageSize.A3;
            else if("A5".equals(rpt.pageSetup.paperSize))
                pageSize = PageSize.A5;
            else if("B4".equals(rpt.pageSetup.paperSize))
                pageSize = PageSize.B4;
            else if("B5".equals(rpt.pageSetup.paperSize))
                pageSize = PageSize.B5;

            // rotate() swaps width and height, so an A4 page of 595 by 842 points becomes 842 by
            // 595.
            if("landscape".equals(rpt.orientation)) {
                pageSize = pageSize.rotate();
            }

            document = new Document(pageSize);
            // The writer has to be bound to the document before open(), and content can only be
            // added once the document is open.
            pdfWriter = PdfWriter.getInstance(document, stream);
            document.open();

            
        } catch(Exception ex) {
            logger.error("error on pdf generation, create document", ex);
        }
        
    }

    /**
     * After the base linking, sets the scale used by every draw method. The scale drops below 1
     * only when fit-to-width is on and the size in totalHeight is larger than the printable width.
     */
    @Override
    protected void linkCells(ReportDefinition rpt, List<ReportElement> cells)
            throws GenericException {
        
        super.linkCells(rpt, cells);
    
        // The scale is reset on each call, so a value from an earlier report never carries over.
        this.scale = 1;
        
        float printableWidth = this.document.getPageSize().getWidth() - this.document.leftMargin() - this.document.rightMargin();
        // For example, with a printable width of 523 and a totalHeight of 1046, the scale becomes
        // 523 / 1046 = 0.5; when totalHeight fits, the scale stays 1.
        if(rpt.pageSetup.fitToWidth) {
            if(this.totalHeight + 0 > printableWidth) {
                this.scale = printableWidth / (this.totalHeight + 0);
            }
        }
    }
    
    /**
     * Closing the iText document finishes the PDF and writes its remaining content to the stream
     * given to writeHeader.
     */
    @Override
    protected void writeFooter(ByteArrayOutputStream stream) throws GenericException {
        document.close();
    }
    
    /**
     * Writes the label's text once, in 12-point type times the scale, at the item's position. It
     * returns null when the text is null or empty, and in that case nothing is drawn and the base
     * result is dropped.
     */
    @Override
    protected ChartData drawLabel(ReportDefinition rpt, ReportElement label, LayoutItem item,
            LayoutItem parent) throws GenericException {
        
        ChartData ret = super.drawLabel(rpt, label, item, parent);
        
        /* Prepare */
        String lblStr = item.text;
        
        // A NaN coordinate puts the label at the page margin; otherwise the item's offset is added
        // to the margin and to the parent's offset.
        float left = Float.isNaN(item.left) ? document.leftMargin() : item.left + document.leftMargin() + parent.offsetX;
        float top = Float.isNaN(item.top) ? document.topMargin() : item.top + document.topMargin() + parent.offsetY;
        
        // Only the layout positions have been computed at this point, so returning here leaves the
        // PDF unchanged.
        if(lblStr == null || lblStr != null && lblStr.isEmpty())
            return null;
     
        float fontSize = 12;//pt
        fontSize = fontSize * this.scale;
        // Text is placed by its baseline, so moving down by one font size makes the top of the
        // text line up with the item's top edge.
        top += fontSize;
        
        PdfContentByte cb;
        cb = pdfWriter.getDirectContent();
        cb.beginText();
        
        BaseFont bf = loadFont(this.fontName, this.fontEncoding);
        if(bf != null) cb.setFontAndSize(bf, fontSize);
        
        // For example, on an A4 page 842 points high, with a top of 100 and a scale of 1, the
        // baseline sits at 112 from the top, which becomes y = 842 - 112 = 730.
        PdfPoint point = new PdfPoint(left, top, true);
        cb.setTextMatrix(point.x, point.y);
        
        cb.showText(lblStr);
        cb.endText();
        
        return ret;
        
    }
    
    /**
     * Draws the item's summary values as lines of text and then its image below them. Both are
     * drawn only when the width and height checks pass, and the image also needs image data. An
     * image that cannot be decoded or placed raises a GenericException.
     */
    @Override
    protected ChartData drawChart(ReportDefinition rpt, ReportElement chart,
            LayoutItem item, LayoutItem parent) throws GenericException {
        
        ChartData ret = super.drawChart(rpt, chart, item, parent);
        
        float left = Float.isNaN(item.left) ? document.leftMargin() : item.left + document.leftMargin() + parent.offsetX;
        float top = Float.isNaN(item.top) ? document.topMargin() : item.top + document.topMargin() + parent.offsetY;
        float width, height;
        
        /* Param check */
        int error = -1;
        // error stays -1 while the checks pass. It is set to 1 for a bad width, 2 for a bad height
        // and 3 for missing image data, and any of these stops the drawing below.
        if(Float.isNaN(item.width) || (item.width == 0)) {
            error = 1;
            /* Width is not a number or equal to zero. */
        }
        if(error < 0 && Float.isNaN(item.height) || (item.height == 0)) {
            error = 2;
            /* Height is not a number or equal to zero. */
        }
        
        List<CellValue> summary = item.values;
        width = item.width;
        height = item.height;
        
        /* Render */
        PdfContentByte cb = pdfWriter.getDirectContent();
        // Each value is drawn in its own template at the current top, and top then moves down by
        // one 10-point line times the scale, so the values stack downward and the image starts
        // below the last one.
        if(error < 0 && summary != null) {
            for(int i = 0; i < summary.size(); ++i) {
                CellValue item_cell = summary.get(i);
                
                PdfPoint point = new PdfPoint(left, top, true);
                
                PdfRect rect = scaleRect(point.x,  point.y,  width, height);

                PdfTemplate p = cb.createTemplate(rect.width, rect.height);

                point.x *= this.scale;
                
                float fontSize = 10;//pt
                fontSize = fontSize * this.scale;
                top += fontSize;
                
                // For example, a label "Total", a value "42" and a unit "kg" give the text "Total
                // 42 kg"; a null part is written out as the text "null".
                final String delim1 = " ", delim2 = " ";
                String label = item_cell.label;
                String value = String.valueOf(item_cell.value);
                String unit = item_cell.unit;
                String item_text = label + delim1 + value + delim2 + unit;

                p.beginText();
                p.setFontAndSize(loadFont(this.fontName, this.fontEncoding), fontSize);

                p.showText(item_text);
                p.endText();
                // The template is placed by its lower-left corner, and the text sits at the
                // template's origin, so its baseline lands on the flipped top position.
                cb.addTemplate(p, point.x, point.y);
                
            }
        }

        String format = null;
        String content = "";
        // Without image data, content stays the empty string, which then sets error to 3.
        if(item.getImageData() != null) {
            format = item.imageFormat;
            content = item.getImageData();
        }
        
        /* No image data. */
        if((content == null) || (content != null && content.isEmpty()))
            error = 3;

        // encodeImage turns the format and content into the bytes that Image.getInstance reads.
        if(error < 0) {
            
            byte[] data = encodeImage(format, content);
            
            try {
                Image image = Image.getInstance(data);

                PdfTemplate cbt = cb.createTemplate(width, height);

                PdfPoint point = new PdfPoint(left, top, true);
                
                PdfRect rect = scaleRect(point.x, point.y, width, height);

                point.x *= this.scale;
                // iText places an image upward from its origin, so the origin is moved down by the
                // scaled height so that the image hangs below the top position.
                point.y -= (height * this.scale);

                image.setAbsolutePosition(0, 0);
                image.scaleAbsolute(rect.width, rect.height);
                cbt.addImage(image);
                
                cb.addTemplate(cbt, point.x, point.y);

            } catch(Exception ex) {
                // The cause is wrapped rather than logged, so a bad image ends the chart drawing
                // through the caller.
                throw new GenericException(ex);
            }
        }
        
        return ret;
    }
    
    /**
     * Scales a rectangle by the current scale; a scale of 0 or less leaves it unchanged. The
     * callers use only the scaled width and height of the result.
     */
    private PdfRect scaleRect(float left, float top, float width, float height) {
        
        PdfRect wysiwyg_rect = new PdfRect(left, top, width, height);

        if(0 < this.scale) {
            wysiwyg_rect.x = left * scale;
            // y becomes top times (2 - scale); for example, a top of 700 with a scale of 0.5 gives
            // 700 + 0.5 * 700 = 1050.
            wysiwyg_rect.y = top + (1 - scale) * top;
            wysiwyg_rect.width = width * scale;
            wysiwyg_rect.height = height * scale;
        }

        return wysiwyg_rect;
    }

    
    /**
     * Streams the grid's data file line by line and draws each row as a row of bordered cells,
     * starting a new page whenever the next row would pass the bottom of the page. The first ten
     * rows are held back so that the column widths can be measured before anything is drawn. The
     * result's extraHeight records how far the grid ran past its minimum height.
     */
    @Override
    protected ChartData drawDataGrid(RequestHandler job, UserSession s, ReportDefinition rpt,
            ReportElement item, LayoutItem l, LayoutItem parent, String recipientIdentifier) throws GenericException {
        
        ChartData ret = super.drawDataGrid(job, s, rpt, item, l, parent, recipientIdentifier);
        ret.loadSeries();
        
        PdfContentByte cb = pdfWriter.getDirectContent();
        BaseFont bf = loadFont(this.fontName, this.fontEncoding);
       
        cb.setFontAndSize(bf, fontSize);
        
        // Unlike labels and charts, NaN is not handled here, and both coordinates are then
        // multiplied by the scale.
        float left = l.left + document.leftMargin() + parent.offsetX;
        float top = l.top + document.topMargin() + parent.offsetY;
        float maxHeight = l.minHeight;
        float printableWidth;
        float printableHeight;
        
        left *= this.scale;
        top *= this.scale;
        
        float pointY = top;
        
        // Positions are kept in top-down page units until PdfPoint flips them. For example, an A4
        // page 842 points high with a top of 100 leaves 742 as the limit that pointY is compared
        // against.
        printableHeight = document.getPageSize().getHeight() - top;
        printableWidth = document.getPageSize().getWidth() - left;

        boolean isFirstPage = true;
        
        // The styles are re-keyed by their style name, because drawRows looks a cell's style up by
        // its styleKey.
        Map<String, CellStyleInfo> styles = new HashMap<>();
        Iterator<Integer> ite = ret.seriesByIndex.keySet().iterator();
        while(ite.hasNext()) {
            int idx = ite.next();
            styles.put(ret.seriesByIndex.get(idx).styleName, ret.seriesByIndex.get(idx));
        }

        // If the data file is missing or unreadable, nothing is drawn and pointY stays at top.
        File fTemp = new File(ret.title);
        if(fTemp.exists() && fTemp.canRead()) {
            
            int currentLineNbr = 0;
            // Rows before this count are only measured and buffered; the first row after them
            // flushes the buffer before it is drawn itself.
            int nbrGrpLines = 10;
            String delimiter = ret.label;
            
            try(InputStream is = new FileInputStream(fTemp);
                    InputStreamReader in = new InputStreamReader(is, StandardCharsets.UTF_8);
                    BufferedReader sc = new BufferedReader(in)) {

                String raw_row;
                DelimitedTokenizer tk;
                

                int col;
                String str;

                String[] aux = null;
                
                DelimitedTokenizer dlmt = null, dlmt1 = null, dlmt2 = null;

                String[] spn = null;
                
                // Every column starts 100 units wide and only grows as text is measured, so a
                // column never gets narrower than 100.
                List<Float> colWidths = new ArrayList<>();
                for(int i = 0; i < ret.categoryCount; i++) {
                    colWidths.add(100f);
                }
                
                List<List<ReportCell>> groupedRows = null;
                
                TextMetrics tm = new TextMetrics();
                
                while((raw_row = sc.readLine()) != null) {
                    
                     // A line is split on tabs into at most 11 fields, and any fields past that
                     // are ignored. Fields 1 to 3 hold the cell texts, separated by the result's
                     // delimiter, and field 4 holds the style keys separated by ";".
                     tk = new DelimitedTokenizer(raw_row, "\t");
                     col = 0;
                     aux = new String[11];
                     while(tk.hasMoreTokens() && (aux.length > col)) {
                         str = tk.nextToken();
                         aux[col++] = str;
                     }
                    
                    dlmt = new DelimitedTokenizer(aux[1], delimiter);
                    dlmt1 = new DelimitedTokenizer(aux[2], delimiter);
                    dlmt2 = new DelimitedTokenizer(aux[3], delimiter);
                    
                    spn = aux[4] != null ? aux[4].split(";") : new String[0];
                    
                    List<ReportCell> cells = new ArrayList<>();
                    
                    // For every column, one token is taken from each of the three text fields, so
                    // that the three stay aligned by column even when some tokens are empty.
                    for(col = 0; col < ret.categoryCount; ++col) {
                        
                        str = "";
                        
                        // The fields are read in the order 3, 2, 1 and a later non-empty token
                        // overwrites an earlier one, so field 1 wins, then field 2, then field 3;
                        // if all are empty the cell text is "".
                        if(dlmt2.hasMoreTokens()) {
                            raw_row = dlmt2.nextToken();
                            
                            if(raw_row != null && !raw_row.isEmpty())
                                str = raw_row;
                        }

                        if(dlmt1.hasMoreTokens()) {
                            raw_row = dlmt1.nextToken();
                            
                            if(raw_row != null && !raw_row.isEmpty())
                                str = raw_row;
                        }

                        if(dlmt.hasMoreTokens()) {
                            raw_row = dlmt.nextToken();
                            
                            if(raw_row != null && !raw_row.isEmpty())
                                str = raw_row;
                        }
                        
                        str = decodeNbsp(str);
                        
                        // The style is looked up by the series index in position col of the
                        // style-key field; a column without a key gets no style.
                        CellStyleInfo cell = (col < spn.length) ? ret.seriesByIndex.get(CommonUtil.toInt(spn[col])) : null;
                        
                        ReportCell rc = new ReportCell(0, col, str, str);
                        rc.styleName = (cell != null) ? cell.styleName : null;
                        
                        // paddingRight carries the column width and paddingBottom the fixed row
                        // height of 22, and computeSpans reads both of them.
                        rc.paddingRight = colWidths.get(col);
                        rc.paddingBottom = 22;
                        cells.add(rc);
                        
                    }
                    
                    // the first rows are buffered to measure the column widths before drawing
                    if(currentLineNbr < nbrGrpLines) {
                            
                        // Each buffered row widens a column to its measured text; for example, a
                        // column whose widest text measures 140 ends up 140 wide.
                        for(int i = 0; i < cells.size(); i++) {
                            float[] measureString = tm.measureString(cells.get(i).displayText);
                            float peekWidth = measureString[0];

                            colWidths.set(i, Math.max(colWidths.get(i), peekWidth));
                        }
                        
                        if(groupedRows == null)
                            groupedRows = new ArrayList<>();
                        
                        groupedRows.add(cells);
                        
                    } else {
                        // On the first row past the buffer, the held rows get the final measured
                        // widths and are drawn before the current row.
                        if(groupedRows != null && !groupedRows.isEmpty()) {
                            for(int j = 0; j < groupedRows.size(); j++) {
                                List<ReportCell> list = groupedRows.get(j);
                                for(int i = 0; i < list.size(); i++) {
                                    list.get(i).paddingRight = colWidths.get(i);
                                }
                                

                                float rowHeight = drawRows(cb, styles, ret.seriesList, list, null,
                                        colWidths, left, pointY, printableWidth,
                                        printableHeight, isFirstPage);

                                // When a row ends past the page limit, a new page is started; the
                                // first row on it is marked as a top row so that row spans that
                                // began earlier restart there.
                                pointY += rowHeight;
                                if(pointY > printableHeight) {

                                    // The font is set again after newPage, so that the direct
                                    // content of the new page has a font before any text is drawn.
                                    document.newPage();
                                    cb.setFontAndSize(bf, fontSize);
                                    pointY = document.topMargin();
                                    isFirstPage = true;
                                } else {
                                    isFirstPage = false;
                                }
                            }
                            
                            groupedRows = null;
                        }
                        
                        // Rows after the buffer were built with the widths measured by then,
                        // because paddingRight is read from colWidths when each cell is created.
                        float rowHeight = drawRows(cb, styles, ret.seriesList, cells, null,
                                colWidths, left, pointY, printableWidth,
                                printableHeight, isFirstPage);

                        pointY += rowHeight;
                        if(pointY > printableHeight) {

                            document.newPage();
                            cb.setFontAndSize(bf, fontSize);
                            pointY = document.topMargin();
                            isFirstPage = true;
                        } else {
                            isFirstPage = false;
                        }
                    }
                    
                    ++currentLineNbr;
                }
                
                // With ten or fewer rows in the file the buffer is never flushed inside the loop,
                // so it is drawn here with the measured widths.
                if(groupedRows != null && !groupedRows.isEmpty()) {
                    for(int j = 0; j < groupedRows.size(); j++) {

                        List<ReportCell> list = groupedRows.get(j);
                        for(int i = 0; i < list.size(); i++) {
                            list.get(i).paddingRight = colWidths.get(i);
                        }

                        float rowHeight = drawRows(cb, styles, ret.seriesList, list, null,
                                colWidths, left, pointY, printableWidth,
                                printableHeight, isFirstPage);

                        pointY += rowHeight;
                        if(pointY > printableHeight) {

                            document.newPage();
                            cb.setFontAndSize(bf, fontSize);
                            pointY = document.topMargin();
                            isFirstPage = true;
                        } else {
                            isFirstPage = false;
                        }
                    }
                }
            } catch(Exception ex) {
                logger.error("error on pdf generation, draw data grid", ex);
            }
            
        }
        

        // For example, a grid whose minimum height is 300 and that ends at a pointY of 420 reports
        // 120 extra; a minimum height of 0 or less never reports any.
        if(pointY > maxHeight && maxHeight > 0 )
            ret.minY = (pointY - maxHeight);
        
        return ret;
    }
    
    /**
     * Prepares one cell for drawing, reusing its fields: lineHeight ends up as the drawn width,
     * indent as the drawn height, and wrapText as whether the cell is drawn at all. Only the first
     * span that contains the cell is considered.
     */
    private void computeSpans(ReportCell cell, List<CellSpan> spans, 
            List<Float> row_height, List<Float> col_stretch, float sx, float sy, 
            float printable_fr_width, float printable_slice_fr_height, boolean is_top_row) {
        
        // With no span, the cell is drawn at its own column width (paddingRight) and row height
        // (paddingBottom).
        cell.wrapText = true;
        cell.lineHeight = cell.paddingRight;
        cell.indent = cell.paddingBottom;

        for(int i = 0; i < spans.size(); ++i) {
            CellSpan sp = spans.get(i);
            // Spans whose row or column range does not contain the cell are skipped.
            if(sp.firstRow > cell.row || cell.row > sp.lastRow || sp.firstCol > cell.column 
                    || cell.column > sp.lastCol) {
                continue;
            }
            
            // A row span also counts as starting here when this is the first row on a page and the
            // span began on an earlier row, so the span is drawn again on the new page. Single-row
            // or single-column spans never count as started.
            boolean startsRowSpan = (sp.firstRow == cell.row || (is_top_row && sp.firstRow < cell.row)) && (sp.firstRow < sp.lastRow);
            boolean startsColSpan = sp.firstCol == cell.column && sp.firstCol < sp.lastCol;
            
            if(!startsRowSpan && !startsColSpan) {
                // the cell is covered by a span that starts in another cell
                cell.wrapText = false;
            } else {
                if(startsRowSpan) {
                    float accum_height = 0;
                    
                    // The row heights are added from this row to the last row of the span,
                    // stopping once the total passes the page limit; the row that crosses it is
                    // still included. For example, three rows of 22 give an indent of 66.
                    for(int j = cell.row; j <= sp.lastRow; ++j) {
                        accum_height += (row_height != null) ? row_height.get(j) : cell.paddingBottom;
                        if((accum_height + sy) > printable_slice_fr_height) {
                            break;
                        }
                    }
                    
                    cell.indent = accum_height;
                }
                
                if(startsColSpan) {
                    float accum_width = 0;
                    
                    // The column widths are added across the whole span, stopping once the total
                    // passes the printable width. For example, two columns of 100 and 140 give a
                    // width of 240.
                    for(int j = sp.firstCol; j <= sp.lastCol; ++j) {
                        accum_width += col_stretch.get(j);
                        if((accum_width + sx) > printable_fr_width) {
                            break;
                        }
                    }
                    cell.lineHeight = accum_width;
                    // Once a column span has set the width, no other span is looked at.
                    return;
                }
            }
            
            // In every other case, the first span that contains the cell decides, and the loop
            // ends.
            break;
        }
        
    }
    
    /**
     * Draws one row of cells from left to right, starting at sx, and returns the row's height. For
     * each cell, computeSpans sets the size, the cell's background is filled, its border stroked,
     * and its text placed according to its alignment. Any exception is logged, and the height
     * found so far is returned.
     */
    private float drawRows(PdfContentByte pdfContentByte, Map<String, CellStyleInfo> styles, 
            List<CellSpan> spans, List<ReportCell> row, List<Float> row_height, 
            List<Float> col_stretch, float sx, float sy, float printable_fr_width, 
            float printable_slice_fr_height, boolean is_top_row) {
        
        float ret2 = 0;
        
        try {
            float fontSize = 9;
            fontSize = fontSize * this.scale;
            float startX = sx;

            for(int i = 0; i < row.size(); ++i) {

                ReportCell cell = row.get(i);
                
                computeSpans(cell, spans, row_height, col_stretch, sx, sy, printable_fr_width, printable_slice_fr_height, is_top_row);
                
                // The row height comes from the first cell's paddingBottom, cut to a whole number,
                // so 22.7 would give 22.
                if(i == 0) {
                    ret2 = (int)cell.paddingBottom;
                }
                
                // A cell covered by a span is not drawn, but startX still moves by its column
                // width, so the cells after it stay in their columns.
                if(cell.wrapText == false) {
                    startX += cell.paddingRight;
                    continue;
                }
                
                PdfPoint point = new PdfPoint(startX, sy, true);
                
                CellStyleInfo cellStyle = null;
                if(cell.styleName != null && !cell.styleName.isEmpty() && styles.containsKey(cell.styleName)) {
                    cellStyle = styles.get(cell.styleName);
                }
                
                // Without a style whose fore color is set, the defaults are a black border and
                // text on a white background; the back color is only parsed when a fore color is
                // present.
                ArgbColor fill = new ArgbColor(0, false);
                ArgbColor back = new ArgbColor(0xffffff, false);
                
                if(cellStyle != null && cellStyle.foreColor != null && !cellStyle.foreColor.isEmpty()) {
                    fill.parseHex(cellStyle.foreColor, false);
                    back.parseHex(cellStyle.backColor, false);
                }
                
                // The cell rectangle runs from the flipped top-left corner to the right by the
                // width and down by the height.
                pdfContentByte.setRGBColorFill(back.getRed(), back.getGreen(), back.getBlue()); 
                pdfContentByte.moveTo(point.x, point.y);
                pdfContentByte.lineTo(point.x + cell.lineHeight, point.y);
                pdfContentByte.lineTo(point.x + cell.lineHeight, point.y - cell.indent);
                pdfContentByte.lineTo(point.x, point.y - cell.indent);
                pdfContentByte.lineTo(point.x, point.y);
                pdfContentByte.fill();
                
                // A line width of 0 asks the PDF viewer for the thinnest line it can draw.
                pdfContentByte.setRGBColorStroke(fill.getRed(), fill.getGreen(), fill.getBlue()); 
                pdfContentByte.setRGBColorFill(fill.getRed(), fill.getGreen(), fill.getBlue());
                pdfContentByte.setLineWidth(0);
                pdfContentByte.moveTo(point.x, point.y);
                pdfContentByte.lineTo(point.x + cell.lineHeight, point.y);
                pdfContentByte.lineTo(point.x + cell.lineHeight, point.y - cell.indent);
                pdfContentByte.lineTo(point.x, point.y - cell.indent);
                pdfContentByte.lineTo(point.x, point.y);
                pdfContentByte.stroke();
                
                // Alignment 1 is the default and keeps the text at the left margin; 3, 6 and 9
                // align it right; any other value keeps the left start.
                int alignment = 1;;
                if(cellStyle != null) {
                    alignment = cellStyle.alignment;
                }
                
                float space = cellStyle != null ? cellStyle.marginBottom : 5;
                float start = startX + space;
                // The baseline is set so that the text is centred vertically. For example, a
                // height of 22 and a font size of 9 give sy + 6.5 + 9 = sy + 15.5 from the top.
                float line = sy + (cell.indent - fontSize) / 2;
                line = line + fontSize;
                
                String text = decodeNbsp(cell.displayText);
                
                BaseFont bf = loadFont(this.fontName, this.fontEncoding);
                // If no font could be loaded, the text is treated as 20 units wide when it is
                // right-aligned.
                float strWidth = bf != null ? bf.getWidthPoint(text, fontSize) : 20;
                
                // A right-aligned start is the right edge minus the text width minus the style's
                // right margin; for example, 0 + 100 - 30 - 4 = 66.
                switch(alignment) {
                    case 1: 
                        break;
                    case 3:
                        start = startX + cell.lineHeight - strWidth - (cellStyle != null ? cellStyle.marginRight: 0);
                        break;
                    case 6:
                        start = startX + cell.lineHeight - strWidth - (cellStyle != null ? cellStyle.marginRight: 0);
                        break;
                    case 9:
                        start = startX + cell.lineHeight - strWidth - (cellStyle != null ? cellStyle.marginRight: 0);
                        break;
                }
                
                point = new PdfPoint(start, line, true);
                
                // The text is drawn in a template the size of the cell and placed at its baseline
                // point.
                PdfTemplate p = pdfContentByte.createTemplate(cell.lineHeight, cell.indent);
                
                p.beginText();
                p.setFontAndSize(bf, fontSize);
                p.setTextMatrix(0, 0);
                p.showText(text);
                p.endText();
                
                pdfContentByte.addTemplate(p, point.x, point.y);
                
                // The next cell starts one column width to the right, whatever width the span gave
                // this cell.
                startX += cell.paddingRight;
            }
        } catch(Exception ex) {
            logger.error("error on pdf generation, error while make row information", ex);
        }
        return ret2;
    }
    
    /**
     * Creates a new BaseFont for each call, not embedded. If the requested font or encoding fails,
     * it falls back to Helvetica with Cp1252, and it returns null only when that fallback fails
     * too.
     */
    private BaseFont loadFont(String fontName, String encoding) {
        BaseFont bf = null;
        try {
            bf = BaseFont.createFont(fontName, encoding, false);
            
        } catch(Exception ex) {
            
            try {
                bf = BaseFont.createFont("Helvetica", "Cp1252", false);
                
            } catch(Exception ex2) {
                logger.error("error on pdf generation, error while creat font.", ex2);
            }

        }
        
        return bf;
    }
    
    /**
     * Converts a top-down layout position into PDF coordinates, whose y axis grows upward from the
     * bottom of the page. Inverting subtracts y from the page height, so it needs the enclosing
     * exporter's document to exist.
     */
    public class PdfPoint {
        public float x;
        public float y;
        
        /**
         * The string coordinates are parsed with Float.parseFloat, so a string that is not a
         * number throws NumberFormatException.
         */
        public PdfPoint(String x, String y, boolean inverted) {
            this.x = Float.parseFloat(x);
            
            if(inverted)
                this.y = document.getPageSize().getHeight() - Float.parseFloat(y);
            else
                this.y = Float.parseFloat(y);
        }

        public PdfPoint(float x, float y, boolean inverted) {
            this.x = x;
            
            if(inverted)
                this.y = document.getPageSize().getHeight() - y;
            else
                this.y = y;
        }
    }
    
    /**
     * A plain holder for a position and size; scaleRect fills it with scaled values.
     */
    public class PdfRect {
        public float x;
        public float y;
        public float width;
        public float height;
        
        public PdfRect(float x, float y, float width, float height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }
        
    }
    
}
