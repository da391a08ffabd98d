/*
 * Exports report layouts through ReportExporter2 in each output type and reads the written files
 * back from the export folder with POI, the PDF text extractor or plain bytes. One server and
 * admin session are built once and shared by every test, so any setting a test changes is put back
 * and each job id is used only once. Most tests go through run, which fills in the type, report
 * uid and file name, and export, which turns the download url into a file. Grid exports first
 * register a finished job whose output holds a GridResult; a layout's reportKey or the
 * instanceload option then names that job by id.
 */
package com.quatalor.report.export;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quatalor.TestServer;
import com.quatalor.authorization.UserSession;
import com.quatalor.model.ActionRequest;
import com.quatalor.model.ActionResult;
import com.quatalor.igc.meta.Handler;
import com.quatalor.model.ColumnHeader;
import com.quatalor.model.DataSource2;
import com.quatalor.model.GridResult;
import com.quatalor.model.ItemSource;
import com.quatalor.model.ReportContext;
import com.quatalor.model.ResultRow;
import com.quatalor.model.LayoutItem;
import com.quatalor.model.ReportDefinition;
import com.quatalor.model.SectionTree;
import com.quatalor.rpc.igcServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Action 20 (print): a report's layout exported to a file, read back from the export folder. */
class ReportExporter2Test {

	/**
	 * The field is static so that BeforeAll can use it, and this one folder holds the installed
	 * server for the whole class.
	 */
	@TempDir
	static Path home;
	static igcServer server;
	static UserSession session;

	@BeforeAll
	static void start() throws Exception {
		server = TestServer.installed(home, "export");
		session = TestServer.login(server, "Adm1n@Pwd!");
		server.createTemporary();
	}

	/**
	 * Gives a layout item of the given type, text and position, always 200 wide and 40 high.
	 */
	static LayoutItem item(String type, String text, float left, float top) {
		LayoutItem item = new LayoutItem();
		item.type = type;
		item.text = text;
		item.left = left;
		item.top = top;
		item.width = 200;
		item.height = 40;
		return item;
	}

	static ReportDefinition layout(LayoutItem... items) {
		ReportDefinition def = new ReportDefinition();
		def.items = new ArrayList<>(java.util.Arrays.asList(items));
		return def;
	}

	/** runs the export as the dispatcher's case 20 creates it and gives the file it wrote */
	static File export(String type, ReportDefinition def, Map<String, String> params) throws Exception {
		// The data of the result holds the download url, relative to the export folder.
		String url = (String) ((Map<?, ?>) run(type, def, params).data).get("downloadurl");
		return new File(server.paths.getExportFolder() + url);
	}

	/**
	 * Copies params before adding the type, uid and file name, so the caller's map is left as it
	 * was and these three keys override any of the same name.
	 */
	static ActionResult run(String type, ReportDefinition def, Map<String, String> params) throws Exception {
		ActionRequest request = new ActionRequest();
		request.params = new HashMap<>(params);
		request.params.put("type", type);
		request.params.put("uid", "report-1");
		request.params.put("filename", "Sales report");
		request.payload = def;
		return new ReportExporter2(server, session, "127.0.0.1", null, request, false, null, false).execute();
	}

	@Test
	void excelWritesTheLabelsAndRecordsTheExport() throws Exception {
		// A single label at 0,0 lands in cell A1 of the first sheet.
		File file = export("EXCEL", layout(item("label", "Revenue 2024", 0, 0)), new HashMap<>());
		try (XSSFWorkbook book = new XSSFWorkbook(file)) {
			assertEquals("Revenue 2024", book.getSheetAt(0).getRow(0).getCell(0).getStringCellValue());
		}
		// a tab each on its sheet, long tab names that begin alike cut to names of their own
		ReportDefinition tabs = layout();
		tabs.sectionGroups = new ArrayList<>();
		for (String year : new String[] { "2024", "2025" }) {
			SectionTree tab = new SectionTree();
			// Both names are longer than the 31 characters Excel allows for a sheet name, and they
			// share their first 31, so cutting alone would give two equal names.
			tab.name = "Quarterly revenue by region and product " + year;
			tab.items = new ArrayList<>(java.util.Arrays.asList(item("label", "Revenue " + year, 0, 0)));
			tabs.sectionGroups.add(tab);
		}
		try (XSSFWorkbook book = new XSSFWorkbook(export("EXCEL", tabs, new HashMap<>()))) {
			// Each tab's items go to a sheet of their own, so the 2025 label is on the second
			// sheet.
			assertEquals("Revenue 2025", book.getSheetAt(1).getRow(0).getCell(0).getStringCellValue());
		}
		try (Connection conn = server.connectionManager.getConnection(igcServer.BASE_DB_KEY);
				PreparedStatement ps = conn.prepareStatement("SELECT lname, fext, mid FROM igclexp WHERE luid=?")) {
			ps.setString(1, file.getName());
			try (ResultSet rs = ps.executeQuery()) {
				rs.next();
				// The export is found in igclexp by the file's name as luid. Its stored name has
				// the space turned into an underscore, the type is stored as XLSX, and mid holds
				// the report uid.
				assertEquals("Sales_report", rs.getString(1));
				assertEquals("XLSX", rs.getString(2));
				assertEquals("report-1", rs.getString(3));
			}
		}
	}

