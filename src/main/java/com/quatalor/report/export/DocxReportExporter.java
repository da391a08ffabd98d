/*
 * Builds a Word document from a DOCX template and the report's datasets, then writes it to the
 * export folder as DOCX, PDF, XHTML or a field-metadata XML file. export gathers the datasets
 * through writeReportSets and serializes their header rows, data rows and properties into an XML
 * string, which is parsed into a FreeMarker NodeModel. renderDocument then edits the template with
 * Apache POI. It expands ##...## markers into group sections, dataset tables, chart images and
 * property values. XDocReport runs FreeMarker over the result with the XML bound as "doc". The
 * loader, font settings and download id are held in instance fields that each export call
 * overwrites.
 */
package com.quatalor.report.export;

import com.quatalor.report.export2.ReportDataset;
import com.quatalor.query.execution.CellSpan;
import com.quatalor.action.authorization.RequestHandler;
import com.quatalor.authorization.UserSession;
import com.quatalor.exceptions.GenericException;
import com.quatalor.model.ActionResult;
import com.quatalor.model.ReportDefinition;
import com.quatalor.rpc.igcServer;

import fr.opensagres.poi.xwpf.converter.pdf.PdfConverter;
import fr.opensagres.poi.xwpf.converter.pdf.PdfOptions;
import fr.opensagres.poi.xwpf.converter.xhtml.XHTMLConverter;
import fr.opensagres.xdocreport.document.IXDocReport;
import fr.opensagres.xdocreport.document.registry.XDocReportRegistry;
import fr.opensagres.xdocreport.template.IContext;
import fr.opensagres.xdocreport.template.ITemplateEngine;
import fr.opensagres.xdocreport.template.TemplateEngineKind;
import fr.opensagres.xdocreport.template.formatter.FieldsMetadata;

import freemarker.ext.dom.NodeModel;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.util.Units;
import org.apache.poi.xwpf.usermodel.BodyElementType;
import org.apache.poi.xwpf.usermodel.BreakType;
import org.apache.poi.xwpf.usermodel.Document;
import org.apache.poi.xwpf.usermodel.IBodyElement;
import org.apache.poi.xwpf.usermodel.ParagraphAlignment;
import org.apache.poi.xwpf.usermodel.TableWidthType;
import org.apache.poi.xwpf.usermodel.TextAlignment;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFPicture;
import org.apache.poi.xwpf.usermodel.XWPFPictureData;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFStyle;
import org.apache.poi.xwpf.usermodel.XWPFStyles;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.apache.xmlbeans.XmlCursor;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTHMerge;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTRPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTStyle;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTbl;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblGrid;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblWidth;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTc;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTcPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTVMerge;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STMerge;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STStyleType;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STTblWidth;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;

public class DocxReportExporter extends ReportExporter {
	
	private static final Logger LOG3 = LoggerFactory.getLogger(DocxReportExporter.class);
	
	public DocxReportExporter(igcServer dop) {
		super(dop);
	}
	
	/**
	 * Random id assigned per export call. It is returned to the caller as "downloadurl" and is
	 * also the output file name inside the export folder.
	 */
	private String downloadUrl = null;
	/**
	 * Default font name, replaced when export receives a non-empty font name.
	 */
	private String fontName = "Helvetica";
	/**
	 * Default PDF font encoding. export may replace it with the environment codepage, the
	 * fontEncoding argument or "Identity-H".
	 */
	private String fontEncoding = "Cp1252";

