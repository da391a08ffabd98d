package com.quatalor.model;

import java.util.List;

/**
 * Where the rows of a result of a report run (DataSource2.getEntries) come from: the rows
 * themselves, or the file they were exported to, one row a line (DataLoader.parseLine reads a line).
 */
public class DataSourceEntry {
	private String exportFile;
	private List<Object> rows;

	public String getExportFile() {
		return exportFile;
	}

	public void setRows(List<Object> rows) {
		this.rows = rows;
	}
}
