package com.quatalor.report.export;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quatalor.TestServer;
import com.quatalor.authorization.UserSession;
import com.quatalor.model.ActionRequest;
import com.quatalor.model.ActionResult;
import com.quatalor.model.LayoutItem;
import com.quatalor.model.ReportDefinition;
import com.quatalor.rpc.igcServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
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
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Action 20 (print): a report's layout exported to a file, read back from the export folder. */
class ReportExporter2Test {

	@TempDir
	static Path home;
	static igcServer server;
	static UserSession session;

	@BeforeAll
	static void start() throws Exception {
		server = TestServer.start(home, "export");
		TestServer.install(server, "Adm1n@Pwd!");
		session = TestServer.login(server, "Adm1n@Pwd!");
		server.createTemporary();
	}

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
		ActionRequest request = new ActionRequest();
		request.params = new HashMap<>(params);
		request.params.put("type", type);
		request.params.put("uid", "report-1");
		request.params.put("filename", "Sales report");
		request.payload = def;
		ActionResult result = new ReportExporter2(server, session, "127.0.0.1", null, request, false, null, false).execute();
		String url = (String) ((Map<?, ?>) result.data).get("downloadurl");
		return new File(server.paths.getExportFolder() + url);
	}

	@Test
	void excelWritesTheLabelsAndRecordsTheExport() throws Exception {
		File file = export("EXCEL", layout(item("label", "Revenue 2024", 0, 0)), new HashMap<>());
		try (XSSFWorkbook book = new XSSFWorkbook(file)) {
			assertEquals("Revenue 2024", book.getSheetAt(0).getRow(0).getCell(0).getStringCellValue());
		}
		try (Connection conn = server.connectionManager.getConnection(igcServer.BASE_DB_KEY);
				PreparedStatement ps = conn.prepareStatement("SELECT lname, fext, mid FROM igclexp WHERE luid=?")) {
			ps.setString(1, file.getName());
			try (ResultSet rs = ps.executeQuery()) {
				rs.next();
				assertEquals("Sales_report", rs.getString(1));
				assertEquals("XLSX", rs.getString(2));
				assertEquals("report-1", rs.getString(3));
			}
		}
	}

	@Test
	void xlsIsWrittenWhenTheSettingAsksForIt() throws Exception {
		server.environment.setValue("excel_output", "type", "xls");
		try {
			File file = export("EXCEL", layout(item("label", "Costs", 0, 0)), new HashMap<>());
			try (HSSFWorkbook book = new HSSFWorkbook(new FileInputStream(file))) {
				assertEquals("Costs", book.getSheetAt(0).getRow(0).getCell(0).getStringCellValue());
			}
		} finally {
			server.environment.setValue("excel_output", "type", "xlsx");
		}
	}

	@Test
	void pdfDrawsTheLabelText() throws Exception {
		File file = export("PDF", layout(item("label", "Quarterly margin", 10, 10)), new HashMap<>());
		PdfReader reader = new PdfReader(file.getPath());
		assertTrue(new PdfTextExtractor(reader).getTextFromPage(1).contains("Quarterly margin"));
		reader.close();
	}

	@Test
	void htmlWritesTheLabelIntoThePage() throws Exception {
		File file = export("HTML", layout(item("label", "Head count", 0, 0)), new HashMap<>());
		String html = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		assertTrue(html.startsWith("<html>") && html.contains("<span>Head count</span>"), html);
	}

	@Test
	void pngIsTheChartsImage() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		javax.imageio.ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", png);
		LayoutItem chart = item("chart", null, 0, 0);
		chart.imageFormat = "png";
		chart.setContent("data:image/png;base64," + Base64.getEncoder().encodeToString(png.toByteArray()));
		File file = export("PNG", layout(chart), new HashMap<>());
		assertArrayEquals(png.toByteArray(), Files.readAllBytes(file.toPath()));
	}
}
