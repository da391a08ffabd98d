/*
 * Inserts a MariaDB driver row into igcdbh and records version 4.38. applyPatch logs the error and
 * rethrows it, so a failed insert reaches the caller and the version is not saved.
 */
package com.quatalor.dbpatch;

import com.quatalor.exceptions.GenericException;
import com.quatalor.rpc.igcServer;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DbPatch438 extends PatchVersionControl {
	private static final Logger LOG10 = LoggerFactory.getLogger(DbPatch438.class);
	public static final double VERSION = 4.38;
	public static final double TARGET_VERSION = 4.38;
	public static final String DESCRIPTION = "** Apply patch for fixing 4.3.8 mariadb database type";

	public DbPatch438(igcServer IGC) {
		super(IGC);
	}

	public void applyPatch(Connection cexport, int dialect, String locale) throws GenericException {
		LOG10.info(DESCRIPTION);
		try {
			insertMariaDbDriver(cexport, dialect, locale);
			saveFixAndVersion(cexport, VERSION);
		} catch (Exception e) {
			LOG10.error("error on fix content", e);
			throw e;
		}
	}

	/**
	 * The insert is unconditional: nothing checks for an existing mariadb row, so a second run
	 * attempts the same insert again. Any exception is wrapped in GenericException.
	 */
	private void insertMariaDbDriver(Connection cexport, int dialect, String locale) throws GenericException {
		String query = null;
		query = "INSERT INTO igcdbh (seq, gid, tid, drvcls, drvname, surl, mstat) VALUES (?, ?, ?, ?, ?, ?, ?)";
		try (PreparedStatement stmt = cexport.prepareStatement(query)) {
			stmt.setInt(1, 2);
			stmt.setInt(2, 1);
			stmt.setString(3, "mariadb");
			stmt.setString(4, "org.mariadb.jdbc.Driver");
			stmt.setString(5, "MariaDB Driver");
			// surl is a URL template with placeholders and optional bracketed parts, not a
			// connection string.
			stmt.setString(6, "jdbc:mariadb://<hostname>[,<failoverhost>][:<3306>]/<dbname>[?<param1>=<value1>][&<param2>=<value2>]");
			stmt.setInt(7, 1);
			stmt.executeUpdate();
		} catch (Exception e) {
			throw new GenericException(e);
		}
	}
}
