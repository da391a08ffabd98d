/*
 * Exports a report to an Excel .xls workbook through Apache POI's HSSF classes. writeHeader
 * creates the workbook and its sheet. linkCells gives each report element a grid row and column
 * derived from its bounds, relative to the elements before it. The draw methods put labels,
 * pictures and data grids into the cells at those positions, and writeFooter serializes the
 * workbook into the output stream. The workbook, sheet and drawing fields are shared across these
 * calls, so writeHeader has to run before the draw methods and writeFooter.
 */
package com.quatalor.report.export;

import com.quatalor.action.ActionCodes;
import com.quatalor.action.authorization.RequestHandler;
import com.quatalor.authorization.UserSession;
import com.quatalor.exceptions.GenericException;
import com.quatalor.igc.query.parser.ColumnSpec;
import com.quatalor.model.ActionRequest;
import com.quatalor.model.ActionResult;
import com.quatalor.model.ContainerItem;
import com.quatalor.model.CellValue;
import com.quatalor.model.DataSource2;
import com.quatalor.model.GridResult;
import com.quatalor.model.LayoutItem;
import com.quatalor.model.PagingParams;
import com.quatalor.model.QueryResult;
import com.quatalor.model.ReportContext;
import com.quatalor.model.ReportDefinition;
import com.quatalor.model.ReportStyle;
import com.quatalor.model.ResultRow;
import com.quatalor.query.execution.CellSpan;
import com.quatalor.query.execution.DataLoader;
import com.quatalor.rpc.igcServer;
import com.quatalor.utility.DelimitedTokenizer;
import com.quatalor.utility.CommonUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFClientAnchor;
import org.apache.poi.hssf.usermodel.HSSFDataFormat;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XlsReportWriter extends ReportExporter {
	private static final Logger LOG4 = LoggerFactory
			.getLogger(XlsReportWriter.class);
	
	/**
	 * Replaced by each writeHeader call; drawChart, drawDataGrid, findPaletteIndex and writeFooter
	 * all act on it.
	 */
	private HSSFWorkbook workbook;

	public XlsReportWriter(igcServer server) {
		super(server);
	}

	/**
	 * Numbers the default sheet names, so successive headers produce sheet_0, sheet_1, and so on.
	 */
	private int sheetIndex  = 0;
	/**
	 * The sheet created by writeHeader; every cell, picture and merged region is written to it.
	 */
	private Sheet sheet;
	/**
	 * Drawing patriarch created by the first picture in drawChart and reused for later pictures.
	 */
	private Drawing drawing;

	/**
	 * Starts a new workbook with one sheet. The layout value "landscape" turns the print setup to
	 * landscape, and the sheet is set to fit the page and to be centred horizontally. Any failure
	 * is logged and not rethrown.
	 */
	@Override
	protected void writeHeader(ReportDefinition reportDefinition, Map<String, String> docProperties, ByteArrayOutputStream fout) {
		try
		{
			String layout = docProperties.get("layout");
			// The counter advances even when a non-empty sheetname property replaces this default;
			// an empty sheetname keeps the default.
			String sheetName = "sheet_" + (sheetIndex++);
			
			if (docProperties.containsKey("sheetname"))
			{
				if (!docProperties.get("sheetname").isEmpty())
					sheetName = docProperties.get("sheetname");
			}
			
			workbook = new HSSFWorkbook();
			sheet = workbook.createSheet(sheetName);
			if ("landscape".equals(layout))
				sheet.getPrintSetup().setLandscape(true);
			
		    sheet.setFitToPage(true);
		    sheet.setHorizontallyCenter(true);
		}
		catch (Exception e)
		{
			LOG4.error("error on create document", e);
		}				
	}
	
	/**
	 * After the base linking, places every element against each earlier element in the list, so
	 * the order of root decides the layout. An earlier element wholly above raises the row to its
	 * endRow. An earlier element wholly to the left raises the column to its endCol.
	 */
	@Override
	protected void linkCells(ReportDefinition reportDefinition, List<ReportElement> root) throws GenericException
	{
		super.linkCells(reportDefinition, root);
					
		for (int i = 0; i < root.size(); i++)
		{
			ReportElement e = root.get(i);
			ReportElement prev = null;
			
			int maxRowOccupied = 0;
			int maxColOccupied = 0;
			
			if (i > 0)
			{
				for (int e_before = 0; e_before < i; e_before++)				
				{
					prev = root.get(e_before);
					
					if (prev.bounds.top < e.bounds.top)
					{					
						// Wholly above means its bottom edge (top + height) does not pass this
						// element's top.
						if (prev.bounds.top + prev.bounds.height <= e.bounds.top)
							maxRowOccupied = Math.max(maxRowOccupied, prev.layout.endRow);
						else
						if (prev.bounds.top >= e.bounds.top)
						{
						}
						
						// Any earlier element that starts higher, even one overlapping vertically,
						// keeps this element's row at least at that element's own row.
						maxRowOccupied = Math.max(maxRowOccupied, prev.layout.row);
					}
					
					if (prev.bounds.left < e.bounds.left)
					{
						if (prev.bounds.left + prev.bounds.width <= e.bounds.left)
							maxColOccupied = Math.max(maxColOccupied, prev.layout.endCol);
						else
						if (prev.bounds.left >= e.bounds.left)
							maxColOccupied = Math.max(maxColOccupied, prev.layout.col);
					}
				}
			}
			
			// place the element after the cells occupied by the previous ones
			e.layout.col = maxColOccupied;
			e.layout.row = maxRowOccupied;
			// The end is the start plus the span plus one; for example, col 2 with colSpan 3 gives
			// endCol 6, so an element wholly to its right starts at column 6.
			e.layout.endCol = e.layout.col + e.layout.colSpan + 1;
			e.layout.endRow = e.layout.row + e.layout.rowSpan + 1;
		}
	}
	
	/**
	 * Serializes the complete workbook into fout; any POI or I/O failure, including a workbook
	 * never created, is wrapped in a GenericException.
	 */
	@Override
	protected void writeFooter(ByteArrayOutputStream fout) throws GenericException {
		try
		{
			workbook.write(fout);
		}
		catch (Exception e)
		{
			throw new GenericException(e);	
		}
	}
	
	/**
	 * handle Label definition
	 */
	@Override
	protected ChartData drawLabel( ReportDefinition reportDefinition,
									 ReportElement rplItem, 
									 LayoutItem li,
									 LayoutItem owner) throws GenericException
	{
		ChartData chartData = super.drawLabel( reportDefinition,
				 rplItem, 
				 li,
				 owner);
		
		// A null or empty text writes nothing, but the base class result is still returned.
		String label = li.text != null ? li.text : "";

		if (label.isEmpty())
			return chartData;

        // The label fills the single cell at the element's linked row and column; a row already
        // created by an earlier element is reused.
        Row xRow = sheet.getRow(rplItem.layout.row);
        if (xRow == null)
            xRow = sheet.createRow(rplItem.layout.row);
        
        Cell xCell = xRow.createCell(rplItem.layout.col);		
        xCell.setCellValue(label);

        return chartData;
    }

	/*
	 * handle Chart graphic part.
	 */
	@Override
	protected ChartData drawChart( ReportDefinition reportDefinition,
								    ReportElement rplItem, LayoutItem li, LayoutItem owner) throws GenericException
	{
		ChartData chartData = super.drawChart( reportDefinition,
			    rplItem, li, owner);
		
		// skip stays -1 only while width and height are non-zero and not NaN and image data is
		// present. The values 1, 2 and 3 mark which check failed, and any of them suppresses the
		// picture.
		int skip = -1;
		String filename = null;
		String base64img = null;
		
		
		if (Float.isNaN(li.width) || li.width == 0)
		{
			skip = 1;
		}
		
		if (skip < 0)
		{
			if (Float.isNaN(li.height) || li.height == 0)
				skip = 2;
		}
		
		List<CellValue> optionsPlain = li.values;
		
		// Each value is written as "prefix value suffix" in the element's column, one row per
		// value, stacked downward; for example, the third value goes to row layout.row + 2.
		if (skip < 0 && optionsPlain != null)
		{
			for (int i = 0; i < optionsPlain.size(); i++)
			{
				CellValue opt = optionsPlain.get(i);
				String sxlabel = opt.prefix + " " + opt.value + " " + opt.suffix;

				Row xRow = sheet.getRow(rplItem.layout.row + i);
				if (xRow == null) 
					xRow = sheet.createRow(rplItem.layout.row + i);
				
				Cell xCell = xRow.createCell(rplItem.layout.col);		
				xCell.setCellValue(sxlabel);
			}
		}
		
		if (li.getImageData() != null)
		{
			filename = li.fileName;
			base64img = li.getImageData();			
		}
		
		// Missing or empty image data sets skip to 3 even when the width and height were valid.
		if (base64img == null || base64img != null && base64img.isEmpty())
			skip = 3;
			
		if (skip < 0)
		{
        	    
			// The bytes returned by encodeImage are registered in the workbook as a PNG picture,
			// and its index ties the picture to the anchor below.
			byte[] dataImg = encodeImage(filename, base64img);      
	        int pictureIdx;
	        pictureIdx = workbook.addPicture(dataImg, HSSFWorkbook.PICTURE_TYPE_PNG);
        	    
        	if (drawing == null)
        		drawing = sheet.createDrawingPatriarch();
        	
        	// The anchor runs from the element's top-left cell (col, row) to its (endCol, endRow)
        	// cell; the column indexes are narrowed to short, as this constructor takes them.
        	HSSFClientAnchor anchor = new HSSFClientAnchor(0, 0, 255, 255,
        			(short) rplItem.layout.col, rplItem.layout.row,
        			(short) rplItem.layout.endCol, rplItem.layout.endRow);
			
			// The picture keeps its position and size when the cells under it are resized or
			// moved.
			anchor.setAnchorType(ClientAnchor.AnchorType.DONT_MOVE_AND_RESIZE);
			
			drawing.createPicture(anchor, pictureIdx);
		}
		
		return chartData;
	}
	
	
	/**
	 * Writes a grid starting at the element's linked cell. It first builds one POI style per
	 * series style. It then fills the cells from the data source, paged 1000 rows per request,
	 * when chartData.visible is true. Otherwise it reads the tab-separated file named by
	 * chartData.title and then merges the spans listed in seriesList. Any exception leaves as a
	 * GenericException.
	 */
	@Override
	protected ChartData drawDataGrid(RequestHandler rp, UserSession udata,
			ReportDefinition reportDefinition, 
			ReportElement rplItem, 
			LayoutItem li,
			LayoutItem owner,
			String pin) throws GenericException
	{
		ChartData chartData = super.drawDataGrid(rp, udata,
				reportDefinition, 
				rplItem, 
				li,
				owner,
				pin);
		
		try
		{
			int col = rplItem.layout.col;
			int row = rplItem.layout.row;
			
			// to make sure series are load
			chartData.loadSeries();
			
			// prepare cell style
			for (Integer i : chartData.seriesByIndex.keySet())
			{
				// Each series style gets a POI style made from the font size, an optional
				// foreground colour, an optional number format, an optional solid background and
				// an alignment code. The style is stored back on the CellStyleInfo so the file
				// branch can apply it through findStyle.
				int ii = i;
				CellStyleInfo cellStyle = chartData.seriesByIndex.get(ii);
				
				HSSFCellStyle cs = workbook.createCellStyle();
				HSSFDataFormat dataFormat = workbook.createDataFormat();
	            
				
	            Font font = workbook.createFont();
	            font.setFontHeightInPoints((short)cellStyle.fontSize);
	            if (cellStyle.foreColor != null && ! cellStyle.foreColor.isEmpty())
	            {
	            	// HSSF fonts and fills take palette indexes rather than RGB, so each hex
	            	// colour is mapped to a similar palette colour.
	            	ArgbColor c = new ArgbColor(0, false);
	            	c.parseHex(cellStyle.foreColor, false);
	            	font.setColor(findPaletteIndex(c.getRed(), c.getGreen(), c.getBlue(), HSSFColor.HSSFColorPredefined.BLACK.getIndex()));
	            }
	            
	            cs.setFont(font);

	            if (cellStyle.pattern != null && ! cellStyle.pattern.isEmpty())
	            	cs.setDataFormat(dataFormat.getFormat(cellStyle.pattern));

	            if (cellStyle.backColor != null && ! cellStyle.backColor.isEmpty())
	            {
	            	ArgbColor c = new ArgbColor(0, false);
	            	c.parseHex(cellStyle.backColor, false);
	            	cs.setFillForegroundColor(findPaletteIndex(c.getRed(), c.getGreen(), c.getBlue(), HSSFColor.HSSFColorPredefined.BLACK.getIndex()));

	            	cs.setFillPattern(FillPatternType.SOLID_FOREGROUND);
	            }

	            // The codes form a 3x3 grid read row by row: 1 to 3 are left, centre and right at
	            // the top, 4 to 6 at the middle, and 7 to 9 at the bottom. For example, 6 gives
	            // right and vertically centred; 0 and any other value keep the defaults.
	            switch (cellStyle.alignment) {
				default:
				case 0:
					break;
				case 1:
					cs.setAlignment(HorizontalAlignment.LEFT);
					cs.setVerticalAlignment(VerticalAlignment.TOP);
					break;
				case 2:
					cs.setAlignment(HorizontalAlignment.CENTER);
					cs.setVerticalAlignment(VerticalAlignment.TOP);
					break;

				case 3:
					cs.setAlignment(HorizontalAlignment.RIGHT);
					cs.setVerticalAlignment(VerticalAlignment.TOP);
					break;

				case 4:
					cs.setAlignment(HorizontalAlignment.LEFT);
					cs.setVerticalAlignment(VerticalAlignment.CENTER);
					break;

				case 5:
					cs.setAlignment(HorizontalAlignment.CENTER);
					cs.setVerticalAlignment(VerticalAlignment.CENTER);
					break;

				case 6:
					cs.setAlignment(HorizontalAlignment.RIGHT);
					cs.setVerticalAlignment(VerticalAlignment.CENTER);
					break;

				case 7:
					cs.setAlignment(HorizontalAlignment.LEFT);
					cs.setVerticalAlignment(VerticalAlignment.BOTTOM);
					break;

				case 8:
					cs.setAlignment(HorizontalAlignment.CENTER);
					cs.setVerticalAlignment(VerticalAlignment.BOTTOM);
					break;

				case 9:
					cs.setAlignment(HorizontalAlignment.RIGHT);
					cs.setVerticalAlignment(VerticalAlignment.BOTTOM);
					break;
				}
	            
	            cellStyle.cellStyle = (CellStyle)cs;
			}
			
			HashMap<String, String> pinParams;
			
			// add data from columns result in source
			if (chartData.visible == true)
			{
				pinParams = new HashMap<String, String>();
				
				ReportContext rc = chartData.model;
				
				GridResult master = (GridResult) rc.dataSource.getResults().get(0);
					
				String translateKey = master.delimiter; 
				
				
				// we get value fetch via multiple query, we group by pages of 1000 rows
				int pagesIndex = (int) Math.ceil(master.rowCount / 1000.0);
				int currPage;
				int currResultIndex;
				
				int rowIndex = row;
				int cellIndex = col;
				
				String dbDomain = chartData.type;
				
				// One connection serves every page, used to load the ReportStyle record, and it is
				// released in the finally block even when a page fails.
				Connection db = server.connectionManager.getConnection("IGCBASE");
				try
				{
				
				
				for (currPage = 0; currPage < pagesIndex; currPage++)
				{
					LOG4.info(" ** datasource paging : request for {} page / 1000 rows", currPage);
	
					currResultIndex = (currPage * 1000); 
					// prepare filtered action request
					
				       ActionResult actionResult;
				        
				        int pagedIndex = currResultIndex;
				        int pagedAmount = 1000;
				        
				        // Each page gets a fresh OLAPSERVICE request sharing the same parameter
				        // map, which is created empty.
				        ActionRequest hiddenActionRequest = new ActionRequest("", null);
				        hiddenActionRequest.actionType = ActionCodes.OLAPSERVICE;
				        hiddenActionRequest.parameters = pinParams;
				        
						DataLoader dataLoader = new  DataLoader(
								this.server, udata, loader.requestKey, hiddenActionRequest, false, rp.httpSession, false);
				        
				    	PagingParams paging;
				        
				        ArrayList<ColumnSpec> lqlColumns = new ArrayList<ColumnSpec>();
				        
				        ColumnSpec xColumnSpec;
				        
			    	  ContainerItem targetObject = rc.container;
				        
				        @SuppressWarnings("unchecked")
						List<ColumnSpec> copyOfSourceColumns = ((QueryResult)rc.queries.get(0)).columnSpecs;
				        
				        // The first query's paging object, when present, is changed in place to
				        // this page's window, with offset as the page start and limit 1000.
				        paging = ((QueryResult)rc.queries.get(0)).paging;
				        if (paging != null)
				        {
				        	paging.offset = pagedIndex;
				        	paging.limit = pagedAmount;
				        }
			    	        
				        int itemIndex = 0;
				        
				        if (copyOfSourceColumns != null)
				        {
				        	String cyName;
				        	String cyOwner;
				        	for (int copyCol = 0; copyCol < copyOfSourceColumns.size(); copyCol++)
				        	{
				        		cyName = copyOfSourceColumns.get(copyCol).name;
				        		cyOwner = copyOfSourceColumns.get(copyCol).sql;
				        		
				        		xColumnSpec = new ColumnSpec();
				        		
						        xColumnSpec.init(cyName, copyOfSourceColumns.get(copyCol).numeric, copyOfSourceColumns.get(copyCol).aggregated, copyOfSourceColumns.get(copyCol).windowed);
						        xColumnSpec.sql = cyOwner;
					        
				        		lqlColumns.add(xColumnSpec);
				        	}
				        }

				        // Loads the window that starts at currResultIndex with up to 1000 rows; a
				        // result carrying an error stops the export with a GenericException naming
				        // the page.
				        actionResult = dataLoader.loadData(hiddenActionRequest.parameters, null, null, itemIndex, targetObject, dbDomain, currResultIndex, pagedAmount, paging, null);
				        
				    	if (actionResult.error == null)
				    	{
							DataSource2 ds = (DataSource2) dataLoader.buildDataSource(udata, itemIndex, targetObject, (List) actionResult.data, 
									(ReportStyle)RequestHandler.loadRecord(db, server, "ReportStyle", udata.userId).data,
									null, null, null, null, null,
									dbDomain, false, true, null, pin,
									null, null, -1, -1).data;
				    		
					    	List<ResultRow> lstRow = null;
					    	GridResult result = (GridResult) ds.getResults().get(0);
					    	
					      	 // size caps how many rows of this page are written, and total sets
					      	 // how many columns each row gets.
					      	 int size = result.rowCount;
					      	 int start = result.pageStart;
					      	 int end = result.pageEnd;
					      	 int total = result.columnCount;
						
					    	LOG4.info(" + get results index from {} : {}", start, end);
					        
					        List<String> lstColumn = null;
					        List<String> lstRelColumn = null;
					        
					        List<String> authorizedColumns = null;
					        List<String> authorizedRelColumns = null;
					        lstRow = result.getTableData();
			
				
						     for (int x = 0; x < lstRow.size(); x++)
						    	 {
						    		ResultRow row_val = lstRow.get(x);
						    		
						    		// rows beyond the row count are skipped
						    		if (x >= size)
						    			continue;					        
							            
							        // rowIndex is not reset between pages, so each page's rows
							        // continue directly below those of the previous page.
							        Row xRow = this.sheet.getRow(rowIndex);
							        if (xRow == null) 
							        	xRow = this.sheet.createRow(rowIndex);

							        rowIndex++;
							        cellIndex = col;
							        
							        final String[] qData = row_val.rawValues;
							        final String[] fQrySort = row_val.sortValues;
						        	final String[] fQryFilter = row_val.filterValues;
					        	
							        // Per column, the raw value takes priority over the filter
							        // value, which takes priority over the sort value. Null or
							        // empty entries are passed over, so a column with none of them
							        // gets "". These cells are always written as text with no
							        // style.
							        for (int c = 0; c < total; c++, cellIndex++)
							        {
							        	String t = "";
							        	String xsort = null;
							        	String xfont = null;
							        	String xback = null;
							        	
							        	if (fQrySort != null && fQrySort.length > c)
								        {
							        		xsort = fQrySort[c];
							        		if (xsort != null && !xsort.isEmpty())
							        		{
							        			t = xsort;
							        		}
							        	}

							        	if (fQryFilter != null && fQryFilter.length > c)
								        {
							        		xfont = fQryFilter[c];
							        		if (xfont != null && !xfont.isEmpty())
							        		{
							        			t = xfont;
							        		}
							            }
							        	
							        	if (qData != null && qData.length > c)
							        	{
							        		xback = qData[c];
							        		if (xback != null && !xback.isEmpty())
							        		{
							        			t = xback;
							        		}
							        	}

							        	t = decodeNbsp(t);
							        	
							        	Cell xCell = xRow.createCell(cellIndex);
							        	xCell.setCellValue(t);
							        }
						    	 } // end for (row
					    } // end (actionResult.error == null)
					    else
					    	throw new GenericException(new IllegalStateException("datasource page " + currPage + " not loaded: " + actionResult.error));
				} // end for (currPage

				}
				finally
				{
					server.connectionManager.releaseConnection("IGCBASE", db, 2);
				}
			}
			// add specified from data file
			else
			{
				// The file path comes from chartData.title and the token delimiter from
				// chartData.label; a missing or unreadable file writes no cells, but the merging
				// below still runs.
				File dataFile = new File(chartData.title);
				
				if (dataFile.exists() && dataFile.canRead())
				{
					String transKey = "";
					transKey = chartData.label;
		
					try (FileInputStream fis = new FileInputStream(dataFile);
				            InputStreamReader isr = new InputStreamReader(fis, StandardCharsets.UTF_8);
				            BufferedReader br = new BufferedReader(isr);
					)
					{
						String[] sv;
						String[] vals;
						String[] colors;
						String[] backColors;
						String[] dataTypes;
							String rowBuffer;
		
						int rowIndex = row;
						
						while ((rowBuffer = br.readLine()) != null) 
					    {
							// Each line is split on tabs into up to 11 slots, and extra tokens are
							// dropped. Slots 1 to 3 are then split by the delimiter, and slot 4 by
							// semicolons into one style index per column.
							DelimitedTokenizer st = new DelimitedTokenizer(rowBuffer, "\t");
							int i = 0;
							sv = new String[11];
		
							while (st.hasMoreTokens())
							{
								String tk = st.nextToken();
								
								if (sv.length > i)
									sv[i] = tk;
								
								i++;
							}
		
							
					        Row xRow = this.sheet.getRow(rowIndex);
					        if (xRow == null) 
					        	xRow = this.sheet.createRow(rowIndex);
		
					        rowIndex++;
					        
					        int colIndex = col;
		
							DelimitedTokenizer vt = new DelimitedTokenizer(sv[1], transKey);
							DelimitedTokenizer ct = new DelimitedTokenizer(sv[2], transKey);
							DelimitedTokenizer dt = new DelimitedTokenizer(sv[3], transKey);
							
							String styleIndex = sv[4];
		
							vals = styleIndex != null ? styleIndex.split(";") : new String[0];

							// One cell per category. The text is taken from slot 1 first, then
							// slot 2, then slot 3, skipping empty tokens. l keeps the slot 3
							// token, or "" when that token is empty, for the numeric case.
							for (int idx = 0; idx < chartData.categoryCount; idx++, colIndex++)
							{
								String l = null;
								
					        	String t = "";

					        	if (dt.hasMoreTokens())
							    {
					        		String tk = dt.nextToken();
								
					        		if (tk != null && !tk.isEmpty())
					        			t = tk;
								
					        		l = t;
							    }
		
					    		if (ct.hasMoreTokens())
							    {
					    			String tk = ct.nextToken();
								
					    			if (tk != null && !tk.isEmpty())
					    				t = tk;
							    }
		
					        	if (vt.hasMoreTokens())
					        	{
					        		String tk = vt.nextToken();
										
					        		if (tk != null && !tk.isEmpty())
					        			t = tk;
					        	}
		
					        	t = decodeNbsp(t);
		
								// Column idx uses the idx-th semicolon entry; a missing or unknown
								// entry means plain text with no style.
								CellStyleInfo cellStyle = idx < vals.length ? findStyle(vals[idx], chartData.seriesByIndex) : null;
								
								Cell xCell = xRow.createCell(colIndex);
								
								if (cellStyle != null)
								{
									// With a number format on the style, the slot 3 token is
									// written as a number when it parses, so "12.5" becomes 12.5
									// and the format applies; otherwise the chosen text is
									// written.
									if (l != null && cellStyle.pattern != null && !cellStyle.pattern.isEmpty())
									{
										double n = CommonUtil.parseDoubleOrNaN(l);
										
										if (!Double.isNaN(n))
											xCell.setCellValue(n);
										else
											xCell.setCellValue(t);
									}
									else
										xCell.setCellValue(t);
									
									if (cellStyle.cellStyle != null)	
										xCell.setCellStyle(cellStyle.cellStyle);
								}
								else
									xCell.setCellValue(t);
							}
					    }
					} 
					catch (Exception e)
					{
						LOG4.error("error on xls generation, draw datagrid",e);
						throw new GenericException(e);
					}
				 }
			
				// merge cells
				if (chartData.seriesList != null && !chartData.seriesList.isEmpty())
				{
					for (int i = 0; i < chartData.seriesList.size(); i++)
					{
						CellSpan cs = chartData.seriesList.get(i);
							
						// Span coordinates are relative to the grid, so the grid's row and column
						// are added; for example, span rows 0 to 1 and columns 2 to 3 on a grid at
						// row 5, column 1 merge rows 5 to 6 and columns 3 to 4.
						sheet.addMergedRegion(new CellRangeAddress(
								cs.firstRow + row,
								cs.lastRow + row,
								cs.firstCol + col,
								cs.lastCol + col));
								
					}
				}
			}
		}
	    catch (Exception e)
	    {
	        throw new GenericException(e);	
	    }
	    		
		return chartData;
	}

	/**
	 * Returns the index of the workbook palette colour that findSimilarColor matches to the given
	 * RGB; each 0 to 255 channel is cast to a byte for that lookup.
	 */
	private short findPaletteIndex(int red, int green, int blue, short def) {
		short colorIndex = def;

		byte rb = (byte)red;
		byte rg = (byte)green;
		byte rbl = (byte)blue;
		HSSFColor tc = workbook.getCustomPalette().findSimilarColor(rb, rg, rbl);
		colorIndex = tc.getIndex();
		
		return colorIndex;
	}
	
	/**
	 * Maps one style-index text to its CellStyleInfo. The text must be non-empty, give a
	 * non-negative int through CommonUtil.toInt and be a key of styleByIndex, or null is returned.
	 * For example, "2" with styles keyed 0 to 3 gives style 2.
	 */
	private CellStyleInfo findStyle(String vals, Map<Integer, CellStyleInfo> styleByIndex)
	{
		CellStyleInfo cellStyle = null;
		
		int i = CommonUtil.toInt(vals);
				
		if (i > -1 && vals != null && !vals.isEmpty() && styleByIndex.containsKey(i))
		{
			cellStyle = styleByIndex.get(i);
		}
		return cellStyle;
	}
}
