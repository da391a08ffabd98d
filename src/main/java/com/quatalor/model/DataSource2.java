package com.quatalor.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The data of a report run: its result grids (GridResult), one a sheet, and the entries that
 * describe where each result's rows come from.
 */
public class DataSource2 {
	public String uid;
	private List<Object> results = new ArrayList<Object>();
	private List<Object> entries = new ArrayList<Object>();

	public List<Object> getResults() {
		return results;
	}

	/** Same as getResults. */
	public List<Object> results() {
		return results;
	}

	public List<Object> getEntries() {
		return entries;
	}
}
