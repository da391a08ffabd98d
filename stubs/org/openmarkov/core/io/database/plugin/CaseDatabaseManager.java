/*
 * Stand-in for OpenMarkov's CaseDatabaseManager: gives the reader of a case file format (csv).
 */
package org.openmarkov.core.io.database.plugin;

import org.openmarkov.core.io.database.CaseDatabaseReader;

public class CaseDatabaseManager {

	/** the reader of the format, null for a format it has none for */
	public CaseDatabaseReader getReader(String format) {
		return "csv".equalsIgnoreCase(format) ? new CaseDatabaseReader(",") : null;
	}
}