	@Test
	void xlsIsWrittenWhenTheSettingAsksForIt() throws Exception {
		// The excel_output setting switches EXCEL exports to the older binary format, which
		// HSSFWorkbook reads.
		server.environment.setValue("excel_output", "type", "xls");
		try {
			File file = export("EXCEL", layout(item("label", "Costs", 0, 0)), new HashMap<>());
			try (HSSFWorkbook book = new HSSFWorkbook(new FileInputStream(file))) {
				assertEquals("Costs", book.getSheetAt(0).getRow(0).getCell(0).getStringCellValue());
			}
		} finally {
			// The setting is put back in finally because the server is shared and later EXCEL
			// exports expect xlsx.
			server.environment.setValue("excel_output", "type", "xlsx");
		}
	}

	@Test
	void pdfDrawsTheLabelText() throws Exception {
		// The label placed at 10,10 is drawn as text on page 1.
		File file = export("PDF", layout(item("label", "Quarterly margin", 10, 10)), new HashMap<>());
		PdfReader reader = new PdfReader(file.getPath());
		assertTrue(new PdfTextExtractor(reader).getTextFromPage(1).contains("Quarterly margin"));
		reader.close();
	}

	@Test
	void htmlWritesTheLabelIntoThePage() throws Exception {
		File file = export("HTML", layout(item("label", "Head count", 0, 0)), new HashMap<>());
		String html = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		// The page starts with <html>, and the label sits inside a span.
		assertTrue(html.startsWith("<html>") && html.contains("<span>Head count</span>"), html);
	}

	@Test
	void chartIsWrittenAsItsPngOrSvgImage() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A 4 by 3 PNG becomes the chart's content as a base64 data URL.
		javax.imageio.ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", png);
		LayoutItem chart = item("chart", null, 0, 0);
		chart.imageFormat = "png";
		chart.setContent("data:image/png;base64," + Base64.getEncoder().encodeToString(png.toByteArray()));
		File file = export("PNG", layout(chart), new HashMap<>());
		// The PNG output is the decoded data URL byte for byte, not a redrawn image.
		assertArrayEquals(png.toByteArray(), Files.readAllBytes(file.toPath()));

