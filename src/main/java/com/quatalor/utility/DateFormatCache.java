/*
 * Keeps one FastDateFormat per pattern string in a per-instance HashMap, building it on first
 * request and returning that same object on every later request.
 */
package com.quatalor.utility;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;

public class DateFormatCache {

	private Map<String, FastDateFormat> formatCache = new HashMap<>();

	public DateFormatCache() {
	}

	

	
	 public  FastDateFormat getCachedFormat(String pattern) {
		 FastDateFormat curFormat = null;
		// A miss calls FastDateFormat.getInstance once and stores the result.
		if(formatCache.containsKey(pattern))
			curFormat = formatCache.get(pattern);
		else {
			curFormat = FastDateFormat.getInstance(pattern);
			formatCache.put(pattern, curFormat);
		}
		 return curFormat;
     }
	
}
