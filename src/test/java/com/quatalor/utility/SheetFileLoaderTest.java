/*
 * Writes small files into a temporary directory and reads each back through
 * SheetFileLoader.loadSheets, comparing the first sheet's rows as lists of strings. The files are
 * tab-separated text with a BOM and a comment line, an XLSX with a merged cell and a formula, an
 * XLS with a boolean, and a CSV whose last quote never closes.
 */
package com.quatalor.utility;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.quatalor.loader.data.sheet.Sheet2;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Sheet files read into rows: delimited text with a BOM, workbooks with a merged cell, numbers, a formula and a boolean. */
class SheetFileLoaderTest {

	@TempDir
	Path dir;

	@Test
	void loadsDelimitedTextAndWorkbooks() throws Exception {
		File txt = dir.resolve("people.txt").toFile();
		Files.write(txt.toPath(), (SheetFileLoader.BOM + "name\tcity\n# comment\n\"Kim, J\"\tSeoul\n\nLee\t'Busan'\n").getBytes(StandardCharsets.UTF_8));
		// The last argument is a regex for lines to skip. Here the "# comment" line goes, the
		// blank line is dropped too, the BOM does not reach the first cell, and both double and
		// single quotes are stripped.
		List<Sheet2> text = SheetFileLoader.loadSheets(txt, "TXT", 0, null, 0, false, 0, 0, "#.*");
		assertEquals(List.of(List.of("name", "city"), List.of("Kim, J", "Seoul"), List.of("Lee", "Busan")), text.get(0).rows);

		File xlsx = dir.resolve("sales.xlsx").toFile();
		try (XSSFWorkbook wb = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(xlsx)) {
			XSSFSheet sheet = wb.createSheet("Sales");
			XSSFRow header = sheet.createRow(0);
			header.createCell(0).setCellValue("region");
			header.createCell(1).setCellValue("amount");
			sheet.createRow(1).createCell(0).setCellValue("North");
			sheet.getRow(1).createCell(1).setCellValue(12.5);
			sheet.createRow(2).createCell(1).setCellFormula("B2*2");
			// The merge covers A2:A3, so the empty A3 is expected to read as "North", taken from
			// A2.
			sheet.addMergedRegion(new CellRangeAddress(1, 2, 0, 0));
			wb.write(out);
		}
		Sheet2 sales = SheetFileLoader.loadSheets(xlsx, "XLSX", 0, null, 0, false, 0, 0, null).get(0);
		assertEquals("Sales", sales.name);
		// Cells come back as text: 12.5 stays "12.5", and the formula B2*2 yields 25, written as
		// "25" with no ".0".
		assertEquals(List.of(List.of("region", "amount"), List.of("North", "12.5"), List.of("North", "25")), sales.rows);
		// Two columns give two type entries: 0 for the text column and 1 for the numeric one.
		assertEquals(List.of(0, 1), sales.columnTypes);

		File xls = dir.resolve("old.xls").toFile();
		try (HSSFWorkbook wb = new HSSFWorkbook(); FileOutputStream out = new FileOutputStream(xls)) {
			HSSFRow row = wb.createSheet("Old").createRow(0);
			row.createCell(0).setCellValue("total");
			row.createCell(1).setCellValue(true);
			wb.write(out);
		}
		// A boolean cell is read as the text "true".
		assertEquals(List.of(List.of("total", "true")), SheetFileLoader.loadSheets(xls, "XLS", 0, null, 0, false, 0, 0, null).get(0).rows);
	}

	@Test
	void unclosedQuoteInTheLastRecordKeepsTheRowsBefore() throws Exception {
		File csv = dir.resolve("open.csv").toFile();
		Files.write(csv.toPath(), "name,city\nKim,Seoul\nLee,\"Busan\n".getBytes(StandardCharsets.UTF_8));
		// The last record opens a quote that never closes; that record is left out and the rows
		// before it are kept.
		assertEquals(List.of(List.of("name", "city"), List.of("Kim", "Seoul")), SheetFileLoader.loadSheets(csv, "CSV", 0, null, 0, false, 0, 0, null).get(0).rows);
	}
}
