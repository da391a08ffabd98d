/*
 * Turns a report definition into an exported document and prepares the image, dataset and
 * temp-file inputs such an export draws on. exportDocument buffers the whole output in memory:
 * writeHeader, then for each section group (or the plain item list) layoutCells, linkCells and
 * either renderGroup or drawCells, then writeFooter, after which the bytes go to a UUID-named file
 * in the export folder. The header, footer, group and drawing hooks are empty or size-only here
 * and are overridable. writeReportSets, writeReportSet and writeReportData form a separate path
 * that turns chart and datagrid items into ReportDataset objects and can stream tag-wrapped grid
 * text to a writer. Static helpers convert SVG to PNG, copy stored temp files to disk and launch
 * phantomjs from the tools folder.
 */
package com.quatalor.report.export;

import com.quatalor.action.ActionCodes;
import com.quatalor.action.authorization.RequestHandler;
import com.quatalor.report.table.ChartExtent;
import com.quatalor.report.export2.ReportConfig;
import com.quatalor.report.export2.ReportDataset;
import com.quatalor.authorization.UserSession;
import com.quatalor.exceptions.GenericException;
import com.quatalor.igc.meta.MetadataObject;
import com.quatalor.model.ActionRequest;
import com.quatalor.model.ActionResult;
import com.quatalor.model.ColumnHeader;
import com.quatalor.model.ColumnInfo;
import com.quatalor.model.ColumnList;
import com.quatalor.model.FieldLinkRecord;
import com.quatalor.model.GridResult;
import com.quatalor.model.ItemSource;
import com.quatalor.model.LayoutItem;
import com.quatalor.model.ReportContext;
import com.quatalor.model.ReportDefinition;
import com.quatalor.model.ResultRow;
import com.quatalor.model.SectionData;
import com.quatalor.model.SectionTree;
import com.quatalor.model.TempFileData;
import com.quatalor.query.execution.CellSpan;
import com.quatalor.query.execution.DataLoader;
import com.quatalor.rpc.igcServer;
import com.quatalor.utility.ErrorResponses;
import com.quatalor.utility.OSUtil;
import com.quatalor.utility.CommonUtil;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.image.PNGTranscoder;
import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ReportExporter {

	private static final Logger LOG = LoggerFactory.getLogger(ReportExporter.class);

	/**
	 * Server handle that supplies the export, temp and tools folders and the database connection
	 * manager.
	 */
	protected igcServer server = null;

	/**
	 * Left null by the constructor and set by exportDocument; drawDataGrid uses it to look up
	 * module metadata, so that lookup needs exportDocument to have run first.
	 */
	protected RequestHandler loader = null;

	/**
	 * The scale.
	 */
	protected float scale = 1.0f;

	/**
	 * Largest bottom edge (top plus height) seen by linkCells, kept with Math.max across every
	 * element it processes.
	 */
	protected float totalHeight = 0;

	/* Sort setting : the cells will be sort or not */
	protected boolean sortEnabled = true;
	
	/**
	 * Free-form string properties, created empty by the constructor.
	 */
	protected Map<String, String> properties = null;
	
	/* Layout for exported device */
	protected SectionTree layout = null;

	/**
	 * Group objects that layoutCells indexes by docId and links together; it reads this list and
	 * does not fill it.
	 */
	protected List<ReportObject> groups = null;

	/* Primary group: the grouping on layout cell*/
	protected ReportObject primaryGroup = null;

	/**
	 * Only the server is taken here; properties and groups start as empty collections, and loader
	 * stays null until an export begins.
	 */
	protected ReportExporter(igcServer server) {
		this.server = server;

		this.scale = 1.0f;

		this.properties = new HashMap<String, String>();
		
		this.groups = new ArrayList<ReportObject>();
	}

	/**
	 * Returns PNG bytes for the SVG content, or null when decoding or transcoding throws, since
	 * every exception is logged and swallowed.
	 */
	public static byte[] transcodeSvgToPng(String block) {
		byte[] bytes = null;
		try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
			String value = decodeSvg(block);
			try {
				// This block only logs where the Batik transcoder classes were loaded from; any
				// failure in it is logged and the conversion still goes ahead.
				ClassLoader classLoader = PNGTranscoder.class.getClassLoader();
				String path = classLoader.getResource("org/apache/batik/transcoder/image/PNGTranscoder.class").getPath();
				LOG.info("PNGTranscoder -> {}", path);
				
				URL resource = classLoader.getResource("org/apache/batik/transcoder/SVGAbstractTranscoder.class");
				LOG.info("PNGTranscoder -> {}", resource.getPath());
				
			} catch (Exception exception) {
				LOG.error("transcoder error", exception);
			}
			
			PNGTranscoder transcoder = new PNGTranscoder();
			TranscoderInput input = new TranscoderInput(new StringReader(value));
			TranscoderOutput imageData = new TranscoderOutput(outputStream);
			transcoder.transcode(input, imageData);
			// The stream lives only inside this try, so its bytes are copied out before it closes.
			outputStream.flush();
			bytes = outputStream.toByteArray();
		} catch (Exception exception) {
			LOG.error("Error while transcodeSVG to JPEG image", exception);
		}
		return bytes;
	}

	/**
	 * The SVG text of an image content: the SVG itself, or a data URL or Base64 text of it.
	 */
	public static String decodeSvg(String content) {
		// The trimmed text is returned as is when it starts with "<"; for example,
		// "data:image/svg+xml,%3Csvg%3E" is not ";base64", so the part after the comma is
		// URL-decoded as UTF-8 into "<svg>". A ";base64" data URL loses its prefix and goes to
		// CommonUtil.decode, as does any other text in full.
		String text = content.trim();
		if (text.startsWith("<")) {
			return text;
		}
		int comma = text.indexOf(',');
		if (text.startsWith("data:") && comma > -1) {
			boolean base64 = text.substring(0, comma).endsWith(";base64");
			text = text.substring(comma + 1);
			if (!base64) {
				return URLDecoder.decode(text, StandardCharsets.UTF_8);
			}
		}
		return CommonUtil.decode(text);
	}

	/**
	 * SVG content is rasterized to PNG. PNG content has everything up to the first comma dropped,
	 * so a data URL prefix goes away. Any other format is handed to CommonUtil.decodeData whole.
	 */
	protected byte[] encodeImage(String format, String imgContent) {
		byte[] bytes = null;
		if ("svg".equals(format)) {
			bytes = ReportExporter.transcodeSvgToPng(imgContent);
		} else if ("png".equals(format)) {
			String image = imgContent;
			int pos = imgContent.indexOf(",");
			if (pos > -1) {
				image = imgContent.substring(pos + 1);
			}
			bytes = CommonUtil.decodeData(image);
		} else {
			bytes = CommonUtil.decodeData(imgContent);
		}
		return bytes;
	}
	
	/**
	 * Wraps each layout item in a ReportElement, links the groups, picks the primary group, sorts
	 * the cells by left edge when sorting is on, and adds each cell whose dataKey equals a group
	 * docId to that group's rows. The sorting argument is not read; this.sortEnabled decides.
	 */
	protected List<ReportElement> layoutCells(List<LayoutItem> items, boolean sorting) {
		List<ReportElement> cells = new ArrayList<ReportElement>();
		for (int i = 0; i < items.size(); i++) {
			LayoutItem cellLayout = items.get(i);
			ReportElement cell = new ReportElement(cellLayout);
			cells.add(cell);
		}
		Map<String, ReportObject> groupItems = null;
		if (this.groups != null && !this.groups.isEmpty()) {
			groupItems = new HashMap<String, ReportObject>();
			// init
			for (int i = 0; i < this.groups.size(); i++) {
				// Groups are keyed by docId; with a duplicate docId the later group replaces the
				// earlier one in the map.
				groupItems.put(this.groups.get(i).docId, this.groups.get(i));
			}

			for (int i = 0; i < this.groups.size(); i++) {
				ReportObject group = this.groups.get(i);
				group.attachChildren(group, group.top, groupItems, group.above, 1);
				group.attachChildren(group, group.bottom, groupItems, group.children, 1);
				group.attachChildren(group, group.left, groupItems, group.below, 1);
				group.attachChildren(group, group.right, groupItems, group.leftOf, 1);
				group.attachChildren(group, group.inner, groupItems, group.rightOf, 1);
			}

			// the first group flagged as primary drives the rendering
			for (int i = 0; i < this.groups.size(); i++) {
				if (this.groups.get(i).primary) {
					this.primaryGroup = this.groups.get(i);
					break;
				}
			}
			
		}
		if (this.sortEnabled) {
			// PositionComparator compares left edges only, and Collections.sort is stable, so
			// cells with equal left keep their input order.
			Collections.sort(cells, new PositionComparator());
		}
		
		if (groupItems != null) {
			for (int i = 0; i < cells.size(); i++) {
				if (cells.get(i).dataKey != null && !cells.get(i).dataKey.isEmpty()) {
					String groupKey = cells.get(i).dataKey;
					if (groupItems.containsKey(groupKey)) {
						ReportObject group = groupItems.get(groupKey);
						group.rows.add(cells.get(i));
					}
				}
			}
		}
		return cells;
	}
	
	/**
	 * Exports to a external format a report.
	 * 
	 * @param loader the service
	 * @param session the session
	 * @param parameters the parameters of report
	 * @param definition the definition/layout of report
	 * @param suffix the value passed to the error response
	 * @return the action result
	 * @throws GenericException the generic exception
	 */
	public ActionResult exportDocument(RequestHandler loader, UserSession session, Map<String, String> parameters,
			ReportDefinition definition, String suffix)  throws GenericException {
		
		// The document is written to a file named by a fresh UUID in the export folder, and that
		// name is returned as "downloadurl" so the caller can fetch it later.
		ActionResult result = new ActionResult();

		this.loader = loader;

		String name = CommonUtil.newUuid();
		String path = server.paths.getExportFolder();

		String internal = name;
		
		File file = new File(path + "/" + internal);
		try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
				FileOutputStream stream = new FileOutputStream(file)) {

			// Cleared before the sections are laid out, so a primary group left over from an
			// earlier export on this instance is not reused.
			this.primaryGroup = null;
			
			this.writeHeader(definition, parameters, outputStream);
			
			// Section groups take priority: when at least one is present, definition.items is
			// ignored.
			if (definition.sectionGroups != null && !definition.sectionGroups.isEmpty()) {
				for (int i = 0; i < definition.sectionGroups.size(); i++) {
					// layout
					List<ReportElement> cells = this.layoutCells(definition.sectionGroups.get(i).items,
							this.sortEnabled);
					this.linkCells(definition, cells);
					// group
					if (this.primaryGroup != null && !this.sortEnabled) { // primary group
						this.renderGroup(definition, this.primaryGroup, loader, session);
					} else {
						this.drawCells(loader, session, definition, cells);
					}
				}
			} else if (definition.items != null) {
				// layout 
				List<ReportElement> cells = this.layoutCells(definition.items, this.sortEnabled);
				this.linkCells(definition, cells);
				// group
				if (this.primaryGroup != null && !this.sortEnabled) { // primary group
					this.renderGroup(definition, this.primaryGroup, loader, session);
				} else {
					this.drawCells(loader, session, definition, cells);
				}
			}
			
			
			this.writeFooter(outputStream);

			// The whole document is held in memory until this point and then written to the file
			// in one call.
			stream.write(outputStream.toByteArray());
			stream.flush();

			Map<String, String> data = new HashMap<String, String>();
			result.data = data;
			
			data.put("status", "complete");
			data.put("downloadurl", internal);
		} catch (Exception exception) {
			LOG.error("Error while make document file", exception);
			// Any failure, including one from a hook or a data load, becomes an error result with
			// code 900 instead of propagating.
			result = ErrorResponses.buildError(900, server, exception.getMessage(), suffix, exception);
		}
		return result;
	}

	/**
	 * Draws each cell by type and keeps a running total of the heights reported by the drawing
	 * methods. That total goes into a cell's offsetTop when its layout height differs by more than
	 * 10 from the previous cell's.
	 */
	protected void drawCells(RequestHandler loader, UserSession session, ReportDefinition data, List<ReportElement> elements)
			throws GenericException {
		
		// This local total is separate from the totalHeight field that linkCells maintains.
		float totalHeight = 0;
		float height = 0;
		for (int i = 0; i < elements.size(); i++) {
			ReportElement cell = elements.get(i);
			String cellType = cell.type;
			LayoutItem layout = elements.get(i).source;
			String id = layout.key;
			LayoutItem layoutItem = (id != null) ? data.findItem(id) : null;
			// A locked item found in the definition is skipped entirely, and height is not updated
			// for it.
			if (layoutItem != null && layoutItem.locked) {
				continue;
			}
			if (layoutItem == null) {
				layoutItem = new LayoutItem();
			}
			ChartData buffer = null;
			float lastIndex = layout.height;

			// Worked example: the previous cell's height is 20 and this one's is 35, so the
			// difference 15 exceeds 10 and offsetTop receives the total drawn so far. At 25 it
			// would be left alone.
			if (Math.abs(height - lastIndex) > 10) {
				layoutItem.offsetTop = totalHeight;
			}
			if (cellType.equals("label")) {
				buffer = this.drawLabel(data, cell, layout, layoutItem);
			} else if (cellType.equals("datagrid")) {
				buffer = this.drawDataGrid(loader, session, data, cell, layout, layoutItem, null);
			} else if (cellType.equals("chart")) {
				buffer = this.drawChart(data, cell, layout, layoutItem);
			}
			
			if (buffer != null) {
				totalHeight += buffer.minY;
			}

			height = lastIndex;
		}
	}

	/**
	 * Hook called before any cell is drawn; empty here.
	 */
	protected void writeHeader(ReportDefinition data, Map<String, String> parameters, ByteArrayOutputStream outputStream) throws GenericException {
		
	}

	/**
	 * Hook called after all sections are drawn; empty here.
	 */
	protected void writeFooter(ByteArrayOutputStream output) throws GenericException {
		
	}

	/**
	 * Renders a group data.
	 * 
	 * 
	 * @param data the data
	 * @param group the grouped object
	 * @param loader the report loader
	 * @param session the session 
	 * @throws GenericException the generic exception
	 */
	protected void renderGroup(ReportDefinition data, ReportObject group, RequestHandler loader, UserSession session) throws GenericException {
		
	}
	
	/**
	 * Build the link information among graphic elements.
	 * 
	 * @param data the report definition
	 * @param elements the elements to be ordered/relationship
	 * @throws GenericException the generic exception
	 */
	protected void linkCells(ReportDefinition data,  List<ReportElement> elements) throws GenericException {
		// Links each element to its neighbour in list order, fills column and row counts for
		// datagrids and charts, and picks a placement mode from how the element sits relative to
		// the one before it.
		try {
			for (int i = 0; i < elements.size(); i++) {
				ReportElement element = elements.get(i);
				ReportElement previous = null;
				String type = element.type;
				float last = element.bounds.top + element.bounds.height;
				if (i > 0) {
					previous = elements.get(i - 1);
					// The link runs both ways: the earlier element's parent becomes this element,
					// and this element's header becomes the earlier one.
					previous.parent = element;
				}
				element.header = previous;
				if (type.equals("datagrid")) {
					LayoutItem item = elements.get(i).source;
					float totalHeight = 0.0f;
					if (item.itemSource != null) {
						element.layout.columns = item.itemSource.columns;
						element.layout.rows = item.itemSource.rows;
					}
					// totalHeight is zero here, so a datagrid only adds its top edge to the
					// overall height.
					last = element.bounds.top + totalHeight;
				} else if (type.equals("chart")) {
					if (element.source != null && element.source.getTable() != null) {
						ChartExtent extent = element.source.getTable();
						element.layout.columns = extent.colCount;
						element.layout.rows = extent.rowCount;
					} else {
						// With no table extent the grid is estimated at 100 units per column and
						// 21 per row. For example, bounds of 250 by 50 give round(2.5)=3 columns
						// and round(2.38)=2 rows, and a zero result is raised to 1 below.
						element.layout.columns = Math.round(element.bounds.width / 100);
						element.layout.rows = Math.round(element.bounds.height / 21);
					}
					if (element.layout.columns == 0) {
						element.layout.columns = 1;
					}
					if (element.layout.rows == 0) {
						element.layout.rows = 1;
					}
				}
				// 0 - default, 1 - right, 2 - down, 3 - prepend, 4 - append
				if (i == 0) {
					element.mode = 0;
				} else if (previous != null) {
					// The checks run in order and the first match wins. For example, with the
					// previous element at left 0 and width 100 and this one at left 150, the gap
					// to the right gives mode 4. Otherwise a gap below gives 2, a horizontal
					// overlap gives 2 or 1 by top, a vertical overlap gives 4 or 3 by left, and
					// anything else gives 5.
					if (previous.bounds.left + previous.bounds.width < element.bounds.left) {
						element.mode = 4;
					} else if (previous.bounds.top + previous.bounds.height < element.bounds.top) {
						element.mode = 2;
					} else if (previous.bounds.left <= element.bounds.left
							&& element.bounds.left <= previous.bounds.left + previous.bounds.width) {
						if (previous.bounds.top < element.bounds.top) {
							element.mode = 2;
						} else {
							element.mode = 1;
						}
					} else if (previous.bounds.top <= element.bounds.top
							&& element.bounds.top <= previous.bounds.top + previous.bounds.height) {
						if (previous.bounds.left < element.bounds.left) {
							element.mode = 4;
						} else {
							element.mode = 3;
						}
					} else {
						element.mode = 5;
					}
				}
				this.totalHeight = Math.max(this.totalHeight, last);
			}
		} catch (Exception exception) {
			// Any runtime failure, such as a null type or bounds, is rethrown wrapped as a
			// GenericException.
			throw new GenericException(exception);
		}
	}	
	
	/**
	 * Draws a label in the report.
	 * 
	 * @param layoutData the layout data
	 * @param labelData the label data
	 * @param layout the layout config
	 * @param origin the origin
	 * @return the chart data
	 * @throws GenericException the generic exception
	 */
	protected ChartData drawLabel(ReportDefinition layoutData,  ReportElement labelData, LayoutItem layout, LayoutItem origin)
			throws GenericException {

		// The base version draws nothing and just reports the layout's width and height.
		float width = layout.width;
		float height = layout.height;
		return new ChartData(width, height);
	}

	/**
	 * Draws a chart on the report.
	 * 
	 * @param design the layout data
	 * @param element the chart element
	 * @param layout the layout config
	 * @param origin the origin
	 * @return the chart data
	 * @throws GenericException the generic exception
	 */
	protected ChartData drawChart(ReportDefinition design,  ReportElement element,  LayoutItem layout, LayoutItem origin)
			throws GenericException {

		// Size-only like drawLabel: returns the layout's width and height without drawing.
		float width = layout.width;
		float height = layout.height;
		return new ChartData(width, height);
	}

	/**
	 * Draws a data grid on the report.
	 * 
	 * @param report the report loader
	 * @param session the session
	 * @param reportData the report data
	 * @param gridData the grid data
	 * @param layout the layout config
	 * @param origin the origin
	 * @param summary the summary
	 * @return the chart data
	 * @throws GenericException the generic exception
	 */
	protected ChartData drawDataGrid(RequestHandler report, UserSession session, ReportDefinition reportData,
			ReportElement gridData, LayoutItem layout, LayoutItem origin, String summary) throws GenericException {

		// Loads the grid behind the item's report key, expands module links in its specification
		// and re-runs the report when any were expanded, then loads detail rows when database
		// paging left rows out. The returned buffer carries the report context and a temp path.
		float width = layout.width;
		float height = layout.height;
		ChartData buffer = new ChartData(width, height);

		try {
			ItemSource gridInfo = layout.itemSource;
			String name = gridInfo != null ? gridInfo.reportKey : null;

			// An item with no source or no report key gets a size-only buffer and triggers no data
			// load.
			if (gridInfo == null || name == null || (name != null && name.isEmpty())) {
				return buffer;
			}

			ReportContext model = report.getReportContext(name, 0);
			GridResult grid = (GridResult) model.dataSource.getResults().get(0);
			
			buffer.type = name;
			buffer.model = model;
			buffer.title = this.server.paths.getTempFolder() + "t_" + session.internalId + "_" + name;
			
			int rows = grid.rowCount;
			int page = grid.pageStart;
			int size = grid.pageEnd;
			// True when a paging window is active and ends before the last row. For example,
			// pageStart 0, pageEnd 50 and rowCount 200 give true, while pageStart -1 gives false.
			buffer.visible = page > -1 && size < rows;
			
			boolean refresh = false;
			/** check modules **/
			if (model.spec != null) {
				try (Connection connection = this.server.connectionManager.getConnection("IGCBASE")) {
					
					if (model.spec.getRows() != null) {
						List<FieldLinkRecord> links = model.spec.getRows();
						// Walks backwards so that items spliced in at i never get revisited and
						// the indices still to be visited stay valid. For example, [A, M, B] with
						// M of type 90 holding [x, y] becomes [A, x, y, B].
						for (int i = links.size() - 1; i >= 0; i--) {
							if (links.get(i).getType() == 90) {
								MetadataObject object = this.loader.findMetadata(connection, session, links.get(i).uid, false);
								SectionData module = (SectionData) this.loader.loadObject(connection, session, object, 3);
								links.remove(i);
								for (int j = 0; j < module.getItems().size(); j++) {
									links.add(i + j, module.getItems().get(j));
								}
								refresh = true;
							}
						}
					}
					if (model.spec.getMeasures() != null) {
						List<FieldLinkRecord> links = model.spec.getMeasures();
						for (int i = links.size() - 1; i >= 0; i--) {
							if (links.get(i).getType() == 90) {
								MetadataObject object = this.loader.findMetadata(connection, session, links.get(i).uid, false);
								SectionData module = (SectionData) this.loader.loadObject(connection, session, object, 3);
								links.remove(i);
								for (int j = 0; j < module.getItems().size(); j++) {
									links.add(i + j, module.getItems().get(j));
								}
								refresh = true;
							}
						}
					}
					
				} catch (Exception exception) {
					throw exception;
				}
				if (refresh == true) {
					// After an expansion the container holds only this specification, with its
					// cells reset and active index 0, so the re-run below builds from the expanded
					// links.
					model.container.getPlans().clear();
					model.container.getPlans().add(model.spec);
					model.spec.resetCells();
					model.spec.index = 0;
				}
			}
			
			if (refresh == true) {
				LOG.info("run report for modified in module");
				String uuid = CommonUtil.newUuid();
				// We need to refresh it
				ActionRequest request = new ActionRequest();
				request.params = new HashMap<String, String>();
				request.params.put("jobid", uuid);
				request.params.put("active", Integer.toString(model.spec.index));
				request.params.put("option", "run");
				request.params.put("pivotresult", "T");
				request.params.put("uid", model.container.uid);
				request.action = ActionCodes.OLAPSERVICE; // the action of the DataLoader
				request.payload = model.container;
				
				// Re-runs the report synchronously under a new job id; a non-empty error aborts
				// the export, and otherwise the context, grid and buffer fields are reloaded under
				// that id.
				ActionResult object = new DataLoader(server, session, session.token, request, false, null, false).execute();
				if (object.error == null || (object.error != null && object.error.isEmpty())) {
					// passed
				} else {
					throw new GenericException("Error while run report on export module!" + object.error);
				}				
				
				model = report.getReportContext(uuid, 0);
				grid = (GridResult) model.dataSource.getResults().get(0);
				buffer.type = uuid;
				buffer.model = model;
				buffer.title = this.server.paths.getTempFolder() + "t_" + session.internalId + "_" + uuid;
				rows = grid.rowCount;
				page = grid.pageStart;
				size = grid.pageEnd;
				buffer.visible = page > -1 && size < rows;
			}
			
			// Detail rows are fetched only when the database holds more records than the grid
			// currently has loaded.
			if (grid.isDbPaging() && grid.getTotalRecords() > grid.rowCount) {
				grid.loadDetailResults(report, session, model);
			}				
		} catch (Exception exception) {
			LOG.error("Exception during draw label", exception);
			throw new GenericException(exception);
		}
		return buffer;
	}

	/**
	 * Returns the short hand for float type value.
	 * 
	 * @param value the value
	 * @return the float
	 */
	protected float toFloat(String value) {
		// Throws NumberFormatException for text that is not a number and NullPointerException for
		// null.
		return Float.parseFloat(value);
	}

	/**
	 * Returns the centimeters from the pixels (96 dpi).
	 * 
	 * @param value the value
	 * @return the float
	 */

	public static float pixelsToMm(float value) {
		// Multiplies by 2.54/96, so 96 pixels give about 2.54.
		return 0.026458334f * value;
	}

	/**
	 * Orders elements by left edge only and treats elements with equal left as equal, whatever
	 * their top.
	 */
	public class PositionComparator implements Comparator<ReportElement> {

		@Override
		public int compare(ReportElement x, ReportElement y) {
			int result = 0;
			if (x.bounds.left > y.bounds.left) {
				result = 1;
			} else if (x.bounds.left < y.bounds.left) {
				result = -1;
			}
			return result;
		}
	}

	/**
	 * Wraps the datasets of one layout in reportset tags when a writer is given. With a null
	 * writer it only builds datasets and bindings, and it does nothing when the layout is null.
	 */
	protected void writeReportSets(RequestHandler r, BufferedWriter writer, UserSession s, ReportDefinition layout, List<ReportDataset> datasets, Map<String, ReportDataset> bindings, Map<String, String> parameters, String sourceReport) throws GenericException {
		try {
			String report = null;
			
			if (layout != null) {
				SectionTree sheet = layout.tree;
				
				if (writer != null) {
					report = "<reportset>";
					writer.write(report);
				}			
				
				if (sheet != null) {
					String sheetTitle = null;
	
					// Reached only when the layout has a section tree; the title passed is always
					// null, so datagrids keep their generated names.
					this.writeReportSet(r, s, writer, datasets, bindings, parameters, layout, sheetTitle, sourceReport);
				}
				
				if (writer != null) {
					report = "</reportset>";
					writer.write(report);
				}
			}
		} catch (Exception exception) {
			throw new GenericException(exception);
		}
	}

	/**
	 * Creates a ReportDataset for each chart and datagrid item, fills it through writeReportData,
	 * and registers it in datasets and in bindings under the item id and, if present, its key.
	 */
	protected void writeReportSet(RequestHandler r, UserSession s, BufferedWriter writer, List<ReportDataset> datasets, Map<String, ReportDataset> bindings, Map<String, String> parameters, ReportDefinition layout, String title, String sourceReport) throws GenericException {

		int reportId = 0;
		// parameters
		if (layout.parameters != null) {
			for (int i = 0; i < layout.parameters.size(); i++) {
				// Layout parameters are written into the caller's map and replace caller values
				// that have the same name.
				parameters.put(layout.parameters.get(i).name, layout.parameters.get(i).getValue());
			}
		}

			// data items
			if (layout.items != null) {
				for (int i = 0; i < layout.items.size(); i++) {
					String type = layout.items.get(i).type;
					int itemId = layout.items.get(i).id;
					String key = layout.items.get(i).key;

					if ("chart".equals(type)) {
						String image = layout.items.get(i).getContent();
						String format = layout.items.get(i).format;

						// reportId counts only chart and datagrid items, so datasets are numbered
						// 0, 1, 2 with no gaps, whatever other items lie between them.
						String reportName = "report_" + reportId;
						String internalReport = sourceReport + "_" + reportName;
						ReportDataset dataset = new ReportDataset(reportId, reportName, 2);
						dataset.key = internalReport;
						dataset.format = format;
						// Only non-html_json charts get image bytes, and those bytes are also
						// written to the temp dir under the internal name sourceReport_report_N.
						if (!format.equals("html_json")) {
							byte[] imageBytes = this.encodeImage(format, image);
							dataset.imageData = imageBytes;
							OSUtil.writeFile(ReportConfig.tempDir, internalReport, imageBytes);
						}
						dataset.init(this, layout.items.get(i));
						this.writeReportData(r, writer, s, reportName, layout.items.get(i), reportId, dataset);
						bindings.put(Integer.toString(itemId), dataset);
						if (key != null && !key.isEmpty()) {
							bindings.put(key, dataset);
						}
						// add to the document source map
						datasets.add(dataset);
						reportId++;
					} else if ("datagrid".equals(type)) {
						String reportName = "report_" + Integer.toString(reportId);
						if (title != null && !title.isEmpty()) {
							reportName = title;
						}
						ReportDataset dataset = new ReportDataset(reportId, reportName, 1);
						dataset.init(this, layout.items.get(i));
						this.writeReportData(r, writer, s, reportName, layout.items.get(i), reportId, dataset);

						bindings.put(Integer.toString(itemId), dataset);
						if (key != null && !key.isEmpty()) {
							bindings.put(key, dataset);
						}
						// add to the document source map
						datasets.add(dataset);
						reportId++;
					}
				}
			}
	}

	/**
	 * Copies a datagrid's result into the dataset as header and data cell rows with styles,
	 * properties and merge flags, and optionally writes each row as tagged CDATA text.
	 */
	protected void writeReportData(RequestHandler r, BufferedWriter writer, UserSession s, String reportName, LayoutItem item, int itemId, ReportDataset document) throws GenericException {
		try {
			String report = null;
			if (item.itemSource != null) {
				String key = item.itemSource.reportKey;

				if (writer != null) {
					report = "<" + reportName + ">";
					writer.write(report);
				}
	
				document.columns = item.itemSource.columns;
				document.dataMode = item.itemSource.dataMode;
				document.gridCells = new ArrayList<List<ReportCell>>();
	
				if (key != null && !key.isEmpty()) {
					ReportContext model = r.getReportContext(key, 0);
					GridResult grid = (GridResult) model.dataSource.getResults().get(0);
	
					// merge ranges resolve
					grid.setMergeRange(DataLoader.buildMergeRange(model.spec, grid));

					List<CellSpan> ranges = grid.getMergeRange();
					document.items = ranges;
	
					// styles
					ColumnList columnList = grid.getStyles();
					for (int j = 0; j < columnList.columns.size(); j++) {
						ColumnInfo column = columnList.columns.get(j);
						CellStyleInfo styleInfo = new CellStyleInfo(column);
						document.getStyleMap().put(column.key, styleInfo);
					}
	
					// header values keyed by parameter name with dots and spaces replaced by underscores
					List<ColumnHeader> params = grid.getParams();
					if (params != null) {
						for (int k = 0; k < params.size(); k++) {
							String headerKey = params.get(k).name;
	
							// Header keys have dots and spaces replaced by underscores, so
							// "Sales.Region Name" becomes "Sales_Region_Name".
							if (headerKey.indexOf(".") > -1) {
								headerKey = CommonUtil.regexReplace(headerKey, "\\.", "_");
							}
							if (headerKey.indexOf(" ") > -1) {
								headerKey = CommonUtil.regexReplace(headerKey, " ", "_");
							}
	
							String headerVal = params.get(k).getValue();
							document.properties.put(headerKey, headerVal);
						}
					}
	
					document.properties.put("REPORT_NAME", model.reportName);
					if (model.spec != null && model.spec.name != null) {
						document.properties.put("SHEET_NAME", model.spec.name);
					}
	
					List<ReportCell> cellGroup = null;
					List<?> tableData = grid.getTableData();
					
					for (int row = 0; row < tableData.size(); row++) {
						// The first fixedRowCount rows become header rows in gridCells and the
						// rest become data rows in cells, so two row lists share the grid's row
						// numbering.
						if (row < grid.fixedRowCount) {
							if (writer != null) {
								report = "<head>";
								writer.write(report);
							}
							cellGroup = new ArrayList<ReportCell>();
							document.gridCells.add(cellGroup);
						} else {
							if (writer != null) {
								report = "<data>";
								writer.write(report);
							}
							cellGroup = new ArrayList<ReportCell>();
							document.cells.add(cellGroup);
						}
	
						ResultRow resultRow = (ResultRow) tableData.get(row);
						for (int col = 0; col < grid.columnCount; col++) {
							// value
							String keyVal = resultRow.displayValues[col];
							String codeVal = resultRow.rawValues[col];
							int shortStyle = resultRow.seriesIndexes[col];
							// A non-null override replaces the display value; the raw code falls
							// back to that text when it is null.
							if (resultRow.overrides[col] != null) {
								keyVal = resultRow.overrides[col];
							}
	
							if (writer != null) {
								report = "<column_" + col + "><text><![CDATA[" + keyVal + "]]></text><code><![CDATA["
										+ (codeVal != null ? codeVal : keyVal) + "]]></code></column_" + col + ">";
								writer.write(report);	
							}
	
							ReportCell cell = null;
							if (row < grid.fixedRowCount) {
								cell = new ReportCell(row, col, keyVal, codeVal);
								cellGroup.add(cell);
							} else {
								cell = new ReportCell(row, col, keyVal, codeVal);
								cellGroup.add(cell);
							}
							// A style name is attached only when the series index is non-negative
							// and inside the style list.
							if (shortStyle > -1 && grid.getStyleList().size() > shortStyle) {
								String style = grid.getStyleList().get(shortStyle);
								cell.styleName = style;
							}
						}
	
						if (writer != null) {
							if (row < grid.fixedRowCount) {
								report = "</head>";
								writer.write(report);
							} else {
								report = "</data>";
								writer.write(report);	
							}
						}
					}
	
					// Grid rows at or past this count live in cells at row minus this count. For
					// example, with 2 header rows a span starting on grid row 5 is flagged in
					// cells.get(3).
					int splitedIndex = document.gridCells.size();
					for (int k = 0; k < ranges.size(); k++) {
						CellSpan span = ranges.get(k);
						int startFC = span.firstCol;
						int endFC = span.lastCol;
						int startFR = span.firstRow;
						int endFR = span.lastRow;
	
						// Single-row spans flag the first column ROW_START and the rest
						// ROW_MIDDLE; single-column spans flag the top row COL_START and the rest
						// COL_MIDDLE. Spans covering several rows and columns get no flags.
						if (startFR == endFR) {
							List<ReportCell> cells = startFR < splitedIndex ? document.gridCells.get(startFR)
									: document.cells.get(startFR - splitedIndex);
							for (int i = startFC; i < (endFC + 1); i++) { // row start , row middle
								if (i == startFC) {
									cells.get(i).spanFlags |= CellSpan.ROW_START;
								} else {
									cells.get(i).spanFlags |= CellSpan.ROW_MIDDLE;
								}
							}
						} else if (startFC == endFC) {
							for (int i = startFR; i < (endFR + 1); i++) { // column start , column middle
								List<ReportCell> cells = null;
								if (i < splitedIndex) {
									cells = document.gridCells.get(i);
								} else {
									cells = document.cells.get(i - splitedIndex);
								}
								if (i == startFR) {
									cells.get(startFC).spanFlags |= CellSpan.COL_START;
								} else {
									cells.get(startFC).spanFlags |= CellSpan.COL_MIDDLE;
								}
							}
						}
					}
				}
	
				if (writer != null) {
					report = "</" + reportName + ">";
					writer.write(report);
				}
			}
		} catch (Exception exception) {
			throw new GenericException(exception);
		}
	}

	/**
	 * Writes a stored temp object to directory plus "rcs_" and a UUID, with ".suffix" added when a
	 * suffix is given, and returns the name without directory or suffix. When the object loads as
	 * null no file is written, but the name is still returned.
	 */
	public static String fetchTempFile(UserSession session, RequestHandler loader, 
			String directory, String imageUuid, String fileSuffix) throws GenericException {
		String name = "rcs_" + CommonUtil.newUuid();
		String fileName = directory + name;
		MetadataObject object = null;
		TempFileData data = null;
		try (Connection connection = loader.server.connectionManager.getConnection("IGCBASE")) {
			object = loader.findMetadata(connection, session, imageUuid, false);
			data = (TempFileData) loader.loadObject(connection, session, object, 3);
		} catch (Exception exception) {
			throw new GenericException(exception);
		}
		if (data != null) {
			LOG.debug("copying temporary files");
			if (data != null) {
				File file = new File(fileSuffix != null ? fileName + "." + fileSuffix : fileName);
				try (FileOutputStream stream = new FileOutputStream(file);) {
					// Inline data is decoded and written; otherwise a stored path relative to the
					// data folder is copied. When neither is present the file is left empty.
					if (data.data != null && !data.data.isEmpty()) {
						byte[] bytes = CommonUtil.decodeData(data.data);
						stream.write(bytes, 0, bytes.length);
					} else if (data.path != null && !data.path.isEmpty()) {
						FileUtils.copyFile(new File(loader.server.paths.getDataFolder() + data.path), file);
					}
				} catch (Exception exception) {
					throw new GenericException(exception);
				}
			}
		}
		return name;
	}

	/**
	 * Runs phantomjs from the tools folder, adding .exe on Windows, with the script quatalor.js,
	 * an empty argument, the given value and a viewport of 1200px by 700px, using the tools folder
	 * as the working directory.
	 */
	public static void runPhantomJs(igcServer server, String p) throws GenericException {
		String osProc = "phantomjs";
		
		if (OSUtil.isWindows()) {
			osProc = osProc + ".exe"; 
		}
		OSUtil.runProcess(server.paths.getToolsFolder() + osProc, 
				new String[] {server.paths.getToolsFolder() + "quatalor.js", "", p, "1200px*700px"}, new File(server.paths.getToolsFolder()));
	}

	/**
	 * Replaces every "&nbsp;" entity with a plain space; null and empty text are returned
	 * unchanged.
	 */
	protected String decodeNbsp(String text) {
		String result = text;
		if (result != null && !result.isEmpty()) {
			result = CommonUtil.regexReplace(result, "&nbsp;", " ");
		}
		return result;
	}
}