	/**
	 * Runs in two stages. The first builds the data XML, and any error in it is logged rather than
	 * thrown. The second renders the template and writes the file, and every failure there
	 * surfaces as a GenericException. The returned result carries "status", "downloadurl" and, on
	 * success, "fileext".
	 */
	public ActionResult export(igcServer dop, RequestHandler loader, UserSession usession, Map<String, String> params, ReportDefinition reportdef, String fontName, String fontEncoding, String encoding) throws GenericException {

		this.loader = loader;
		boolean needEncoding = true;

		Map<String, Object> resultdata = new HashMap<String, Object>();
		ActionResult result = new ActionResult();
		result.data = resultdata;


		// Encoding precedence: the environment codepage is the base, and a non-empty fontEncoding
		// argument overrides it. A non-empty argument also clears needEncoding, so a custom font
		// will not force "Identity-H".
		if (dop.environment.getPdfCodepage() != null)
			this.fontEncoding = dop.environment.getPdfCodepage();
		if (fontEncoding != null && !fontEncoding.isEmpty()) {
			this.fontEncoding = fontEncoding;
			needEncoding = false;
		}
		// A name containing ".ttf" is treated as a font file and prefixed with the font folder.
		// For example, "myfont.ttf" with no encoding argument becomes fontFolder + "myfont.ttf"
		// with encoding "Identity-H".
		if (fontName != null && !fontName.isEmpty()) {
			this.fontName = fontName;
			if (fontName.toLowerCase().indexOf(".ttf") > -1)
				this.fontName = dop.paths.getFontFolder() + this.fontName;
			if (needEncoding == true)
				this.fontEncoding = "Identity-H";
		}
		downloadUrl = com.quatalor.utility.CommonUtil.newUuidText();

		resultdata.put("status", "complete");
		resultdata.put("downloadurl", downloadUrl);

		String tmpluid = params.get("tmpluid");
		String tmplname = params.get("tmplname");
		String outputFormat = params.get("outputformat");

		String tempFile = null, tempFile2 = null;
		String serverRoot = dop.paths.getExportFolder();
		String templateName = "";

		// A template uploaded under tmpluid is fetched into the temp folder. Otherwise tmplname is
		// resolved under the office template folder, which rejects names that leave that folder.
		if (tmpluid != null && !tmpluid.isEmpty()) {
			String resourcePath = dop.paths.getTempFolder();
			String ret = ReportExporter.fetchTempFile(usession, loader, resourcePath + "/", tmpluid, null);
			templateName = resourcePath + "/" + ret;
		}
		else {
			templateName = resolveTemplatePath(dop.paths.getTemplateFolder() + "office/", tmplname);
		}
		// The output extension comes from tmplname after its last dot, lower-cased. For example,
		// "Sales.DOCX" gives "docx". Because index must be above 0, a name like ".docx" yields an
		// empty extension.
		String extension = "";
		int index = tmplname.lastIndexOf(".");
		if (index > 0) {
			extension = tmplname.substring(index + 1);
		}
		extension = extension.toLowerCase();

		String outputFile = serverRoot + "/" + downloadUrl;

		List<ReportDataset> sets = new ArrayList<ReportDataset>();
		HashMap<String, ReportDataset> styleSet = new HashMap<String, ReportDataset>();
		HashMap<String, String> chartSet = new HashMap<String, String>();
		StringBuilder dataxml = new StringBuilder();
		FieldsMetadata metadata = null;
		try {
			// Fills sets, styleSet and chartSet with the report's datasets. Only sets is read
			// afterwards in this method.
			writeReportSets(loader, null, usession, reportdef, sets, styleSet, chartSet, downloadUrl);

			boolean isOutField = false;
			// "field" output collects FieldsMetadata for the template fields instead of producing
			// a rendered document.
			if (outputFormat != null && outputFormat.equals("field")) {
				metadata = new FieldsMetadata(TemplateEngineKind.Freemarker.name());
				isOutField = true;
			}
			// Resulting shape: report/name, then one sheet per dataset holding header/row/cN and
			// data/row/cN, then param with one element per property.
			dataxml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");

			dataxml.append("<report>");
			dataxml.append("<name>report</name>");
			if (isOutField == true)
				metadata.addField("doc.report.name", false, null, null, false);

			Map<String, String> paramMap = new HashMap<String, String>();

			// Properties of all datasets are merged into one map. When two datasets share a key,
			// the later dataset's value wins.
			for (int i = 0; i < sets.size(); i++) {
				ReportDataset rs = sets.get(i);
				if (rs.properties != null) {
					Iterator<String> it = rs.properties.keySet().iterator();
					while (it.hasNext()) {
						String key = it.next();
						paramMap.put(key, rs.properties.get(key));
					}
				}
				dataxml.append("<sheet name=\"" + escapeXml(rs.name) + "\">");
				String repeateId = null;

				String repeateExp = "sheet";
				if (isOutField == true) {
					// Registers, per sheet, a FreeMarker assign of "sheet" to that sheet node and
					// a loop-start field over its data rows.
					metadata.addField("[#assign " + repeateExp + "=doc.report.sheet[" + i + "]]", false, null, null, false);
					metadata.addField("#TB_DATA_LOOP_START(doc.report.sheet[" + i + "].data.row)#", false, null, null, false);
				}

				List<List<ReportCell>> rows = rs.getGridCells();
				dataxml.append("<header>");
				for (int j = 0; j < rows.size(); j++) {
					dataxml.append("<row>");
					for (int k = 0; k < rows.get(j).size(); k++) {
						ReportCell cell = rows.get(j).get(k);
						// Display text is preferred over raw text. Empty cells become a single
						// space so each cN element has content.
						String text = (cell.displayText != null && !cell.displayText.isEmpty()) ? cell.displayText : cell.getRawText();
						if(text.isEmpty()) text = " ";
						// Columns are named by position, c0, c1, ..., so templates address cells
						// by index rather than by header text.
						String colId = "c" + k;
						dataxml.append("<" + colId + ">" + escapeXml(text) + "</" + colId + ">");

						if (isOutField == true) {
							// Field entries are added for every header cell. Names repeat for each
							// header row because they always refer to row[0].
							metadata.addField(repeateExp + ".header.row[0].c[" + k + "]", true, null, null, false);
							metadata.addField(repeateExp + ".data.row[0].c[" + k + "]", true, null, null, false);
						}
					}
					dataxml.append("</row>");

				}
				dataxml.append("</header>");

				// Data rows follow the header layout, but they add no metadata fields.
				rows = rs.getCells();
				dataxml.append("<data>");
				for (int j = 0; j < rows.size(); j++) {
					dataxml.append("<row>");
					for (int k = 0; k < rows.get(j).size(); k++) {
						ReportCell cell = rows.get(j).get(k);
						String text = (cell.displayText != null && !cell.displayText.isEmpty()) ? cell.displayText : cell.getRawText();
						if(text == null || (text != null && text.isEmpty())) text = " ";
						String colId = "c" + k;
						dataxml.append("<" + colId + ">" + escapeXml(text) + "</" + colId + ">");
					}
					dataxml.append("</row>");
				}
				dataxml.append("</data>");
				dataxml.append("</sheet>");
			}

			dataxml.append("<param>");
			Iterator<String> it = paramMap.keySet().iterator();
			while (it.hasNext()) {
				String key = it.next();
				String val = paramMap.get(key);
				// Keys are turned into XML element names. Spaces and dots become "_", any other
				// character outside letters, marks, digits, "_" and "-" becomes "_", and a leading
				// "_" is added when the key is empty or does not start with a letter or "_". For
				// example, "1st amount.net" becomes "_1st_amount_net".
				if(key.indexOf(" ") > -1) key = com.quatalor.utility.CommonUtil.regexReplace(key, " ", "_");
				if(key.indexOf(".") > -1) key = com.quatalor.utility.CommonUtil.regexReplace(key, "\\.", "_");
				key = key.replaceAll("[^\\p{L}\\p{M}\\p{N}_\\-]", "_");
				if (key.isEmpty() || !(Character.isLetter(key.charAt(0)) || key.charAt(0) == '_')) key = "_" + key;
				if (isOutField == true) {
					metadata.addField("doc.report.param." + key, false, null, null, false);
				}
				// Values go into CDATA sections without escaping.
				dataxml.append("<" + key + "><![CDATA[" + val + "]]></" + key + ">");
			}
			dataxml.append("</param>");

			dataxml.append("</report>");

		} catch (Exception e) {
			LOG3.error("error on export document of expdoctemplate", e);
		}

		try {
			
			// Encoded as UTF-8 to match the XML declaration written above.
			ByteArrayInputStream is = new ByteArrayInputStream(dataxml.toString().getBytes(StandardCharsets.UTF_8));
			NodeModel docNode = NodeModel.parse(new InputSource(is));
			
			File outFile = new File(templateName);

			ByteArrayOutputStream baos = null;

			try (InputStream in = new FileInputStream(outFile)) {

				// renderDocument returns the template with all ##...## markers already expanded.
				// This in-memory copy, not the template file, is what XDocReport loads.
				baos = renderDocument(in, sets);

			} catch (Exception e) {
				throw new GenericException(e);
			}

			try (InputStream in = new ByteArrayInputStream(baos.toByteArray())) {

				org.apache.poi.xwpf.usermodel.XWPFDocument document = null;

				IXDocReport report = XDocReportRegistry.getRegistry().loadReport(in, TemplateEngineKind.Freemarker);


				ITemplateEngine templateEngine = report.getTemplateEngine();
				// Installs the FreemarkerErrorHandlerInitializer handler on the engine before any
				// processing.
				FreemarkerErrorHandlerInitializer initializer = new FreemarkerErrorHandlerInitializer();
				initializer.initialize(templateEngine);

				IContext context = report.createContext();
				// Binding the parsed XML as "doc" lets template expressions such as
				// doc.report.sheet[0].data.row navigate the report tree.
				context.put("doc", docNode);

				// In field mode the report is not processed. Only the collected metadata is saved,
				// in the MS949 charset, and the extension is reported as "fields.xml".
				if (metadata != null) {

					File outFile3 = new File(outputFile);
					try (OutputStream out3 = new FileOutputStream(outFile3)) {
						try (OutputStreamWriter osw = new OutputStreamWriter(out3, "MS949")) {
							metadata.saveXML(osw, true);
							osw.flush();
						}
					} catch (Exception e) {
						throw e;
					}
					resultdata.put("fileext", "fields.xml");
				} else {
					// PDF and HTML are produced by first merging into memory, then reloading the
					// merged DOCX with POI and handing it to the matching converter.
					if (outputFormat != null && (outputFormat.equals("pdf") || outputFormat.equals("html"))) {

						ByteArrayOutputStream tmpouts = new ByteArrayOutputStream();
						report.process(context, tmpouts);
						tmpouts.flush();
						InputStream infile = new ByteArrayInputStream(tmpouts.toByteArray());
						tmpouts.close();
						tmpouts = null;
						File file = new File(outputFile);
						document = new org.apache.poi.xwpf.usermodel.XWPFDocument(infile);
						OutputStream out = new FileOutputStream(file);
						try {
						if (outputFormat.equals("pdf")) {

							PdfOptions options = PdfOptions.create();

							// Applies the encoding chosen at the top of export.
							options.fontEncoding(this.fontEncoding);
							PdfConverter.getInstance().convert(document, out, options);

						} else
							XHTMLConverter.getInstance().convert(document, out, null);

						// Streams are closed inside the try and their variables nulled, so the
						// finally block only closes out if conversion threw first.
						if (infile != null) {
							infile.close();
							infile = null;
						}
						if (out != null) {
							out.flush();
							out.close();
							out = null;
						}
						} finally {
							if (out != null) {
								out.close();
							}
						}

						resultdata.put("fileext", outputFormat);
					} else {
						// For any other format the merged document is written as-is, and the
						// template's extension becomes the file extension.
						File file = new File(outputFile);
						OutputStream out = new FileOutputStream(file);
						try {
							report.process(context, out);
						} finally {
							out.close();
						}
						out = null;
						resultdata.put("fileext", extension);
					}
				}

				// baos is closed and nulled on success, on failure and again in finally; nulling
				// makes the later checks skip.
				if (baos != null) {
					baos.close();
				}

				baos = null;

			} catch (Exception ex) {
				if (baos != null) {
					baos.close();
				}

				baos = null;

				LOG3.error("error on export file", ex);
				throw new GenericException(ex);
			} finally {
				if (baos != null) {
					baos.close();
				}
				baos = null;
			}

		} catch (Exception e1) {
			throw new GenericException(e1);
		}

		return result;
	}

