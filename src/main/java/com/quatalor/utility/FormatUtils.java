package com.quatalor.utility;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Helpers and caches of the number and date patterns (PatternFormatter).
 */
public class FormatUtils {

	/** the text a zero takes under a number pattern (null: the pattern's own), by pattern */
	public static final Map<String, String> cache = Collections.synchronizedMap(new HashMap<String, String>());

	private static final Map<String, DateTimeFormatter> formatters = new ConcurrentHashMap<String, DateTimeFormatter>();

	public static double parseDoubleOrNaN(String text) {
		return CommonUtil.parseDoubleOrNaN(text);
	}

	/** The date formatter of a pattern and locale, made once; it prints in UTC. */
	public static DateTimeFormatter cachedFormatter(String pattern, Locale locale) {
		return formatters.computeIfAbsent(pattern + "|" + locale,
				k -> DateTimeFormat.forPattern(pattern).withLocale(locale).withZone(DateTimeZone.UTC));
	}

	/**
	 * The UTC epoch milliseconds of a Julian date code CYYDDD: the century after 1900 (C), the
	 * year in it (YY) and the day of the year (DDD); 120032 is 1 February 2020.
	 */
	public static long dateFromCode(int code) {
		int year = 1900 + code / 1000;
		int day = code % 1000;
		return new LocalDate(year, 1, 1).plusDays(day - 1).toDateTimeAtStartOfDay(DateTimeZone.UTC).getMillis();
	}
}
