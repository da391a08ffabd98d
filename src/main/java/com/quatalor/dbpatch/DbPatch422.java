/*
 * Registers a CUBRID driver row in the igcdbh table when none exists, then records version 4.22
 * through saveFixAndVersion. applyPatch logs every exception and swallows it, so a failed lookup or
 * insert leaves the version unrecorded without the caller seeing an error.
 */
package com.quatalor.dbpatch;

import com.quatalor.exceptions.GenericException;
import com.quatalor.rpc.igcServer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DbPatch422 extends PatchVersionControl {
	private static final Logger LOG7 = LoggerFactory.getLogger(DbPatch422.class);
	public static final double VERSION = 4.22;
	public static final double TARGET_VERSION = 4.22;
	public static final String DESCRIPTION = "** Apply patch for fixing 4.2.2 on support cubrid database";

	public DbPatch422(igcServer IGC) {
		super(IGC);
	}

	public void applyPatch(Connection cexport, int dialect, String locale) {
		LOG7.info(DESCRIPTION);
		try {
			registerCubridDriver(cexport, dialect, locale);
			saveFixAndVersion(cexport, VERSION);
		} catch (Exception e) {
			LOG7.error("error on fix content", e);
		}
	}

	/**
	 * The lookup by tid "cubrid" runs first so that running the patch again adds no second row;
	 * only an actual insert sets fixApplied.
	 */
	private void registerCubridDriver(Connection cexport, int dialect, String locale) throws GenericException {
		boolean cubridExists = false;
		String query = "SELECT seq FROM igcdbh WHERE tid=?";
		try (PreparedStatement stmt = cexport.prepareStatement(query)) {
			stmt.setString(1, "cubrid");
			ResultSet rs = stmt.executeQuery();
			// One matching row is enough to skip the insert; the seq value read here is never
			// used.
			if (rs.next()) {
				cubridExists = true;
			}
			rs.close();
		} catch (SQLException e) {
			LOG7.error("error while update meta database", e);
			throw new GenericException(e);
		}

		if (!cubridExists) {
			query = "INSERT INTO igcdbh (seq, gid, tid, drvcls, drvname, surl, mstat) VALUES (?, ?, ?, ?, ?, ?, ?)";
			try (PreparedStatement stmt = cexport.prepareStatement(query)) {
				// All column values are fixed constants; surl holds a URL template with
				// angle-bracket placeholders, not a working connection string.
				stmt.setInt(1, 15);
				stmt.setInt(2, 1);
				stmt.setString(3, "cubrid");
				stmt.setString(4, "cubrid.jdbc.driver.CUBRIDDriver");
				stmt.setString(5, "CUBRID");
				stmt.setString(6, "jdbc:cubrid:<server>:<30000>:<dbname>:<public>::");
				stmt.setInt(7, 1);
				stmt.executeUpdate();
			} catch (SQLException e) {
				LOG7.error("error while update meta database", e);
				throw new GenericException(e);
			}
			fixApplied = true;
		}
	}
}
