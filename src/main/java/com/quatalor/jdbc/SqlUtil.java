/*
 * Supplies shared SQL column lists for queries over an igcms table, and binds a list of Java
 * values to PreparedStatement placeholders in list order. The bind loop picks a setter from each
 * value's runtime type. For null values it uses an optional parallel list of type codes to choose
 * how the null is bound.
 */
package com.quatalor.jdbc;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;

import org.joda.time.DateTime;

public class SqlUtil {
	/**
	 * Turns the numeric writable and c_manage columns into 'T' or 'F' flags. Any value above zero
	 * gives 'T'; zero, a negative or NULL gives 'F', because a comparison with NULL is not true.
	 */
	public static final String EXTRA_COLUMNS = "CASE WHEN writable > 0 THEN 'T' ELSE 'F' END AS writable, CASE WHEN c_manage > 0 THEN 'T' ELSE 'F' END as c_manage";

	public static final String COLUMNS = "iuid, pid, mctype, cname, mdate, node, memo, description, sid, mid, revise, mrevise, pstatus, objinfo, attrb1, attrb2, attrb3, attrb4, attrb5, is_sub, sortseq ";

	/**
	 * Same columns as COLUMNS but read through the igcms alias, with the first twelve aliased back
	 * to their bare names so result labels stay unqualified.
	 */
	public static final String ALIASED_COLUMNS = "igcms.iuid AS iuid, igcms.pid AS pid, igcms.mctype AS mctype, igcms.cname cname, igcms.mdate AS mdate, igcms.node AS node, igcms.memo AS memo, igcms.description AS description, igcms.sid AS sid, igcms.mid AS mid, igcms.revise AS revise, igcms.mrevise as mrevise, igcms.pstatus, igcms.objinfo, igcms.attrb1, igcms.attrb2, igcms.attrb3, igcms.attrb4, igcms.attrb5, igcms.is_sub, igcms.sortseq ";

	public static final String QUALIFIED_COLUMNS = "igcms.iuid, igcms.pid, igcms.mctype, igcms.cname, igcms.mdate, igcms.node, igcms.memo, igcms.description, igcms.sid, igcms.mid, igcms.revise, igcms.mrevise, igcms.pstatus, igcms.objinfo, igcms.attrb1, igcms.attrb2, igcms.attrb3, igcms.attrb4, igcms.attrb5, igcms.is_sub, igcms.sortseq ";

	/**
	 * Bind prepared statement params.
	 * 
	 * @param pstmt
	 *            - Prepared statement
	 * @param bindParams
	 *            - Bind parameters
	 * @param stIndex
	 *            - Offset added to each bind index.
	 */
	public static void bindParams(PreparedStatement pstmt, List<Object> bindParams, int stIndex) throws SQLException {
		bindParams(pstmt, bindParams, stIndex, null);
	}

	/**
	 * JDBC indices start at 1, so element i binds to placeholder i + 1 + stIndex. For example,
	 * with stIndex 2 the first element binds to placeholder 3, which leaves placeholders 1 and 2
	 * for the caller to bind.
	 */
	public static void bindParams(PreparedStatement pstmt, List<Object> bindParams, int stIndex, List<Integer> sqlTypes) throws SQLException {
		Object val = null;

		int sqlType = -1;
		int len = bindParams.size();
		for (int i = 0; i < len; i++) {
			val = bindParams.get(i);
			
			sqlType = -1;
			// A null or shorter sqlTypes list leaves sqlType at -1 for that element, so a null
			// value falls through to setString.
			if (sqlTypes != null && sqlTypes.size() > i) {
				sqlType = sqlTypes.get(i);
			}						

			// A null with type code 3 is bound as NUMERIC, one with code 4 as DATE, and one with
			// any other code as a null string.
			if (val == null) {
				if(sqlType == 3)
					pstmt.setNull(i + 1 + stIndex, Types.NUMERIC);
				else if(sqlType == 4)
					pstmt.setNull(i + 1 + stIndex, Types.DATE);
				else
					pstmt.setString(i + 1 + stIndex, null);
				
			} else {
				if (val instanceof String) {
					pstmt.setString(i + 1 + stIndex, val.toString());
				} else if (val instanceof Integer) {
					pstmt.setInt(i + 1 + stIndex, (Integer) val);
				} else if (val instanceof DateTime) {
					// The Joda DateTime goes through its epoch milliseconds into java.sql.Date.
					Date date = new Date(((DateTime) val).getMillis());
					pstmt.setDate(i + 1 + stIndex, date);
				} else {
					pstmt.setObject(i + 1 + stIndex, val);
				}
			}
		}
	}

}