		String svg = "<svg xmlns='http://www.w3.org/2000/svg' width='4' height='3'/>";
		chart.imageFormat = "svg";
		chart.setContent("data:image/svg+xml;base64," + Base64.getEncoder().encodeToString(svg.getBytes(StandardCharsets.UTF_8)));
		// For SVG the decoded text is written out unchanged.
		file = export("SVG", layout(chart), new HashMap<>());
		assertEquals(svg, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));

		// an image that does not decode fails the export
		chart.imageFormat = "png";
		// run is called directly here because a failed export gives errorCode 900 and no download
		// url to open.
		chart.setContent("data:image/png;base64,A");
		assertEquals("900", run("PNG", layout(chart), new HashMap<>()).errorCode);
	}

	/** a layout whose parameter TITLE the templates show */
	static ReportDefinition titled(String title) {
		ReportDefinition def = layout();
		def.tree = new SectionTree();
		ColumnHeader param = new ColumnHeader();
		param.name = "TITLE";
		// This value is what #p(TITLE)# and #R{TITLE} are replaced with in the templates below.
		param.setValue(title);
		def.parameters = new ArrayList<>(java.util.Arrays.asList(param));
		return def;
	}

	/**
	 * Builds a map from strings given as key-value pairs.
	 */
	static Map<String, String> params(String... pairs) {
		Map<String, String> map = new HashMap<>();
		for (int i = 0; i < pairs.length; i += 2)
			map.put(pairs[i], pairs[i + 1]);
		return map;
	}

	@Test
	void docxTemplateIsFilledWithTheReport() throws Exception {
		// Office templates are read from the office folder under the template folder, so the
		// template is written there with POI before the export.
		File dir = new File(server.paths.getTemplateFolder() + "office");
		dir.mkdirs();
		try (XWPFDocument template = new XWPFDocument(); FileOutputStream out = new FileOutputStream(new File(dir, "letter.docx"))) {
			template.createParagraph().createRun().setText("Name: ${doc.report.name}");
			template.write(out);
		}
		// TMPL_T picks the template file by the tmplname parameter.
		File file = export("TMPL_T", layout(), params("tmplname", "letter.docx"));
		try (XWPFDocument doc = new XWPFDocument(new FileInputStream(file))) {
			assertEquals("Name: report", doc.getParagraphs().get(0).getText());
		}
	}

	@Test
	void templateOutsideTheTemplateFolderIsRefused() throws Exception {
		ActionRequest request = new ActionRequest();
		// The name climbs two folders out of the template folder. The request is built without
		// run, so no uid or file name is added.
		request.params = params("type", "TMPL_T", "tmplname", "../../config/quatalor.properties");
		request.payload = layout();
		ActionResult result = new ReportExporter2(server, session, "127.0.0.1", null, request, false, null, false).execute();
		// The template is refused with errorCode 900 instead of being read.
		assertEquals("900", result.errorCode);
	}

	@Test
	void officeTemplatePlaceholdersTakeTheParameters() throws Exception {
		File dir = new File(server.paths.getTemplateFolder() + "office");
		dir.mkdirs();
		try (XSSFWorkbook template = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(new File(dir, "chart.xlsx"))) {
			template.createSheet("data").createRow(0).createCell(0).setCellValue("Plan #p(TITLE)#");
			template.write(out);
		}
		// TMPL_OC fills #p(TITLE)# cells from the layout's parameters, so "Plan #p(TITLE)#"
		// becomes "Plan FY25".
		File file = export("TMPL_OC", titled("FY25"), params("tmplname", "chart.xlsx"));
		try (XSSFWorkbook book = new XSSFWorkbook(file)) {
			assertEquals("Plan FY25", book.getSheetAt(0).getRow(0).getCell(0).getStringCellValue());
		}
	}

	@Test
	void jasperTemplateIsFilledAndExported() throws Exception {
		// Jasper sources are taken from the jasper folder under the work folder, not the template
		// folder. tmplpage names them without the .jrxml extension.
		File dir = new File(server.paths.getWorkFolder() + "jasper");
		dir.mkdirs();
		// whenNoDataType AllSectionsNoDetail prints the title band even when there are no data
		// rows, and the title text holds #R{TITLE}.
		Files.write(new File(dir, "budget.jrxml").toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<jasperReport xmlns=\"http://jasperreports.sourceforge.net/jasperreports\" name=\"budget\" pageWidth=\"595\""
				+ " pageHeight=\"842\" columnWidth=\"555\" leftMargin=\"20\" rightMargin=\"20\" topMargin=\"20\" bottomMargin=\"20\""
				+ " whenNoDataType=\"AllSectionsNoDetail\"><title><band height=\"40\"><staticText>"
				+ "<reportElement x=\"0\" y=\"0\" width=\"400\" height=\"30\"/><text><![CDATA[Budget #R{TITLE}]]></text>"
				+ "</staticText></band></title></jasperReport>").getBytes(StandardCharsets.UTF_8));
		// jasper_filetype asks for an xlsx file, and the text of all its cells joined together
		// must be the filled title.
		File file = export("TMPL", titled("FY25"), params("tmplpage", "budget", "jasper_filetype", "xlsx"));
		try (XSSFWorkbook book = new XSSFWorkbook(file)) {
			StringBuilder text = new StringBuilder();
			book.getSheetAt(0).forEach(row -> row.forEach(cell -> text.append(cell.getStringCellValue())));
			assertEquals("Budget FY25", text.toString());
		}
	}

	/** the grid a run of the report left for its job, as the job's handler records it */
	static GridResult recordRun(String jobId) {
		// The grid has three columns and one fixed header row. The two adjacent "Sales" headers
		// are what the EXCEL export merges.
		GridResult grid = new GridResult();
		grid.columnCount = 3;
		grid.fixedRowCount = 1;
		String[][] cells = { { "Sales", "Sales", "Year" }, { "East", "10", "2024" }, { "West", "20", "2024" } };
		for (String[] values : cells) {
			ResultRow row = new ResultRow(3);
			row.displayValues = values;
			grid.getTableData().add(row);
		}
		// rowCount includes the header row, so it is three in all.
		grid.rowCount = cells.length;
		ReportContext run = new ReportContext();
		run.dataSource = new DataSource2();
		run.dataSource.getResults().add(grid);
		ActionResult output = new ActionResult();
		output.output = run;
		// The grid sits in the first result of a ReportContext's data source. That context is set
		// as the output of a finished Handler, which is put in the static igcServer.handlers map
		// under the job id, where the exporter looks it up.
		Handler job = new Handler(jobId, null, session);
		job.recordStatus(Handler.STATUS_FINISHED, output);
		igcServer.handlers.put(jobId, job);
		return grid;
	}

	@Test
	void excelWritesTheGridOfTheReportRunAndMergesEqualHeaders() throws Exception {
		recordRun("job-7");
		LayoutItem table = item("datagrid", null, 0, 0);
		table.itemSource = new ItemSource();
		table.itemSource.reportKey = "job-7";
		File file = export("EXCEL", layout(table), new HashMap<>());
		try (XSSFWorkbook book = new XSSFWorkbook(file)) {
			assertEquals("West", book.getSheetAt(0).getRow(2).getCell(0).getStringCellValue());
			assertEquals("20", book.getSheetAt(0).getRow(2).getCell(1).getStringCellValue());
			// The equal headers "Sales", "Sales" merge into A1:B1. The data rows follow below,
			// with West on the third row.
			assertEquals("A1:B1", book.getSheetAt(0).getMergedRegion(0).formatAsString());
		}

		// the header's other column hidden: no merge is left for it
		recordRun("job-10").getHiddenColumns().add(1);
		// With column 1 hidden, Year moves into the second header cell and only one Sales header
		// is left, so nothing is merged.
		table.itemSource.reportKey = "job-10";
		file = export("EXCEL", layout(table), new HashMap<>());
		try (XSSFWorkbook book = new XSSFWorkbook(file)) {
			assertEquals("Year", book.getSheetAt(0).getRow(0).getCell(1).getStringCellValue());
			assertEquals(0, book.getSheetAt(0).getNumMergedRegions());
		}
	}

	@Test
	void appCsvJoinsTheHeaderRowsIntoOneLine() throws Exception {
		// Two fixed rows turn the East row into a second header row.
		recordRun("job-9").fixedRowCount = 2;
		ActionRequest request = new ActionRequest();
		// appuse T selects the CSV form in which the header rows are joined per column with a
		// space.
		request.params = params("option", "instanceload", "jobid", "job-9", "appuse", "T");
		ActionResult result = new ReportExporter2(server, session, "127.0.0.1", null, request, false, null, false).execute();
		String url = (String) ((Map<?, ?>) result.output).get("downloadurl");
		String csv = new String(Files.readAllBytes(new File(server.paths.getExportFolder() + "/" + url).toPath()), StandardCharsets.UTF_8);
		// The file starts with a UTF-8 byte order mark and ends each line with CR LF. "Sales" and
		// "East" become "Sales East", and West stays the only data line.
		assertEquals("\uFEFFSales East,Sales 10,Year 2024\r\nWest,20,2024\r\n", csv);
	}

	@Test
	void instanceIsWrittenAsCsv() throws Exception {
		recordRun("job-8");
		ActionRequest request = new ActionRequest();
		// Without appuse, each header row stays a line of its own.
		request.params = params("option", "instanceload", "jobid", "job-8");
		ActionResult result = new ReportExporter2(server, session, "127.0.0.1", null, request, false, null, false).execute();
		// Here the download url is in output rather than data, and it is joined to the export
		// folder with a slash.
		String url = (String) ((Map<?, ?>) result.output).get("downloadurl");
		String csv = new String(Files.readAllBytes(new File(server.paths.getExportFolder() + "/" + url).toPath()), StandardCharsets.UTF_8);
		assertEquals("\uFEFFSales,Sales,Year\r\nEast,10,2024\r\nWest,20,2024\r\n", csv);
	}
}
