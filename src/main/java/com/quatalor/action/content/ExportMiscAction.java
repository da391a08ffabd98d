/*
 * Saves or lists the joins of a data model. execute checks the option and the model item, then for
 * save runs saveJoins before listJoins on the same base connection, so a save answers the joins as
 * they now stand. saveJoins first deletes every igcjoins row the model starts and every
 * igctablejoin row it owns, then writes one join row per item and one table row per distinct table
 * named. releaseMode is set to 2 only after a save has run, and the finally block passes it when
 * releasing the connection.
 */
package com.quatalor.action.content;

import com.quatalor.action.authorization.RequestHandler;
import com.quatalor.authorization.UserSession;
import com.quatalor.exceptions.GenericException;
import com.quatalor.igc.meta.MetadataObject;
import com.quatalor.model.ActionRequest;
import com.quatalor.model.ActionResult;
import com.quatalor.rpc.igcServer;
import com.quatalor.utility.CommonUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpSession;

/**
 * Saves and lists the table relations of a data model (action relation): the joins in igcjoins,
 * the tables they join in igctablejoin.
 * <p>
 * params: option (save or list), model (uid of the model item). save takes the joins as items,
 * each with fr_table, fr_field, to_table, to_field, cardinal and optionally to_model, s_formula,
 * t_formula; it replaces the joins the model had.
 */
public class ExportMiscAction extends RequestHandler {

	/**
	 * The order here is the order of the eleven placeholders filled in saveJoins and of the
	 * columns selected in listJoins, so adding a column means changing both places.
	 */
	private static final String[] JOIN_COLUMNS = { "join_id", "fr_model", "fr_table", "fr_field", "to_model", "to_table",
			"to_field", "cardinal", "s_formula", "t_formula", "udate" };

	public ExportMiscAction(igcServer server, UserSession userSession, String requestKey, ActionRequest request,
			boolean scheduled, HttpSession httpSession, boolean flag) {
		super(server, userSession, requestKey, request, scheduled, httpSession, flag);
	}

	@Override
	public ActionResult execute() throws GenericException {
		String option = requestContext.params.get("option");
		String model = requestContext.params.get("model");
		// Any other option goes to the base handler before a connection is taken.
		if (!"save".equals(option) && !"list".equals(option)) {
			return super.execute();
		}
		if (model == null || model.isEmpty()) {
			return errorResult(201, null, null);
		}
		Connection conn = server.connectionManager.getConnection(igcServer.BASE_DB_KEY);
		try {
			MetadataObject item = findMetadata(conn, userSession, model, false);
			if (item == null) {
				return errorResult(320, null, null);
			}
			// Only save needs write access; list needs only that the model item is found.
			if (option.equals("save") && !item.hasWriteAccess(conn, server, userSession)) {
				return errorResult(250, null, null);
			}
			ActionResult result = new ActionResult();
			if (option.equals("save")) {
				saveJoins(conn, model, requestContext.items);
				releaseMode = 2;
			}
			// Joins from other models that point to this one are listed too, because listJoins
			// matches either end.
			result.data = listJoins(conn, model);
			return result;
		} catch (SQLException e) {
			// releaseMode keeps its earlier value unless saveJoins completed, and the finally
			// block passes that value when releasing.
			throw new GenericException(e);
		} finally {
			server.connectionManager.releaseConnection(igcServer.BASE_DB_KEY, conn, releaseMode);
		}
	}

	private void saveJoins(Connection conn, String model, List<Map<String, String>> joins) throws SQLException {
		try (PreparedStatement ps = conn.prepareStatement("DELETE FROM igcjoins WHERE fr_model=?")) {
			ps.setString(1, model);
			ps.executeUpdate();
		}
		try (PreparedStatement ps = conn.prepareStatement("DELETE FROM igctablejoin WHERE model_id=?")) {
			ps.setString(1, model);
			ps.executeUpdate();
		}
		// With no items the save only clears the model's joins and tables.
		if (joins == null) {
			return;
		}
		// Keeps each table once, in the order first seen; joins A to B and B to C give the rows A,
		// B and C.
		Set<String> tables = new LinkedHashSet<String>();
		String sql = "INSERT INTO igcjoins (" + String.join(", ", JOIN_COLUMNS) + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		try (PreparedStatement ps = conn.prepareStatement(sql)) {
			for (Map<String, String> join : joins) {
				String toModel = join.get("to_model");
				ps.setString(1, CommonUtil.newUid());
				ps.setString(2, model);
				ps.setString(3, join.get("fr_table"));
				ps.setString(4, join.get("fr_field"));
				// A missing or empty to_model makes the join point back into the same model.
				ps.setString(5, toModel == null || toModel.isEmpty() ? model : toModel);
				ps.setString(6, join.get("to_table"));
				ps.setString(7, join.get("to_field"));
				ps.setString(8, join.get("cardinal"));
				ps.setString(9, join.get("s_formula"));
				ps.setString(10, join.get("t_formula"));
				ps.setLong(11, CommonUtil.currentMillis());
				ps.executeUpdate();
				tables.add(join.get("fr_table"));
				tables.add(join.get("to_table"));
			}
		}
		try (PreparedStatement ps = conn.prepareStatement("INSERT INTO igctablejoin (model_id, table_id) VALUES (?, ?)")) {
			for (String table : tables) {
				ps.setString(1, model);
				ps.setString(2, table);
				ps.executeUpdate();
			}
		}
	}

	private List<Map<String, String>> listJoins(Connection conn, String model) throws SQLException {
		List<Map<String, String>> joins = new ArrayList<Map<String, String>>();
		// Ties on udate are broken by join_id, so the order is the same on each listing.
		String sql = "SELECT " + String.join(", ", JOIN_COLUMNS) + " FROM igcjoins WHERE fr_model=? OR to_model=? ORDER BY udate, join_id";
		try (PreparedStatement ps = conn.prepareStatement(sql)) {
			ps.setString(1, model);
			ps.setString(2, model);
			try (ResultSet rs = ps.executeQuery()) {
				ResultSetMetaData meta = rs.getMetaData();
				while (rs.next()) {
					Map<String, String> join = new LinkedHashMap<String, String>();
					for (int i = 1; i <= meta.getColumnCount(); i++) {
						// Keys are lower case whatever case the driver reports labels in, so
						// callers read fr_table and not FR_TABLE.
						join.put(meta.getColumnLabel(i).toLowerCase(), rs.getString(i));
					}
					joins.add(join);
				}
			}
		}
		return joins;
	}
}
