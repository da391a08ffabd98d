package com.quatalor.query.execution;

import com.quatalor.action.authorization.RequestHandler;
import com.quatalor.authorization.UserSession;
import com.quatalor.exceptions.GenericException;
import com.quatalor.igc.meta.SystemConfigItem;
import com.quatalor.model.ActionRequest;
import com.quatalor.model.AnalysisPlan;
import com.quatalor.model.GridResult;
import com.quatalor.model.ResultRow;
import com.quatalor.rpc.igcServer;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

/**
 * Prepares the query text of data queries.
 */
public class DataLoader extends RequestHandler {

	public DataLoader(igcServer server, UserSession userSession, String requestKey, ActionRequest request,
			boolean scheduled, HttpSession httpSession, boolean flag) {
		super(server, userSession, requestKey, request, scheduled, httpSession, flag);
	}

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

	/**
	 * The merged ranges of a grid's headers: neighbouring header cells of a fixed row with the
	 * same text merge along the row, and those of a fixed column merge down the column.
	 */
	public static List<CellSpan> buildMergeRange(AnalysisPlan plan, GridResult grid) {
		List<CellSpan> ranges = new ArrayList<CellSpan>();
		List<ResultRow> rows = grid.getTableData();
		for (int r = 0; r < grid.fixedRowCount && r < rows.size(); r++) {
			int start = 0;
			for (int c = 1; c <= grid.columnCount; c++) {
				if (c == grid.columnCount || !sameText(rows.get(r), c, rows.get(r), start)) {
					if (c - 1 > start) {
						ranges.add(new CellSpan(r, r, start, c - 1));
					}
					start = c;
				}
			}
		}
		for (int c = 0; c < grid.fixedColumnCount; c++) {
			int start = grid.fixedRowCount;
			for (int r = start + 1; r <= rows.size(); r++) {
				if (r == rows.size() || !sameText(rows.get(r), c, rows.get(start), c)) {
					if (r - 1 > start) {
						ranges.add(new CellSpan(start, r - 1, c, c));
					}
					start = r;
				}
			}
		}
		return ranges;
	}

	private static boolean sameText(ResultRow row, int col, ResultRow other, int otherCol) {
		String text = row.names[col];
		return text != null && !text.isEmpty() && text.equals(other.names[otherCol]);
	}
}
