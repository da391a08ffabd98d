package com.quatalor.query.execution;

import com.quatalor.action.authorization.RequestHandler;
import com.quatalor.authorization.UserSession;
import com.quatalor.exceptions.GenericException;
import com.quatalor.igc.meta.SystemConfigItem;

import java.sql.Connection;
import java.util.Map;

/**
 * Prepares the query text of data queries.
 */
public class DataLoader {

	/**
	 * Replaces each ${NAME} in the query by the value of the system variable NAME, resolved for
	 * the user (SystemConfigItem.resolveValue, which may run a query of its own; null gives ""). A name that is
	 * not a variable, and a ${ without closing }, stay in the text as written.
	 */
	public static String buildQuery(Connection connection, RequestHandler handler, UserSession user, String query,
			Map<String, SystemConfigItem> variables) throws GenericException {
		if (query == null || variables == null || variables.isEmpty()) {
			return query;
		}
		StringBuilder out = new StringBuilder();
		int from = 0;
		int start = query.indexOf("${");
		while (start > -1) {
			int end = query.indexOf('}', start + 2);
			if (end < 0) {
				break;
			}
			String name = query.substring(start + 2, end);
			out.append(query, from, start);
			SystemConfigItem variable = variables.get(name);
			if (variable != null) {
				String value = variable.resolveValue(connection, handler, user, variables);
				out.append(value == null ? "" : value);
			} else {
				out.append(query, start, end + 1);
			}
			from = end + 1;
			start = query.indexOf("${", from);
		}
		out.append(query.substring(from));
		return out.toString();
	}
}
