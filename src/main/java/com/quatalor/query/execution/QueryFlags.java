package com.quatalor.query.execution;

/**
 * Reads the yes/no flags of a query request, written "T"/"F" as elsewhere in the requests
 * ("Y", "1" and "true" read as yes too).
 */
public class QueryFlags {

	/** 1 for a set flag, 0 for anything else, a missing flag included. */
	public static int parseFlag(String flag) {
		if (flag == null)
			return 0;
		String value = flag.trim();
		if (value.equalsIgnoreCase("T") || value.equalsIgnoreCase("Y") || value.equals("1") || value.equalsIgnoreCase("true"))
			return 1;
		return 0;
	}
}
