package com.quatalor.utility;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits a text at every occurrence of a delimiter string (the whole string, not a set of
 * characters as java.util.StringTokenizer reads it). Empty tokens between two delimiters are
 * returned too, so "a||b" gives "a", "", "b" and column positions stay where they are; a
 * trailing delimiter ends the last token ("a,b," gives "a", "b", as igcServer.writeMetaRow
 * writes its rows). A null or empty text gives no tokens.
 */
public class DelimitedTokenizer {

	private final String text;
	private final String delimiter;
	private int position;

	public DelimitedTokenizer(String text, String delimiter) {
		this.text = text;
		this.delimiter = delimiter;
		this.position = (text == null || text.isEmpty()) ? -1 : 0;
	}

	public boolean hasMoreTokens() {
		return position >= 0;
	}

	/** The next token, or null when there is none. */
	public String nextToken() {
		if (position < 0)
			return null;
		int next = delimiter == null || delimiter.isEmpty() ? -1 : text.indexOf(delimiter, position);
		String token;
		if (next < 0) {
			token = text.substring(position);
			position = -1;
		} else {
			token = text.substring(position, next);
			position = next + delimiter.length();
			if (position == text.length())
				position = -1;
		}
		return token;
	}

	/**
	 * Splits one CSV record at sep. A field may be quoted with '"', a quote inside it doubled
	 * ("a""b" is a"b); quoted fields may hold sep and line breaks. Returns null when the record
	 * ends inside an open quote, so the caller can append the next line and try again.
	 */
	public static String[] parseCSV(String line, char sep) {
		List<String> fields = new ArrayList<String>();
		StringBuilder field = new StringBuilder();
		boolean quoted = false;
		int length = line.length();
		for (int i = 0; i < length; i++) {
			char c = line.charAt(i);
			if (quoted) {
				if (c == '"') {
					if (i + 1 < length && line.charAt(i + 1) == '"') {
						field.append('"');
						i++;
					} else {
						quoted = false;
					}
				} else {
					field.append(c);
				}
			} else if (c == '"') {
				quoted = true;
			} else if (c == sep) {
				fields.add(field.toString());
				field.setLength(0);
			} else {
				field.append(c);
			}
		}
		if (quoted)
			return null;
		fields.add(field.toString());
		return fields.toArray(new String[0]);
	}
}
