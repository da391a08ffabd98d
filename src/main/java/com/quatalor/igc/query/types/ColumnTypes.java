package com.quatalor.igc.query.types;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Properties;

/**
 * The neutral type names columns are described with (ColumnInfo2 dataType, ColumnSpec typeName).
 */
public class ColumnTypes {

	/**
	 * Neutral name of a java.sql.Types code: INTEGER for the integer types, DOUBLE for the
	 * decimal and floating point types, DATE for dates, times and timestamps, ARRAY for arrays and
	 * STRING for every other code (0, as connectors pass it, included).
	 */
	public static String typeName(int sqlType) {
		switch (sqlType) {
		case Types.TINYINT:
		case Types.SMALLINT:
		case Types.INTEGER:
		case Types.BIGINT:
			return "INTEGER";
		case Types.FLOAT:
		case Types.REAL:
		case Types.DOUBLE:
		case Types.NUMERIC:
		case Types.DECIMAL:
			return "DOUBLE";
		case Types.DATE:
		case Types.TIME:
		case Types.TIME_WITH_TIMEZONE:
		case Types.TIMESTAMP:
		case Types.TIMESTAMP_WITH_TIMEZONE:
			return "DATE";
		case Types.ARRAY:
			return "ARRAY";
		default:
			return "STRING";
		}
	}

	/**
	 * The product of the database a connection goes to: ProductName and ProductVersion.
	 */
	public static Properties readProductProperties(Connection conn) throws SQLException {
		DatabaseMetaData meta = conn.getMetaData();
		Properties props = new Properties();
		props.setProperty("ProductName", meta.getDatabaseProductName());
		props.setProperty("ProductVersion", meta.getDatabaseProductVersion());
		return props;
	}
}
