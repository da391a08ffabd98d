package com.quatalor.query.execution;

import com.quatalor.action.authorization.RequestHandler;
import com.quatalor.authorization.UserSession;
import com.quatalor.exceptions.GenericException;
import com.quatalor.igc.meta.MetadataObject;
import com.quatalor.model.AnalysisPlan;
import com.quatalor.model.ColumnInfo2;
import com.quatalor.model.ContainerItem;
import com.quatalor.model.FieldLinkRecord;
import com.quatalor.model.IndexInfo;

import java.sql.Connection;

/**
 * Loads the columns that field links of a sheet point to, and reads a sheet's data query mode.
 */
public class FieldLoader {

	/** data query mode of a pivot (olap) sheet, the default */
	public static final int MODE_OLAP = 0;
	/** data query mode of a sheet that lists rows */
	public static final int MODE_LIST = 1;

	/**
	 * MODE_LIST for "list", MODE_OLAP for anything else, no mode included.
	 */
	public static int parseMode(String dataQueryMode) {
		if ("list".equals(dataQueryMode)) {
			return MODE_LIST;
		}
		return MODE_OLAP;
	}

	/**
	 * The column item the link names by uid, filled with the item's fields and tied to its table
	 * (the item's parent, when that is a table). The link's column name, when given, becomes the
	 * column's alias. Null when the link has no uid, or names no item or an item that is not a
	 * column.
	 */
	public static ColumnInfo2 load(Connection cn, UserSession session, RequestHandler loader, FieldLinkRecord link, int level,
			ContainerItem container, AnalysisPlan plan) throws GenericException {
		if (link == null || link.uid == null || link.uid.isEmpty()) {
			return null;
		}
		MetadataObject item = loader.findMetadata(cn, session, link.uid, false);
		if (item == null) {
			return null;
		}
		Object content = loader.loadObject(cn, session, item, 3);
		if (!(content instanceof ColumnInfo2)) {
			return null;
		}
		ColumnInfo2 column = (ColumnInfo2) content;
		item.fillContent(cn, session, loader, column);
		if (link.columnName != null && !link.columnName.isEmpty()) {
			column.alias = link.columnName;
		}
		if (item.parentObject != null) {
			Object parent = loader.loadObject(cn, session, item.parentObject, 3);
			if (parent instanceof IndexInfo) {
				item.parentObject.fillContent(cn, session, loader, (IndexInfo) parent);
				column.setTable((IndexInfo) parent);
			}
		}
		return column;
	}
}
