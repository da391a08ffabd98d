package com.quatalor.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The tables of a connector source's metadata, as DbMetaHandler keeps them in its cache file.
 */
public class MetaList {
	public List<TableDef> items = new ArrayList<TableDef>();
}
