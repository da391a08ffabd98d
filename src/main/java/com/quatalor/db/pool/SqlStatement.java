package com.quatalor.db.pool;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * A SQL text with the values of its ? placeholders, in placeholder order.
 */
public class SqlStatement {

	private final String sql;
	public final List<Object> params;
	/** the name a report's statement is chosen by (SqlReportModel) */
	public String name;

	public SqlStatement(String sql, List<Object> params) {
		this.sql = sql;
		this.params = params == null ? new ArrayList<Object>() : params;
	}

	public String getSql() {
		return sql;
	}

	/**
	 * Binds the values to the placeholders 1..n of the statement.
	 */
	public static void bindParams(PreparedStatement statement, List<Object> params) throws SQLException {
		if (params == null) {
			return;
		}
		for (int i = 0; i < params.size(); i++) {
			statement.setObject(i + 1, params.get(i));
		}
	}
}
