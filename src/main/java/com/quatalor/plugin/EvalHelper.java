/*
 * Helper handed to expressions and scripts as "helper". getDate moves a calendar by an offset in
 * one of its fields and formats the result; SystemConfigItem uses it for "DATE;field;format;offset"
 * variables.
 */
package com.quatalor.plugin;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class EvalHelper {

	private static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd";

	/**
	 * Formats the given calendar moved by offset units of a field; the calendar itself is left
	 * unchanged.
	 *
	 * @param calendar the date to start from
	 * @param field YEAR, MONTH, WEEK, DAY, HOUR, MINUTE or SECOND, in any case
	 * @param format a SimpleDateFormat pattern; empty or null gives yyyy-MM-dd
	 * @param offset how many units of field to add, negative to go back
	 * @return the formatted date
	 */
	public String getDate(Calendar calendar, String field, String format, int offset) {
		Calendar date = (Calendar) calendar.clone();
		date.add(toCalendarField(field), offset);
		String pattern = (format == null || format.isEmpty()) ? DEFAULT_DATE_FORMAT : format;
		SimpleDateFormat formatter = new SimpleDateFormat(pattern);
		formatter.setTimeZone(date.getTimeZone());
		return formatter.format(date.getTime());
	}

	private static int toCalendarField(String field) {
		String name = field == null ? "" : field.trim().toUpperCase(Locale.ROOT);
		switch (name) {
			case "YEAR":
				return Calendar.YEAR;
			case "MONTH":
				return Calendar.MONTH;
			case "WEEK":
				return Calendar.WEEK_OF_YEAR;
			case "DAY":
				return Calendar.DAY_OF_MONTH;
			case "HOUR":
				return Calendar.HOUR_OF_DAY;
			case "MINUTE":
				return Calendar.MINUTE;
			case "SECOND":
				return Calendar.SECOND;
			default:
				throw new IllegalArgumentException("Unknown date field: " + field);
		}
	}
}
