/*
 * Loads an uploaded sheet file into the table of a Table item. execute copies the igclimp bytes to
 * a temporary file and follows the item to its IndexInfo and that to its data source and
 * connection pool. It then parses the sheets and inserts their rows on a separate pool connection,
 * which is released with mode 2 after all sheets or with mode 1 on any failure. Only after that
 * does it record the load in igcfh on the base connection; the temporary file is deleted on every
 * path.
 */
package com.quatalor.action.data.table;

import com.quatalor.action.authorization.RequestHandler;
import com.quatalor.authorization.UserSession;
import com.quatalor.db.pool.ConnectionPool;
import com.quatalor.exceptions.GenericException;
import com.quatalor.igc.meta.ConfigSource;
import com.quatalor.igc.meta.MetadataObject;
import com.quatalor.loader.data.sheet.Sheet2;
import com.quatalor.model.ActionRequest;
import com.quatalor.model.ActionResult;
import com.quatalor.model.IndexInfo;
import com.quatalor.rpc.igcServer;
import com.quatalor.utility.CommonUtil;
import com.quatalor.utility.SheetFileLoader;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Action 25 (tablecontent): loads a sheet file the user uploaded (token: its igclimp row) into the
 * table of a Table item (uid), in the data source its content names (dbpool). The first row of each
 * sheet names the columns; every row written carries the load's name in the table's file field, by
 * which ContentHandler's ftable_rm removes the load again. The load is recorded in igcfh (ftables, ftable_hist).
 * Optional: separator, skip (a pattern of rows to leave out).
 */
public class ColumnTypes extends RequestHandler {
	private static final Logger log = LoggerFactory.getLogger(ColumnTypes.class);

	public ColumnTypes(igcServer server, UserSession userSession, String requestKey, ActionRequest request,
			boolean scheduled, HttpSession httpSession, boolean flag) {
		super(server, userSession, requestKey, request, scheduled, false, httpSession, flag);
	}

