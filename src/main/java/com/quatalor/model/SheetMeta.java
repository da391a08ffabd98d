package com.quatalor.model;

/**
 * A sheet of a report document loaded for a link: its name and the content its run produced.
 */
public class SheetMeta {
	public String parentUid;
	public String contentUid;
	public String sheetName;
}