	/**
	 * Normalizes both paths and rejects any name that resolves outside baseDir. For example,
	 * "../x.docx" fails the startsWith check. The returned string is the plain concatenation, not
	 * the normalized path, and it relies on baseDir ending with a separator.
	 */
	private static String resolveTemplatePath(String baseDir, String name) throws GenericException {
		Path base = Paths.get(baseDir).toAbsolutePath().normalize();
		Path target = base.resolve(name).normalize();
		if (!target.startsWith(base)) {
			throw new GenericException(new IllegalArgumentException("Invalid template name: " + name));
		}
		return baseDir + name;
	}

	/**
	 * Escapes ampersand first so the entities added afterwards are not escaped again. Apostrophes
	 * are left as-is. A null input returns null.
	 */
	private static String escapeXml(String text) {
		if (text == null) {
			return null;
		}
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/**
	 * Processes the template in a fixed order. It first registers styles, then expands the first
	 * group section and converts SHEET_ and CHART_ table markers. Remaining paragraph markers go
	 * to handleDirective last. Group copies therefore exist before table and paragraph markers are
	 * scanned, so the markers inside those copies are expanded too.
	 */
	private ByteArrayOutputStream renderDocument(InputStream in, List<ReportDataset> sets)  throws GenericException {

		try {
			XWPFDocument doc = new XWPFDocument(in);

			for(int i = 0; i < sets.size(); i++) {
				Set<String> stset = sets.get(i).getStyleMap().keySet() ;
				Iterator<String> it = stset.iterator() ;

				// Adds one paragraph style "amp_" + key for every style key of every dataset.
				// createStyles is called once per dataset.
				XWPFStyles styles = doc.createStyles();
				while(it.hasNext()) {
					String key = it.next() ;
					CTStyle ctStyle = CTStyle.Factory.newInstance();
					XWPFStyle style = new XWPFStyle(ctStyle);
					style.setStyleId("amp_"+key);
					style.setType(STStyleType.PARAGRAPH);

					styles.addStyle(style);
				}
			}

			// Pairs each ##GROUP_SHEET_...## paragraph with the next ##END_GROUP_SHEET_...##
			// paragraph. An end marker without an open section is ignored, and a start marker
			// without an end is dropped. For example, "##GROUP_SHEET_0,group=Region##" yields the
			// command "GROUP_SHEET_0,group=Region".
			List<GroupSection> groupSections = new ArrayList<GroupSection>();
			GroupSection curSection = null;
			for (XWPFParagraph paragraph : doc.getParagraphs()) {
				String text = getParagraphText(paragraph);
				if (text == null || text != null && text.isEmpty()) continue;
				text = text.trim();
				if (text.startsWith("##") && text.indexOf("##", 2) > 0) {
					String cmd = text.substring(2, text.length() - 2);
					if (cmd.startsWith("GROUP_SHEET_")) {
						curSection = new GroupSection();
						curSection.firstParagraph = paragraph;
						curSection.parseSpec(cmd);
					}
					else if (cmd.startsWith("END_GROUP_SHEET_")) {
						if (curSection != null) {
							curSection.lastParagraph = paragraph;
							groupSections.add(curSection);
						}
						curSection = null;
					}
				}
			}

			// Only the first completed group section is expanded.
			if (!groupSections.isEmpty()) {
				GroupSection section = groupSections.get(0);
				// Both marker paragraphs lose their runs, so the markers leave no text in the
				// output.
				clearRuns(section.firstParagraph);
				clearRuns(section.lastParagraph);
				String[] groups = null;
				if (section.properties.containsKey("group")) {
					String value = section.properties.get("group");
					groups =  value.split(";");
				}
				ReportDataset ds = sets.get(section.index);
				List<List<ReportCell>> rows = ds.getGridCells();
				List<List<ReportCell>> datarows = ds.getCells();

				Map<String, Integer> colMap = new HashMap<String, Integer>();
				int[] groupColumns = null;
				// Group names are looked up in the first header row by display text. A name with
				// no match keeps column index 0, the int array default.
				if (groups != null) {
					groupColumns = new int[groups.length];
					for (int i = 0; i < groups.length; i++) {
						for (int j = 0; j < rows.get(0).size(); j++) {
							if (rows.get(0).get(j).getDisplayText().equals(groups[i])) {
								groupColumns[i] = j;
								break;
							}
						}
					}
				}
				// Keys are upper-cased header texts. When two headers have the same text, the
				// later column wins.
				for (int j = 0; j < rows.get(0).size(); j++) {
					colMap.put(rows.get(0).get(j).getDisplayText().toUpperCase(), j);
				}

				int count = datarows.size();
				for (int j = 0; j < count; j++) {
					section.addRowToGroup(datarows.get(j), groupColumns);
				}

				// Collects the body elements strictly between the two marker paragraphs, excluding
				// the markers themselves.
				boolean bodycontent = false;
				List<IBodyElement> bodyElements = doc.getBodyElements();
				for (int i = 0; i < bodyElements.size(); i++) {
					IBodyElement be = bodyElements.get(i);
					BodyElementType et = be.getElementType();
					if (bodycontent) {
						if (et == BodyElementType.PARAGRAPH && be.equals(section.lastParagraph)) {
							bodycontent = false;
						}
						else {
							section.bodyElements.add(be);
						}
					}
					else {
						if (et == BodyElementType.PARAGRAPH && be.equals(section.firstParagraph)) {
							bodycontent = true;
						}
						else if (et == BodyElementType.PARAGRAPH && be.equals(section.lastParagraph)) {
							bodycontent = false;
						}
					}
				}
				// The first group reuses the original elements in place. Each later group gets
				// fresh copies that createParagraph and createTable append at the end of the
				// document, optionally preceded by a page-break paragraph when startpage is "T".
				if (!section.getGroups().isEmpty()) {
					section.getGroups().get(0).setBodyElements(section.bodyElements);
					for (int j = 1; j < section.getGroups().size(); j++) {
						if (section.properties.containsKey("startpage") && section.properties.get("startpage").equals("T")) {
							XWPFParagraph page = doc.createParagraph();
							XWPFRun pageRun = page.createRun();
							pageRun.addBreak(BreakType.PAGE);
						}

						List<IBodyElement> copies = new ArrayList<IBodyElement>();
						for (int k = 0; k < section.bodyElements.size(); k++) {
							IBodyElement elm = section.bodyElements.get(k);
							copyBodyElement(elm, doc, copies);
						}
						section.getGroups().get(j).setBodyElements(copies);
					}

					for (int j = 0; j < section.getGroups().size(); j++) {
						fillGroupRows(section.getGroups().get(j), colMap);	
					}
				}
			}

			// A table whose first cell is "##SHEET_n##" is replaced by dataset n. The condition
			// requires a "##" and another "##" after index 2, and the marker text drops the first
			// and last two characters.
			for (XWPFTable tbl : doc.getTables()) {
				
				normalizeTableWidth(tbl);
				tbl.setWidthType(TableWidthType.AUTO);
				
				boolean directiveOut = false;
				if(tbl.getNumberOfRows() > 0) {
					String firstCellStr = tbl.getRow(0).getCell(0).getText().trim() ;

					if(firstCellStr.indexOf("##") > -1 && firstCellStr.indexOf("##", 2) > 0) {
						String directive_info = firstCellStr.substring(2,firstCellStr.length()-2) ;
						if(directive_info.startsWith("SHEET_") ) {
							directiveOut = true ;
							String idxstr = "" ;
							int sheetIndex = 0 ;
							idxstr = directive_info.substring(directive_info.indexOf("_") + 1) ;
							if(idxstr != null && !idxstr.isEmpty() ) {
								sheetIndex = com.quatalor.utility.CommonUtil.parseIntOrMinusOne(idxstr) ;
							}

							// Rows are removed from the bottom so the remaining indexes stay
							// valid. Row 0 is kept as the anchor fillTable writes into.
							for(int i = tbl.getNumberOfRows()-1; i > 0 ; i--) {
								tbl.removeRow(i) ;
							}

							// Removing paragraph 0 once per paragraph empties the first cell
							// before fillTable writes its cells.
							for(int i = tbl.getRow(0).getCell(0).getParagraphs().size()-1; i >= 0; i--) {
								tbl.getRow(0).getCell(0).removeParagraph(0);
							}
							fillTable(sets, sets.get(sheetIndex), tbl);
						}
					}
				}

				// In other tables, each cell holding "##CHART_n,width=W,height=H##" is emptied and
				// receives dataset n's image. Attributes are split on "," and then on the first
				// "=".
				if(directiveOut == false) {
					for (int j=0;j<tbl.getNumberOfRows(); j++) {
						XWPFTableRow row = tbl.getRow(j) ;
						for(int k = 0; k < row.getTableCells().size(); k++) {
							XWPFTableCell cell = row.getTableCells().get(k) ;
							final String itext = cell.getText().trim() ;
							if(itext.indexOf("##") > -1 && itext.indexOf("##", 2) > 0) {	
								String directive_info = itext.substring(2,itext.length()-2) ;

								if(directive_info.startsWith("CHART_") ) {

									String idxstr = "" ;
									int sheetIndex = 0 ;
									Map<String, String> attrs = new HashMap<String, String>() ;
									if(directive_info.indexOf(",") > 0) {
										String[] tarrs = directive_info.split(",") ;
										directive_info = tarrs[0] ;
										for(int li = 1; li < tarrs.length; li++) {
											String avalstr = tarrs[li] ;
											if(avalstr.indexOf("=") > 0) {
												attrs.put(avalstr.substring(0, avalstr.indexOf("=")), avalstr.substring(avalstr.indexOf("=") + 1)) ;
											}
										}
									}
									idxstr = directive_info.substring(directive_info.indexOf("_") + 1) ;

									if(idxstr != null && !idxstr.isEmpty() ) {
										sheetIndex = com.quatalor.utility.CommonUtil.parseIntOrMinusOne(idxstr) ;
									}

									for(int r = row.getCell(k).getParagraphs().size()-1; r >= 0; r--) {
										row.getCell(k).removeParagraph(0);
									}

									XWPFParagraph paragraph = tbl.getRow(j).getCell(k).addParagraph() ;
									insertImage(sets, sets.get(sheetIndex), paragraph, attrs);
								}					
							}
						}				
					}
				}
			}

			// The directive is the text between the leading "##" and the next "##". For example,
			// "##Title## extra" gives "Title", and handleDirective then decides what replaces the
			// paragraph.
			for (XWPFParagraph paragraph : doc.getParagraphs()) {
				boolean processed = false;
				String directive_info = null;
				String text = getParagraphText(paragraph);
				if (text == null || text != null && text.isEmpty()) continue;
				text = text.trim();
				if (text.startsWith("##") && text.indexOf("##", 2) > 0) {
					directive_info = text.substring(2, text.indexOf("##", 2));

					processed = true;

				}
				if (processed == true) {
					handleDirective(doc, paragraph, directive_info, sets);

				}
			}

			// The edited document is returned as bytes for XDocReport to load.
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			doc.write(out);
			out.flush();
			return out;

		} catch (Exception e) {
			throw new GenericException(e);
		}
	}

	/**
	 * Fills one row group's elements. Paragraphs get values from the group's first row. In a
	 * table, the first cell paragraph containing ##SECTION## is removed and marks the template
	 * row. That row is cloned once per extra group row, each clone is filled from its own data
	 * row, and the whole table is filled once more for placeholders outside the section.
	 */
	private void fillGroupRows(GroupSection.RowGroup set, Map<String, Integer> colMap) {
		List<IBodyElement> elems = set.bodyElements;
		for (int i = 0; i < elems.size(); i++) {
			BodyElementType et = elems.get(i).getElementType();
			if (et == BodyElementType.PARAGRAPH) {
				fillParagraphPlaceholders((XWPFParagraph) elems.get(i), set, colMap, null);
			}
			else if (et == BodyElementType.TABLE) {
				XWPFTable table = (XWPFTable) elems.get(i);
				normalizeTableWidth(table);
				boolean isStarted = false;
				for (int j = 0; j < table.getNumberOfRows(); j++) {
					XWPFTableRow row = table.getRow(j);
					int colCount = row.getTableCells().size();
					for (int k = 0; k < colCount; k++) {
						XWPFTableCell cell = row.getCell(k);
						normalizeCellWidth(cell);
						List<XWPFParagraph> paragraphs = cell.getParagraphs();
						for (int l = 0; l < paragraphs.size(); l++) {
							XWPFParagraph p = paragraphs.get(l);
							// Placeholders in paragraphs scanned before the SECTION marker are
							// already replaced here with first-row values.
							isStarted = fillParagraphPlaceholders(p, set, colMap, null);
							if (isStarted) {
								cell.removeParagraph(l);
								break;
							}
						}
						if (isStarted) {
							break;
						}
					}
					if (isStarted) {
						// duplicate the section row once per additional group row
						for (int k = 1; k < set.rows.size(); k++) {
							// Clones go directly below the section row, at j+1, j+2, and so on.
							// The marker paragraph was removed earlier, so clones do not contain
							// it.
							XWPFTableRow targetRow = table.insertNewTableRow(j + k);
							targetRow.getCtRow().setTrPr(row.getCtRow().getTrPr());
							for (int l = 0; l < colCount; l++) {
								XWPFTableCell targetCell;
								if (targetRow.getTableCells().size() > l) {
									targetCell = targetRow.getTableCells().get(l);
								} 
								else {
									targetCell = targetRow.createCell();
								}
								XWPFTableCell sourceCell = row.getTableCells().get(l);
								normalizeCellWidth(sourceCell);
								normalizeCellWidth(targetCell);
								targetCell.getCTTc().setTcPr(sourceCell.getCTTc().getTcPr());
								// New paragraphs and tables are inserted before the cell's
								// existing first paragraph. That leftover paragraph ends up last
								// and is removed after the copy.
								XmlCursor cursor = targetCell.getParagraphArray(0).getCTP().newCursor();
								for (int m = 0; m < sourceCell.getBodyElements().size(); m++) {
									try {
										IBodyElement body = sourceCell.getBodyElements().get(m);
										if (body instanceof XWPFParagraph) {
											XWPFParagraph p = (XWPFParagraph) body;
											String ptext = getParagraphText(p);
											// Paragraphs with empty text are not copied into the
											// clones.
											if (ptext.isEmpty()) {
												continue;
											}
											XWPFParagraph targetParagraph = targetCell.insertNewParagraph(cursor);
											cursor.toNextToken();
											copyParagraph(targetParagraph, (XWPFParagraph) body);
										}
										else if (body instanceof XWPFTable) {
											XWPFTable targetTable = targetCell.insertNewTbl(cursor);
											copyTable(targetTable, (XWPFTable) body);
											cursor.toNextToken();
										}
									} catch (Exception ignore) {
										throw new IllegalStateException("failed to copy cell content of group row", ignore);
									}
								}
								targetCell.removeParagraph(targetCell.getParagraphs().size() - 1);
							}
						}
						// Row j + k is filled with group row k. For example, with three group
						// rows, table rows j, j+1 and j+2 receive rows 0, 1 and 2.
						for (int k = 0; k < set.rows.size(); k++) {
							XWPFTableRow targetRow = table.getRow(j + k);
							for (int l = 0; l < colCount; l++) {
								XWPFTableCell targetCell = targetRow.getCell(l);
								normalizeCellWidth(targetCell);
								List<XWPFParagraph> paragraphs = targetCell.getParagraphs();
								for (int m = 0; m < paragraphs.size(); m++) {
									XWPFParagraph p = paragraphs.get(m);
									fillParagraphPlaceholders(p, set, colMap, set.rows.get(k));
								}
							}
						}
						// Only the first SECTION row of a table is expanded.
						break;
					}
				}
				// Fills remaining placeholders in header or footer rows, using the first group row
				// and the group aggregates.
				if (isStarted) {
					for (int j = 0; j < table.getNumberOfRows(); j++) {
						XWPFTableRow row = table.getRow(j);
						int colCount = row.getTableCells().size();
						for (int k = 0; k < colCount; k++) {
							XWPFTableCell cell = row.getCell(k);
							normalizeCellWidth(cell);
							List<XWPFParagraph> paragraphs = cell.getParagraphs();
							for (int l = 0; l < paragraphs.size(); l++) {
								XWPFParagraph p = paragraphs.get(l);
								fillParagraphPlaceholders(p, set, colMap, null);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Replaces only the first ##...## pair in the paragraph. "SECTION" becomes empty and makes the
	 * method return true. "SECTION_AGGR,column=X,format=F" sums the parsable raw values of column
	 * X over the group. "C_X" takes column X's display text from totalRow, or from the group's
	 * first row when totalRow is null. Anything else is removed. The result is written as a single
	 * new run, so the original runs' formatting is not kept.
	 */
	private boolean fillParagraphPlaceholders(XWPFParagraph paragraph, GroupSection.RowGroup set, Map<String, Integer> colMap,
			List<ReportCell> totalRow) {
		boolean isStarting = false;
		String text = getParagraphText(paragraph);
		int startIndex = text.indexOf("##");
		int endIndex = startIndex > -1 ? text.indexOf("##", startIndex + 2) : -1;
		if (startIndex > -1 && endIndex > -1) {
			String prefix = text.substring(0, startIndex);
			String subfix = text.substring(endIndex + 2);
			String expression = text.substring(startIndex + 2, endIndex);
			String value = "";
			Map<String, String> attrMap = new HashMap<String, String>();
			// Attributes after the first comma are parsed as key=value pairs with trimmed keys and
			// values. Entries without "=" after the first character are ignored.
			if (expression.indexOf(",") > 0) {
				String[] items = expression.split(",");
				expression = items[0];
				for (int i = 1; i < items.length; i++) {
					String item = items[i];
					if (item.indexOf("=") > 0) {
						attrMap.put(item.substring(0, item.indexOf("=")).trim(), item.substring(item.indexOf("=") + 1).trim());
					}
				}
			}

			String directive = expression.trim();
			if (directive.equals("SECTION")) {
				isStarting = true;
			}
			else if (directive.equals("SECTION_AGGR")) {
				String target = attrMap.get("column");
				String format = attrMap.get("format");
				if (format == null) {
					format = "#,###";
				}
				// The column name is matched case-insensitively against colMap. Values that parse
				// to NaN are skipped. For example, raw values "10", "x" and "5" sum to 15 before
				// formatting with the pattern, which defaults to "#,###".
				if (target != null && !target.isEmpty() && colMap.containsKey(target.toUpperCase())) {
					int idx = colMap.get(target.toUpperCase());
					double aggr = 0;
					for (int i = 0; i < set.rows.size(); i++) {
						String expr = set.rows.get(i).get(idx).getRawText();
						double val = com.quatalor.utility.CommonUtil.parseDoubleOrNaN(expr);
						if (!Double.isNaN(val)) {
							aggr += val;
						}
					}
					value = com.quatalor.utility.CommonUtil.formatWithPattern(aggr, format);
				}
			}
			else if (directive.startsWith("C_")) {
				// Only the prefix "C_" is case-sensitive. For example, "C_Region" looks up
				// "REGION".
				String target = directive.substring(2).toUpperCase();
				if (colMap.containsKey(target)) {
					int idx = colMap.get(target);
					if (totalRow != null) {
						value = totalRow.get(idx).getDisplayText();
					}
					else {
						value = set.rows.get(0).get(idx).getDisplayText();
					}
				}
			}
			clearRuns(paragraph);
			paragraph.createRun().setText(prefix + value + subfix, 0);
		}
		return isStarting;
	}

	/**
	 * Concatenates the text at position 0 of each run. If reading a run throws, the text collected
	 * so far is reset to empty, and later runs are still appended.
	 */
	public static String getParagraphText(XWPFParagraph paragraph) {
		String text = "";
		List<XWPFRun> runs = paragraph.getRuns();
		if (runs != null) {
			for (int i = 0; i < runs.size(); i++) {
				try {
					String runText = runs.get(i).getText(0);
					text += (runText == null ? "" : runText);
				} catch (Exception e) {
					text = "";
				}
			}
		}
		return text;
	}

	/**
	 * Appends a copy of the element at the end of doc and adds it to recv. For a paragraph, one
	 * run is created per source run, and embedded pictures are re-added with their original
	 * extents. When pictures exist, properties and text are copied into those same runs. Otherwise
	 * copyParagraph appends its own runs after them.
	 */
	public static void copyBodyElement(IBodyElement src, XWPFDocument doc, List<IBodyElement> recv) {
		BodyElementType et = src.getElementType();
		if (et == BodyElementType.PARAGRAPH) {
			XWPFParagraph sp = (XWPFParagraph) src;
			XWPFParagraph tp = doc.createParagraph();
			boolean onlyText = false;
			Iterator<XWPFRun> iruns = sp.getRuns().iterator();
			while (iruns.hasNext()) {
				XWPFRun sr = iruns.next();
				XWPFRun tr = tp.createRun();
				if (!sr.getEmbeddedPictures().isEmpty()) {
					onlyText = true;
				}
				for (XWPFPicture pic : sr.getEmbeddedPictures()) {
					XWPFPictureData picData = pic.getPictureData();
					byte[] source = picData.getData();
					try {
						XWPFPicture copied = tr.addPicture(new ByteArrayInputStream(source), picData.getPictureType(), picData.getFileName(),
								(int) pic.getCTPicture().getSpPr().getXfrm().getExt().getCx(), (int) pic.getCTPicture().getSpPr().getXfrm().getExt().getCy());
						LOG3.debug("bit map images : {}", copied.getPictureData().getFileName());
					} catch (InvalidFormatException | IOException e) {
						// A picture that cannot be read or added is printed and skipped, and the
						// rest of the paragraph is still copied.
						e.printStackTrace();
					}
				}
			}
			if (!onlyText) {
				copyParagraph(tp, sp);
			} else {
				tp.getCTP().setPPr(sp.getCTP().getPPr());
				for (int j = 0; j < sp.getRuns().size(); j++) {
					XWPFRun tr = tp.getRuns().get(j);
					tr.getCTR().setRPr(sp.getRuns().get(j).getCTR().getRPr());
					String runText = sp.getRuns().get(j).getText(0);
					if (runText != null) {
						tr.setText(runText, 0);
					}
				}
			}
			recv.add(tp);
		}
		else if (et == BodyElementType.TABLE) {
			XWPFTable srcTab = (XWPFTable) src;
			normalizeTableWidth(srcTab);
			XWPFTable targetTab = doc.createTable();
			copyTable(targetTab, srcTab);
			normalizeTableWidth(targetTab);
			recv.add(targetTab);
		}
	}

	/**
	 * Does nothing when the dataset has no key. The size comes from the width and height
	 * attributes, in points, when both are given. Otherwise it is a quarter of the image's pixel
	 * size; for example, an 800x600 image becomes 200x150 points, converted to EMU. The image is
	 * always inserted as PNG under the dataset name.
	 */
	private void insertImage(List<ReportDataset> sets, ReportDataset ds, XWPFParagraph paragraph, Map<String, String> attrs) throws GenericException {

		if(ds.key == null || (ds.key != null && ds.key.isEmpty()) )  return ;

		try {
			int chartWidth = 100, chartHeight = 100 ;
			if(attrs.containsKey("width") && attrs.containsKey("height")) {
				chartWidth = com.quatalor.utility.CommonUtil.parseIntOrMinusOne(attrs.get("width")) ;
				chartHeight = com.quatalor.utility.CommonUtil.parseIntOrMinusOne(attrs.get("height")) ;
			}
			else {
				InputStream imgin = new ByteArrayInputStream(ds.imageData) ;
				BufferedImage readImage = ImageIO.read(imgin);
				chartWidth = readImage.getWidth()/4;
				chartHeight = readImage.getHeight()/4;
				imgin.close() ;
				imgin = null ;
			}

			InputStream imgin = new ByteArrayInputStream(ds.imageData) ;
			XWPFRun r  = paragraph.createRun() ;
			r.addPicture(imgin, Document.PICTURE_TYPE_PNG, ds.name, Units.toEMU(chartWidth), Units.toEMU(chartHeight)) ;

			imgin.close() ;
			imgin = null ;
		} catch (Exception e) {
			throw new GenericException(e) ;
		}
	}


	/**
	 * values is the marker text, such as "SHEET_TABLE,style=Grid 1". The part before the first
	 * comma selects the action, and the rest becomes trimmed key=value attributes.
	 */
	private void handleDirective(XWPFDocument doc, XWPFParagraph paragraph, String values, List<ReportDataset> sets) throws GenericException {

		String directive_info = values;
		Map<String, String> attrs = new HashMap<String, String>();
		
		if (!values.isEmpty() && values.indexOf(",") > -1) {
			directive_info = values.substring(0, values.indexOf(","));
			String[] tarrs = values.substring(values.indexOf(",") + 1).split(",");
			for (int i = 0; i < tarrs.length; i++) {
				String avalstr = tarrs[i];
				if (avalstr.indexOf("=") > 0) {
					String key = avalstr.substring(0, avalstr.indexOf("="));
					String value = avalstr.substring(avalstr.indexOf("=") + 1);
					attrs.put(key.trim(), value.trim());
				}
			}
		}

		// Inserts a table filled from the first dataset at the paragraph's position and leaves the
		// paragraph with empty runs. The style attribute has its spaces removed before it is used
		// as the table style id.
		if (directive_info.equals("SHEET_TABLE")) {
			
			clearRuns(paragraph);
			XWPFRun r  = paragraph.createRun() ;
			r.setText("") ;

			ReportDataset ds = sets.get(0) ;
			if(ds != null) {
				XWPFTable tbl = doc.insertNewTbl(paragraph.getCTP().newCursor());
				normalizeTableWidth(tbl);
				tbl.setWidthType(TableWidthType.AUTO);
				if(attrs.containsKey("style")) {
					String styleName = com.quatalor.utility.CommonUtil.regexReplace(attrs.get("style"), " ", "") ;
					tbl.setStyleID(styleName) ;
				}
				fillTable(sets, ds, tbl);
			}

			r  = paragraph.createRun() ;
			r.setText("") ;

		} else if(directive_info.startsWith("CHART_") ) {

			int sheetIndex = 0 ;
			String idxstr = directive_info.substring(directive_info.indexOf("_")+1) ;
			if(idxstr != null && !idxstr.isEmpty() ) {
				sheetIndex = com.quatalor.utility.CommonUtil.parseIntOrMinusOne(idxstr) ;
			}

			clearRuns(paragraph);
			insertImage(sets, sets.get(sheetIndex), paragraph, attrs);
		} else {	
			// Any other name is read as a property of the first dataset. The value goes into the
			// first run, keeping that run's formatting, and the other runs are removed. An unknown
			// name clears the paragraph.
			if(sets.get(0).properties.containsKey(directive_info)) {
				String val = sets.get(0).properties.get(directive_info) ;
				XWPFRun r = paragraph.getRuns().get(0);
				r.setText(val,0);
				for (int i = paragraph.getRuns().size() - 1; i > 0; i--) {
					paragraph.removeRun(i);
				}
			}
			else{
				clearRuns(paragraph);
			}
		}

	}

	/**
	 * Copies table properties and grid, then every row, cell and cell content, recursing into
	 * nested tables. The target keeps the row from createTable while the copy is built and drops
	 * it at the end.
	 */
	private static void copyTable(XWPFTable targetTable, XWPFTable sourceTable) {
		targetTable.getCTTbl().setTblPr(sourceTable.getCTTbl().getTblPr());
		targetTable.getCTTbl().setTblGrid(sourceTable.getCTTbl().getTblGrid());
		for (int r = 0; r < sourceTable.getRows().size(); r++) {
			XWPFTableRow targetRow = targetTable.createRow();
			XWPFTableRow sourceRow = sourceTable.getRows().get(r);
			targetRow.getCtRow().setTrPr(sourceRow.getCtRow().getTrPr());

			for (int c = 0; c < sourceRow.getTableCells().size(); c++) {
				XWPFTableCell targetCell;
				// Cell 0 reuses the cell the new row already has, and further cells are appended.
				if (c == 0) {
					targetCell = targetRow.getTableCells().get(0);
				} else {
					targetCell = targetRow.createCell();
				}
				XWPFTableCell sourceCell = sourceRow.getTableCells().get(c);
				normalizeCellWidth(sourceCell);
				targetCell.getCTTc().setTcPr(sourceCell.getCTTc().getTcPr());

				XmlCursor cursor = targetCell.getParagraphArray(0).getCTP().newCursor();

				for (int i = 0; i < sourceCell.getBodyElements().size(); i++) {

					IBodyElement elem = sourceCell.getBodyElements().get(i);
					if (elem instanceof XWPFParagraph) {
						XWPFParagraph targetPar = targetCell.insertNewParagraph(cursor);
						cursor.toNextToken();
						XWPFParagraph par = (XWPFParagraph) elem;

						copyParagraph(targetPar, par);
					} else if (elem instanceof XWPFTable) {
						XWPFTable targetTab = targetCell.insertNewTbl(cursor);
						XWPFTable table = (XWPFTable) elem;
						copyTable(targetTab, table);
						cursor.toNextToken();
						normalizeTableWidth(table);
						normalizeTableWidth(targetTab);
					}
				}

				// The cell's initial paragraph ends up after the inserted content and is removed
				// here.
				targetCell.removeParagraph(targetCell.getParagraphs().size() - 1);
			}
		}

		// drop the initial row created by createTable()
		targetTable.removeRow(0);
	}

	/**
	 * Copies paragraph properties and, for each run, its properties and the text at position 0.
	 * Other run content, such as pictures, is not copied. Returns without changes when either
	 * paragraph has no underlying element.
	 */
	public static void copyParagraph(XWPFParagraph targetPar, XWPFParagraph sourcePar) {
		if (targetPar.getCTP() == null || sourcePar.getCTP() == null) {
			return;
		}
		targetPar.getCTP().setPPr(sourcePar.getCTP().getPPr());
		for (int j = 0; j < sourcePar.getRuns().size(); j++) {
			XWPFRun sourceRun = sourcePar.getRuns().get(j);
			XWPFRun targetRun = targetPar.createRun();
			targetRun.getCTR().setRPr(sourceRun.getCTR().getRPr());
			targetRun.setText(sourceRun.getText(0));
		}
	}

	/**
	 * Reuses the target's run properties when present or adds new ones, then overwrites them with
	 * the source's. Only the text at position 0 is copied.
	 */
	public static void copyRun(XWPFRun targetRun, XWPFRun sourceRun) {
		CTRPr pr = targetRun.getCTR().isSetRPr() ? targetRun.getCTR().getRPr() : targetRun.getCTR().addNewRPr();
		pr.set(sourceRun.getCTR().getRPr());
		targetRun.setText(sourceRun.getText(0));
	}

	/**
	 * Writes the header rows, then the data rows, starting at the table's existing row 0. Only the
	 * very first row reuses that row and grows it cell by cell. Every later row comes from
	 * createRow. Table row indexes therefore match the concatenated header and data lists passed
	 * to applyMerges.
	 */
	private void fillTable(List<ReportDataset> sets, ReportDataset ds, XWPFTable table) {
		XWPFTableRow row;
		XWPFTableCell cell;

		Map<String, CellStyleInfo> styleInfoMap = ds.getStyleMap();
		List<List<ReportCell>> rows = ds.getGridCells();
		int index = 1;
		for (int i = 0; i < rows.size(); i++) {
			ReportCell rc;
			CellStyleInfo style = null;
			if (index == 1) {
				row = table.getRow(0);
			} else {
				row = table.createRow();
			}
			List<ReportCell> reportcells = rows.get(i);
			for (int j = 0; j < reportcells.size(); j++) {
				rc = reportcells.get(j);
				style = null;
				if (rc.styleName != null && styleInfoMap.containsKey(rc.styleName))
					style = styleInfoMap.get(rc.styleName);
				String value = (rc.displayText != null && !rc.displayText.isEmpty()) ? rc.displayText : rc.getRawText();
				// rows added by createRow() already carry cells; only the first row grows cell by cell
				if (index == 0 || (index == 1 && j == 0)) {
					cell = row.getCell(j);
				} else {
					cell = row.addNewTableCell();
					cell.setWidthType(TableWidthType.AUTO);
				}
				writeCell(cell, style, value, rc);
			}
			index = 0;
		}
		rows = ds.getCells();
		for (int i = 0; i < rows.size(); i++) {
			ReportCell rc;
			String value;
			CellStyleInfo style = null;
			if (index == 1) {
				row = table.getRow(0);
			} else {
				row = table.createRow();
			}
			List<ReportCell> reportcells = rows.get(i);
			for (int j = 0; j < reportcells.size(); j++) {

				rc = reportcells.get(j);
				value = (rc.displayText != null && !rc.displayText.isEmpty()) ? rc.displayText : rc.getRawText();

				style = null;
				if (rc.styleName != null && styleInfoMap.containsKey(rc.styleName))
					style = styleInfoMap.get(rc.styleName);
				if (index == 0 || (index == 1 && j == 0)) {
					cell = row.getCell(j);
				} else {
					cell = row.addNewTableCell();
					cell.setWidthType(TableWidthType.AUTO);
				}
				writeCell(cell, style, value, rc);
			}
			index = 0;
		}

		// Every cell of the first row gets a width value of 2000 after normalizing, which sets the
		// type to auto if it was missing.
		if (table.getNumberOfRows() > 0) {
			XWPFTableRow r = table.getRow(0);
			int length = r.getTableCells().size();
			for (int i = 0; i < length; i++) {
				cell = r.getCell(i);
				normalizeCellWidth(cell);
				if (cell.getCTTc().getTcPr() == null) {
					cell.getCTTc().addNewTcPr();
				}
				if (cell.getCTTc().getTcPr().getTcW() == null) {
					cell.getCTTc().getTcPr().addNewTcW();
				}
				cell.getCTTc().getTcPr().getTcW().setW(BigInteger.valueOf(2000));
			}
		}

		List<List<ReportCell>> list = new ArrayList<List<ReportCell>>();
		list.addAll(ds.getGridCells());
		list.addAll(ds.getCells());
		applyMerges(table, list);
	}

	/**
	 * Ensures the cell has width properties: the type defaults to auto, a missing width becomes
	 * 300, and a width below 1 becomes 100. For example, an explicit width of 0 ends up as 100.
	 */
	private static void normalizeCellWidth(XWPFTableCell cell) {
		CTTc ctTc = cell.getCTTc();
		CTTcPr tcPr = ctTc.getTcPr();
		if (tcPr == null) {
			tcPr = ctTc.addNewTcPr();
		}
		CTTblWidth tcW = tcPr.getTcW();
		if (tcW == null) {
			tcW = tcPr.addNewTcW();
			tcPr.setTcW(tcW);
		}
		if (tcW.getType() == null) {
			tcW.setType(STTblWidth.AUTO);
		}
		if (tcW.getW() == null) {
			tcW.setW(BigInteger.valueOf(300));
		}
		if (tcW.getW() instanceof BigInteger) {
			BigInteger no = (BigInteger) tcW.getW();
			if (no.doubleValue() < 1) {
				tcW.setW(BigInteger.valueOf(100));
			}
		}
		ctTc.setTcPr(tcPr);
	}

	/**
	 * A table without a width type is set to pct 5000, which in the OOXML pct unit of fiftieths of
	 * a percent means full width. If the type was already present but the width reads 0, the width
	 * becomes 2000. A missing grid element is added.
	 */
	private static void normalizeTableWidth(XWPFTable table) {
		CTTbl ctTbl = table.getCTTbl();
		CTTblPr tblPr = ctTbl.getTblPr();
		CTTblWidth tblW = tblPr.getTblW();
		if (tblW == null) {
			tblW = tblPr.addNewTblW();
		}
		if (tblW.getType() == null) {
			tblW.setType(STTblWidth.PCT);
			tblW.setW(BigInteger.valueOf(5000));
			tblPr.setTblW(tblW);
		}
		ctTbl.setTblPr(tblPr);
		CTTblGrid tblGrid = ctTbl.getTblGrid();
		if (table.getWidth() == 0) {
			table.setWidth(2000);
		}
		if (tblGrid == null) {
			ctTbl.addNewTblGrid();
		}
	}

	/**
	 * rows[i][j] must correspond to table row i, cell j. A start flag takes precedence over a
	 * continue flag on the same axis. Vertical and horizontal merges are set independently, so one
	 * cell can carry both.
	 */
	private void applyMerges(XWPFTable table, List<List<ReportCell>> rows) {
		for (int i = 0; i < rows.size(); i++) {
			for (int j = 0; j < rows.get(i).size(); j++) {
				int state = rows.get(i).get(j).spanFlags;
				if (state == CellSpan.NONE) {
					continue;
				}

				XWPFTableCell cell = table.getRow(i).getCell(j);
				normalizeCellWidth(cell);
				if ((state & CellSpan.VMERGE_START) != 0) {
					if (cell.getCTTc().getTcPr() == null) {
						cell.getCTTc().addNewTcPr();
					}
					CTVMerge merge = CTVMerge.Factory.newInstance();
					merge.setVal(STMerge.RESTART);
					cell.getCTTc().getTcPr().setVMerge(merge);
				}
				else if ((state & CellSpan.VMERGE_CONTINUE) != 0) {
					if (cell.getCTTc().getTcPr() == null) {
						cell.getCTTc().addNewTcPr();
					}
					CTVMerge merge = CTVMerge.Factory.newInstance();
					merge.setVal(STMerge.CONTINUE);
					cell.getCTTc().getTcPr().setVMerge(merge);
				}

				if ((state & CellSpan.HMERGE_START) != 0) {
					if (cell.getCTTc().getTcPr() == null) {
						cell.getCTTc().addNewTcPr();
					}
					CTHMerge merge = CTHMerge.Factory.newInstance();
					merge.setVal(STMerge.RESTART);
					cell.getCTTc().getTcPr().setHMerge(merge);
				}
				else if ((state & CellSpan.HMERGE_CONTINUE) != 0) {
					if (cell.getCTTc().getTcPr() == null) {
						cell.getCTTc().addNewTcPr();
					}
					CTHMerge merge = CTHMerge.Factory.newInstance();
					merge.setVal(STMerge.CONTINUE);
					cell.getCTTc().getTcPr().setHMerge(merge);
				}
				normalizeCellWidth(cell);
			}
		}
	}

	/**
	 * Appends a new, non-bold run to the cell's first paragraph, or to a new paragraph if the cell
	 * has none. Alignment 1 to 9 is a 3x3 grid: (a-1)%3 picks left, center or right, and (a-1)/3
	 * picks top, center or bottom. For example, 6 gives right and center. Other values, or a null
	 * style, leave alignment unchanged.
	 */
	private void writeCell(XWPFTableCell cell, CellStyleInfo style, String value, ReportCell rc) {
		XWPFParagraph paragraph;
		if (!cell.getParagraphs().isEmpty()) {
			paragraph = cell.getParagraphs().get(0);
		} else {
			paragraph = cell.addParagraph();
		}
		XWPFRun r  = paragraph.createRun();
		r.setBold(false);
		if (style != null) {
			switch (style.alignment) {
			case 1:
			case 4:
			case 7:
				paragraph.setAlignment(ParagraphAlignment.LEFT);
				break;
			case 2:
			case 5:
			case 8:
				paragraph.setAlignment(ParagraphAlignment.CENTER);
				break;
			case 3:
			case 6:
			case 9:
				paragraph.setAlignment(ParagraphAlignment.RIGHT);
				break;
			}

			switch (style.alignment) {
			case 1:
			case 2:
			case 3:
				paragraph.setVerticalAlignment(TextAlignment.TOP);
				break;
			case 4:
			case 5:
			case 6:
				paragraph.setVerticalAlignment(TextAlignment.CENTER);
				break;
			case 7:
			case 8:
			case 9:
				paragraph.setVerticalAlignment(TextAlignment.BOTTOM);
				break;
			}
		}

		r.setText(value);
		normalizeCellWidth(cell);
	}
	
	/**
	 * Removes run 0 repeatedly, because removing by increasing index would skip runs as the list
	 * shifts.
	 */
	private void clearRuns(XWPFParagraph paragraph) {
		int size = paragraph.getRuns().size();
		for (int i = 0; i < size; i++) {
			paragraph.removeRun(0);
		}
	}
}
