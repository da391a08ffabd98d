/*
 * Builds report tables with ResultTableBuilder from a hand-made grid, without a server. tables
 * puts a header row and one row per region and score into a GridResult, wraps it in a DataSource2,
 * and sets up a plan with region on the rows, score on the columns and the requested analyses in
 * order. The tests read the returned tables by position in that same order. The first test checks
 * descriptive, frequency, ANOVA and capability results on twelve scores, and the second the counts
 * of a text column.
 */
package com.quatalor.analysis.report;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.quatalor.model.AnalysisPlan;
import com.quatalor.model.AnalysisRequest;
import com.quatalor.model.DataSource2;
import com.quatalor.model.FieldLinkRecord;
import com.quatalor.model.GridResult;
import com.quatalor.model.ReportTable;
import com.quatalor.model.ResultRow;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The analysis result tables of a grid of a dozen scores over three regions. */
class ResultTableBuilderTest {

	private static ResultRow row(String region, String score, int kind) {
		ResultRow row = new ResultRow();
		row.rawValues = new String[] { region, score };
		row.displayValues = new String[2];
		row.kinds = new int[] { kind, kind == 1 ? 3 : 0 };
		row.indexes = new int[] { 0, 0 };
		return row;
	}

	private static FieldLinkRecord field(String uid) {
		FieldLinkRecord field = new FieldLinkRecord();
		field.uid = uid;
		return field;
	}

	private static AnalysisRequest request(String method, String... fieldIds) {
		AnalysisRequest request = new AnalysisRequest();
		request.method = method;
		request.fieldIds = List.of(fieldIds);
		return request;
	}

	/** the tables the options build over a grid of the rows' region and score, under a header row */
	private static List<ReportTable> tables(List<String[]> rows, AnalysisRequest... options) {
		GridResult grid = new GridResult();
		grid.getTableData().add(row("Region", "Score", 1));
		for (String[] r : rows)
			grid.getTableData().add(row(r[0], r[1], 0));
		// One fixed column (region) and one fixed row (the header) leave the scores as the data
		// area; rowCount includes the header, so twelve scores give 13.
		grid.columnCount = 2;
		grid.fixedColumnCount = 1;
		grid.rowCount = rows.size() + 1;
		grid.fixedRowCount = 1;
		DataSource2 data = new DataSource2();
		data.results().add(grid);
		AnalysisPlan plan = new AnalysisPlan();
		plan.setRows(List.of(field("region")));
		plan.setCols(List.of(field("score")));
		plan.setAnalOptions(List.of(options));
		return new ResultTableBuilder(plan, data).buildTables().tables;
	}

	@Test
	void buildsDescriptiveFrequencyAnovaAndCapabilityTables() {
		List<String[]> rows = new ArrayList<>();
		String[] regions = { "A", "B", "C" };
		// Worked numbers: group sums are 10, 14 and 30, 54 in all; squared deviations from 4.5 add
		// up to 71; sorted, the sixth and seventh values are both 4; group means 2.5, 3.5 and 7.5
		// give 4×(4+1+9) = 56 between groups, and 5 per group gives 15 within.
		int[][] scores = { { 1, 2, 3, 4 }, { 2, 3, 4, 5 }, { 6, 7, 8, 9 } };
		for (int r = 0; r < 3; r++)
			for (int s : scores[r])
				rows.add(new String[] { regions[r], Integer.toString(s) });

		List<ReportTable> tables = tables(rows, request("descriptive"), request("frequencies", "score"), request("anova"),
				request("proc_cap_index"));

		// 12 scores: mean 54/12, sum of squares 71 over 11 degrees of freedom, median 4
		List<List<com.quatalor.model.TableCell>> stats = tables.get(0).dataRows;
		assertEquals("Score", tables.get(0).headerRows.get(0).get(1).text);
		// Row 0 holds the count, row 1 the mean and row 2 the sample variance, 71/11.
		assertEquals(12, stats.get(0).get(1).numericValue);
		assertEquals(4.5, stats.get(1).get(1).numericValue, 1e-9);
		assertEquals(71.0 / 11, stats.get(2).get(1).numericValue, 1e-9);
		assertEquals(8, stats.get(8).get(1).numericValue);
		assertEquals(4, stats.get(10).get(1).numericValue);
		// nine distinct values in twelve
		List<List<com.quatalor.model.TableCell>> freq = tables.get(1).dataRows;
		assertEquals("9", freq.get(1).get(1).text);
		assertEquals("12", freq.get(2).get(1).text);
		// between groups 56 on 2 df, within 15 on 9 df: F = 28 / (15/9) = 16.8
		List<com.quatalor.model.TableCell> anova = tables.get(2).dataRows.get(1);
		assertEquals("2", anova.get(1).displayValue);
		assertEquals("56.0000", anova.get(2).displayValue);
		assertEquals("28.0000", anova.get(3).displayValue);
		assertEquals("16.8000", anova.get(4).displayValue);
		// limits at mean +- 3 sigma: cp = cpk = 1
		List<List<com.quatalor.model.TableCell>> capability = tables.get(3).dataRows;
		assertEquals("cp", capability.get(4).get(0).text);
		// cp = (upper − lower) / (6 sigma) = 6 sigma / 6 sigma = 1, and with the mean exactly
		// centred cpk = 3 sigma / 3 sigma = 1 as well.
		assertEquals(1.0, capability.get(4).get(2).numericValue, 1e-9);
		assertEquals(1.0, capability.get(7).get(2).numericValue, 1e-9);
	}

	@Test
	void countsTheTextValuesOfAColumn() {
		List<String[]> rows = new ArrayList<>();
		// A occurs three times and B and C once each, five values in all.
		for (String region : new String[] { "A", "B", "A", "C", "A" })
			rows.add(new String[] { region, "1" });

		List<List<com.quatalor.model.TableCell>> freq = tables(rows, request("frequencies", "region")).get(0).dataRows;
		assertEquals("3", freq.get(1).get(1).text);
		assertEquals("5", freq.get(2).get(1).text);
		// List.equals compares elements with equals, so the counts must be Long values; Integers
		// 3, 1, 1 would not match.
		assertEquals(List.of(3L, 1L, 1L), freq.get(3).get(1).microchart.get("data"));
	}
}
