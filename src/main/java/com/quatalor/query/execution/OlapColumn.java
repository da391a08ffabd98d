package com.quatalor.query.execution;

import com.quatalor.model.ColumnInfo2;

/**
 * A column of a query result as read for an olap query: its name and database type, its
 * position in the result, the select name it was asked under (alias), and the sheet column it
 * answers, null when the result column matches none.
 */
public class OlapColumn {

	public final String name;
	public final String typeName;
	public final int sqlType;
	public final int index;
	public final ColumnInfo2 source;
	public String alias;

	public OlapColumn(String name, String typeName, int sqlType, int index, ColumnInfo2 source) {
		this.name = name;
		this.typeName = typeName;
		this.sqlType = sqlType;
		this.index = index;
		this.source = source;
	}
}
