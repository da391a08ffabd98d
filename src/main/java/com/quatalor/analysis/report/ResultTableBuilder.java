/*
 * Turns the first grid result of a data source into report tables, one analysis request at a time,
 * in the order the plan lists them. buildTables walks the plan's requests and appends whatever
 * buildTablesFor returns for each. buildTablesFor splits the grid into fixed header rows, fixed
 * label columns and data cells, then branches on the request's method name to descriptive
 * statistics, frequency counts with histograms, one-way ANOVA, least-squares regression or process
 * capability. collectColumnValues turns data cells into per-column number lists, describe turns a
 * number array into a Summary, and computeCapability derives capability indices from such a
 * Summary. No state is kept between calls apart from the plan and data source set in the
 * constructor.
 */
package com.quatalor.analysis.report;

import com.quatalor.model.AnalysisPlan;
import com.quatalor.model.AnalysisRequest;
import com.quatalor.model.DataSource2;
import com.quatalor.model.FieldLinkRecord;
import com.quatalor.model.GridResult;
import com.quatalor.model.ReportTable;
import com.quatalor.model.ReportTables;
import com.quatalor.model.ResultRow;
import com.quatalor.model.TableCell;
import com.quatalor.utility.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.math3.stat.Frequency;
import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;
import org.apache.commons.math3.stat.inference.OneWayAnova;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResultTableBuilder {

	private static final Logger log = LoggerFactory.getLogger(ResultTableBuilder.class);

	/**
	 * Supplies the request list and the row and column field records that grid header cells point
	 * into.
	 */
	private final AnalysisPlan plan;
	/**
	 * Only its first result is read, and it is cast to GridResult.
	 */
	private final DataSource2 dataSource;

	public ResultTableBuilder(AnalysisPlan plan, DataSource2 dataSource) {
		this.plan = plan;
		this.dataSource = dataSource;
		this.checkFirstDataset();
	}

	private void checkFirstDataset() {
		GridResult result = null;
		if (dataSource != null && !dataSource.results().isEmpty()) {
			result = (GridResult) dataSource.results().get(0);
		}
		if (result != null) {
		}
	}

	/**
	 * Tables keep plan order, and within one request the order buildTablesFor made them. A null or
	 * empty option list yields an empty ReportTables, and a request whose method produces nothing
	 * adds no tables.
	 */
	public ReportTables buildTables() {
		List<AnalysisRequest> requests = this.plan.getAnalOptions();
		ReportTables tables = new ReportTables();
		if (requests != null && !requests.isEmpty()) {
			for (int i = 0, size = requests.size(); i < size; ++i) {
				AnalysisRequest request = requests.get(i);
				List<ReportTable> onerequestTables = this.buildTablesFor(request);
				if (onerequestTables.size() > 0) {
					for (int j = 0, count = onerequestTables.size(); j < count; ++j) {
						tables.tables.add(onerequestTables.get(j));
					}
				}
			}
		}
		return tables;
	}

	/**
	 * The first fixedRowCount rows hold column headers and the first fixedColumnCount columns hold
	 * row labels; the rest are data. For example, a 5 by 4 grid with 2 fixed rows and 1 fixed
	 * column gives 3 data rows and 3 data columns, starting at row 2 and column 1. An unrecognised
	 * method name returns an empty list.
	 */
	private List<ReportTable> buildTablesFor(AnalysisRequest request) {
		String method = request.method;
		List<ReportTable> tables = new ArrayList<ReportTable>();
		GridResult resultDataset = null;
		resultDataset = (GridResult) this.dataSource.results().get(0);
		int colCount = resultDataset.columnCount - resultDataset.fixedColumnCount;
		int startColPosition = resultDataset.fixedColumnCount;
		int rowCount = resultDataset.rowCount - resultDataset.fixedRowCount;
		int startRowPosition = resultDataset.fixedRowCount;

		List<ResultRow> dwTable = resultDataset.getTableData();
		// One table: a header row with a blank corner cell and one cell per data column, then one
		// row per statistic whose first cell names it and whose later cells hold that statistic
		// for each column in turn.
		if ("descriptive".equals(method)) {
			List<List<Double>> data = this.collectColumnValues(dwTable, rowCount, colCount, startRowPosition,
					startColPosition);
			// 기술통계
			ReportTable table = new ReportTable();
			List<TableCell> header = new ArrayList<TableCell>();
			table.headerRows.add(header);
			TableCell cell = new TableCell();
			cell.text = " ";
			cell.kind = "header";
			header.add(cell);
			for (int i = 0; i < colCount; ++i) {
				// header, 첫번째 컬럼값 출력, 나머지 통계수치 출력
				Summary summary = this.describe(ArrayUtils.toPrimitive(data.get(i).toArray(new Double[data.get(i).size()])));
				TableCell statName = new TableCell();
				statName.text = null;
				statName.kind = "header";
				header.add(statName);

				// The column label joins the values of every fixed header row with single spaces,
				// so 'Sales' above 'East' gives 'Sales East'.
				for (int l = 0; l < startRowPosition; ++l) {
					if (statName.text == null) {
						statName.text = dwTable.get(l).valueAt(i + startColPosition);
					} else {
						statName.text += " " + dwTable.get(l).valueAt(i + startColPosition);
					}
				}

				for (int j = 0, l = summary.statistics().size(); j < l; ++j) {
					List<TableCell> row = null;
					cell = null;
					Statistic st = summary.statistics().get(j);
					// Rows are created while the first column is filled and reused by index for
					// the others. This relies on describe returning the same statistics in the
					// same order for every column.
					if (i == 0) {
						// 첫열, header cell
						row = new ArrayList<TableCell>();
						table.dataRows.add(row);
						cell = new TableCell();
						cell.text = st.name();
						cell.kind = "header";
						row.add(cell);
					} else {
						row = table.dataRows.get(j);
					}

					cell = new TableCell();
					cell.kind = "data";
					cell.numericValue = st.numericValue();
					cell.displayValue = st.displayValue();
					row.add(cell);
				}
			}
			tables.add(table);

		} else if ("frequencies".equals(method)) {
			// 빈도
			List<String> tableHeader = new ArrayList<String>();
			// 선택한 컬럼 headers
			Set<String> initFields = new HashSet<String>();
			// columncheckdata gives quick membership tests in the counting loop, while
			// columnIndexes keeps the same indexes in ascending order. Position l in
			// columnIndexes, tableHeader and freqValues therefore refers to the same column.
			Set<Integer> columncheckdata = new HashSet<Integer>();
			List<Integer> columnIndexes = new ArrayList<Integer>();
			if (request.fieldIds != null) {
				for (int i = 0, size = request.fieldIds.size(); i < size; ++i) {
					initFields.add(request.fieldIds.get(i));
				}
			}

			int headerCount = 0;
			// Every column, fixed ones included, is checked. A header cell of kind 1 points into
			// the plan's row fields and one of kind 3 into its column fields. The column is
			// selected when any of its header cells names a field whose uid is in fieldIds;
			// indexes outside the field list are ignored.
			for (int i = 0; i < colCount + startColPosition; ++i) {
				// col iterate
				String labelTemp = "";
				boolean ninitial = false;
				for (int j = 0; j < startRowPosition; ++j) {
					// row iterate
					ResultRow rr = dwTable.get(j);
					// The display text is preferred for the label; the raw value is used only when
					// there is no display text.
					String headerText = rr.displayValues[i] == null ? rr.rawValues[i] : rr.displayValues[i];
					labelTemp = j == 0 ? headerText : labelTemp + " " + headerText;
					if (rr.kinds[i] == 1) {
						int r_index = rr.indexes[i];
						List<FieldLinkRecord> rowFields = this.plan.getRows();
						int rfcount = rowFields.size();

						if (r_index > -1 && rfcount > r_index) {
							FieldLinkRecord record = rowFields.get(r_index);
							if (initFields.contains(record.uid)) {
								ninitial = true;
								columncheckdata.add(i);
								if (!columnIndexes.contains(i)) {
									columnIndexes.add(i);
								}
							}
						}
					} else if (rr.kinds[i] == 3) {
						// col header
						int c_index = rr.indexes[i];
						List<FieldLinkRecord> colFields = this.plan.getCols();
						int cfcount = colFields.size();

						if (c_index > -1 && cfcount > c_index) {
							FieldLinkRecord record = colFields.get(c_index);
							if (initFields.contains(record.uid)) {
								ninitial = true;
								columncheckdata.add(i);
								if (!columnIndexes.contains(i)) {
									columnIndexes.add(i);
								}
							}
						}
					}
				}

				if (ninitial == true) {
					tableHeader.add(labelTemp);
					headerCount++;
				}

			}

			List<Frequency> freqValues = new ArrayList<Frequency>();
			for (int i = 0; i < headerCount; ++i) {
				freqValues.add(new Frequency());
			}

			// 2 marks a column that holds non-numeric values
			int[] onedatas = new int[headerCount];

			// numericIndex counts the selected columns met so far in this row, which maps column j
			// to its Frequency. Numeric and non-empty non-numeric text are both counted as
			// strings. Null or empty cells are not counted at all.
			for (int i = 0; i < rowCount; ++i) {
				// row iterate
				ResultRow rr = dwTable.get(i + startRowPosition);
				int numericIndex = 0;
				for (int j = 0; j < colCount + startColPosition; ++j) {
					if (columncheckdata.contains(j)) {
						String textValue = rr.rawValues[j];
						Frequency f = freqValues.get(numericIndex);
						double parsed = CommonUtil.parseDoubleOrNaN(textValue);
						if (!Double.isNaN(parsed)) {
							f.addValue(textValue);
						} else {
							if (textValue != null && !textValue.isEmpty()) {
								onedatas[numericIndex] = 2;
								f.addValue(textValue);
							}
						}
						numericIndex++;
					}
				}
			}

			ReportTable table = new ReportTable();
			// The layout is one section spanning a label column plus one column per selected
			// field, a header row of column labels, and rows for unique count, total count and a
			// histogram chart.
			table.addSection("Frequencies", headerCount + 1);

			List<TableCell> header = table.addHeaderRow("");
			for (int l = 0; l < headerCount; ++l) {
				table.setCell(header, l + 1, tableHeader.get(l));
			}
			List<TableCell> row = table.addHeaderRow("Unique Count");
			List<TableCell> rowCounts = table.addHeaderRow("Frequency Count");
			List<TableCell> histRow = table.addHeaderRow("Histogram");
			for (int l = 0; l < headerCount; ++l) {
				Frequency f1 = freqValues.get(l);
				int uniqueRecords = f1.getUniqueCount();
				table.setCell(row, l + 1, Integer.toString(uniqueRecords));
				table.setCell(rowCounts, l + 1, Long.toString(f1.getSumFreq()));

				// Maps the selected-column position back to its grid column so that the raw cells
				// can be read again.
				int actualColumnIndex = columnIndexes.get(l);

				TableCell histCell;
				List<String> names = new ArrayList<String>();
				List<Long> values = new ArrayList<Long>();
				// Zero means every non-empty cell in this column parsed as a number, so the
				// histogram below can bin all of them.
				if (onedatas[l] == 0) { // numericdata
					double minv = Double.NaN;
					double maxv = Double.NaN;

					// 일단 모든 컬럼요소를 순회하여 최대 최소값을 뽑아냅니다.
					for (int k = 0; k < rowCount; ++k) {
						ResultRow rr = dwTable.get(k + startRowPosition);
						String columnRawData = rr.rawValues[actualColumnIndex];
						if (columnRawData == null || columnRawData.isEmpty()) {
							continue;
						}
						double numericData = CommonUtil.parseDoubleOrNaN(columnRawData);
						if (!Double.isNaN(numericData)) {
							if (Double.isNaN(minv)) {
								minv = numericData;
								maxv = numericData;
							} else {
								minv = Math.min(minv, numericData);
								maxv = Math.max(maxv, numericData);
							}
						}
					}

					// When all values are equal, or none parsed, maxv is not greater than minv
					// (any comparison with NaN is false). In that case no bins are made and no
					// chart is drawn.
					if (maxv > minv) {
						// minv === maxv 이면 모든 값이 같은 경우임...
						int chartslotcount = 10;
						// Ten equal bins span min to max. For example, min 0 and max 10 give a gap
						// of 1 and labels 0~1 through 9~10.
						double gap = (maxv - minv) / chartslotcount;
						for (int l2 = 0; l2 < chartslotcount; ++l2) {
							String oneName = CommonUtil.formatPlainNumber(minv + l2 * gap) + "~" + CommonUtil.formatPlainNumber(minv + (l2 + 1) * gap);
							names.add(oneName);
							values.add(0L);
						}

						for (int k = 0; k < rowCount; ++k) {
							ResultRow rr = dwTable.get(k + startRowPosition);
							String columnRawData = rr.rawValues[actualColumnIndex];
							if (columnRawData == null || columnRawData.isEmpty()) {
								continue;
							}
							double numericData = CommonUtil.parseDoubleOrNaN(columnRawData);
							// normal, numeric data
							int chartSlotIndex = (int) Math.floor((numericData - minv) / gap);
							if (chartSlotIndex == chartslotcount) {
								chartSlotIndex--;
							}
							values.set(chartSlotIndex, values.get(chartSlotIndex) + 1);
						}
					}
				} else {
					// non-numeric data: list the distinct values when there are few of them
					if (uniqueRecords < 10) {
						Set<String> summaryNames = new HashSet<String>();
						for (int k = 0; k < rowCount; ++k) {
							ResultRow rr = dwTable.get(k + startRowPosition);
							String columnRawData = rr.displayValues[actualColumnIndex];
							if (columnRawData == null) {
								columnRawData = rr.rawValues[actualColumnIndex];
							}

							if (!summaryNames.contains(columnRawData)) {
								summaryNames.add(columnRawData);
								names.add(columnRawData);
								values.add(f1.getCount(rr.rawValues[actualColumnIndex]));
							}
						}
					}
				}

				// The cell becomes a microchart only when a branch above filled in names. Its
				// config carries the chart type, the bin or value labels and their counts.
				if (!names.isEmpty()) {
					histCell = table.setCell(histRow, l + 1, "");
					histCell.kind = "microchart";
					Map<String, Object> chartConfig = new HashMap<String, Object>();
					chartConfig.put("xtype", "cellchart");
					chartConfig.put("names", names);
					chartConfig.put("data", values);
					histCell.microchart = chartConfig;
				}

				log.debug("calculation done");
			}

			tables.add(table);

		} else if ("means".equals(method) || "onesamplettest".equals(method) || "independent_ttest".equals(method)
				|| "paired_tt".equals(method)) {
			// no tables are produced for these methods
		} else if ("anova".equals(method)) {
			// The column-heading row is added as the first data row. After it comes one row per
			// fixed label column: each label column groups the data rows by its value, and the
			// numbers in the first data column are compared across those groups.
			ReportTable table = new ReportTable();

			List<TableCell> header = new ArrayList<TableCell>();
			table.dataRows.add(header);
			String[] infos = new String[] { "", "Df", "Sum Sq", "Mean Sq", "F Value", "P Value" };
			for (int i = 0; i < infos.length; ++i) {
				TableCell cell = new TableCell();
				cell.text = infos[i];
				cell.kind = "header";
				header.add(cell);
			}

			for (int i = 0; i < startColPosition; ++i) {
				// col iterate
				String labelTemp = dwTable.get(0).valueAt(i);
				List<TableCell> row = new ArrayList<TableCell>();
				TableCell cell = new TableCell();
				cell.text = labelTemp;
				cell.kind = "header";
				row.add(cell);
				table.dataRows.add(row);

				OneWayAnova anova = new OneWayAnova();
				List<double[]> matrix = new ArrayList<double[]>();
				Map<String, List<Double>> categories = new HashMap<String, List<Double>>();
				DescriptiveStatistics dsc = new DescriptiveStatistics();
				// Rows whose score in the first data column does not parse are skipped. Every
				// other row adds its score both to its category's group and to the grand
				// statistics.
				for (int j = startRowPosition; j < startRowPosition + rowCount; ++j) {
					// row iterate
					String catagory = dwTable.get(j).valueAt(i);
					Double scoreData = CommonUtil.parseDoubleOrNaN(dwTable.get(j).rawValues[startColPosition]);
					if (Double.isNaN(scoreData)) {
						continue;
					}
					List<Double> onegroup = null;
					if (categories.containsKey(catagory)) {
						onegroup = categories.get(catagory);
					} else {
						onegroup = new ArrayList<Double>();
						categories.put(catagory, onegroup);
					}

					dsc.addValue(scoreData);
					onegroup.add(scoreData);
				}

				// The grand mean covers every parsed score, including those in groups left out
				// below.
				double grandAvg = dsc.getMean();

				Iterator<String> iterator = categories.keySet().iterator();
				List<Double> groupMeans = new ArrayList<Double>();

				double errorccsum = 0;
				while (iterator.hasNext()) {
					String cat = iterator.next();
					List<Double> onegroup = categories.get(cat);
					double[] dataSet = ArrayUtils.toPrimitive(onegroup.toArray(new Double[] {}));
					// A group with one value is left out of the test, out of the sum of squares
					// and out of the group count.
					if (dataSet.length > 1) {
						dsc = new DescriptiveStatistics(dataSet);
						double groupAvg = dsc.getMean();
						// Adds the group's between-group term. Groups A{1,3} and B{5,7} have means
						// 2 and 6 around a grand mean of 4, giving 2*4 + 2*4 = 16.
						errorccsum += dataSet.length * Math.pow(groupAvg - grandAvg, 2);
						groupMeans.add(groupAvg);
						matrix.add(dataSet);
					}
				}

				// Degrees of freedom are the groups kept minus one. With fewer than two groups, F,
				// P and the mean square stay NaN and OneWayAnova is not called, because it rejects
				// fewer than two groups.
				int dbTableDf = matrix.size() - 1;
				double fvalue = Double.NaN;
				double pvalue = Double.NaN;
				if (dbTableDf > 0) {
					fvalue = anova.anovaFValue(matrix);
					pvalue = anova.anovaPValue(matrix);
				}
				// The cells are Df, the between-group sum of squares, that sum divided by Df, F
				// and P; for the A/B example these are 1, 16, 16 and the test's results.
				row.add(new TableCell(CommonUtil.formatWithPattern((double) dbTableDf, "#,##0")));
				row.add(new TableCell(CommonUtil.formatWithPattern(errorccsum, "#,##0.0000")));
				row.add(new TableCell(CommonUtil.formatWithPattern(dbTableDf > 0 ? errorccsum / dbTableDf : Double.NaN, "#,##0.0000")));
				row.add(new TableCell(CommonUtil.formatWithPattern(fvalue, "#,##0.0000")));
				row.add(new TableCell(CommonUtil.formatWithPattern(pvalue, "#,##0.0000")));
			}

			tables.add(table);
		} else if ("linear".equals(method)) {
			// One least-squares fit is run per response column. Columns whose header fields match
			// fieldIds are selected. Selected columns that also match predictorIds become
			// responses, and the rest become explanatory x columns in left-to-right order.
			List<Integer> colIndexes = new ArrayList<Integer>();
			// labels of the selected columns
			List<String> headers = new ArrayList<String>();
			// x 축에 해당하는 헤더 라벨
			List<String> xHeaders = new ArrayList<String>();
			List<Integer> xHeaderIndexes = new ArrayList<Integer>();
			// selected 된 컬럼에 있는 전체 카테고리값
			Map<Integer, Map<String, Double>> columnCategories = new HashMap<Integer, Map<String, Double>>();
			Map<Integer, Double> columnCategoryIndexes = new HashMap<Integer, Double>();
			// values of each dependent column, keyed by column index
			Map<Integer, List<Double>> yColumns = new HashMap<Integer, List<Double>>();
			Set<Integer> selectedColumns = new HashSet<Integer>();
			Set<String> targetFields = new HashSet<String>();
			Set<String> predictorFields = new HashSet<String>();
			if (request.fieldIds != null) {
				for (int i = 0, size = request.fieldIds.size(); i < size; ++i) {
					targetFields.add(request.fieldIds.get(i));
				}
			}
			if (request.predictorIds != null) {
				for (int i = 0, size = request.predictorIds.size(); i < size; ++i) {
					predictorFields.add(request.predictorIds.get(i));
				}
			}
			// rc is a column's position among the selected columns. For x columns it is kept in
			// xHeaderIndexes, so headers.get(xHeaderIndexes.get(n)) is the nth x label.
			int rc = 0;
			List<FieldLinkRecord> rowFields = this.plan.getRows();
			List<FieldLinkRecord> colFields = this.plan.getCols();
			int rfcount = rowFields.size();
			int cfcount = colFields.size();

			for (int j = 0; j < colCount + startColPosition; ++j) {
				// col iterate
				String headerText = "";
				boolean isPredictor = false;
				boolean isSelected = false;
				for (int i = 0; i < startRowPosition; ++i) {
					// row iterate
					ResultRow rr = dwTable.get(i);
					String cellText = rr.displayValues[j] == null ? rr.rawValues[j] : rr.displayValues[j];
					headerText = i == 0 ? cellText : headerText + " " + cellText;
					if (rr.kinds[j] == 1) {
						int r_index = rr.indexes[j];
						if (r_index > -1 && rfcount > r_index) {
							FieldLinkRecord record = rowFields.get(r_index);
							if (predictorFields.contains(record.uid)) {
								yColumns.put(j, new ArrayList<Double>());
								isPredictor = true;
							}
							if (targetFields.contains(record.uid)) {
								isSelected = true;
								selectedColumns.add(j);
							}
						}
					} else if (rr.kinds[j] == 3) {
						// col header
						int c_index = rr.indexes[j];
						if (c_index > -1 && cfcount > c_index) {
							FieldLinkRecord record = colFields.get(c_index);
							if (predictorFields.contains(record.uid)) {
								yColumns.put(j, new ArrayList<Double>());
								isPredictor = true;
							}
							if (targetFields.contains(record.uid)) {
								isSelected = true;
								selectedColumns.add(j);
							}
						}
					}
				}
				if (isSelected == true) {
					headers.add(headerText);
					colIndexes.add(j);
					if (isPredictor == false) {
						xHeaders.add(headerText);
						xHeaderIndexes.add(rc);
						selectedColumns.add(j);
					}
					rc++;
				}
			}

			List<List<Double>> matrix = new ArrayList<List<Double>>();
			for (int j = 0; j < rowCount; ++j) {
				// row iterate
				ResultRow rr = dwTable.get(j + startRowPosition);
				int xIndex = 0;
				for (int k = 0; k < colCount + startColPosition; ++k) {
					String token = rr.rawValues[k];
					Double nNumericValue = Double.NaN;
					if (selectedColumns.contains(k)) {
						// A column becomes categorical at its first non-numeric token, which is
						// coded 1. Later unseen tokens get 2, 3 and so on, and repeats reuse their
						// code, so 'a', 'b', 'a' encode as 1, 2, 1. Numbers read before that first
						// token keep their parsed values; once the column is categorical, even
						// numeric text is coded.
						if (columnCategories.containsKey(k)) {
							Map<String, Double> numericValues = columnCategories.get(k);
							if (numericValues.containsKey(token)) {
								nNumericValue = numericValues.get(token);
							} else {
								double categoryNumber = columnCategoryIndexes.get(k);
								categoryNumber++;
								columnCategoryIndexes.put(k, categoryNumber);
								numericValues.put(token, categoryNumber);
								nNumericValue = categoryNumber;
							}
						} else {
							nNumericValue = CommonUtil.parseDoubleOrNaN(token);
							if (Double.isNaN(nNumericValue)) {
								double categoryNumber = 1;
								Map<String, Double> numericValues = new HashMap<String, Double>();
								columnCategories.put(k, numericValues);
								numericValues.put(token, (double) categoryNumber);
								columnCategoryIndexes.put(k, (double) categoryNumber);
								nNumericValue = categoryNumber;
							}
						}

						// Response values go to that column's own list. x values are stored
						// column-wise in matrix by xIndex, which counts x columns from the left
						// within the row, so matrix.get(0) always holds the leftmost x column.
						if (yColumns.containsKey(k)) {
							yColumns.get(k).add(nNumericValue);
						} else {
							if (matrix.size() > xIndex) {
								List<Double> onecolumn = matrix.get(xIndex);
								onecolumn.add(nNumericValue);
							} else {
								List<Double> onecolumn = new ArrayList<Double>();
								onecolumn.add(nNumericValue);
								matrix.add(onecolumn);
							}
							xIndex++;
						}
					}
				}
			}

			log.debug("data preparation done");

			// Each response column gets its own regression, table and chart config against the
			// same x matrix.
			Iterator<Integer> iterator = yColumns.keySet().iterator();
			while (iterator.hasNext()) {
				OlsRegression regression = new OlsRegression();
				regression.setNoIntercept(false);
				int yColumnIndex = iterator.next();
				List<Double> onecolumn = yColumns.get(yColumnIndex);

				ReportTable table = new ReportTable();
				table.addHeading("Estimation : " + headers.get(colIndexes.indexOf(yColumnIndex)), 3);
				int xLength = matrix.size();
				int lineLength = onecolumn.size();

				double[] y = new double[lineLength];
				for (int i = 0; i < lineLength; ++i) {
					y[i] = onecolumn.get(i);
				}

				// Transposes the column-wise matrix into one row per observation with one entry
				// per x column. Every data row adds a value to every selected column, so each x
				// list is as long as the response list.
				double[][] x = new double[lineLength][xLength];
				for (int j = 0; j < xLength; ++j) {
					for (int i = 0; i < lineLength; ++i) {
						x[i][j] = matrix.get(j).get(i);
					}
				}

				regression.newSampleData(y, x);

				double variance = regression.estimateErrorVariance();
				double[] beta = regression.estimateRegressionParameters();
				double regVariance = regression.estimateRegressandVariance();
				regression.estimateResiduals();

				log.debug("error variance {}", variance);
				log.debug("regression params {}", beta);
				log.debug("variance {}", regVariance);
				table.addRow("Method", "Ordinary least squares", null);
				List<TableCell> row = table.addRow("Parameter", "Value", "Std Error");
				// The second and third cells have their displayValue copied into text, so 'Value'
				// and 'Std Error' show as header text like the first cell.
				for (int l = 0, c = row.size(); l < c; ++l) {
					TableCell par = row.get(l);
					par.kind = "header";
					if (l > 0) {
						par.text = par.displayValue;
					}
				}
				table.addRow("Regression Variance", CommonUtil.formatPlainNumber(regVariance),
						CommonUtil.formatPlainNumber(regression.estimateRegressionStandardError()));

				double[] standardErrors = regression.estimateRegressionParametersStandardErrors();
				// beta[0] is the intercept. beta[i] pairs with xHeaders.get(i - 1) because the
				// matrix columns follow xHeaders order.
				table.addRow("&nbsp;&nbsp;&nbsp; * ()", CommonUtil.formatPlainNumber(beta[0]),
						CommonUtil.formatPlainNumber(standardErrors[0]));

				for (int i = 1, count = beta.length; i < count; ++i) {
					table.addRow("&nbsp;&nbsp;&nbsp; * " + xHeaders.get(i - 1), CommonUtil.formatPlainNumber(beta[i]),
							CommonUtil.formatPlainNumber(standardErrors[i]));
				}
				table.addRow("R<sup>2</sup>", CommonUtil.formatPlainNumber(regression.calculateRSquared()), null);
				table.addRow("R<sup>2</sup> Adjusted", CommonUtil.formatPlainNumber(regression.calculateAdjustedRSquared()),
						null);
				table.addRow("Error Variance", CommonUtil.formatPlainNumber(variance), null);

				table.addRow("Regression Std Error", CommonUtil.formatPlainNumber(regression.estimateRegressionStandardError()),
						null);
				regression.finishFit();
				regression.clearCache();

				// Builds the fitted equation one term per line. For example, beta {2, 0.5} with x
				// header 'Price' gives '2<br/> + 0.5 * [Price]'.
				String formulaText = CommonUtil.formatPlainNumber(beta[0]);
				for (int j = 1, vCount = beta.length; j < vCount; ++j) {
					formulaText += "<br/>" + " + "
							+ CommonUtil.formatPlainNumber(beta[j]) + " * [" + xHeaders.get(j - 1).trim() + "]";
				}
				table.addRow("Formula", formulaText, null);
				// Carries what a client needs to reproduce predictions: labels, x label positions,
				// the category code maps, the response column, the parameters and the variance.
				Map<String, Object> chartConfig = new HashMap<String, Object>();
				chartConfig.put("xtype", "prediction");
				chartConfig.put("headers", headers);
				chartConfig.put("xheaders", xHeaders);
				chartConfig.put("xheader_indexes", xHeaderIndexes);
				chartConfig.put("doublemap", columnCategories);
				chartConfig.put("ycolumn", yColumnIndex);
				chartConfig.put("params", beta);
				chartConfig.put("variance", regVariance);
				table.chartConfig = chartConfig;
				tables.add(table);
			}
		} else if ("proc_cap_index".equals(method)) {
			List<List<Double>> matrix = this.collectColumnValues(dwTable, rowCount, colCount, startRowPosition,
					startColPosition);

			// sl_range falls back to 3 when it is missing or unparsable. t has no fallback, so
			// without it cpm and cpkm come out NaN.
			double sl_range = CommonUtil.parseDoubleOrNaN(request.params.get("sl_range"));
			double t = CommonUtil.parseDoubleOrNaN(request.params.get("t"));
			if (Double.isNaN(sl_range)) {
				sl_range = 3;
			}
			// Each data column gets its own table of capability statistics computed from that
			// column's parsed values.
			for (int i = 0; i < colCount; ++i) {
				// per column
				List<TableCell> row = null;
				double[] doubles = ArrayUtils.toPrimitive(matrix.get(i).toArray(new Double[matrix.get(i).size()]));
				Summary summary = this.computeCapability(sl_range, t, doubles, this.describe(doubles), request);

				ReportTable table = new ReportTable();

				List<TableCell> header = null;

				header = new ArrayList<TableCell>();
				table.headerRows.add(header);

				TableCell cell = new TableCell();
				cell.text = null;
				cell.kind = "header";
				// The column label spans all three cells of the rows below, which are name,
				// description and value.
				cell.span = 3;
				header.add(cell);

				for (int l = 0; l < startRowPosition; ++l) {
					if (cell.text == null) {
						cell.text = dwTable.get(l).valueAt(i + startColPosition);
					} else {
						cell.text += " " + dwTable.get(l).valueAt(i + startColPosition);
					}
				}

				// Each statistic becomes one row: its name as a header cell, its description text,
				// then its numeric and display value.
				for (int j = 0, l = summary.statistics().size(); j < l; ++j) {
					row = null;
					cell = null;
					Statistic st = summary.statistics().get(j);
					row = new ArrayList<TableCell>();
					table.dataRows.add(row);

					cell = new TableCell();
					cell.text = st.name();
					cell.kind = "header";
					row.add(cell);

					cell = new TableCell();
					cell.text = st.description();
					cell.kind = "description";
					row.add(cell);

					cell = new TableCell();
					cell.kind = "data";
					cell.numericValue = st.numericValue();
					cell.displayValue = st.displayValue();
					row.add(cell);
				}

				tables.add(table);
			}
		}

		return tables;
	}

	/**
	 * Returns one list per data column, filled by walking the data rows from top to bottom; a
	 * column's list is created on the first row. Cells that don't parse are dropped, so lists can
	 * differ in length and do not keep row positions.
	 */
	private List<List<Double>> collectColumnValues(List<ResultRow> datatable, int rowCount, int colCount, int startRowPosition, int startColPosition) {
		List<List<Double>> matrix = new ArrayList<List<Double>>();
		for (int i = 0; i < rowCount; ++i) {
			// per row
			ResultRow rr = datatable.get(i + startRowPosition);
			for (int j = 0; j < colCount; ++j) {
				// per col
				List<Double> onecolumnValues = null;
				if (matrix.size() > j) {
					onecolumnValues = matrix.get(j);
				} else {
					onecolumnValues = new ArrayList<Double>();
					matrix.add(onecolumnValues);
				}
				double doubleValue = CommonUtil.parseDoubleOrNaN(rr.rawValues[j + startColPosition]);
				if (!Double.isNaN(doubleValue)) {
					onecolumnValues.add(doubleValue);
				}
			}
		}
		return matrix;
	}

	/**
	 * Returns eleven statistics in a fixed order. Variance and stdev are the sample (n - 1) forms
	 * from DescriptiveStatistics, stderr is stdev divided by the square root of n, and median is
	 * the 50th percentile. An empty array gives NaN for the mean-based values, and skewness or
	 * kurtosis are NaN with fewer than three or four values.
	 */
	public Summary describe(double[] values) {
		Summary summary = new Summary();
		DescriptiveStatistics ds = new DescriptiveStatistics(values);
		summary.put("n", ds.getN());
		summary.put("average", ds.getMean());
		summary.put("variance", ds.getVariance());
		summary.put("stdev", ds.getStandardDeviation());
		summary.put("skewness", ds.getSkewness());
		summary.put("kurtosis", ds.getKurtosis());
		summary.put("min", ds.getMin());
		summary.put("max", ds.getMax());
		summary.put("ranges", ds.getMax() - ds.getMin());
		summary.put("stderr", ds.getStandardDeviation() / Math.sqrt(ds.getN()));
		summary.put("median", ds.getPercentile(50));

		return summary;
	}

	/**
	 * The limits default to mean plus or minus sl_range sigmas, so cp equals sl_range / 3.
	 * Non-empty numeric ucl or lcl params override them. For example, mean 10, sigma 1 and
	 * sl_range 3 give limits 13 and 7 and cp, cpu, cpl and cpk of 1. With t = 11, tT is 2, so cpm
	 * and cpkm are about 0.707. request.params must be non-null. A zero sigma makes the indices
	 * infinite or NaN.
	 */
	public Summary computeCapability(double sl_range, double t, double[] doubles, Summary summary, AnalysisRequest request) {
		Summary summary2 = new Summary();
		double mean = summary.get("average").numericValue();
		double sigma = summary.get("stdev").numericValue();
		double ucl = mean + sl_range * sigma;
		double lcl = mean - sl_range * sigma;

		if (request.params.containsKey("ucl") && !request.params.get("ucl").isEmpty()) {
			double parsedUcl = CommonUtil.parseDoubleOrNaN(request.params.get("ucl"));
			if (!Double.isNaN(parsedUcl)) {
				ucl = parsedUcl;
			}
		}
		if (request.params.containsKey("lcl") && !request.params.get("lcl").isEmpty()) {
			double parsedLcl = CommonUtil.parseDoubleOrNaN(request.params.get("lcl"));
			if (!Double.isNaN(parsedLcl)) {
				lcl = parsedLcl;
			}
		}

		double cp = (ucl - lcl) / (6 * sigma);
		double cpu = (ucl - mean) / (3 * sigma);
		double cpl = (mean - lcl) / (3 * sigma);
		double cpk = Math.min(cpu, cpl);
		double tT = Math.pow(sigma, 2) + Math.pow((mean - t), 2);
		double cpm = (ucl - lcl) / (6 * Math.sqrt(tT));
		double cpkm = cpk / Math.sqrt(1 + Math.pow((mean - t) / sigma, 2));
		summary2.put("mean", mean);
		summary2.put("sigma", sigma);
		summary2.put("ucl", ucl);
		summary2.put("lcl", lcl);
		summary2.put("cp", cp);
		summary2.put("cp_upper", cpu);
		summary2.put("cp_lower", cpl);
		summary2.put("cpk", cpk);
		summary2.put("cpm", cpm);
		summary2.put("cpkm", cpkm);

		// Each key is put a second time with a text; the capability table shows each statistic's
		// description() next to its value.
		summary2.put("mean", "Mean value");
		summary2.put("sigma", "Standard deviation");
		summary2.put("ucl", "Upper Control Limit or Upper Specification Limit");
		summary2.put("lcl", "Lower Control Limit or Lower Specification Limit");

		summary2.put("cp",
				"Estimates what the process is capable of producing if the process mean were to be centered between the specification limits. Assumes process output is approximately normally distributed.");
		summary2.put("cp_lower",
				"Estimates process capability for specifications that consist of a lower limit only (for example, strength). Assumes process output is approximately normally distributed.");
		summary2.put("cp_upper",
				"Estimates process capability for specifications that consist of an upper limit only (for example, concentration). Assumes process output is approximately normally distributed.");
		summary2.put("cpk",
				"Estimates what the process is capable of producing, considering that the process mean may not be centered between the specification limits. (If the process mean is not centered, {\\displaystyle {\\hat {C}}_{p}} {\\hat  {C}}_{p} overestimates process capability.) {\\displaystyle {\\hat {C}}_{pk}<0} {\\hat  {C}}_{{pk}}<0 if the process mean falls outside of the specification limits. Assumes process output is approximately normally distributed.");
		summary2.put("cpm",
				"Estimates process capability around a target, T. {\\displaystyle {\\hat {C}}_{pm}} {\\hat  {C}}_{{pm}} is always greater than zero. Assumes process output is approximately normally distributed. {\\displaystyle {\\hat {C}}_{pm}} {\\hat  {C}}_{{pm}} is also known as the Taguchi capability index.");
		summary2.put("cpkm",
				"Estimates process capability around a target, T, and accounts for an off-center process mean. Assumes process output is approximately normally distributed");
		return summary2;
	}

}
