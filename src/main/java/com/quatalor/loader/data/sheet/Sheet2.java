package com.quatalor.loader.data.sheet;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

/**
 * The cells of one sheet of a loaded file (a CSV or TXT file, or one sheet of a workbook), as
 * SheetFileLoader hands them in by row and column index. finish() orders them into rows, drops the
 * empty rows and those matching the skip patterns, and finds the type of each column.
 */
public class Sheet2 {
	/** the sheet's name (for a workbook sheet) or the file's name */
	public String name;
	/** the cells' text, row by row; a row is as long as its last filled cell */
	public List<List<String>> rows = new ArrayList<List<String>>();
	/** the cells' values (String, Double, or Long epoch milliseconds for dates), as rows */
	public List<List<Object>> values = new ArrayList<List<Object>>();
	/** by column: 1 number, 2 date when every filled cell below the first row is of that type, else 0 text */
	public List<Integer> columnTypes = new ArrayList<Integer>();

	private final int cellBufferNum;
	private final boolean pruneSpecialCharacters;
	private final int maxSizeOfEachPhrase;
	private final int maxPhrasesInString;
	private final Pattern skipRows;
	private final TreeMap<Integer, TreeMap<Integer, Object[]>> cells = new TreeMap<Integer, TreeMap<Integer, Object[]>>();

	/**
	 * @param cellBufferNum          rows kept (0: all)
	 * @param pruneSpecialCharacters drop the characters of a text other than letters, digits, spaces and common punctuation
	 * @param maxSizeOfEachPhrase    longest word kept in a text (0: any)
	 * @param maxPhrasesInString     most words kept in a text (0: any)
	 * @param skipRowPatterns        a regular expression; rows whose cells, joined by ",", match it are dropped (null: none)
	 */
	public Sheet2(int cellBufferNum, boolean pruneSpecialCharacters, int maxSizeOfEachPhrase, int maxPhrasesInString, String skipRowPatterns) {
		this.cellBufferNum = cellBufferNum;
		this.pruneSpecialCharacters = pruneSpecialCharacters;
		this.maxSizeOfEachPhrase = maxSizeOfEachPhrase;
		this.maxPhrasesInString = maxPhrasesInString;
		this.skipRows = skipRowPatterns == null || skipRowPatterns.isEmpty() ? null : Pattern.compile(skipRowPatterns);
	}

	/** @param type 0 text, 1 number, 2 date */
	public void setCell(int row, int col, int type, Object value, String text) {
		if (cellBufferNum > 0 && row >= cellBufferNum) {
			return;
		}
		if (type == 0) {
			text = prune(text);
			value = text;
		}
		cells.computeIfAbsent(row, r -> new TreeMap<Integer, Object[]>()).put(col, new Object[] { type, value, text });
	}

	private String prune(String text) {
		if (pruneSpecialCharacters) {
			text = text.replaceAll("[^\\p{L}\\p{N}\\s.,:;_\\-+/()%@&']", "");
		}
		if (maxSizeOfEachPhrase <= 0 && maxPhrasesInString <= 0) {
			return text;
		}
		String[] phrases = text.trim().split("\\s+");
		StringBuilder kept = new StringBuilder();
		for (int i = 0; i < phrases.length && (maxPhrasesInString <= 0 || i < maxPhrasesInString); i++) {
			String phrase = phrases[i];
			kept.append(i > 0 ? " " : "").append(maxSizeOfEachPhrase > 0 && phrase.length() > maxSizeOfEachPhrase ? phrase.substring(0, maxSizeOfEachPhrase) : phrase);
		}
		return kept.toString();
	}

	public void finish() {
		for (TreeMap<Integer, Object[]> row : cells.values()) {
			List<String> texts = new ArrayList<String>();
			List<Object> vals = new ArrayList<Object>();
			for (Map.Entry<Integer, Object[]> cell : row.entrySet()) {
				while (texts.size() < cell.getKey()) {
					texts.add("");
					vals.add(null);
				}
				texts.add((String) cell.getValue()[2]);
				vals.add(cell.getValue()[1]);
			}
			if (String.join("", texts).trim().isEmpty() || (skipRows != null && skipRows.matcher(String.join(",", texts)).matches())) {
				continue;
			}
			int r = rows.size();
			rows.add(texts);
			values.add(vals);
			for (int c = 0; c < texts.size(); c++) {
				Object[] cell = row.get(c);
				if (columnTypes.size() <= c) {
					columnTypes.add(-1);
				}
				if (r > 0 && cell != null && !texts.get(c).isEmpty()) {
					int type = (Integer) cell[0];
					columnTypes.set(c, columnTypes.get(c) < 0 || columnTypes.get(c) == type ? type : 0);
				}
			}
		}
		cells.clear();
		columnTypes.replaceAll(t -> t < 0 ? 0 : t);
	}
}
