package com.quatalor.model;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Rows of text values in two lists, as the system monitor answers its query analysis (columns) and data source performance (rows).
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class DataTable {
	public List<List<String>> columns = new ArrayList<List<String>>();
	public List<List<String>> rows = new ArrayList<List<String>>();
}
