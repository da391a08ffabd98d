/*
 * Loads CSV or text, XLS, XLSX, or ZIP archives of these into lists of Sheet2 objects. loadSheets
 * unpacks each ZIP entry to a temporary file beside the archive and hands it to loadByExtension,
 * which picks a reader. The Excel readers send every row through processRow, which turns each cell
 * into text, a typed value and a type code via readCellValue. For XLSX, processRow also copies a
 * merged region's value into all of its cells. readCsv fills one sheet line by line, and every
 * Sheet2 gets finish() once its rows are set.
 */
package com.quatalor.utility;

import com.quatalor.loader.data.sheet.Sheet2;
import com.quatalor.exceptions.GenericException;
import com.quatalor.model.CellValue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.poi.hssf.extractor.ExcelExtractor;
import org.apache.poi.hssf.usermodel.HSSFFormulaEvaluator;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.xssf.usermodel.XSSFFormulaEvaluator;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SheetFileLoader {
	private static final Logger logger = LoggerFactory.getLogger(SheetFileLoader.class);
	
	/**
	 * The Unicode byte order mark, which stripBom removes from the first CSV line.
	 */
	public final static String BOM = "\uFEFF";
	
	/**
	 * fext is compared case-sensitively, so only "ZIP" unpacks. A positive upperTerrain caps CSV
	 * rows, and a null separator means the CSV reader detects it.
	 */
	public static List<Sheet2> loadSheets(File file, String fext, long upperTerrain, String separator, int cellBufferNum, boolean pruneSpecialCharacters, int maxSizeOfEachPhrase, int maxPhrasesInString, String skipRowPatterns) throws GenericException {
		List<Sheet2> ret = new ArrayList<Sheet2>();
		if ("ZIP".equals(fext)) {
			List<String> orgFilenames = new ArrayList<String>();
			List<File> zipFileEntries = new ArrayList<File>();
			int BUFFER_SIZE = 1024;
			// One buffer is reused for every entry, since each copy loop finishes before the next
			// entry opens.
			byte[] buffer = new byte[BUFFER_SIZE];
			int len;
			try (FileInputStream fis = new FileInputStream(file)){
				try (ZipInputStream zis = new ZipInputStream(fis)) {
					ZipEntry z = zis.getNextEntry();;
					while (z != null) {
						String name = z.getName();
						String path=file.getParentFile().getAbsolutePath();
						// entries are written under a generated name, not the entry's own path
						String nameofNewFile = CommonUtil.newUuidText();
						File newFile = new File(path+"/" + nameofNewFile);
						try (FileOutputStream fos = new FileOutputStream(newFile)) {
							// read returns -1 at the end of the current entry, so each entry is
							// copied into its own file.
							while ((len = zis.read(buffer)) > 0) {
								fos.write(buffer, 0, len);
							}
						} catch (IOException e) {
							throw new GenericException(e);
						}
						// Both lists get one add per entry, so orgFilenames and zipFileEntries
						// stay index-aligned for the loop below.
						z = zis.getNextEntry();
						orgFilenames.add(name);
						zipFileEntries.add(newFile);
					}
				}
			} catch (IOException e) {
				logger.error("error while unzipping file content", e);
				throw new GenericException(e);
			}
			int size=zipFileEntries.size();
			try {
			for(int i=0;i<size;i++) {
				String filename=orgFilenames.get(i);
				File unzippedFile=zipFileEntries.get(i);
				// Entries without a dot are skipped. The extension comes from the last dot, so
				// "report.v2.xlsx" gives "XLSX".
				if(filename.indexOf(".")>-1) {
					String ext = filename.substring(filename.lastIndexOf(".") + 1).trim().toUpperCase();
					if (ext.equals("CSV") || ext.equals("TXT") || ext.equals("XLS") || ext.equals("XLSX")) {
						 List<Sheet2> files= loadByExtension(unzippedFile, ext, upperTerrain, separator,cellBufferNum, pruneSpecialCharacters, maxSizeOfEachPhrase, maxPhrasesInString, skipRowPatterns);
						 if(!files.isEmpty()) {
							 int filesize=files.size();
							 for(int j=0;j<filesize;j++) {
								 // readCsv never names its sheet, so CSV and TXT entries take the
								 // entry name, while Excel sheets keep their worksheet names.
								 if (files.get(j).name == null || (files.get(j).name != null && files.get(j).name.isEmpty())) {
									 files.get(j).name = filename;
								 }
								 ret.add(files.get(j));
							 }
						 }
					}else {
						logger.info("ignore file for extention error {}",filename);
					}
				}else {
					logger.info("ignore file for extention error {}",filename);
				}
				// Each temp file is deleted once read. The finally block deletes again so files
				// are removed even when a load throws, and a second delete on a missing file just
				// returns false.
				unzippedFile.delete();
			}
			} finally {
				for (File zf : zipFileEntries) {
					zf.delete();
				}
			}
		}else {
			ret=loadByExtension(file, fext, upperTerrain, separator,cellBufferNum, pruneSpecialCharacters, maxSizeOfEachPhrase, maxPhrasesInString, skipRowPatterns);
		}
		return ret;
	}
	
	/**
	 * Any extension other than XLS or XLSX, including CSV, TXT or an unknown one, is read as
	 * delimited text in the platform charset.
	 */
	private static List<Sheet2> loadByExtension(File file, String fext, long upperTerrain, String separator, int cellBufferNum, boolean pruneSpecialCharacters, int maxSizeOfEachPhrase, int maxPhrasesInString, String skipRowPatterns) throws GenericException{
		List<Sheet2> ret = new ArrayList<Sheet2>();
		if (("XLS").equals(fext)) {
			try {
				// If HSSF parsing fails, the file is retried as text. If that retry also throws,
				// its exception propagates instead of the original one.
				ret = readXls(file, cellBufferNum,pruneSpecialCharacters, maxSizeOfEachPhrase, maxPhrasesInString, skipRowPatterns);
			}catch(Exception e) {
				// fall back to reading the file as delimited text
				ret= readCsv(file, "csv", upperTerrain, separator, null, cellBufferNum,pruneSpecialCharacters, maxSizeOfEachPhrase, maxPhrasesInString, skipRowPatterns);
				if(ret ==null || (ret!=null && ret.isEmpty())) {
					throw new GenericException(e);
				}
			}
		}else if (("XLSX").equals(fext)) {
			ret=readXlsx(file, cellBufferNum,pruneSpecialCharacters, maxSizeOfEachPhrase, maxPhrasesInString, skipRowPatterns);
		}else{
			ret = readCsv(file, "csv", upperTerrain, separator, null, cellBufferNum,pruneSpecialCharacters, maxSizeOfEachPhrase, maxPhrasesInString, skipRowPatterns);
		}
		return ret;
	}
	
	/**
	 * One Sheet2 per worksheet, in workbook order. Merged regions are not expanded here because
	 * processRow receives null.
	 */
	public static List<Sheet2> readXls(File f, int cellBufferNum, boolean pruneSpecialCharacters, int maxSizeOfEachPhrase, int maxPhrasesInString, String skipRowPatterns) throws GenericException{
		List<Sheet2> ret= new ArrayList<Sheet2>();
		try (HSSFWorkbook wb = new HSSFWorkbook(new FileInputStream(f));
			ExcelExtractor e = new ExcelExtractor(wb);	) {
			e.setFormulasNotResults(false);
			e.setIncludeSheetNames(false);
			wb.setForceFormulaRecalculation(true);
			HSSFFormulaEvaluator evalor = wb.getCreationHelper().createFormulaEvaluator();
			for (int sn = 0; sn < wb.getNumberOfSheets(); sn++) {
				Sheet2 sheet2=new Sheet2(cellBufferNum,pruneSpecialCharacters, maxSizeOfEachPhrase, maxPhrasesInString, skipRowPatterns);
				sheet2.name = wb.getSheetName(sn);
				ret.add(sheet2);
				// The POI row iterator yields only rows that exist in the file, so skipped rows
				// leave gaps in the indices rather than empty sheet rows.
				for (org.apache.poi.ss.usermodel.Row r : wb.getSheetAt(sn)) {
					processRow(r, evalor, sheet2, null);
				}
				sheet2.finish();
			}
		} catch (Exception e) {
			ret = null;
			logger.error("error on file loader service, get excel file sheet", e);
			throw new GenericException(e);
		}
		return ret;
	}
	
	public static List<Sheet2> readXlsx(File f, int cellBufferNum, boolean pruneSpecialCharacters, int maxSizeOfEachPhrase, int maxPhrasesInString, String skipRowPatterns) throws GenericException{
		List<Sheet2> ret= new ArrayList<Sheet2>();
		try (XSSFWorkbook wb = new XSSFWorkbook(new FileInputStream(f))){
			XSSFFormulaEvaluator evalor = wb.getCreationHelper().createFormulaEvaluator();
			for (int sn = 0; sn < wb.getNumberOfSheets(); sn++) {
				Sheet2 sheet2=new Sheet2(cellBufferNum,pruneSpecialCharacters, maxSizeOfEachPhrase, maxPhrasesInString, skipRowPatterns);
				sheet2.name = wb.getSheetName(sn);
				ret.add(sheet2);
				logger.debug("processing sheet {}", sheet2.name);
				org.apache.poi.xssf.usermodel.XSSFSheet sheet = wb.getSheetAt(sn);
				int mr=sheet.getNumMergedRegions();
				// Built fresh per sheet because processRow removes each region once it has been
				// filled.
				List<MergedRange> mergedRanges=new ArrayList<>();
				for (int t = 0; t < mr; t++ ) {
					org.apache.poi.ss.util.CellRangeAddress cra = sheet.getMergedRegion(t);
					int firstColumn = cra.getFirstColumn();
					int firstRow = cra.getFirstRow();
					int lastColumn = cra.getLastColumn();
					int lastRow = cra.getLastRow();
					mergedRanges.add(new MergedRange(firstRow, lastRow, firstColumn, lastColumn));
				}
				int rowCount=0;
				for (org.apache.poi.ss.usermodel.Row r : sheet) {
					processRow(r, evalor, sheet2, mergedRanges);
					rowCount++;
					// Logs progress every 1000 rows at debug level.
					if(rowCount%1000==0) {
						logger.debug("processing rows {}", rowCount);
					}
				}
				sheet2.finish();
			}
		} catch (Exception e) {
			ret = null;
			logger.error("error on file loader service, get excel xml file sheet", e);
			throw new GenericException(e);
		}
		return ret;
	}
	
	public static List<Sheet2> readCsv(File file, String fileType, long upperTerrain, String separator, String file_encoding, int cellBufferNum, boolean pruneSpecialCharacters, int maxSizeOfEachPhrase, int maxPhrasesInString, String skipRowPatterns) throws GenericException {
		List<Sheet2> ret = new ArrayList<Sheet2>();
		logger.info(">> file reading start");
		Sheet2 sheet2=new Sheet2(cellBufferNum,pruneSpecialCharacters, maxSizeOfEachPhrase, maxPhrasesInString, skipRowPatterns);
		ret.add(sheet2);
		boolean isLine1st = true;
		Charset cs = Charset.defaultCharset();
		logger.info(" System default charset : " + cs.displayName());
		// A null or empty encoding both fall back to the platform default charset.
		if (file_encoding == null || (file_encoding != null && file_encoding.isEmpty())) {
			file_encoding = null;
		}
		if (file_encoding != null) {
			logger.info(" Reading file with file_encoding : " + file_encoding );
		}
		try (FileInputStream fis = new FileInputStream(file);
				InputStreamReader in = (file_encoding != null) ? new InputStreamReader(fis, file_encoding) : new InputStreamReader(fis);
				BufferedReader reader = new BufferedReader(in);){
			String line;
			int d = 0;
			while ((line = reader.readLine()) != null) {
				if (isLine1st) {
					// Only the first physical line can carry the BOM.
					line = stripBom(line);
					isLine1st = false;
				}
				line = line.trim();
				// Blank lines are skipped and do not advance d, so row indices count non-blank
				// records.
				if (line.isEmpty()) {
					continue;
				}
				String data[] = null;
				// Chosen from the first non-blank line: tab if it holds a tab, otherwise comma.
				// Because the parameter is reassigned, that choice holds for the rest of the file,
				// and only its first character is used.
				if (separator == null) {
					if (line.indexOf("\t") > -1) {
						separator = "\t";
					} else {
						separator = ",";
					}
				}
				char s=separator.charAt(0);
				data=DelimitedTokenizer.parseCSV(line, s);
				String tl=null;
				// an incomplete record (e.g. open quote) continues on the next line
				while(data==null) {
					tl = reader.readLine();
					if(tl!=null) {
						line = line + "\n" + tl;
						data=DelimitedTokenizer.parseCSV(line, s);
					}else {
						break;
					}
				}
				// End of file reached with the record still incomplete: reading stops and that
				// partial record is dropped.
				if (data == null) {
					break;
				}
				for (int f = 0; f < data.length; f++) {
					String cellVal=(data[f]==null?"":data[f]).trim();
					// Only one enclosing pair is removed, so "'abc'" becomes abc. The length check
					// stops a lone quote character from being read as both ends.
					if((cellVal.startsWith("\"") && cellVal.endsWith("\"")) && cellVal.length()>1) {//remove striped double quote at csv content
						cellVal=cellVal.substring(1, cellVal.length()-1);
					}else if((cellVal.startsWith("'") && cellVal.endsWith("'")) && cellVal.length()>1) {//remove striped single quote at csv content
						cellVal=cellVal.substring(1, cellVal.length()-1);
					}
					cellVal=(cellVal==null?"":cellVal);
					// Every CSV cell is stored as type 0, with the same string as both value and
					// text.
					sheet2.setCell(d, f, 0, cellVal, cellVal);
				}
				d++;
				// d counts rows already stored, so with upperTerrain 100 the loop breaks after the
				// 101st row, with d at 101.
				if (upperTerrain > 0 && d > upperTerrain) {
					break;
				}
			}
			sheet2.finish();
		} catch (Exception e) {
			ret = null;
			logger.error("error on file loader, get datafile", e);
			// The cause is logged above, and the thrown exception carries only the message.
			throw new GenericException("error on file loader, get datafile");
		}
		return ret;
	}
	
	/**
	 * Removes at most one leading BOM character.
	 */
	public static String stripBom(String s) {
		if (s.startsWith(BOM)) {
			s = s.substring(1);
		}
		return s;
	}
	
	//process the row and column
		private static void  processRow(org.apache.poi.ss.usermodel.Row r,org.apache.poi.ss.usermodel.FormulaEvaluator eval,Sheet2 sheet,List<MergedRange> mergedRanges) {
			String strCellVal = null;
			int colNum=0;
			int type=0;
			// Indices come from each cell itself, so column gaps are kept.
			for (org.apache.poi.ss.usermodel.Cell c : r) {
				colNum  = c.getColumnIndex();
				int rowNum = c.getRowIndex();
				CellValue cellvalueobj=readCellValue(c,eval,rowNum,colNum);
				strCellVal=cellvalueobj.text;
				type=cellvalueobj.type;
				Object obj=cellvalueobj.value;
				// Cells whose text is null or empty are not stored and trigger no merged-region
				// fill.
				if (strCellVal != null && !strCellVal.isEmpty()) {
					sheet.setCell(rowNum, colNum, type, obj, strCellVal);
					/**for merged cell**/
					if(mergedRanges!=null) {
						for(int i=0;i<mergedRanges.size();i++) {
							MergedRange mr=mergedRanges.get(i);
							if(mr.contains(rowNum, colNum)) {
								int rl=mr.getLastRow()+1;
								int cl=mr.getLastColumn()+1;
								for(int ri=rowNum;ri<rl;ri++) {
									for(int ci=colNum;ci<cl;ci++) {
										sheet.setCell(ri, ci, type, obj, strCellVal);
									}
								}
								// Removing the region stops later cells inside it from filling it
								// again. The break keeps the index loop valid after the removal.
								mergedRanges.remove(i);
								break;
							}
						}
					}
				}
			}
		}
		
		/**
		 * Type codes are 0 for text, 1 for a number and 2 for a date stored as epoch milliseconds.
		 */
		private static CellValue readCellValue(org.apache.poi.ss.usermodel.Cell c,org.apache.poi.ss.usermodel.FormulaEvaluator eval,int rowNum,int colNum) {
			CellValue cellValue=new CellValue();
			String strCellVal = null;
			int type=0;
			Object obj=null;
			switch (c.getCellType()) {
			case STRING:
				strCellVal = c.getRichStringCellValue().getString();
				type=0;
				obj=strCellVal;
				break;
			case NUMERIC:
				// Date-formatted numbers become their millisecond timestamp, both as the value and
				// as its decimal string.
				if (DateUtil.isCellDateFormatted(c)) {
					Date d = c.getDateCellValue();
					long lv=d.getTime();
					strCellVal = Long.toString(lv);
					type=2;
					obj=lv;
				} else {
					Double num = c.getNumericCellValue();
					obj=num;
					// Up to seven decimals with no grouping and half-even rounding: 3.0 gives "3"
					// and 0.123456789 gives "0.1234568".
					strCellVal = new DecimalFormat("##0.#######").format(num);
					type=1;
				}
				break;
			case BOOLEAN:
				if (c.getBooleanCellValue()) {
					strCellVal = "true";
				}else {
					strCellVal = "false";
				}
				type=0;
				obj=strCellVal;
				break;
			case FORMULA:
				try {
					// evaluateInCell replaces the formula in memory with its result, so the
					// recursive call sees a plain type. If evaluation throws, the text stays null
					// and processRow skips the cell.
					Cell evaluated = eval.evaluateInCell(c);
					CellValue cellvalueobj=readCellValue(evaluated,eval,rowNum,colNum);
					strCellVal=cellvalueobj.text;
					type=cellvalueobj.type;
					obj=cellvalueobj.value;
				}catch(Exception e) {
					logger.error("Error while get excel formula cell value " + colNum + ", " + rowNum);
				}
				break;
			default:
				// Blank and error cells yield an empty string, which processRow does not store.
				strCellVal = "";
				obj=strCellVal;
				break;
			}
			cellValue.text=strCellVal;
			cellValue.value=obj;
			cellValue.type=type;
			return cellValue;
		}
		
}
