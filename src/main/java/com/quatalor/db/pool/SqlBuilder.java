/*
 * Turns a database-neutral SQL template into the dialect of one database type. The schema patches
 * and ImportedTable write their DDL with #TOKEN# markers (#CHAR#, #VARCHAR#, #NUMBER#,
 * #SMALL_NUMBER#, #LONG#, #BLOB#, #NULL#); build replaces each marker by the type or keyword of
 * the given dbType, as ConnectionPool.dbType numbers them (1 and 55 Oracle family, 5 MySQL,
 * 74 MariaDB, 12 SQL Server, 53 PostgreSQL; H2 (60) and every other type take the ANSI names).
 * Text outside the markers, a length such as (17) after a marker included, is kept as written.
 */
package com.quatalor.db.pool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SqlBuilder {

	private static final Pattern TOKEN = Pattern.compile("#([A-Z_]+)#");

	private final int dbType;
	private final String template;

	private SqlBuilder(int dbType, String template) {
		this.dbType = dbType;
		this.template = template;
	}

	public static SqlBuilder create(int dbType, String template) {
		return new SqlBuilder(dbType, template);
	}

	/**
	 * Returns the template with every known marker replaced; a marker this database type has no
	 * entry for stays in the text, so the statement fails visibly instead of changing meaning. A
	 * null template (PatchVersionControl.buildColumnRenameSql for a type it does not know) gives
	 * null.
	 */
	public String build() {
		if (template == null)
			return null;
		Map<String, String> types = typesOf(dbType);
		Matcher m = TOKEN.matcher(template);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String type = types.get(m.group(1));
			m.appendReplacement(sb, Matcher.quoteReplacement(type != null ? type : m.group()));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/**
	 * The statement of a template for the database type: the markers of the dialect are replaced
	 * as build() does, and each marker #NAME# that names a key of values becomes a ? placeholder
	 * whose parameter is that value (the installer's SQL files write #CURDATETIME# and
	 * #CURUTCTIME# so, unquoted, where a value stands).
	 */
	public static SqlStatement build(int dbType, String template, Properties values) {
		List<Object> params = new ArrayList<Object>();
		Map<String, String> types = typesOf(dbType);
		Matcher m = TOKEN.matcher(template);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String replacement;
			if (values != null && values.containsKey(m.group(1))) {
				params.add(values.getProperty(m.group(1)));
				replacement = "?";
			} else {
				String type = types.get(m.group(1));
				replacement = type != null ? type : m.group();
			}
			m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
		}
		m.appendTail(sb);
		return new SqlStatement(sb.toString(), params);
	}

	private static Map<String, String> typesOf(int dbType) {
		Map<String, String> types = new HashMap<String, String>();
		types.put("CHAR", "CHAR");
		types.put("VARCHAR", "VARCHAR");
		types.put("NUMBER", "NUMERIC");
		types.put("SMALL_NUMBER", "SMALLINT");
		types.put("LONG", "BIGINT");
		types.put("BLOB", "BLOB");
		types.put("NULL", "NULL");
		switch (dbType) {
		case 1:
		case 55:
			types.put("VARCHAR", "VARCHAR2");
			types.put("NUMBER", "NUMBER");
			types.put("SMALL_NUMBER", "NUMBER(4)");
			types.put("LONG", "NUMBER(19)");
			break;
		case 5:
		case 74:
			types.put("NUMBER", "DECIMAL");
			types.put("BLOB", "LONGBLOB");
			break;
		case 12:
			types.put("BLOB", "VARBINARY(MAX)");
			break;
		case 53:
			types.put("BLOB", "BYTEA");
			break;
		default:
			break;
		}
		return types;
	}
}
