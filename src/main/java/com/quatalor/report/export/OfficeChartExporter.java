/*
 * Fills Excel templates with report data. export resolves and stages a template, gathers datasets
 * and parameters through writeReportSets, and hands them to writeWorkbook. writeWorkbook opens the
 * staged .xls or .xlsx copy, passes every cell to replacePlaceholders, and writes the result to
 * the export folder under a generated name. replacePlaceholders finds #...# tags in text cells and
 * gets each value from resolveToken, which reads system dates, parameters or dataset cells.
 */
package com.quatalor.report.export;

import com.quatalor.exceptions.GenericException;
import com.quatalor.model.ActionResult;
import com.quatalor.model.ReportDefinition;
import com.quatalor.action.authorization.RequestHandler;
import com.quatalor.authorization.UserSession;
import com.quatalor.report.export2.ReportDataset;
import com.quatalor.rpc.igcServer;
import com.quatalor.utility.CommonUtil;
import com.quatalor.utility.OSUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.LocaleUtils;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OfficeChartExporter extends ReportExporter
{
	private static final Logger logger = LoggerFactory.getLogger(OfficeChartExporter.class);

	private String downloadName = null;

	/**
	 * The match is lazy, so "#a(1,2)# and #p(x)#" yields two tags, a(1,2) and p(x), rather than
	 * one tag spanning both.
	 */
	private static Pattern PLACEHOLDER_PATTERN = Pattern.compile("\\#(.*?)\\#");

	public OfficeChartExporter(igcServer server)
	{
		super(server);
	}

	public ActionResult export(igcServer server, RequestHandler loader, Connection connection, UserSession session, Map<String, String> parameters,
								final ReportDefinition reportDef, String file) throws GenericException
	{
		this.loader = loader;
		// A newly generated id names both the staged template and the output file.
		this.downloadName = CommonUtil.newUuidText();
		ActionResult result = new ActionResult();
		Map<String, Object> resultObject = new HashMap<>();
		// The result is filled in before any work, so the early return after the folder check
		// still reports status complete with this download name.
		resultObject.put("status", "complete");
		resultObject.put("downloadurl", downloadName);
		result.data = resultObject;
		String templateFile = null;
		String reportDir = null;

		boolean temporary = false;
		String templateUid = parameters.get("tmpluid");
		String templateName = parameters.get("tmplname");

		String templateDir = null;
		String templateBase = null;

		// An id selects a .brcs template in the template folder and stages it under that folder's
		// temp subfolder. Otherwise the name selects a file in the office subfolder, staged under
		// the home folder's temp.
		if (templateUid != null && !templateUid.isEmpty())
		{
			// template referenced by uid
			reportDir = server.paths.getTemplateFolder();
			templateDir = server.paths.getTemplateFolder() + "temp";
			temporary = true;
			templateBase = server.paths.getTemplateFolder();
			templateFile = templateBase + templateUid + ".brcs";

		}
		else
		{
			// office template referenced by file name
			reportDir = server.paths.getTemplateFolder();
			templateDir = server.paths.getHomeFolder() + "temp";
			templateBase = reportDir + "/office/";
			templateFile = templateBase + templateName;

		}

		File brcsFolder = new File(reportDir);
		if (!brcsFolder.exists())
		{
			brcsFolder.mkdir();
		}

		File tempFolder = new File(templateDir);
		if (!tempFolder.exists())
		{
			tempFolder.mkdir();
		}

		String extension = "";
		// Both branches take the extension from templateName. "q1.sales.xlsx" gives "xlsx", while
		// ".xlsx" has its dot at index 0 and gives no extension, which matches neither format in
		// writeWorkbook.
		int p = templateName.lastIndexOf(".");
		if (p > 0)
		{
			extension = templateName.substring(p+1);
		}

		// Lower-cased so that "Report.XLSX" still takes the xlsx branch.
		extension = extension.toLowerCase();

		String tempFileName = templateDir + "/" + this.downloadName;
		String outputDir = server.paths.getExportFolder();


		if (templateUid != null && !templateUid.isEmpty())
		{
			String fileName = parameters.get("filename");
			String ext = extension;
			// Only id-based templates report a file name: the filename parameter plus the
			// template's extension.
			fileName += "." + ext;
			resultObject.put("filename", fileName);
		}

		resultObject.put("fileext", extension);

		List<ReportDataset> datasets = new ArrayList<>();
		Map<String, ReportDataset> datasetMap = new HashMap<>();
		Map<String, String> parameterMap = new HashMap<>();

		try
		{
			// Failures here are logged and not rethrown, so the workbook is still written with
			// whatever the three collections hold.
			writeReportSets(this.loader, null, session, reportDef, datasets, datasetMap, parameterMap, this.downloadName);
		}
		catch (Exception ex)
		{
			logger.error("error on export document, office direct", ex);
		}

		// The path is checked before the template is moved, so a name such as "../x.xls" that
		// resolves outside templateBase is never touched.
		if (!isInsideFolder(templateBase, templateFile))
		{
			logger.error("template file is outside of the template folder: " + templateFile);
			return result;
		}

		// stage the template next to the output as a .tmp file
		OSUtil.moveFile(templateFile, tempFileName + ".tmp", false);

		// Reads the staged .tmp file and writes to the export folder under the bare download name,
		// with no extension. A GenericException from this call propagates out of export.
		this.writeWorkbook(connection, session, loader, tempFileName, extension, outputDir + downloadName, datasets, datasetMap, parameterMap, temporary);

		return result;
	}

	public boolean writeWorkbook(Connection connection, UserSession session, RequestHandler loader,
		String tempFileName, String extension, String streamName, List<ReportDataset> datasets,
		Map<String, ReportDataset> datasetMap, Map<String, String> parameterMap, boolean temporary) throws GenericException
	{

		// The copy that export staged. The finally block deletes it whether or not writing
		// succeeds.
		File template = new File(tempFileName + ".tmp");
		File output = new File(streamName);

		try
		{
			try (FileInputStream input = new FileInputStream(template))
			{
				try (FileOutputStream stream = new FileOutputStream(output))
				{
					// Only "xls" (HSSF) and "xlsx" (XSSF) are handled. Any other extension leaves
					// the output file created but empty.
					if (extension.equals("xls"))
					{
						HSSFWorkbook workbook = new HSSFWorkbook(input);
						HSSFSheet sheet;

						int sheetCount = workbook.getNumberOfSheets();

						// Visits every cell of every row on every sheet. The POI iterators yield
						// only rows and cells that exist in the sheet.
						for (int i = 0; i < sheetCount; i++) 
						{
							sheet = workbook.getSheetAt(i);
							Iterator<org.apache.poi.ss.usermodel.Row> rowIterator = sheet.iterator();
							while (rowIterator.hasNext()) 
							{
								org.apache.poi.ss.usermodel.Row row = rowIterator.next();

								Iterator<org.apache.poi.ss.usermodel.Cell> cellIterator = row.iterator();

								while (cellIterator.hasNext()) 
								{

									org.apache.poi.ss.usermodel.Cell cell = cellIterator.next();
									this.replacePlaceholders(cell, datasets, datasetMap, parameterMap);
								}
							}
						}
				
						workbook.write(stream);
						stream.flush();

					}
					else if (extension.equals("xlsx"))
					{

						XSSFWorkbook workbook = new XSSFWorkbook(input);
						XSSFSheet sheet;

						int sheetCount = workbook.getNumberOfSheets();

						for (int i = 0; i < sheetCount; i++) {
							sheet = workbook.getSheetAt(i);

							Iterator<org.apache.poi.ss.usermodel.Row> rowIterator = sheet.iterator();
							while (rowIterator.hasNext()) {
								org.apache.poi.ss.usermodel.Row row = rowIterator.next();

								Iterator<org.apache.poi.ss.usermodel.Cell> cellIterator = row.iterator();

								while (cellIterator.hasNext()) {

									org.apache.poi.ss.usermodel.Cell cell = cellIterator.next();
									this.replacePlaceholders(cell, datasets, datasetMap, parameterMap);
								}
							}
						}
				
						workbook.write(stream);
						workbook.close();
						stream.flush();
					}
				}
			}
		}
		catch(Exception ex)
		{
			throw new GenericException(ex);
		}
		finally
		{
			template.delete();
		}

		return true;
	}



	/**
	 * Returns true only when path, after links and ".." are resolved, lies strictly inside the
	 * folder named by prefix. Appending "_" and taking the parent turns "/t/office/" into
	 * "/t/office" itself, while "/t/office" without a slash becomes "/t". Path.startsWith compares
	 * whole name parts, so "/t/officex/a" is not inside "/t/office". The folder itself is
	 * rejected, and any IOException gives false.
	 */
	private static boolean isInsideFolder(String prefix, String path)
	{
		try
		{
			File base = new File(prefix + "_").getAbsoluteFile().getParentFile().getCanonicalFile();
			File target = new File(path).getCanonicalFile();
			return target.toPath().startsWith(base.toPath()) && !target.equals(base);
		}
		catch (IOException ex)
		{
			return false;
		}
	}

	private void replacePlaceholders(org.apache.poi.ss.usermodel.Cell cell, List<ReportDataset> datasets,
		Map<String, ReportDataset> datasetMap,  Map<String, String> parameterMap)
	{
		String text = null;
		boolean isnumeric = false;
		// Only string cells supply text. For any other cell type text stays null, and the cell is
		// left as it is.
		switch (cell.getCellType())
		{
			case STRING:
				text = cell.getRichStringCellValue().getString();
				break;
			case NUMERIC:
				if (!DateUtil.isCellDateFormatted(cell))
				{
					isnumeric = true;
				}
				break;
			default:
				break;
		}
		

		if (text != null && !text.isEmpty() && text.indexOf("#")>-1)
		{
			Matcher mtcr = PLACEHOLDER_PATTERN.matcher(text);	
			boolean isReplaced = false;
			StringBuffer sb = new StringBuffer(text.length());

			while (mtcr.find())
			{
				String tag = mtcr.group(1);
				
				
				String result = this.resolveToken(tag, datasets, datasetMap, parameterMap);
				
				// A null result (a tag without parentheses) or one equal to the tag keeps the
				// original "#...#" text. An empty string does replace it, so "#p(missing)#"
				// becomes "".
				if (result != null && !result.equals(tag))
				{
					// quoteReplacement stops "$" and "\" in values from being read as group
					// references.
					mtcr.appendReplacement(sb, Matcher.quoteReplacement(result));	
					isReplaced = true;
				}
				else {
					mtcr.appendReplacement(sb, Matcher.quoteReplacement(mtcr.group(0)));	
				}
			}
			mtcr.appendTail(sb);
			
			// The cell is rewritten only if some tag was replaced, so cells with no resolved tag
			// keep their original value and formatting.
			if(isReplaced == true){
				
				String messageFix = sb.toString();
				if(isnumeric){
					
					double numeric = CommonUtil.parseDoubleOrNaN(messageFix);
					if(!Double.isNaN(numeric))
						cell.setCellValue(numeric);
					else
						cell.setCellValue(messageFix);
				}
				else
					cell.setCellValue(messageFix);
			}
			
		}
	}

	/**
	 * Returns null when the token has no "(" followed by a ")". Otherwise it starts from "" and
	 * fills the result according to the letter before the parenthesis.
	 */
	private String resolveToken(String token, List<ReportDataset> datasets, Map<String, ReportDataset> datasetMap, Map<String, String> parameterMap)
	{
		int b = token.indexOf("(");
		int c = -1;
		if (b > -1)
		{
			c = token.indexOf(")", b);
		}
		if (b < 0 || c < 0)
		{
			return null;
		}
		String result = "";

		if (b>-1 && c>-1)
		{
			// cell references such as #c(a,b)# or #h(a,b)#, optionally with a dataset key as third value
			String tokenName = "c";
			// Only the first character names the kind, so "col(1,2)" is read as "c". A token that
			// begins with "(" defaults to "c".
			if (b > 0)
			{
				tokenName = token.substring(0, 1);
			}
			String tokenText = token.substring(b+1, c);

			// system variables
			if (tokenName.equals("s"))
			{
				// s(curdate) gives yyyy-MM-dd and s(curtime) gives HH:mm:ss. A second value
				// replaces that mask and a third is a locale for LocaleUtils, as in "s(curdate, dd
				// MMMM yyyy, de_DE)". Values are trimmed, and other names give "".
				String[] tokens = null;
				if (tokenText != null && !tokenText.isEmpty())
				{
					tokens = tokenText.split(",");
					for (int i=0;i<tokens.length; i++)
					{
						tokens[i] = tokens[i].trim();
					}

					String tokenUid = tokens[0];

					if (tokenUid.equals("curdate"))
					{
						result = CommonUtil.formatNow("yyyy-MM-dd");

						if (tokens.length > 1)
						{
							String mask = tokens[1];
							if (mask != null && !mask.isEmpty())
							{
								Locale locale = null;
								if (tokens.length > 2)
								{
									locale = LocaleUtils.toLocale(tokens[2]);
								}
								DateTime now = DateTime.now();
								if (locale != null)
								{
									result = CommonUtil.formatDateTime(mask, now, locale);
								}
								else
								{
									result = CommonUtil.formatDateTime(mask, now);
								}

							}

						}
					} 
					else if (tokenUid.equals("curtime"))
					{
						result = CommonUtil.formatNow("HH:mm:ss");

						if (tokens.length > 1)
						{
							String mask = tokens[1];
							if (mask != null && !mask.isEmpty())
							{
								Locale locale = null;
								if (tokens.length > 2)
								{
									locale = LocaleUtils.toLocale(tokens[2]);
								}
								DateTime now = DateTime.now();
								if (locale != null)
								{
									result = CommonUtil.formatDateTime(mask, now, locale);
								}
								else
								{
									result = CommonUtil.formatDateTime(mask, now);
								}

							}

						}
					}


				}
			
			} 
			// parameter values
			else if (tokenName.equals("p"))
			{
				String[] tokens = null;
				if (tokenText != null && !tokenText.isEmpty() )
				{
					tokens = tokenText.split(",");
					for (int i=0;i<tokens.length; i++)
					{
						tokens[i] = tokens[i].trim();
					}
					String tokenUid = tokens[0];

					boolean hasValue = false;

					// A parameter value wins over dataset properties. Otherwise the value comes
					// from the first dataset in list order that holds the key.
					if (!parameterMap.containsKey(tokenUid))
					{
						// otherwise look the value up in the datasets
						for (int j=0; j < datasets.size();j++)
						{
							ReportDataset dataset = datasets.get(j);
							if (dataset.properties.containsKey(tokenUid))
							{
								result = dataset.properties.get(tokenUid);
								hasValue = true;
								break;
							}
						}
					}
					else
					{
						result = parameterMap.get(tokenUid);
						hasValue = true;
					}

					if (hasValue == true)
					{
						if (tokens.length>1)
						{
							// "p(start, date, yyyyMMdd, dd.MM.yyyy)" parses the value with the
							// first mask and formats it with the second, using an optional fifth
							// value as the locale. If parsing yields null, the raw value stays.
							if (tokens[1].equals("date"))
							{
								if (tokens.length > 3)
								{
									String mask1 = tokens[2];
									String mask2 = tokens[3];

									if (mask1 != null && !mask1.isEmpty() && mask2 != null && !mask2.isEmpty())
									{

										DateTime dateVal = CommonUtil.parseDateTime2(mask1, result, false);
										if (dateVal != null)
										{
											Locale locale = null;
											if (tokens.length > 4)
											{
												locale = LocaleUtils.toLocale(tokens[4]);
											}
											if (locale != null)
											{
												result = CommonUtil.formatDateTime(mask2, dateVal, locale);
											}
											else
											{
												result = CommonUtil.formatDateTime(mask2, dateVal);
											}

										}

									}
								}

							}
						}
					}
				}
			}
			else
			{
				// Cell lookups need at least two comma-separated values. A third value, if given,
				// is the dataset key and defaults to "0".
				if (tokenText != null && !tokenText.isEmpty() && tokenText.indexOf(",")>-1)
				{
					String[] tokens = tokenText.split(",");
					for (int i=0;i<tokens.length; i++)
					{
						tokens[i] = tokens[i].trim();
					}

					String tokenUid = "0";

					if (tokens.length > 2)
					{

						int t3 = CommonUtil.parseIntOrMinusOne(tokens[2]);
						// Numeric keys are normalised, so "07" looks up "7". Other text is used as
						// it is.
						tokenUid = t3>-1 ? Integer.toString(t3) : tokens[2];
					}

					if (tokens.length > 1)
					{

						int t2 =  CommonUtil.parseIntOrMinusOne(tokens[1]);
						int t1 = CommonUtil.parseIntOrMinusOne(tokens[0]);

						// Both positions must parse to zero or more and the key must exist in
						// datasetMap; otherwise the result stays "".
						if (t1>-1 && t2>-1)
						{

							if (datasetMap.containsKey(tokenUid))
							{
								ReportDataset dataset = datasetMap.get(tokenUid);
								// h reads the display text from getGridCell. c reads getCell and
								// falls back to the raw text when displayText is null. Other
								// letters, such as "x(1,2)", give "".
								if (tokenName.equals("h"))
								{
									ReportCell cellRaw = dataset.getGridCell(t1, t2);
									if (cellRaw != null)
									{
										result = cellRaw.getDisplayText();
									}
								}
								else if (tokenName.equals("c"))
								{
									ReportCell cellRaw = dataset.getCell(t1, t2);
									if (cellRaw != null)
									{
										result = cellRaw.displayText != null ? cellRaw.getDisplayText() : cellRaw.getRawText();

									}
								}
							}

						}
					}
				}

			}
		}

		return result;
	}
}