	@Override
	public ActionResult execute() throws GenericException {
		Map<String, String> params = requestContext.params;
		Connection conn = null;
		File file = null;
		try {
			// The same key is used when releasing in the finally block.
			conn = server.connectionManager.getConnection("IGCBASE");
			String fileName = null;
			String fext = null;
			try (PreparedStatement ps = conn.prepareStatement("SELECT lname, fext, file_bin FROM igclimp WHERE iuid=? AND luid=?")) {
				ps.setString(1, userSession.internalId);
				ps.setString(2, params.get("token"));
				try (ResultSet rs = ps.executeQuery()) {
					// An unknown token leaves file null, which ends in error 400 below.
					if (rs.next()) {
						fileName = rs.getString("lname");
						fext = rs.getString("fext");
						// The suffix keeps the extension; fext also picks the loader's format at
						// the sheet parsing step.
						file = File.createTempFile("sheet", "." + fext);
						Files.write(file.toPath(), rs.getBytes("file_bin"));
					}
				}
			}
			MetadataObject table = findMetadata(conn, userSession, params.get("uid"), false);
			// Each step runs only if the one before it found something, so a missing table,
			// IndexInfo or data source all end in the same error 400.
			IndexInfo info = table != null ? loadObject(conn, userSession, table, 3) : null;
			MetadataObject source = info != null ? findMetadata(conn, userSession, info.getDbPool(), false) : null;
			if (file == null || source == null) {
				return errorResult(400, "file, table or data source not found", null);
			}
			ConfigSource config = loadObject(conn, userSession, source, 3);
			source.fillContent(conn, userSession, this, config);
			ConnectionPool pool = config.getConnectionPool(conn, this, userSession, server);
			// A schema is prefixed when set: schema sales and table orders give sales.orders.
			String tableName = info.getSchemaName() != null && !info.getSchemaName().isEmpty() ? info.getSchemaName() + "." + table.name : table.name;
			// The first 30 characters of a new uuid text; the same name goes into every row's file
			// field and into igcfh's uname.
			String loadName = CommonUtil.newUuidText().substring(0, 30);
			List<Sheet2> sheets = SheetFileLoader.loadSheets(file, fext.toUpperCase(), 0, params.get("separator"), 0, false, 0, 0, params.get("skip"));
			long nrows = 0;
			Connection target = server.connectionManager.getConnection(pool, null);
			try {
				for (Sheet2 sheet : sheets) {
					nrows += insertRows(target, tableName, info.fileField, loadName, sheet);
				}
				server.connectionManager.releaseConnection(pool, target, 2);
			} catch (Exception e) {
				// A failure in any sheet releases the target with mode 1 and rethrows, so the
				// outer catch answers 900 and no igcfh row is written.
				server.connectionManager.releaseConnection(pool, target, 1);
				throw e;
			}
			long now = CommonUtil.currentMillis();
			String sql = "INSERT INTO igcfh (mts, iuid, tuid, cname, fname, uname, muid, cdate, mdate, pstatus, umid, nrows) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, 1, ?, ?)";
			try (PreparedStatement ps = conn.prepareStatement(sql)) {
				ps.setString(1, userSession.getMtsCode());
				ps.setString(2, CommonUtil.newUuidText());
				ps.setString(3, table.itemUid);
				ps.setString(4, table.name);
				ps.setString(5, fileName);
				ps.setString(6, loadName);
				ps.setString(7, userSession.internalId);
				ps.setLong(8, now);
				ps.setLong(9, now);
				ps.setString(10, userSession.internalId);
				// The total of rows inserted over all sheets.
				ps.setLong(11, nrows);
				ps.executeUpdate();
			}
			// Set only after both the rows and the igcfh record are written; an earlier failure
			// releases the base connection with the previous mode.
			releaseMode = 2;
			ActionResult result = new ActionResult();
			result.data = Map.of("uname", loadName, "nrows", nrows);
			return result;
		} catch (Exception e) {
			log.error("error on loading a sheet file into a table", e);
			return errorResult(900, e.getMessage(), e);
		} finally {
			server.connectionManager.releaseConnection("IGCBASE", conn, releaseMode);
			if (file != null) {
				file.delete();
			}
		}
	}

	/** the rows below the sheet's first row, in the columns it names and the file field; dates as timestamps */
	private static int insertRows(Connection target, String tableName, String fileField, String loadName, Sheet2 sheet) throws Exception {
		// An empty sheet or one holding only its header row inserts nothing.
		if (sheet.rows.size() < 2) {
			return 0;
		}
		List<String> header = sheet.rows.get(0);
		for (String name : header) {
			// Column names go into the SQL text, so each must start with a letter or underscore
			// and go on with letters, digits, _, $ or #; Total Sum fails because of its space.
			if (name == null || !name.trim().matches("[\\p{L}_][\\p{L}\\p{N}_$#]*")) {
				throw new IllegalArgumentException("invalid column name in the sheet's first row: " + name);
			}
		}
		// Three header columns give four placeholders, the last one for the file field.
		String sql = "INSERT INTO " + tableName + " (" + String.join(", ", header) + ", " + fileField + ") VALUES ("
				+ "?, ".repeat(header.size()) + "?)";
		try (PreparedStatement ps = target.prepareStatement(sql)) {
			// Values come from sheet.values, with the header at index 0 left out.
			for (List<Object> row : sheet.values.subList(1, sheet.values.size())) {
				for (int c = 0; c < header.size(); c++) {
					// A row shorter than the header gets null for its missing columns.
					Object value = c < row.size() ? row.get(c) : null;
					// A Long in a column whose type is 2 is passed as a Timestamp of those
					// milliseconds; other values are passed as they are.
					ps.setObject(c + 1, value instanceof Long && sheet.columnTypes.get(c) == 2 ? new Timestamp((Long) value) : value);
				}
				ps.setString(header.size() + 1, loadName);
				ps.executeUpdate();
			}
		}
		// One row is inserted per entry after the header, so this equals the rows written.
		return sheet.values.size() - 1;
	}
}
