package com.quatalor.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The tables of a connector source chosen for a sync into a target database (DbMetaHandler's sync_dbmeta).
 */
public class ExportTarget {
	public List<TableDef> items = new ArrayList<TableDef>();
}
